/*
 * Lets forced-evolution tracking decide RaceHelper.evolveRace(entity, isForced) before the
 * original runs. A non-null answer from the helper becomes the return value and skips the original
 * method. A null answer lets the original evolution proceed.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.race.ForcedEvolutionHelper;

import io.github.manasmods.tensura.race.RaceHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RaceHelper.class, remap = false)
public abstract class RaceHelperMixin {

    @Inject(method = "evolveRace(Lnet/minecraft/world/entity/LivingEntity;Z)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void tensuraLower$useTrackedForcedEvolution(LivingEntity entity, boolean isForced, CallbackInfoReturnable<Boolean> cir) {
        // The boxed Boolean keeps null ("not handled") separate from false. A false result still
        // cancels the original and reports that no evolution happened.
        Boolean handled = ForcedEvolutionHelper.tryForcedEvolution(entity, isForced);
        if (handled != null) {
            cir.setReturnValue(handled);
        }
    }
}
