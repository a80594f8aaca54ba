package com.lanbetro.tensuralower.skill.sovereign;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

public final class SovereignEpHelper {
    private SovereignEpHelper() {
    }

    /**
     * Returns a more stable EP value for Sovereign Arise checks.
     *
     * <p>This helper uses the higher value between:</p>
     * <ul>
     *   <li>The entity's stored EP from Tensura storage.</li>
     *   <li>The entity's maximum Aura + maximum Magicule capacity.</li>
     * </ul>
     *
     * <p>Non-finite or non-positive values count as zero.</p>
     */
    public static double getStableEp(LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }

        // Stored EP and capacity are each clamped to zero or more before the larger is taken; for
        // example, stored EP of 1,000 with 400 aura and 800 magicules gives 1,200.
        double storageEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());

        double maxAura = sanitize(EnergyHelper.getMaxAura(entity));
        double maxMagicule = sanitize(EnergyHelper.getMaxMagicule(entity));
        double capacityEp = maxAura + maxMagicule;

        // Two large finite values can add up to infinity, so the sum is checked again after
        // adding.
        if (!Double.isFinite(capacityEp)) {
            capacityEp = 0.0D;
        }

        return Math.max(storageEp, capacityEp);
    }

    private static double sanitize(double value) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            return 0.0D;
        }

        return value;
    }
}
