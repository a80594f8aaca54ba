/*
 * Scales the EP cost of an action for a user who owns Infinity with Six Eyes enabled, using one
 * configured multiplier when the skill is mastered and another when it is not. Other callers pass
 * a cost into discountCost, or into discountNativeSkillCost, which sends every cost except that of
 * Infinity's own barrier mode through discountCost. getInfinity is the shared lookup of the user's
 * Infinity instance.
 */
package com.lanbetro.tensuralower.skill.infinity;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

/**
 * Infinity's EP discount.
 */
public final class InfinityCostHelper {
    private InfinityCostHelper() {
    }

    /**
     * Applies Infinity's discount to an already-calculated action cost.
     * A non-positive cost remains free; this helper never creates costs.
     */
    public static double discountCost(LivingEntity user, double baseCost) {
        // A null user, a non-finite cost, or a cost of zero or less skips the lookup; a negative
        // cost such as -5 comes back as 0.
        if (user == null || !Double.isFinite(baseCost) || baseCost <= 0.0) {
            return Math.max(0.0, baseCost);
        }

        Optional<ManasSkillInstance> infinity = getInfinity(user);
        if (infinity.isEmpty() || !InfinityStateHandler.isSixEyesEnabled(infinity.get())) {
            return baseCost;
        }

        // For example, with a multiplier of 0.5 a cost of 100 becomes 50.
        double multiplier = infinity.get().isMastered(user)
                ? UniqueSkillBalanceConfig.INFINITY_MASTERED_COST_MULTIPLIER.get()
                : UniqueSkillBalanceConfig.INFINITY_NORMAL_COST_MULTIPLIER.get();
        return baseCost * multiplier;
    }

    /**
     * Discounts a native skill cost, except for Infinity's own Infinity mode,
     * whose cost is returned unchanged.
     */
    public static double discountNativeSkillCost(
            LivingEntity user,
            ManasSkillInstance chargingSkill,
            int mode,
            double nativeCost) {
        // Infinity's barrier mode keeps its full cost even while Six Eyes is enabled.
        if (chargingSkill != null
                && chargingSkill.getSkill() == ModSkills.INFINITY.get()
                && mode == InfinitySkill.INFINITY_MODE) {
            return nativeCost;
        }
        return discountCost(user, nativeCost);
    }

    public static Optional<ManasSkillInstance> getInfinity(LivingEntity user) {
        if (user == null) {
            return Optional.empty();
        }
        return SkillAPI.getSkillsFrom(user).getSkill(ModSkills.INFINITY.get());
    }
}
