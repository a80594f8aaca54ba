// Stand-in for Tensura's TensuraFlyingProjectile: a cast projectile that may hold still before it flies, then flies straight for a while, hitting what it meets.
package io.github.manasmods.tensura.entity.projectile;

import java.util.HashSet;
import java.util.Set;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class TensuraFlyingProjectile extends TensuraProjectile {
    private final Set<Integer> hitEntities = new HashSet<>();
    private float speed = 1.0F;
    private int life = 100;
    private float size = -1.0F;
    private float visualSize = 1.0F;
    private float hitRadius;
    private boolean piercingEntity;
    private boolean piercingBlock;
    private boolean ignoreInvulnerabilityOnHit;
    private boolean visible = true;
    private Vec3 delayVec = Vec3.ZERO;
    private int delayTick;

    protected TensuraFlyingProjectile(EntityType<? extends TensuraFlyingProjectile> type, Level level) {
        super(type, level);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Ticks left before the projectile fades. */
    public void setLife(int life) {
        this.life = life;
    }

    /** Makes the hitbox a cube of this edge. */
    public void setSize(float size) {
        this.size = size;
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions() {
        return size > 0.0F ? EntityDimensions.scalable(size, size) : super.getDimensions();
    }

    public float getVisualSize() {
        return visualSize;
    }

    public void setVisualSize(float visualSize) {
        this.visualSize = visualSize;
    }

    /** How far beyond its hitbox it reaches entities. */
    public void setHitRadius(float hitRadius) {
        this.hitRadius = hitRadius;
    }

    /** It flies on through entities it hits, hitting each once. */
    public void setPiercingEntity(boolean piercingEntity) {
        this.piercingEntity = piercingEntity;
    }

    /** It flies on through blocks. */
    public void setPiercingBlock(boolean piercingBlock) {
        this.piercingBlock = piercingBlock;
    }

    /** A target it hit may be hurt again at once, by anything. */
    public void setIgnoreInvulnerabilityOnHit(boolean ignore) {
        this.ignoreInvulnerabilityOnHit = ignore;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** How many ticks it holds still where it is, and the motion it then sets off with. */
    public void setDelayVec(Vec3 delayVec) {
        this.delayVec = delayVec;
    }

    public void setDelayTick(int delayTick) {
        this.delayTick = delayTick;
    }

    /** Placed at the shooter's eyes and sent along their look at its speed. */
    public void setPosAndShoot(LivingEntity shooter) {
        Vec3 look = shooter.getLookAngle().normalize();
        setPos(shooter.getEyePosition().subtract(0.0D, getBbHeight() * 0.5D, 0.0D).add(look));
        setDeltaMovement(look.scale(speed));
        updateShootRotation();
    }

    /** Faces the way it was shot. */
    public void updateShootRotation() {
        updateRotation();
    }

    /** The trail it leaves each tick. */
    public void flyingParticles() {}

    /** A living target other than its owner that it has not hit before. */
    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target) && target instanceof LivingEntity && !hitEntities.contains(target.getId());
    }

    /** Resolves a hit: the target is hurt, and a projectile that does not pierce is gone. */
    protected void applyHitEntity(Entity candidate, EntityHitResult hitResult, EntityEvents.ProjectileHitResult projectileResult) {
        hitEntities.add(candidate.getId());
        if (hitEntity(candidate, projectileResult) && !piercingEntity) {
            discard();
        }
    }

    protected boolean hitEntity(Entity candidate, EntityEvents.ProjectileHitResult projectileResult) {
        return dealDamage(candidate);
    }

    /** Hurts the target with this projectile's damage; true when the hit landed. */
    protected boolean dealDamage(Entity target) {
        boolean hurt = target.hurt(getDamageSource(), getDamage());
        if (hurt && ignoreInvulnerabilityOnHit) {
            target.invulnerableTime = 0;
        }
        return hurt;
    }

    /** A projectile that meets a block fades there. */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        discard();
    }

    /** Holds still while delayed, then moves, hits what is in its path and fades at a block or when its life ends. */
    @Override
    public void tick() {
        baseTick();
        flyingParticles();
        if (level().isClientSide()) {
            return;
        }
        if (delayTick > 0) {
            if (--delayTick == 0 && delayVec.lengthSqr() > 0.0D) {
                setDeltaMovement(delayVec);
                updateShootRotation();
            }
            return;
        }
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) {
            motion = motion.add(0.0D, -0.05D, 0.0D);
            setDeltaMovement(motion);
        }
        AABB path = getBoundingBox().expandTowards(motion).inflate(hitRadius);
        for (Entity candidate : level().getEntitiesOfClass(Entity.class, path, this::canHitEntity)) {
            applyHitEntity(candidate, new EntityHitResult(candidate, candidate.getBoundingBox().getCenter()),
                    EntityEvents.ProjectileHitResult.DEFAULT);
            if (isRemoved()) {
                return;
            }
        }
        if (!piercingBlock) {
            Vec3 center = getBoundingBox().getCenter();
            BlockHitResult block = level().clip(new ClipContext(center, center.add(motion), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (block.getType() != HitResult.Type.MISS) {
                onHitBlock(block);
                if (isRemoved()) {
                    return;
                }
            }
        }
        setPos(position().add(motion));
        if (--life <= 0) {
            discard();
        }
    }
}
