// Stand-in for Tensura's Battlewill: a combat art learned by practice; learning it is counted in the owner's statistics.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.server.level.ServerPlayer;

public abstract class Battlewill extends TensuraSkill {
    /** Counts the art as learned in the player's statistics. */
    public void addLearningStatistic(ManasSkillInstance instance, ServerPlayer player) {
        BattlewillStatistics.addLearned(player, getRegistryName());
    }
}
