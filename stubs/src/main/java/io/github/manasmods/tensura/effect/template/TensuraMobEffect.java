// Stand-in for Tensura's TensuraMobEffect: applies an effect on behalf of an ability, remembering which applied it.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraMobEffect {
    private TensuraMobEffect() {}

    /** The effect goes on the target with the applier's instance of the skill as its source. */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, Entity applier, ManasSkill skill) {
        if (applier instanceof LivingEntity living) {
            effect.tensura$setSourceAbility(SkillAPI.getSkillsFrom(living).getSkill(skill).orElse(null));
        }
        return target.addEffect(effect, applier);
    }
}
