/*
 * Makes SteelStrengthSkill cost zero magicules for a caster with anti-magic whose skill instance
 * counts as a free innate strength skill. The override is applied after getMagiculeCost has
 * returned, and every other case keeps the original cost.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicRestrictionHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.SteelStrengthSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SteelStrengthSkill.class, remap = false)
public abstract class SteelStrengthMagiculeCostMixin {

    @Inject(
            method = "getMagiculeCost",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private void tensuraLower$makeInnateSteelStrengthFree(LivingEntity cast,
                                                          ManasSkillInstance skill,
                                                          int mode,
                                                          CallbackInfoReturnable<Double> cir) {
        // Both checks must pass. The cost then becomes 0 for every mode, whatever the original
        // method computed.
        if (AntiMagicRestrictionHandler.hasAntiMagic(cast)
                && AntiMagicRestrictionHandler.isFreeInnateStrengthSkill(skill)) {
            cir.setReturnValue(0.0D);
        }
    }
}
