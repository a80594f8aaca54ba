// Stand-in for Tensura's Magic: a spell, an ability learned and cast with magicules rather than a skill; it takes a while to cast.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;

public abstract class Magic extends TensuraSkill {
    private final MagicType type;
    private final int castingTime;

    protected Magic(MagicType type, int castingTime) {
        this.type = type;
        this.castingTime = castingTime;
    }

    public MagicType getType() {
        return type;
    }

    /** Ticks the key must be held before the spell goes off. */
    public int getCastingTime(ManasSkillInstance instance, LivingEntity caster) {
        return getCastingTime(instance, caster, 0, false);
    }

    /** The casting time of the mode; an instant mode counts as 0 unless asked to count it. A caster who annuls chants casts at once. */
    public int getCastingTime(ManasSkillInstance instance, LivingEntity caster, int mode, boolean countInstantCasts) {
        return MagicUtils.hasChantAnnulment(caster) ? 0 : castingTime;
    }

    /** The kind of magic damage carries. */
    public enum MagicType {
        SPIRITUAL,
        ASPECTUAL
    }
}
