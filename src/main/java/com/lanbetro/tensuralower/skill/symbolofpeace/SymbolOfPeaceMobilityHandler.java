/*
 * Performs a server-side Super Leap for a player. A chain of checks (mastery, heroic form, combat,
 * nearby ground or a leap already started this tick, magicule payment) ends the attempt with a red
 * action-bar message at the first failure. If all checks pass, it sets a launch velocity from the
 * look direction, with fixed horizontal speed along the flattened look and vertical speed clamped
 * from pitch. After launch it calls SymbolOfPeaceStateHandler to grant fall protection and
 * SymbolOfPeaceVfxHandler to play effects, then plays a sound. Payment is the last check, so a
 * failed check costs nothing.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Handles the Symbol of Peace Super Leap movement.
 */
public final class SymbolOfPeaceMobilityHandler {
    /**
     * Deducted once per successful leap, and shown rounded in the not-enough-magicules message.
     */
    public static final double SUPER_LEAP_MAGICULE_COST = 500.0D;

    // Forward travel is fixed; looking up or down changes only the vertical launch.
    private static final double HORIZONTAL_SPEED = 10.5D;
    /**
     * Multiplies the y component of the unit look vector, which runs from -1 to 1.
     */
    private static final double LOOK_VERTICAL_SPEED = 5.25D;
    private static final double BASE_VERTICAL_SPEED = 2.35D;
    private static final double MINIMUM_VERTICAL_SPEED = 1.75D;
    /**
     * Worked values: looking level gives 2.35; straight up gives 2.35 + 5.25 = 7.6, clamped to
     * 5.5; straight down gives 2.35 - 5.25 = -2.9, clamped to 1.75. So every leap goes upward.
     */
    private static final double MAXIMUM_VERTICAL_SPEED = 5.5D;

    // Any collision within this distance below the player's feet counts as ground.
    private static final double GROUND_ACTIVATION_RANGE = 2.0D;
    /**
     * The inset narrows the probe so blocks touching the player's sides don't count as ground. The
     * epsilon extends it slightly past the range at both ends.
     */
    private static final double GROUND_PROBE_INSET = 0.06D;
    private static final double GROUND_PROBE_EPSILON = 0.05D;

    private SymbolOfPeaceMobilityHandler() {
    }

    public static void attemptSuperLeap(ManasSkillInstance instance, ServerPlayer player) {
        if (!instance.isMastered(player)) {
            message(player, "tensura_lower.skill.symbol_of_peace.mastery_required",
                    ChatFormatting.RED);
            return;
        }
        if (!SymbolOfPeaceStateHandler.isHeroicFormActive(instance)) {
            message(player, "tensura_lower.skill.symbol_of_peace.super_leap.requires_form",
                    ChatFormatting.RED);
            return;
        }
        if (SymbolOfPeaceStateHandler.isInCombat(instance, player)) {
            player.displayClientMessage(Component.translatable(
                            "tensura_lower.skill.symbol_of_peace.super_leap.combat",
                            SymbolOfPeaceStateHandler.getCombatSecondsRemaining(instance, player))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // A second leap in the same tick is refused with the same grounded message.
        if (!hasGroundWithinActivationRange(player)
                || SymbolOfPeaceStateHandler.wasSuperLeapStartedThisTick(instance, player)) {
            message(player, "tensura_lower.skill.symbol_of_peace.super_leap.grounded",
                    ChatFormatting.RED);
            return;
        }
        if (!tryPayMagicules(player, SUPER_LEAP_MAGICULE_COST)) {
            player.displayClientMessage(Component.translatable(
                            "tensura_lower.skill.symbol_of_peace.super_leap.not_enough_magicules",
                            Math.round(SUPER_LEAP_MAGICULE_COST))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        Vec3 look = player.getLookAngle().normalize();
        Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
        // Looking almost straight up or down flattens the look to nearly zero length, so the
        // direction comes from yaw instead; a yaw of 0 gives (0, 0, 1), which is +Z.
        if (horizontalLook.lengthSqr() < 0.000001D) {
            double yaw = Math.toRadians(player.getYRot());
            horizontalLook = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        } else {
            horizontalLook = horizontalLook.normalize();
        }

        Vec3 launch = new Vec3(
                horizontalLook.x * HORIZONTAL_SPEED,
                Mth.clamp(BASE_VERTICAL_SPEED + look.y * LOOK_VERTICAL_SPEED,
                        MINIMUM_VERTICAL_SPEED, MAXIMUM_VERTICAL_SPEED),
                horizontalLook.z * HORIZONTAL_SPEED);
        player.setDeltaMovement(launch);
        // Setting hurtMarked makes the server send the new velocity to the player's client;
        // without it the launch would not reach the client.
        player.hasImpulse = true;
        player.hurtMarked = true;
        // Clears any fall already built up, so it is not carried into the leap.
        player.fallDistance = 0.0F;
        SymbolOfPeaceStateHandler.grantSuperLeapFallProtection(instance, player);
        SymbolOfPeaceVfxHandler.playSuperLeap(player, launch);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 2.0F, 0.65F);
        message(player, "tensura_lower.skill.symbol_of_peace.super_leap.launched", ChatFormatting.AQUA);
    }

    private static boolean hasGroundWithinActivationRange(ServerPlayer player) {
        // Standing on a block skips the box probe.
        if (player.onGround()) {
            return true;
        }

        AABB bounds = player.getBoundingBox();
        // The probe runs from 2.05 below the feet to 0.05 above them; a player hovering 1.5 blocks
        // above a solid block overlaps that block and may leap.
        AABB groundProbe = new AABB(
                bounds.minX + GROUND_PROBE_INSET,
                bounds.minY - GROUND_ACTIVATION_RANGE - GROUND_PROBE_EPSILON,
                bounds.minZ + GROUND_PROBE_INSET,
                bounds.maxX - GROUND_PROBE_INSET,
                bounds.minY + GROUND_PROBE_EPSILON,
                bounds.maxZ - GROUND_PROBE_INSET);
        return !player.level().noCollision(player, groundProbe);
    }

    private static boolean tryPayMagicules(ServerPlayer player, double cost) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double current = Math.max(0.0D, existence.getMagicule());
        // The 1e-6 tolerance lets a balance equal to the cost, within floating-point error, still
        // pay.
        if (current + 0.000001D < cost) {
            return false;
        }
        existence.setMagicule(Math.max(0.0D, current - cost));
        existence.markDirty();
        return true;
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        // Passing true shows the text on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }
}
