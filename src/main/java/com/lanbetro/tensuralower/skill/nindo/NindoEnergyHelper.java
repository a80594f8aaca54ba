/*
 * Reads, spends and restores an entity's magicules as doubles through Tensura's existence storage.
 * Every raw value goes through sanitize, so NaN, infinities and negatives count as zero. Spending
 * first runs the cost through InfinityCostHelper.discountCost, then compares with a 0.000001
 * tolerance so rounding error does not block an exact-cost payment. Restoring is capped at the
 * entity's maximum magicule and writes only when the amount actually rises.
 */
package com.lanbetro.tensuralower.skill.nindo;

import com.lanbetro.tensuralower.skill.infinity.InfinityCostHelper;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Magicule helpers that work on exact (possibly fractional) amounts.
 */
public final class NindoEnergyHelper {
    private NindoEnergyHelper() {
    }

    /**
     * A null entity has 0 magicules.
     */
    public static double getCurrentMagicules(final LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        return sanitize(TensuraStorages.getExistenceFrom(entity).getMagicule());
    }

    /**
     * A negative discounted cost returns false. With the tolerance, a balance of 99.9999995 can
     * pay a cost of 100, because 99.9999995 + 0.000001 is at least 100.
     */
    public static boolean canPay(final LivingEntity entity, final double exactMagiculeCost) {
        final double adjustedCost = InfinityCostHelper.discountCost(entity, exactMagiculeCost);
        if (adjustedCost < 0.0D) {
            return false;
        }
        return getCurrentMagicules(entity) + 0.000001D >= adjustedCost;
    }

    public static boolean tryPay(final ServerPlayer player, final double exactMagiculeCost) {
        // A null player or a negative or non-finite base cost is refused before any discount is
        // applied.
        if (player == null || !Double.isFinite(exactMagiculeCost) || exactMagiculeCost < 0.0D) {
            return false;
        }
        final double adjustedCost = InfinityCostHelper.discountCost(player, exactMagiculeCost);
        final IExistence existence = TensuraStorages.getExistenceFrom(player);
        final double current = sanitize(existence.getMagicule());
        if (current + 0.000001D < adjustedCost) {
            return false;
        }
        // The subtraction is clamped at zero, so the tolerance never leaves a negative balance:
        // 49.9999995 paying 50 stores 0.
        existence.setMagicule(Math.max(0.0D, current - adjustedCost));
        existence.markDirty();
        return true;
    }

    /**
     * Example: current 90, max 100, request 25 stores 100.
     */
    public static void restoreMagicules(final ServerPlayer player, final double requestedAmount) {
        if (player == null || !Double.isFinite(requestedAmount) || requestedAmount <= 0.0D) {
            return;
        }
        final IExistence existence = TensuraStorages.getExistenceFrom(player);
        final double current = sanitize(existence.getMagicule());
        final double max = sanitize(EnergyHelper.getMaxMagicule(player));
        final double restored = Math.min(max, current + requestedAmount);
        // When the balance is already at or above max, for example 120 with max 100, restored is
        // 100, which is not above current, so nothing is written and the balance is not pulled
        // down.
        if (restored <= current) {
            return;
        }
        existence.setMagicule(restored);
        existence.markDirty();
    }

    /**
     * Takes the larger of stored EP and max aura plus max magicule: EP 500, aura 200 and magicule
     * 400 give 600.
     */
    public static double getStableEp(final LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        final double existence = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        final double aura = sanitize(EnergyHelper.getMaxAura(entity));
        final double magicule = sanitize(EnergyHelper.getMaxMagicule(entity));
        return Math.max(existence, aura + magicule);
    }

    /**
     * Maps NaN, infinities, zero and negatives to 0.
     */
    private static double sanitize(final double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }
}
