// Stand-in for Minecraft 1.21.1's Explosion: hurts and pushes the entities around it and, if it may, breaks blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hurts and pushes the entities the calculator accepts within twice the radius, skipping the
 * source and spectators. When allowed, it then clears blocks in the radius, all within the one
 * explode call.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator calculator;
    private final Vec3 center;
    private final float radius;
    private final boolean breaksBlocks;

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 center,
                     float radius, boolean breaksBlocks) {
        this.level = level;
        this.source = source;
        this.calculator = calculator == null ? new ExplosionDamageCalculator() : calculator;
        this.center = center;
        this.radius = radius;
        this.breaksBlocks = breaksBlocks;
        Entity owner = getIndirectSourceEntity();
        this.damageSource = damageSource != null ? damageSource
                : level.damageSources().source(owner instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, source, owner);
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    /** Who caused it: the owner of a projectile that exploded, else the exploding entity. */
    public Entity getIndirectSourceEntity() {
        return source instanceof Projectile projectile && projectile.getOwner() != null ? projectile.getOwner() : source;
    }

    /**
     * Entities within twice the radius are hurt and pushed away, the nearer the more; then blocks
     * within the radius no harder than it is wide are broken; unbreakable ones never.
     */
    public void explode() {
        double reach = radius * 2.0D;
        for (Entity entity : level.getEntitiesOfClass(Entity.class, new AABB(center, center).inflate(reach))) {
            double distance = Math.sqrt(entity.distanceToSqr(center));
            if (entity == source || distance > reach || !calculator.shouldDamageEntity(this, entity)) {
                continue;
            }
            // Walls between do not lessen damage or push, unlike Minecraft, which scales both by
            // how much of the entity the blast can see.
            entity.hurt(damageSource, calculator.getEntityDamageAmount(this, entity));
            Vec3 away = entity.position().subtract(center);
            if (away.lengthSqr() > 1.0E-6D) {
                Vec3 push = away.normalize().scale(1.0D - distance / reach);
                entity.setDeltaMovement(entity.getDeltaMovement().add(push));
            }
        }
        if (!breaksBlocks) {
            return;
        }
        BlockPos middle = BlockPos.containing(center);
        int range = (int) Math.ceil(radius);
        for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-range, -range, -range), middle.offset(range, range, range))) {
            BlockState state = level.getBlockState(pos);
            float hardness = state.getBlock().defaultDestroyTime();
            // Compares destroy time against the radius, where Minecraft uses blast resistance, and
            // breaks blocks here with no drops, sound or particles.
            if (!state.isAir() && hardness >= 0.0F && hardness <= radius && Vec3.atCenterOf(pos).distanceTo(center) <= radius) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
