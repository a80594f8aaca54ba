/*
 * Reports chant annulment for any caster holding Tempter by upgrading the result of
 * MagicUtils.hasChantAnnulment after the original check has run.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.skill.tempter.TempterHandler;

import io.github.manasmods.tensura.ability.magic.MagicUtils;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MagicUtils.class, remap = false)
public abstract class TempterChantAnnulmentMixin {

    @Inject(method = "hasChantAnnulment",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void tensuraLower$tempterChantAnnulment(LivingEntity cast,
                                                           CallbackInfoReturnable<Boolean> cir) {
        // Only a false result is upgraded; a true result is never turned false. hasTempter is
        // consulted only when the original check said no.
        if (!cir.getReturnValue() && TempterHandler.hasTempter(cast)) {
            cir.setReturnValue(true);
        }
    }
}
