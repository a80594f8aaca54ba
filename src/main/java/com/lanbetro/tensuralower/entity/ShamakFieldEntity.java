/*
 * Defines a short-lived, invulnerable visual field that cannot be hit, picked or pushed, centred
 * at a player's mid-body height and removed on the server once its lifetime in ticks is reached.
 * Radius and lifetime live in synced entity data, so clients compute the same growth, pulse and
 * fade curves from `tickCount` without extra packets. Neither value is written to save data, so a
 * field loaded from disk gets the defaults from `defineSynchedData`. The GeckoLib hooks supply
 * only an instance cache and register no animation controllers.
 */
package com.lanbetro.tensuralower.entity;

import com.lanbetro.tensuralower.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ShamakFieldEntity extends Entity implements GeoEntity {
    private static final EntityDataAccessor<Float> FIELD_RADIUS = SynchedEntityData.defineId(ShamakFieldEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> FIELD_LIFETIME = SynchedEntityData.defineId(ShamakFieldEntity.class,
            EntityDataSerializers.INT);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public ShamakFieldEntity(EntityType<? extends ShamakFieldEntity> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /**
     * Clamps radius to at least 1 and lifetime to at least 10 ticks, so `create(level, p, 0.5F,
     * 3)` yields radius 1 and lifetime 10. The entity is only built and positioned here; the
     * caller must still add it to the level.
     */
    public static ShamakFieldEntity create(ServerLevel level, ServerPlayer owner, float radius, int lifetimeTicks) {
        ShamakFieldEntity field = new ShamakFieldEntity(ModEntities.SHAMAK_FIELD.get(), level);
        field.entityData.set(FIELD_RADIUS, Math.max(1.0F, radius));
        field.entityData.set(FIELD_LIFETIME, Math.max(10, lifetimeTicks));
        field.setPos(owner.getX(), owner.getY() + owner.getBbHeight() * 0.5D, owner.getZ());
        return field;
    }

    @Override
    public void tick() {
        super.tick();
        // Removal happens only on the server, and clients see it through the normal entity
        // removal. With `>=` and the default lifetime of 34, the field is discarded on the tick
        // where `tickCount` reaches 34.
        if (!this.level().isClientSide() && this.tickCount >= this.entityData.get(FIELD_LIFETIME)) {
            this.discard();
        }
    }

    public float getFieldRadius() {
        return this.entityData.get(FIELD_RADIUS);
    }

    /**
     * Multiplies the diameter (twice the radius) by three factors: `expansion` ramps from 0 to 1
     * over the first 8 ticks, `collapse` ramps from 1 to 0 over the last 9 ticks, and `pulse`
     * swings by 3.5% around 1. For radius 8, lifetime 34 and age 4: expansion is 0.5, collapse is
     * 1, so the scale is about 16 × 0.5 = 8, times the pulse.
     */
    public float getVisualScale(float partialTick) {
        float age = this.tickCount + partialTick;
        float lifetime = Math.max(1.0F, this.entityData.get(FIELD_LIFETIME));
        float expansion = Math.min(1.0F, age / 8.0F);
        float remaining = Math.max(0.0F, lifetime - age);
        float collapse = Math.min(1.0F, remaining / 9.0F);
        float pulse = 1.0F + 0.035F * (float) Math.sin(age * 0.72F);
        return this.getFieldRadius() * 2.0F * expansion * collapse * pulse;
    }

    /**
     * Alpha peaks at 128, rising over the first 5 ticks and falling over the last 9. For lifetime
     * 34 at age 30, fadeOut is 4/9, giving (int)(128 × 4/9) = 56.
     */
    public int getVisualAlpha(float partialTick) {
        float age = this.tickCount + partialTick;
        float lifetime = Math.max(1.0F, this.entityData.get(FIELD_LIFETIME));
        float fadeIn = Math.min(1.0F, age / 5.0F);
        float fadeOut = Math.min(1.0F, Math.max(0.0F, lifetime - age) / 9.0F);
        return Math.clamp((int) (128.0F * fadeIn * fadeOut), 0, 128);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply until `create` overwrites them, and after any reload from disk.
        builder.define(FIELD_RADIUS, 8.0F);
        builder.define(FIELD_LIFETIME, 34);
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

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
