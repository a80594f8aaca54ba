// Stand-in for Tensura's Skill: a skill of one of Tensura's skill types.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public abstract class Skill extends TensuraSkill {
    private final SkillType type;

    protected Skill(SkillType type) {
        this.type = type;
    }

    public SkillType getType() {
        return type;
    }

    public enum SkillType {
        COMMON,
        EXTRA,
        UNIQUE,
        ULTIMATE,
        INTRINSIC,
        RESISTANCE
    }
}
