// Stand-in for Tensura's ObjectSelectionHelper: what an entity looks at, and where one can stand.
package io.github.manasmods.tensura.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {}

    /** The block the player looks at within range, or a miss at the end of the ray. */
    public static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    /**
     * The nearest living entity on the entity's line of sight within range, stopping at blocks;
     * allies only when includeAllies is set.
     */
    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean includeAllies) {
        return getTargetingEntity(entity, range, includeAllies, false);
    }

    /** As above; throughBlocks lets the line of sight pass blocks. */
    public static LivingEntity getTargetingEntity(LivingEntity entity, double range, boolean includeAllies, boolean throughBlocks) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getLookAngle().scale(range));
        BlockHitResult blocked = entity.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (!throughBlocks && blocked.getType() != HitResult.Type.MISS) {
            end = blocked.getLocation();
        }
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        Vec3 rayEnd = end;
        for (LivingEntity candidate : entity.level().getEntitiesOfClass(LivingEntity.class, new AABB(eye, rayEnd).inflate(1.0D),
                living -> living != entity && living.isAlive() && living.isPickable())) {
            if (!includeAllies && candidate.isAlliedTo(entity)) {
                continue;
            }
            var hit = candidate.getBoundingBox().inflate(0.3D).clip(eye, rayEnd);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearestDistance) {
                nearest = candidate;
                nearestDistance = eye.distanceToSqr(hit.get());
            }
        }
        return nearest;
    }

    /** The bottom centre of the block at pos, where an entity placed there stands. */
    public static Vec3 getFloorPos(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }
}
