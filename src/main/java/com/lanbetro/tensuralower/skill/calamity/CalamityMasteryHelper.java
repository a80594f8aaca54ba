/*
 * Holds base mastery amounts for Calamity actions and awards mastery scaled by the player's
 * ability mastery gain attribute.
 */
package com.lanbetro.tensuralower.skill.calamity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.server.level.ServerPlayer;

public final class CalamityMasteryHelper {
    public static final double QUICK_BLOW_MASTERY = 1.0D;
    public static final double HEAVY_BLOW_MASTERY = 3.0D;
    public static final double MAXIMUM_BLOW_MASTERY = 6.0D;
    public static final double CONDEMNED_MASTERY = 4.0D;
    public static final double MANIFESTED_INTERVAL_MASTERY = 1.0D;

    private CalamityMasteryHelper() {
    }

    /**
     * Skips non-positive amounts, the client side, mastered instances, non-Calamity skills and a
     * multiplier of 0 or less. For example, base 3.0 with a multiplier of 1.5 adds 4.5 points.
     */
    public static void award(ManasSkillInstance instance, ServerPlayer player, double baseAmount) {
        if (baseAmount <= 0.0D || player.level().isClientSide() || instance.isMastered(player)) {
            return;
        }

        if (!(instance.getSkill() instanceof CalamitySkill calamitySkill)) {
            return;
        }

        double masteryMultiplier = player.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (masteryMultiplier <= 0.0D) {
            return;
        }

        calamitySkill.addMasteryPoint(instance, player, baseAmount * masteryMultiplier);
    }
}
