/*
 * Records where a player recently stood safely and can teleport them back to one of those spots.
 * tick samples the position every fifth player tick into a per-UUID in-memory deque, oldest first,
 * and prunes entries older than 240 game ticks. restoreBestSnapshot prefers a snapshot about 180
 * ticks old and falls back to the oldest usable one. Both paths apply the same safety test, so a
 * spot that has turned dangerous since it was recorded is skipped.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WitchKnightSafePositionHandler {
    private static final int SAMPLE_INTERVAL_TICKS = 5;
    private static final long TARGET_AGE_TICKS = 180L;
    private static final long PREFERRED_MINIMUM_AGE_TICKS = 140L;
    private static final long PREFERRED_MAXIMUM_AGE_TICKS = 220L;
    private static final long FALLBACK_MINIMUM_AGE_TICKS = 60L;
    private static final long RETENTION_TICKS = 240L;
    /**
     * At one sample per 5 ticks, 52 samples span 260 ticks, which is longer than the 240-tick
     * retention, so age pruning normally trims the deque before this cap does.
     */
    private static final int MAXIMUM_SNAPSHOTS = 52;
    private static final double RAPID_FALL_THRESHOLD = -0.45;
    private static final Map<UUID, ArrayDeque<SafeSnapshot>> HISTORY = new HashMap<>();

    private WitchKnightSafePositionHandler() {
    }

    public static void tick(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        long currentTick = player.serverLevel().getGameTime();
        // Pruning runs before the sampling check, so stale entries are dropped even on ticks that
        // record nothing.
        ArrayDeque<SafeSnapshot> history = HISTORY.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
        prune(history, currentTick);
        if (player.tickCount % SAMPLE_INTERVAL_TICKS != 0) {
            return;
        }
        // Nothing is recorded while burning, gliding or falling faster than 0.45 blocks per tick.
        if (player.isOnFire() || player.isFallFlying() || player.getDeltaMovement().y < RAPID_FALL_THRESHOLD) {
            return;
        }
        if (!isSafePosition(player.serverLevel(), player, player.position())) {
            return;
        }
        history.addLast(new SafeSnapshot(player.serverLevel().dimension(), player.position(), player.getYRot(), player.getXRot(), currentTick));
        while (history.size() > MAXIMUM_SNAPSHOTS) {
            history.removeFirst();
        }
    }

    /**
     * Candidates must be 60 to 240 ticks old, in the current dimension and still safe. Among those
     * aged 140 to 220, the one closest to 180 wins. The loop runs oldest first with a strict
     * comparison, so between ages 185 and 175 the 185 one is chosen. Failing that, the oldest
     * candidate is used.
     */
    public static boolean restoreBestSnapshot(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return false;
        }
        ArrayDeque<SafeSnapshot> history = HISTORY.get(player.getUUID());
        if (history == null || history.isEmpty()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        long currentTick = level.getGameTime();
        SafeSnapshot best = null;
        SafeSnapshot fallback = null;
        long bestDifference = Long.MAX_VALUE;
        for (SafeSnapshot snapshot : history) {
            long age = currentTick - snapshot.tick();
            // The dimension must match because the teleport below moves the player only within
            // their current level.
            if (age < FALLBACK_MINIMUM_AGE_TICKS || age > RETENTION_TICKS || !snapshot.dimension().equals(level.dimension())) {
                continue;
            }
            if (!isSafePosition(level, player, snapshot.position())) {
                continue;
            }
            if (fallback == null || snapshot.tick() < fallback.tick()) {
                fallback = snapshot;
            }
            if (age < PREFERRED_MINIMUM_AGE_TICKS || age > PREFERRED_MAXIMUM_AGE_TICKS) {
                continue;
            }
            long difference = Math.abs(age - TARGET_AGE_TICKS);
            if (difference < bestDifference) {
                best = snapshot;
                bestDifference = difference;
            }
        }
        if (best == null) {
            best = fallback;
        }
        if (best == null) {
            return false;
        }
        Vec3 position = best.position();
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(position.x, position.y, position.z);
        player.setYRot(best.yRot());
        player.setXRot(best.xRot());
        player.setYHeadRot(best.yRot());
        player.setYBodyRot(best.yRot());
        player.hurtMarked = true;
        player.hasImpulse = true;
        return true;
    }

    public static void clear(ServerPlayer player) {
        if (player != null) {
            HISTORY.remove(player.getUUID());
        }
    }

    private static boolean isSafePosition(ServerLevel level, ServerPlayer player, Vec3 position) {
        if (level == null || player == null || position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
            return false;
        }
        // Rejects spots within two blocks of the world floor or where the player's height reaches
        // the build limit; spectators never count as safe.
        if (player.isSpectator() || position.y <= level.getMinBuildHeight() + 2.0D || position.y + player.getBbHeight() >= level.getMaxBuildHeight()) {
            return false;
        }
        BlockPos feet = BlockPos.containing(position);
        if (!level.getWorldBorder().isWithinBounds(feet)) {
            return false;
        }
        BlockPos body = BlockPos.containing(position.add(0.0D, 1.0D, 0.0D));
        BlockPos head = BlockPos.containing(position.add(0.0D, player.getEyeHeight(), 0.0D));
        BlockPos below = feet.below();
        if (isHazard(level, feet) || isHazard(level, body) || isHazard(level, below)) {
            return false;
        }
        // Lava in the feet, body or head block is refused, but water only at head level, so
        // standing in shallow water is allowed.
        if (level.getFluidState(feet).is(FluidTags.LAVA) || level.getFluidState(body).is(FluidTags.LAVA)
                || level.getFluidState(head).is(FluidTags.LAVA) || level.getFluidState(head).is(FluidTags.WATER)) {
            return false;
        }
        // Shifts the player's current box to the candidate position; when the current position is
        // sampled, the offset is zero.
        AABB destinationBox = player.getBoundingBox().move(position.subtract(player.position()));
        if (!level.noCollision(player, destinationBox)) {
            return false;
        }
        boolean shallowWater = level.getFluidState(feet).is(FluidTags.WATER)
                || level.getFluidState(body).is(FluidTags.WATER);
        // A thin slab from 0.14 below to 0.01 above the box bottom, inset 0.05 on each side, must
        // touch something solid; water at the feet or body replaces that need.
        AABB supportProbe = new AABB(
                destinationBox.minX + 0.05D,
                destinationBox.minY - 0.14D,
                destinationBox.minZ + 0.05D,
                destinationBox.maxX - 0.05D,
                destinationBox.minY + 0.01D,
                destinationBox.maxZ - 0.05D
        );
        return shallowWater || !level.noCollision(player, supportProbe);
    }

    private static boolean isHazard(ServerLevel level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        return state.is(BlockTags.FIRE)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE);
    }

    /**
     * Snapshots are appended in tick order, so removal stops at the first one in range; entries
     * stamped later than the current tick are dropped too.
     */
    private static void prune(ArrayDeque<SafeSnapshot> history, long currentTick) {
        while (!history.isEmpty()) {
            SafeSnapshot first = history.peekFirst();
            if (first == null || currentTick < first.tick() || currentTick - first.tick() > RETENTION_TICKS) {
                history.removeFirst();
            } else {
                return;
            }
        }
    }

    private record SafeSnapshot(ResourceKey<Level> dimension, Vec3 position, float yRot, float xRot, long tick) {
    }
}
