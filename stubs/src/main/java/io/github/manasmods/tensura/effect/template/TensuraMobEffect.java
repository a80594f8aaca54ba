// Stand-in for Tensura's TensuraMobEffect: applies an effect on behalf of an ability, remembering who applied it and with which.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraMobEffect {
    private TensuraMobEffect() {}

    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, Entity applier, ManasSkill skill) {
        return addEffect(target, effect, applier, skill, 0);
    }

    /** The effect goes on the target with the applier and the skill's mode as its source. */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, Entity applier, ManasSkill skill, int mode) {
        AbilitySlot ability = new AbilitySlot();
        ability.setSkill(skill);
        ability.setMode(mode);
        effect.tensura$setSource(applier == null ? null : applier.getUUID(), ability);
        return target.addEffect(effect, applier);
    }
}
