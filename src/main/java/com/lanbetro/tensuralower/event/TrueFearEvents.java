/*
 * Locks down the movement of a server player under the True Fear effect on each post-tick. It
 * stops sprinting, elytra gliding, ability flight and a toggled Gravity Flight skill, damps
 * horizontal motion in the air, and caps upward speed and height above the last ground position.
 * Per-player state holds that ground Y and the tick of the last warning, and is dropped once the
 * effect ends or the player is in creative or spectator mode. Each blocked escape attempt shows a
 * rate-limited action-bar warning.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.registry.ModEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.CommonSkills;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class TrueFearEvents {
    /**
     * Height in blocks that the player may rise above lastGroundY.
     */
    private static final double MAX_ASCENT = 1.0D;

    private static final double ASCENT_TOLERANCE = 0.025D;
    /**
     * Applied on every airborne tick, so the damping compounds: 1.0 becomes 0.35, then 0.1225.
     */
    private static final double AIR_HORIZONTAL_MULTIPLIER = 0.35D;

    /**
     * Matches the vanilla base jump velocity, so a plain jump passes while stronger upward boosts
     * are clipped.
     */
    private static final double MAX_INITIAL_UPWARD_VELOCITY = 0.42D;

    /**
     * 40 ticks is two seconds at 20 ticks per second.
     */
    private static final long MESSAGE_COOLDOWN_TICKS = 40;

    private static final Map<UUID, FearMovementState> MOVEMENT_STATES = new ConcurrentHashMap<>();

    private TrueFearEvents() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Non-server players return without touching the map, while creative and spectator players
        // lose any stored state.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
            if (event.getEntity() instanceof ServerPlayer player) {
                MOVEMENT_STATES.remove(player.getUUID());
            }
            return;
        }

        if (!player.hasEffect(ModEffects.getReference(ModEffects.TRUE_FEAR))) {
            MOVEMENT_STATES.remove(player.getUUID());
            return;
        }

        long gameTime = player.level().getGameTime();
        // Starting lastMessageTick 40 ticks back makes the difference exactly 40, so the first
        // blocked attempt shows the message at once. A player who is airborne when the effect
        // begins gets the current Y as ground.
        FearMovementState state = MOVEMENT_STATES.computeIfAbsent(
                player.getUUID(),
                uuid -> new FearMovementState(player.getY(), gameTime - MESSAGE_COOLDOWN_TICKS));

        boolean blockedFleeAttempt = false;
        boolean grounded = player.onGround();
        if (grounded) {
            state.lastGroundY = player.getY();
        }

        if (player.isSprinting()) {
            player.setSprinting(false);
        }

        if (player.isFallFlying()) {
            player.stopFallFlying();
            blockedFleeAttempt = true;
        }

        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
            blockedFleeAttempt = true;
        }

        if (forceGravityFlightOff(player)) {
            blockedFleeAttempt = true;
        }

        Vec3 motion = player.getDeltaMovement();
        double x = motion.x;
        double y = motion.y;
        double z = motion.z;

        if (!grounded) {
            x *= AIR_HORIZONTAL_MULTIPLIER;
            z *= AIR_HORIZONTAL_MULTIPLIER;
        }

        if (!grounded && y > MAX_INITIAL_UPWARD_VELOCITY) {
            y = MAX_INITIAL_UPWARD_VELOCITY;
            blockedFleeAttempt = true;
        }

        // With ground at Y 64 the cap is 65. Above 65.025 the player is teleported to 65 and
        // upward speed is dropped. Between 64.975 and 65.025, any upward speed is set to zero.
        double maxAscentY = state.lastGroundY + MAX_ASCENT;
        if (player.getY() > maxAscentY + ASCENT_TOLERANCE) {
            player.teleportTo(player.getX(), maxAscentY, player.getZ());
            y = Math.min(0.0D, y);
            blockedFleeAttempt = true;
        } else if (player.getY() >= maxAscentY - ASCENT_TOLERANCE && y > 0.0D) {
            y = 0.0D;
            blockedFleeAttempt = true;
        }

        player.setDeltaMovement(x, y, z);
        // hurtMarked is set only when the motion actually changed, so the server sends the new
        // velocity to the client.
        if (x != motion.x || y != motion.y || z != motion.z) {
            player.hurtMarked = true;
        }

        if (blockedFleeAttempt) {
            showFleeMessage(player, state, gameTime);
        }
    }

    /**
     * Returns true only when the skill is held and toggled on. It then turns the skill off, runs
     * its toggle-off logic and marks both the instance and the skill storage dirty so the change
     * is saved and synced.
     */
    private static boolean forceGravityFlightOff(ServerPlayer player) {
        Optional<ManasSkillInstance> flightOpt =
                SkillAPI.getSkillsFrom(player).getSkill(CommonSkills.GRAVITY_FLIGHT.get());
        if (flightOpt.isEmpty()) {
            return false;
        }

        ManasSkillInstance flight = flightOpt.get();
        if (!flight.isToggled()) {
            return false;
        }

        flight.setToggled(false);
        flight.onToggleOff(player);
        flight.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        return true;
    }

    private static void showFleeMessage(ServerPlayer player, FearMovementState state, long gameTime) {
        if (gameTime - state.lastMessageTick < MESSAGE_COOLDOWN_TICKS) {
            return;
        }
        state.lastMessageTick = gameTime;
        // The true argument sends the text to the action bar rather than to chat.
        player.displayClientMessage(
                Component.translatable("tensura_lower.effect.true_fear.flee_blocked")
                        .withStyle(ChatFormatting.DARK_RED),
                true);
    }

    private static final class FearMovementState {
        private double lastGroundY;
        private long lastMessageTick;

        private FearMovementState(double lastGroundY, long lastMessageTick) {
            this.lastGroundY = lastGroundY;
            this.lastMessageTick = lastMessageTick;
        }
    }
}
