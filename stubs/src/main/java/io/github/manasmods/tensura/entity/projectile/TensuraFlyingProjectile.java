// Stand-in for Tensura's TensuraFlyingProjectile: a cast projectile that flies straight for a while, hitting what it meets.
package io.github.manasmods.tensura.entity.projectile;

import java.util.HashSet;
import java.util.Set;

import io.github.manasmods.tensura.entity.TensuraProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class TensuraFlyingProjectile extends TensuraProjectile {
    private final Set<Integer> hitEntities = new HashSet<>();
    private float speed = 1.0F;
    private int life = 100;
    private float size = -1.0F;
    private float visualSize = 1.0F;
    private boolean piercingEntity;
    private boolean piercingBlock;
    private boolean ignoreInvulnerabilityOnHit;
    private boolean visible = true;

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

    /** The trail it leaves each tick. */
    public void flyingParticles() {}

    /** Hurts the target with this projectile's damage; true when the hit landed. */
    protected boolean dealDamage(Entity target) {
        boolean hurt = target.hurt(getDamageSource(), getDamage());
        if (hurt && ignoreInvulnerabilityOnHit && target instanceof LivingEntity living) {
            living.invulnerableTime = 0;
        }
        return hurt;
    }

    /** Moves, hits the living entities in its path other than its owner, and fades at a block or when its life ends. */
    @Override
    public void tick() {
        baseTick();
        flyingParticles();
        if (level().isClientSide()) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) {
            motion = motion.add(0.0D, -0.05D, 0.0D);
            setDeltaMovement(motion);
        }
        AABB path = getBoundingBox().expandTowards(motion);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, path,
                target -> target != getOwner() && target.isAlive() && target.isPickable() && !hitEntities.contains(target.getId()))) {
            hitEntities.add(target.getId());
            dealDamage(target);
            if (!piercingEntity) {
                discard();
                return;
            }
        }
        if (!piercingBlock && !level().noCollision(this, path)) {
            discard();
            return;
        }
        setPos(position().add(motion));
        if (--life <= 0) {
            discard();
        }
    }
}
