// Stand-in for Tensura's Steel Strength: an extra skill whose use hardens the body, for magicules.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.LivingEntity;

public class SteelStrengthSkill extends Skill {
    private static final double MAGICULE_COST = 100.0D;

    public SteelStrengthSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }
}
