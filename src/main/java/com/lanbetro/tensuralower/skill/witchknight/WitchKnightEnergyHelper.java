/*
 * Prices Witch Knight abilities in magicule after the Infinity cost discount, and either checks or
 * deducts that amount from the player's existence storage. canPay and tryPay share the same
 * comparison, so a successful check matches a successful payment made right after it.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.skill.infinity.InfinityCostHelper;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;

public final class WitchKnightEnergyHelper {
    private WitchKnightEnergyHelper() {
    }

    /**
     * Negative base costs are clamped to 0 before the discount.
     */
    public static double actualCost(ServerPlayer player, double baseCost) {
        return InfinityCostHelper.discountCost(player, Math.max(0.0D, baseCost));
    }

    public static boolean tryPay(ServerPlayer player, double baseCost) {
        if (player == null || !Double.isFinite(baseCost) || baseCost < 0.0D) {
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double current = sanitize(existence.getMagicule());
        double cost = actualCost(player, baseCost);
        // The 1.0E-6 slack lets a pool equal to the cost, up to rounding error, still pay.
        if (current + 1.0E-6D < cost) {
            return false;
        }
        // Clamping at zero covers the slack case where the cost slightly exceeds the pool.
        existence.setMagicule(Math.max(0.0D, current - cost));
        existence.markDirty();
        return true;
    }

    public static boolean canPay(ServerPlayer player, double baseCost) {
        if (player == null || !Double.isFinite(baseCost) || baseCost < 0.0D) {
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        return sanitize(existence.getMagicule()) + 1.0E-6D >= actualCost(player, baseCost);
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0D ? value : 0D;
    }
}
