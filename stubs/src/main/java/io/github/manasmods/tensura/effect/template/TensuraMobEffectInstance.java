// Stand-in for Tensura's TensuraMobEffectInstance: what Tensura adds to every effect instance (the ability that applied it).
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

public interface TensuraMobEffectInstance {
    /** The skill or magic that applied the effect, or null. */
    ManasSkillInstance tensura$getSourceAbility();

    void tensura$setSourceAbility(ManasSkillInstance source);
}
