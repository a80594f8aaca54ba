/*
 * Holds a snapshot of one defeated entity while it waits to be raised: who may raise it, its
 * entity type, name and EP, a private copy of its NBT, where it fell, and the game-time window it
 * lives in. Every field is final except the failed-attempt counter, which only grows. The Arise
 * handler reads EP, name and position from it and bumps the counter on each failed roll. isExpired
 * and distanceToSqr let callers test whether the shadow is still within its time window and within
 * reach.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Runtime-only data for a defeated enemy that is currently waiting for Arise.
 *
 * <p>It is only kept until its expiration game time is reached.</p>
 */
public final class LingeringShadowData {
    /**
     * Generated per instance rather than supplied, so two records built from identical arguments
     * are still distinguishable.
     */
    private final UUID shadowId;
    private final UUID ownerUuid;
    private final ResourceLocation entityTypeId;
    private final String entityName;
    private final double originalEp;
    private final CompoundTag entityData;

    private final double x;
    private final double y;
    private final double z;
    private final ResourceKey<Level> dimension;

    private final long creationGameTime;
    private final long expirationGameTime;
    /**
     * The only mutable state; it starts at 0 and the Arise handler destroys the shadow once it
     * reaches 3 failures.
     */
    private int failedAriseAttempts;

    public LingeringShadowData(
            UUID ownerUuid,
            ResourceLocation entityTypeId,
            String entityName,
            double originalEp,
            CompoundTag entityData,
            double x,
            double y,
            double z,
            ResourceKey<Level> dimension,
            long creationGameTime,
            long expirationGameTime
    ) {
        this.shadowId = UUID.randomUUID();
        this.ownerUuid = ownerUuid;
        this.entityTypeId = entityTypeId;
        this.entityName = entityName;
        this.originalEp = originalEp;
        // Copied on the way in so later edits to the caller's tag do not reach the stored
        // snapshot; null becomes an empty tag, so getEntityData never returns null.
        this.entityData = entityData == null ? new CompoundTag() : entityData.copy();

        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;

        this.creationGameTime = creationGameTime;
        this.expirationGameTime = expirationGameTime;
        this.failedAriseAttempts = 0;
    }

    public UUID getShadowId() {
        return shadowId;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public ResourceLocation getEntityTypeId() {
        return entityTypeId;
    }

    public String getEntityName() {
        return entityName;
    }

    public double getOriginalEp() {
        return originalEp;
    }

    public CompoundTag getEntityData() {
        // Returns a fresh copy on every call, so a caller may modify the result without altering
        // this record.
        return entityData.copy();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public long getCreationGameTime() {
        return creationGameTime;
    }

    public long getExpirationGameTime() {
        return expirationGameTime;
    }

    public int getFailedAriseAttempts() {
        return failedAriseAttempts;
    }

    public void addFailedAriseAttempt() {
        this.failedAriseAttempts++;
    }

    /**
     * The bound is inclusive: with expiration 1200, time 1199 is still live and time 1200 is
     * already expired.
     */
    public boolean isExpired(long currentGameTime) {
        return currentGameTime >= expirationGameTime;
    }

    /**
     * Squared distance avoids a square root, so compare it against a squared range: a shadow at
     * (0,0,0) and a point at (3,4,0) give 25, which is inside a range of 8 (64).
     */
    public double distanceToSqr(double otherX, double otherY, double otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
