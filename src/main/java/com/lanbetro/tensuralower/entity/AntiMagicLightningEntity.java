/*
 * Spawns a short-lived, non-physical marker that carries a lightning bolt's shape to clients
 * through synced entity data. create places it at the start point and writes an end offset, a seed
 * and a clamped lifetime. tick removes it on the server once tickCount reaches that lifetime, and
 * the getters read the synced values back. Nothing extra is written to or read from save data, so
 * a reloaded bolt would carry the defaults from defineSynchedData.
 */
package com.lanbetro.tensuralower.entity;

import com.lanbetro.tensuralower.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AntiMagicLightningEntity extends Entity {
    /**
     * The three END values hold the bolt's end relative to the entity position, not an absolute
     * point, narrowed to float.
     */
    private static final EntityDataAccessor<Float> END_X = SynchedEntityData.defineId(AntiMagicLightningEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> END_Y = SynchedEntityData.defineId(AntiMagicLightningEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> END_Z = SynchedEntityData.defineId(AntiMagicLightningEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> BOLT_SEED = SynchedEntityData.defineId(AntiMagicLightningEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData.defineId(AntiMagicLightningEntity.class, EntityDataSerializers.INT);

    public AntiMagicLightningEntity(EntityType<? extends AntiMagicLightningEntity> type, Level level) {
        super(type, level);
        // No collision handling, and noCulling keeps it rendered even when its small bounding box
        // lies outside the view.
        noPhysics = true;
        noCulling = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    public static AntiMagicLightningEntity create(ServerLevel level, Vec3 start, Vec3 endOffset, int seed, int lifetime) {
        AntiMagicLightningEntity bolt = new AntiMagicLightningEntity(ModEntities.ANTI_MAGIC_LIGHTNING.get(), level);
        bolt.setPos(start);
        bolt.entityData.set(END_X, (float) endOffset.x);
        bolt.entityData.set(END_Y, (float) endOffset.y);
        bolt.entityData.set(END_Z, (float) endOffset.z);
        bolt.entityData.set(BOLT_SEED, seed);
        // A lifetime below 2 is raised to 2, so passing 0 or a negative value yields 2.
        bolt.entityData.set(LIFETIME, Math.max(2, lifetime));
        return bolt;
    }

    @Override
    public void tick() {
        super.tick();
        // Removal happens only on the server, which then removes the entity from clients; with
        // lifetime 5 it goes on the first tick where tickCount is 5 or more.
        if (!level().isClientSide() && tickCount >= getLifetime()) discard();
    }

    public Vec3 getEndOffset() {
        return new Vec3(entityData.get(END_X), entityData.get(END_Y), entityData.get(END_Z));
    }

    public int getBoltSeed() {
        return entityData.get(BOLT_SEED);
    }

    public int getLifetime() {
        return Math.max(2, entityData.get(LIFETIME));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(END_X, 1.0F);
        builder.define(END_Y, 0.0F);
        builder.define(END_Z, 0.0F);
        builder.define(BOLT_SEED, 0);
        builder.define(LIFETIME, 5);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
