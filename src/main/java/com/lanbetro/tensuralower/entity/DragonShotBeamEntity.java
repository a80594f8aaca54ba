/*
 * Spawns a short-lived, non-physical beam marker whose shape reaches clients through synced entity
 * data. create converts an absolute end point into an offset from the start and stores it, with
 * width clamped to at least 0.15 and lifetime to at least 4 ticks. tick removes the beam on the
 * server once tickCount reaches the lifetime. The getters re-apply the same lower bounds when
 * reading.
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

public final class DragonShotBeamEntity extends Entity {
    /**
     * END values are the end point minus the start position, held as floats.
     */
    private static final EntityDataAccessor<Float> END_X = SynchedEntityData.defineId(DragonShotBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> END_Y = SynchedEntityData.defineId(DragonShotBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> END_Z = SynchedEntityData.defineId(DragonShotBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(DragonShotBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData.defineId(DragonShotBeamEntity.class, EntityDataSerializers.INT);

    public DragonShotBeamEntity(EntityType<? extends DragonShotBeamEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        // noCulling keeps the beam drawn when its small bounding box is off screen, since the beam
        // itself extends along the offset well past that box.
        noCulling = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    public static DragonShotBeamEntity create(ServerLevel level, Vec3 start, Vec3 end, float width, int lifetime) {
        DragonShotBeamEntity beam = new DragonShotBeamEntity(ModEntities.DRAGON_SHOT_BEAM.get(), level);
        beam.setPos(start);
        // Example: start (0, 64, 0) and end (10, 66, 0) store the offset (10, 2, 0).
        Vec3 offset = end.subtract(start);
        beam.entityData.set(END_X, (float) offset.x);
        beam.entityData.set(END_Y, (float) offset.y);
        beam.entityData.set(END_Z, (float) offset.z);
        // Width 0.1 becomes 0.15 and lifetime 2 becomes 4.
        beam.entityData.set(WIDTH, Math.max(0.15F, width));
        beam.entityData.set(LIFETIME, Math.max(4, lifetime));
        return beam;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards; with the default lifetime of 16 the beam goes on the first
        // tick where tickCount is at least 16.
        if (!level().isClientSide() && tickCount >= getLifetime()) discard();
    }

    public Vec3 getEndOffset() {
        return new Vec3(entityData.get(END_X), entityData.get(END_Y), entityData.get(END_Z));
    }

    public float getBeamWidth() {
        return Math.max(0.15F, entityData.get(WIDTH));
    }

    public int getLifetime() {
        return Math.max(4, entityData.get(LIFETIME));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(END_X, 1.0F);
        builder.define(END_Y, 0.0F);
        builder.define(END_Z, 0.0F);
        // Defaults used until create overwrites them: offset (1, 0, 0), width 0.75, lifetime 16.
        builder.define(WIDTH, 0.75F);
        builder.define(LIFETIME, 16);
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
