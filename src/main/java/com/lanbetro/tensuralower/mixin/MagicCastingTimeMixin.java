/*
 * Passes the finished result of Magic.getCastingTime through
 * MalevolentPassiveHelper.adjustCastingTime, so a caster's passive can change how long spells
 * take.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.skill.malevolent.MalevolentPassiveHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Magic.class, remap = false)
public abstract class MagicCastingTimeMixin {

    @Inject(method = "getCastingTime(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;IZ)I",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void tensuraLower$applyBindManaCastSpeed(ManasSkillInstance instance, LivingEntity cast, int mode, boolean countInstantCasts, CallbackInfoReturnable<Integer> cir) {
        // Because the hook runs at RETURN, castTime already holds the original method's full
        // calculation. getReturnValueI reads it as a primitive int.
        int castTime = cir.getReturnValueI();
        int adjusted = MalevolentPassiveHelper.adjustCastingTime(cast, castTime);
        // The helper's result is written back even when it is unchanged, so the helper alone
        // decides the final casting time.
        cir.setReturnValue(adjusted);
    }
}
