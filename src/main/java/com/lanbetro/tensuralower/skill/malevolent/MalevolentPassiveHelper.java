/*
 * Lookups and numeric adjustments for holders of Malevolent. Curse and Curse Bind cost no
 * magicules, and cooldowns and cast times are scaled by config multipliers, the Binding Vow mana
 * multipliers applying only while that vow is active.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public final class MalevolentPassiveHelper {
    private MalevolentPassiveHelper() {}

    public static Optional<ManasSkillInstance> getMalevolent(LivingEntity user) {
        if (user == null) return Optional.empty();
        return SkillAPI.getSkillsFrom(user).getSkill(ModSkills.MALEVOLENT.get());
    }

    public static boolean hasMalevolent(LivingEntity user) {
        return getMalevolent(user).isPresent();
    }

    public static boolean isCurseMagic(ManasSkillInstance instance) {
        if (instance == null) return false;
        ManasSkill skill = instance.getSkill();
        return is(skill, SpiritualMagics.CURSE) || is(skill, SpiritualMagics.CURSE_BIND);
    }

    /**
     * Any cost is clamped at 0, and both curse spells become free for a holder.
     */
    public static double adjustNativeMagiculeCost(LivingEntity user, ManasSkillInstance chargingSkill,
                                                  double computedCost) {
        if (hasMalevolent(user) && isCurseMagic(chargingSkill)) return 0.0D;
        return Math.max(0.0D, computedCost);
    }

    /**
     * Multipliers stack by multiplication and the result is rounded up. Example: with multipliers
     * of 0.5 and 0.8, a request of 10 becomes ceil(4.0) = 4. Any positive request stays at least
     * 1. Zero or negative requests return 0.
     */
    public static int adjustAssignedCooldown(LivingEntity user, ManasSkillInstance coolingSkill, int requestedSeconds) {
        if (user == null || requestedSeconds <= 0 || !hasMalevolent(user)) return Math.max(0, requestedSeconds);
        double multiplier = 1.0D;
        if (isCurseMagic(coolingSkill)) {
            multiplier *= UniqueSkillBalanceConfig.KING_OF_CURSES_COOLDOWN_MULTIPLIER.get();
        }
        if (BindingVowHandler.isManaActive(user)) {
            multiplier *= UniqueSkillBalanceConfig.BIND_MANA_COOLDOWN_MULTIPLIER.get();
        }
        return Math.max(1, (int) Math.ceil(requestedSeconds * multiplier));
    }

    /**
     * Only scales while the Binding Vow mana state is active. A positive cast time never drops
     * below 1 tick.
     */
    public static int adjustCastingTime(LivingEntity user, int computedTicks) {
        if (computedTicks <= 0 || !hasMalevolent(user) || !BindingVowHandler.isManaActive(user)) {
            return Math.max(0, computedTicks);
        }
        return Math.max(1, (int) Math.ceil(
                computedTicks * UniqueSkillBalanceConfig.BIND_MANA_CAST_TIME_MULTIPLIER.get()));
    }

    /**
     * Compares by identity with the registered instance rather than by equals.
     */
    private static boolean is(ManasSkill skill, RegistrySupplier<? extends ManasSkill> expected) {
        return skill != null && skill == expected.get();
    }
}
