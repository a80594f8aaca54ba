/*
 * Moves a server player in one rush, either to a point just short of the entity they are targeting
 * or forward along their line of sight, then strikes that target if it ends up within reach.
 * attemptPursuit checks the cooldown and picks a destination through resolveTargetDestination or
 * resolveForwardDestination. Both of those pass their candidate points through findSafeDestination
 * and its collision test. attemptPursuit then draws the trail, teleports, and only after that sets
 * the cooldown. Each failure after the server-level check returns with an action-bar message and
 * leaves the cooldown untouched.
 */
package com.lanbetro.tensuralower.skill.vessel;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Implements Relentless Pursuit, mode index 1. It either rushes to the entity
 * the player is targeting or blinks forward along the player's view line to a
 * clear landing point.
 */
public final class VesselRelentlessPursuitHandler {
    /**
     * Radius used to pick the entity to pursue; FORWARD_RANGE caps the blink distance when no
     * entity is targeted.
     */
    private static final double TARGET_RANGE = 25.0D;
    private static final double FORWARD_RANGE = 30.0D;
    /**
     * The player lands this far short of the target horizontally; MAXIMUM_STRIKE_DISTANCE bounds
     * both the landing point and the later strike check, always compared squared (16).
     */
    private static final double TARGET_STOP_DISTANCE = 1.65D;
    private static final double MAXIMUM_STRIKE_DISTANCE = 4.0D;
    /**
     * Strike damage is the player's attack damage attribute times this, e.g. 7 becomes 21.
     */
    private static final double MELEE_DAMAGE_MULTIPLIER = 3.0D;
    private static final int COOLDOWN_SECONDS = 120;

    private VesselRelentlessPursuitHandler() {
    }

    /**
     * Only a server level proceeds. The cooldown is set only after a successful teleport, so a
     * missing or unsafe destination costs nothing.
     */
    public static void attemptPursuit(ManasSkillInstance instance, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        if (instance.onCoolDown(VesselSkill.RELENTLESS_PURSUIT_MODE)) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.vessel.relentless_pursuit.cooldown",
                    instance.getCoolDown(VesselSkill.RELENTLESS_PURSUIT_MODE)
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        // A null result selects the forward blink instead of a targeted rush.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, TARGET_RANGE, false);
        // Captured before teleporting so the trail is drawn from the player's old position.
        Vec3 start = player.position();
        Optional<Vec3> maybeDestination = target == null
                ? resolveForwardDestination(level, player)
                : resolveTargetDestination(level, player, target);
        if (maybeDestination.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.vessel.relentless_pursuit.no_safe_destination"
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        Vec3 end = maybeDestination.get();
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(end))) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.vessel.relentless_pursuit.outside_border"
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        // The trail is spawned before teleportTo, while start still matches where the player
        // stood.
        spawnRushTrail(level, player, start, end);

        // Clearing fall distance and velocity keeps earlier falling or momentum from carrying into
        // the landing; hasImpulse flags the changed motion for syncing.
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(end.x, end.y, end.z);
        player.hasImpulse = true;

        level.playSound(null, end.x, end.y, end.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.9F, 1.45F);

        // The strike needs the target alive, in this level and within 4 blocks (16 squared) of the
        // player's new position; skipping the strike still spends the cooldown.
        if (target != null && target.isAlive() && target.level() == level
                && player.distanceToSqr(target) <= MAXIMUM_STRIKE_DISTANCE * MAXIMUM_STRIKE_DISTANCE) {
            strikeTarget(level, player, target);
        }

        instance.setCoolDown(COOLDOWN_SECONDS, VesselSkill.RELENTLESS_PURSUIT_MODE);
        player.displayClientMessage(Component.translatable(
                target == null
                        ? "tensura_lower.skill.vessel.relentless_pursuit.forward"
                        : "tensura_lower.skill.vessel.relentless_pursuit.targeted"
        ).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    /**
     * Aims for a point TARGET_STOP_DISTANCE short of the target along the flat line from player to
     * target. Example: player at x=0 and target at x=10 with the same z give direction (1,0,0) and
     * a desired point at x=8.35 at the target's y.
     */
    private static Optional<Vec3> resolveTargetDestination(
            ServerLevel level,
            ServerPlayer player,
            LivingEntity target
    ) {
        Vec3 towardTarget = target.position().subtract(player.position());
        Vec3 horizontalDirection = new Vec3(towardTarget.x, 0.0D, towardTarget.z);
        Vec3 desired;
        // When the two are vertically stacked the horizontal vector is near zero and cannot be
        // normalized, so a fixed +z offset is used instead.
        if (horizontalDirection.lengthSqr() > 1.0E-6D) {
            desired = target.position().subtract(horizontalDirection.normalize().scale(TARGET_STOP_DISTANCE));
        } else {
            desired = target.position().add(0.0D, 0.0D, TARGET_STOP_DISTANCE);
        }

        Optional<Vec3> destination = findSafeDestination(level, player, desired);
        // Whatever point findSafeDestination settles on must still lie within 4 blocks of the
        // target, or the rush fails.
        return destination.filter(position ->
                position.distanceToSqr(target.position())
                        <= MAXIMUM_STRIKE_DISTANCE * MAXIMUM_STRIKE_DISTANCE);
    }

    /**
     * Uses the block next to the face the view ray hit, then limits the trip to FORWARD_RANGE.
     * Example: a point 40 blocks away is pulled back along the same direction to exactly 30 blocks
     * from the player.
     */
    private static Optional<Vec3> resolveForwardDestination(ServerLevel level, ServerPlayer player) {
        BlockHitResult hitResult = ObjectSelectionHelper.getPlayerPOVHitResult(
                level,
                player,
                ClipContext.Fluid.NONE,
                FORWARD_RANGE
        );

        BlockPos destinationBlock = hitResult.getBlockPos().relative(hitResult.getDirection());
        Vec3 desired = ObjectSelectionHelper.getFloorPos(destinationBlock);
        Vec3 travel = desired.subtract(player.position());
        if (travel.length() > FORWARD_RANGE) {
            desired = player.position().add(travel.normalize().scale(FORWARD_RANGE));
        }

        return findSafeDestination(level, player, desired);
    }

    /**
     * Tries three candidates in order and returns the first that passes isSafeDestination: the
     * requested point, the floor position of its containing block, then one block above that floor
     * position. Returns empty if none fit.
     */
    private static Optional<Vec3> findSafeDestination(ServerLevel level, ServerPlayer player, Vec3 desired) {
        if (isSafeDestination(level, player, desired)) {
            return Optional.of(desired);
        }

        Vec3 floorPosition = ObjectSelectionHelper.getFloorPos(BlockPos.containing(desired));
        if (isSafeDestination(level, player, floorPosition)) {
            return Optional.of(floorPosition);
        }

        Vec3 raisedFloorPosition = floorPosition.add(0.0D, 1.0D, 0.0D);
        if (isSafeDestination(level, player, raisedFloorPosition)) {
            return Optional.of(raisedFloorPosition);
        }

        return Optional.empty();
    }

    /**
     * Shifts the player's current bounding box by the offset to the destination, so the test uses
     * the player's real size; points outside the world border fail first.
     */
    private static boolean isSafeDestination(ServerLevel level, ServerPlayer player, Vec3 destination) {
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(destination))) {
            return false;
        }

        Vec3 movement = destination.subtract(player.position());
        AABB destinationBox = player.getBoundingBox().move(movement);
        return level.noCollision(player, destinationBox);
    }

    /**
     * The swing comes before the damage, so the animation shows even if the hit is refused.
     */
    private static void strikeTarget(ServerLevel level, ServerPlayer player, LivingEntity target) {
        player.swing(InteractionHand.MAIN_HAND, true);

        // Clamped to Float.MAX_VALUE before the float cast so a huge attribute cannot turn into
        // infinity.
        float damage = (float) Math.min(Float.MAX_VALUE,
                player.getAttributeValue(Attributes.ATTACK_DAMAGE) * MELEE_DAMAGE_MULTIPLIER);
        // hurt returns false when the target refuses the damage; then only the blocked message is
        // shown and no hit effects play.
        boolean damaged = target.hurt(player.damageSources().playerAttack(player), damage);
        if (!damaged) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.vessel.relentless_pursuit.blocked"
            ).withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Effects are centred at 55% of the target's height.
        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(),
                4, 0.35D, 0.45D, 0.35D, 0.02D);
        level.sendParticles(ParticleTypes.CRIT,
                target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(),
                18, 0.45D, 0.55D, 0.45D, 0.18D);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.0F, 0.72F);
    }

    /**
     * Places a cloud every 0.75 blocks from start to end, starting at step 0. The spark test uses
     * floor(step) % 3, so steps 0, 0.75, 3.0, 3.75, 6.0, 6.75 and so on get sparks, which is two
     * sparks per three blocks.
     */
    private static void spawnRushTrail(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end) {
        Vec3 travel = end.subtract(start);
        double distance = travel.length();
        // Zero-length trips are skipped because normalize has no direction to give.
        if (distance <= 0.0001D) {
            return;
        }

        Vec3 direction = travel.normalize();
        for (double step = 0.0D; step <= distance; step += 0.75D) {
            Vec3 point = start.add(direction.scale(step));
            level.sendParticles(ParticleTypes.CLOUD,
                    point.x, point.y + player.getBbHeight() * 0.45D, point.z,
                    1, 0.08D, 0.12D, 0.08D, 0.0D);
            if ((int) Math.floor(step) % 3 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        point.x, point.y + player.getBbHeight() * 0.55D, point.z,
                        1, 0.05D, 0.08D, 0.05D, 0.02D);
            }
        }
    }
}
