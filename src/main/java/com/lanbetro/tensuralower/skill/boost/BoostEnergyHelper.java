/*
 * Computes Boost Magicule costs either as fractions of the player's maximum Magicules or as fixed
 * amounts, then applies InfinityCostHelper's discount. The result is deducted only when the
 * player's current Magicules cover it.
 */
package com.lanbetro.tensuralower.skill.boost;

import com.lanbetro.tensuralower.skill.infinity.InfinityCostHelper;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;

/**
 * Centralises Magicule cost checks for Boost. Non-finite or non-positive Magicule values
 * are treated as zero.
 */
public final class BoostEnergyHelper {
    private BoostEnergyHelper() {
    }

    public static double maximumMagicules(ServerPlayer player) {
        if (player == null) {
            return 0.0;
        }
        return sanitize(EnergyHelper.getMaxMagicule(player));
    }

    public static double percentCost(ServerPlayer player, double configuredFraction) {
        if (!Double.isFinite(configuredFraction) || configuredFraction < 0.0) {
            // An invalid fraction yields Double.MAX_VALUE, a cost tryPayActual refuses for any
            // balance below that value.
            return Double.MAX_VALUE;
        }
        double rawCost = maximumMagicules(player) * configuredFraction;
        return InfinityCostHelper.discountCost(player, rawCost);
    }

    /**
     * Scales the per-level fraction by the new level, so 0.02 at level 3 is 6% of the maximum.
     * Levels of 0 or below cost nothing, so paying for them succeeds.
     */
    public static double levelCost(ServerPlayer player, double configuredFractionPerLevel, int newLevel) {
        if (newLevel <= 0) {
            return 0.0;
        }
        return percentCost(player, configuredFractionPerLevel * newLevel);
    }

    public static boolean tryPayPercent(ServerPlayer player, double configuredFraction) {
        return tryPayActual(player, percentCost(player, configuredFraction));
    }

    public static boolean tryPayFixed(ServerPlayer player, double configuredCost) {
        if (!Double.isFinite(configuredCost) || configuredCost < 0.0) {
            return false;
        }
        return tryPayActual(player, InfinityCostHelper.discountCost(player, configuredCost));
    }

    public static boolean tryPayLevelCost(
            ServerPlayer player,
            double configuredFractionPerLevel,
            int newLevel
    ) {
        return tryPayActual(player, levelCost(player, configuredFractionPerLevel, newLevel));
    }

    /**
     * Rejects a null player or an invalid cost, then subtracts from the stored Magicules and marks
     * the storage changed.
     */
    private static boolean tryPayActual(ServerPlayer player, double actualCost) {
        if (player == null || !Double.isFinite(actualCost) || actualCost < 0.0) {
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double current = sanitize(existence.getMagicule());
        // The small tolerance absorbs rounding: a balance of 499.9999995 still pays a cost of 500
        // and is left at 0.
        if (current + 0.000001 < actualCost) {
            return false;
        }

        existence.setMagicule(Math.max(0.0, current - actualCost));
        existence.markDirty();
        return true;
    }

    /**
     * NaN, infinite, zero and negative values all become 0.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }
}
