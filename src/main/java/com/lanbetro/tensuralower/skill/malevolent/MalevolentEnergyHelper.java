/*
 * Pays Malevolent magicule costs from a player's existence storage after passing the base cost
 * through InfinityCostHelper.discountCost. canPay only checks, while tryPay checks and deducts in
 * one step.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.skill.infinity.InfinityCostHelper;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;

public final class MalevolentEnergyHelper {
    private MalevolentEnergyHelper() {}

    public static double actualCost(ServerPlayer player, double baseCost) {
        return InfinityCostHelper.discountCost(player, Math.max(0.0, baseCost));
    }

    public static boolean canPay(ServerPlayer player, double baseCost) {
        if (player == null) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // NaN, infinite or negative magicule counts as 0. The 1e-6 slack keeps floating-point
        // rounding from rejecting a payment of exactly the balance.
        return sanitize(existence.getMagicule()) + 1.0e-6 >= actualCost(player, baseCost);
    }

    public static boolean tryPay(ServerPlayer player, double baseCost) {
        if (player == null) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double current = sanitize(existence.getMagicule());
        double cost = actualCost(player, baseCost);
        if (current + 1.0e-6 < cost) return false;
        // Clamped at 0 because the slack can let cost exceed current by a tiny amount.
        existence.setMagicule(Math.max(0.0, current - cost));
        existence.markDirty();
        return true;
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }
}
