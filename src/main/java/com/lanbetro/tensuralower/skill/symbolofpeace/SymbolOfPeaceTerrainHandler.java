/*
 * Breaks blocks for skill impacts and returns how many were broken, but only while the mobGriefing
 * game rule is on. Three entry points carve a rounded crater with a fixed radius and block cap
 * around a point, and the Texas path breaks the top exposed blocks across a fan that widens ahead
 * of the player. Every break goes through breakBlock, which skips blocks outside the world border,
 * blocks the player may not interact with, air, block entities, wither-immune blocks, and blocks
 * that are unbreakable or harder than the cap.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SymbolOfPeaceTerrainHandler {

    /**
     * Blocks with a destroy speed above this value are left intact; a negative destroy speed
     * (unbreakable) is also skipped.
     */
    private static final float MAX_BREAK_HARDNESS = 6.0F;

    private SymbolOfPeaceTerrainHandler() {
    }

    public static int damageTransformationGround(ServerLevel level, ServerPlayer player, boolean plusUltra) {
        // Plus Ultra widens the crater from radius 2.25 to 3.25 and raises the cap from 10 to 24
        // blocks.
        return damageCrater(level, player, player.position(), plusUltra ? 3.25D : 2.25D, plusUltra ? 24 : 10);
    }

    public static int damageDelawareImpact(ServerLevel level, ServerPlayer player, Vec3 impact) {
        return damageCrater(level, player, impact, 2.5D, 18);
    }

    public static int damageTexasPath(ServerLevel level, ServerPlayer player) {
        if (!canDamageTerrain(level)) {
            return 0;
        }

        Vec3 forward = horizontal(player.getViewVector(1.0F));
        // Looking almost straight up or down leaves a near-zero horizontal vector that cannot be
        // normalized, so nothing is broken.
        if (forward.lengthSqr() < 0.0001D) {
            return 0;
        }

        forward = forward.normalize();
        // Horizontal perpendicular to forward, used to step sideways across each row of the fan.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        int broken = 0;

        // Seven rows at distances 2, 4 and so on up to 14, with a shared cap of 64 blocks across
        // all rows.
        for (int distance = 2; distance <= 14 && broken < 64; distance += 2) {
            // The half-width grows linearly and is at least 1. At distance 2 it is max(1, 0.57) =
            // 1, giving 3 samples; at distance 14 it is 4, giving 9 samples from -4 to 4.
            double halfWidth = Math.max(1.0D, 4.0D * distance / 14.0D);
            Vec3 center = player.position().add(forward.scale(distance));
            for (double lateral = -halfWidth; lateral <= halfWidth && broken < 64; lateral += 1.0D) {
                Vec3 sample = center.add(right.scale(lateral));
                // The surface search starts at the player's feet height, not at the height of the
                // ground under the sample.
                BlockPos surface = findSurface(level, BlockPos.containing(sample.x, player.getY(), sample.z));
                if (surface != null && breakBlock(level, player, surface)) {
                    broken++;
                }
            }
        }

        return broken;
    }

    public static int damageUnitedStatesImpact(ServerLevel level, ServerPlayer player) {
        return damageCrater(level, player, player.position(), 12.5D, 512);
    }

    private static int damageCrater(ServerLevel level, ServerPlayer player, Vec3 center, double radius, int limit) {
        if (!canDamageTerrain(level)) {
            return 0;
        }

        BlockPos origin = BlockPos.containing(center);
        int blockRadius = (int) Math.ceil(radius);
        int broken = 0;

        // Layers run top-down from y = 1 to y = -2, so when the cap is reached the upper layers
        // have already been cleared.
        for (int y = 1; y >= -2 && broken < limit; y--) {
            for (int x = -blockRadius; x <= blockRadius && broken < limit; x++) {
                for (int z = -blockRadius; z <= blockRadius && broken < limit; z++) {
                    // Each layer away from y = 0 costs 0.65 of the radius. With radius 2.25 at y =
                    // -2, the centre column scores 1.3 and qualifies, but x = 1 scores 2.3 and is
                    // skipped, so the crater narrows with depth.
                    double distance = Math.sqrt(x * x + z * z) + Math.abs(y) * 0.65D;
                    if (distance > radius) {
                        continue;
                    }

                    BlockPos candidate = origin.offset(x, y, z);
                    if (breakBlock(level, player, candidate)) {
                        broken++;
                    }
                }
            }
        }

        return broken;
    }

    private static BlockPos findSurface(ServerLevel level, BlockPos origin) {
        // Scans from 2 above down to 4 below and returns the first non-air block with air above
        // it; returns null if there is none in that window.
        for (int offset = 2; offset >= -4; offset--) {
            BlockPos candidate = origin.offset(0, offset, 0);
            BlockState state = level.getBlockState(candidate);
            if (!state.isAir() && level.getBlockState(candidate.above()).isAir()) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean breakBlock(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Bounds and permission are checked before the block state is read.
        if (!level.getWorldBorder().isWithinBounds(pos) || !level.mayInteract(player, pos)) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        float hardness = state.getDestroySpeed(level, pos);
        if (state.isAir()
                || level.getBlockEntity(pos) != null
                || state.is(BlockTags.WITHER_IMMUNE)
                || hardness < 0.0F
                || hardness > MAX_BREAK_HARDNESS) {
            return false;
        }

        level.levelEvent(2001, pos, Block.getId(state));
        // The count is based on destroyBlock's result, which drops items and credits the player as
        // the breaker.
        return level.destroyBlock(pos, true, player);
    }

    private static boolean canDamageTerrain(ServerLevel level) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0.0D, vector.z);
    }
}
