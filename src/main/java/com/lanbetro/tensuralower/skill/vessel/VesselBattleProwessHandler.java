/*
 * Promotes each Battlewill the player has learned with negative mastery to mastery 0, skipping
 * temporary skills and sub-instances. For each one it records a learning statistic and sends a
 * gold chat message, then marks the skills dirty once if anything changed.
 */
package com.lanbetro.tensuralower.skill.vessel;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class VesselBattleProwessHandler {
    private static final double LEARNED_MASTERY = 0.0D;

    private VesselBattleProwessHandler() {
    }

    public static void tick(ServerPlayer player) {
        // Runs only on the server side.
        if (player.level().isClientSide()) {
            return;
        }

        Skills skills = SkillAPI.getSkillsFrom(player);
        // The loop walks a copy of the learned skills rather than the live collection that
        // addLearningStatistic is handed.
        Collection<ManasSkillInstance> possessedSkills = new ArrayList<>(skills.getLearnedSkills());
        boolean changed = false;

        for (ManasSkillInstance battlewillInstance : possessedSkills) {
            if (!(battlewillInstance.getSkill() instanceof Battlewill battlewill)) {
                continue;
            }
            // Mastery of 0 or more counts as already learned, so -50 is promoted while 0 or 12 is
            // skipped. Each instance is therefore promoted at most once.
            if (battlewillInstance.isTemporarySkill() || battlewillInstance.isSubInstance()
                    || battlewillInstance.getMastery() >= LEARNED_MASTERY) {
                continue;
            }

            battlewillInstance.setMastery(LEARNED_MASTERY);
            battlewill.addLearningStatistic(battlewillInstance, player);
            player.displayClientMessage(
                    Component.translatable(
                            "tensura_lower.skill.vessel.battle_prowess.learned",
                            battlewillInstance.getChatDisplayName(true)
                    ).withStyle(ChatFormatting.GOLD),
                    false
            );
            changed = true;
        }

        // A single markDirty covers all the instances changed in this pass.
        if (changed) {
            skills.markDirty();
        }
    }
}
