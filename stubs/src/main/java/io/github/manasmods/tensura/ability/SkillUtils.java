// Stand-in for Tensura's SkillUtils.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SkillUtils {
    private SkillUtils() {}

    /**
     * Tensura's acquiring path, run when a player's EP grows: every skill whose requirement the
     * player now meets, and whose magicule cost they can pay, is learned at its starting mastery.
     */
    public static void acquireSkills(Player player, double newEP) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (!(skill instanceof TensuraSkill tensuraSkill) || skills.getSkill(skill).isPresent()
                    || !tensuraSkill.checkAcquiringRequirement(player, newEP)
                    || existence.getMagicule() < tensuraSkill.getDefaultAcquiringMagiculeCost()) {
                continue;
            }
            ManasSkillInstance instance = skill.createDefaultInstance();
            instance.setMastery(tensuraSkill.getAcquirementMastery(player));
            if (skills.learnSkill(instance)) {
                existence.setMagicule(existence.getMagicule() - tensuraSkill.getDefaultAcquiringMagiculeCost());
                existence.markDirty();
            }
        }
    }

    public static boolean hasSkill(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
    }

    public static boolean isSkillToggled(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** True when the entity has learned the skill and mastered it. */
    public static boolean isSkillMastered(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).map(instance -> instance.isMastered(entity)).orElse(false);
    }
}
