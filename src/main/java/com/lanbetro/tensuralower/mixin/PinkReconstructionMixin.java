/*
 * Discounts the magicule cost of instant regeneration for a server player who has Pink Glutton
 * reconstruction active and the effect at amplifier 0. It does this by redirecting the
 * energy-consumption call inside InstantRegenerationEffect.applyEffectTick. Any other entity, any
 * higher amplifier, or inactive reconstruction gets the original call unchanged. If the player
 * cannot afford even the discounted cost, reconstruction is switched off instead.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.config.PinkGluttonConfig;
import com.lanbetro.tensuralower.skill.pinkglutton.PinkGluttonHandler;

import io.github.manasmods.tensura.effect.ability.InstantRegenerationEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = InstantRegenerationEffect.class, remap = false)
public abstract class PinkReconstructionMixin {

    @Redirect(
            method = "applyEffectTick(Lnet/minecraft/world/entity/LivingEntity;I)Z",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/util/EnergyHelper;isOutOfMagiculeConsuming(Lnet/minecraft/world/entity/LivingEntity;DD)D"),
            remap = false
    )
    private double lower$pinkReconstructionCost(LivingEntity livingEntity, double requiredMagicule, double minimum) {
        MobEffectInstance instantRegeneration = livingEntity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));

        // All four conditions must hold for the discount. A missing effect or any nonzero
        // amplifier falls back to the full-price call.
        if (!(livingEntity instanceof ServerPlayer player)
                || !PinkGluttonHandler.reconstructionActive(livingEntity)
                || instantRegeneration == null
                || instantRegeneration.getAmplifier() != 0) {
            return EnergyHelper.isOutOfMagiculeConsuming(livingEntity, requiredMagicule, minimum);
        }

        // Example: a REGEN_DISCOUNT of 0.25 gives a multiplier of 0.75. A discount of 1 or more
        // makes the multiplier zero or negative, and then nothing is consumed. This check also
        // keeps the division below from using zero.
        double multiplier = 1.0D - PinkGluttonConfig.REGEN_DISCOUNT.get();

        if (multiplier <= 0.0D) {
            return 0.0D;
        }

        double reducedRequirement = requiredMagicule * multiplier;

        // Stored magicule is compared with the reduced requirement before any consumption. On a
        // shortfall nothing is consumed here, reconstruction is disabled, and the full requirement
        // is returned as the redirected call's result.
        if (TensuraStorages.getExistenceFrom(livingEntity).getMagicule() < reducedRequirement) {
            PinkGluttonHandler.disableReconstruction(player);
            return requiredMagicule;
        }

        // Example: a requirement of 100 with a multiplier of 0.75 passes 75 to the original
        // method. Its result is then divided by 0.75 before being handed back.
        double consumed = EnergyHelper.isOutOfMagiculeConsuming(livingEntity, reducedRequirement, minimum);

        // Scale the result back to the undiscounted requirement.
        return consumed / multiplier;
    }
}
