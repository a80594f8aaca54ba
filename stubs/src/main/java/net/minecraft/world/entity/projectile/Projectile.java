// Stand-in for Minecraft 1.21.1's Projectile: a flying entity with an owner.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) {
            return cachedOwner;
        }
        if (ownerUUID != null && level() instanceof ServerLevel serverLevel) {
            cachedOwner = serverLevel.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    /** Sets off along the direction at the velocity, spread a little by the inaccuracy. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize().add(
                random.triangle(0.0D, 0.0172275D * inaccuracy),
                random.triangle(0.0D, 0.0172275D * inaccuracy),
                random.triangle(0.0D, 0.0172275D * inaccuracy));
        Vec3 motion = direction.scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    /** Whether the projectile may strike the entity: a living, pickable one other than its owner. */
    protected boolean canHitEntity(Entity target) {
        // Minecraft checks canBeHitByProjectile and lets a projectile hit its owner once it has
        // left the owner; here the owner is never hit.
        return target != this && target != getOwner() && target.isAlive() && target.isPickable() && !target.isSpectator();
    }

    /** What it meets moving by the motion: the nearest entity it may hit, else a block, else null. */
    protected HitResult findHit(Vec3 motion) {
        Vec3 from = getBoundingBox().getCenter();
        Vec3 to = from.add(motion);
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) {
            to = block.getLocation();
        }
        EntityHitResult nearest = null;
        for (Entity candidate : level().getEntitiesOfClass(Entity.class, getBoundingBox().expandTowards(motion).inflate(1.0D), this::canHitEntity)) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.3D).clip(from, to);
            if (hit.isPresent() && (nearest == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(nearest.getLocation()))) {
                nearest = new EntityHitResult(candidate, hit.get());
            }
        }
        return nearest != null ? nearest : block.getType() != HitResult.Type.MISS ? block : null;
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (result instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {}

    /**
     * Minecraft lets the struck block react through its onProjectileHit; this does nothing.
     */
    protected void onHitBlock(BlockHitResult result) {}

    /** Flies along its motion. */
    @Override
    public void tick() {
        super.tick();
        // Minecraft's Projectile.tick does not move the entity, leaving that to subclasses; this
        // one moves it along its motion.
        setPos(position().add(getDeltaMovement()));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        cachedOwner = null;
    }
}
