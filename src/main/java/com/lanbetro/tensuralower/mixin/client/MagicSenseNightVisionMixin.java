/*
 * Makes the local player appear to have night vision while magic-sense night vision is active on
 * the client. It answers LivingEntity's hasEffect and getEffect queries for night vision before
 * the real effect map is consulted. Both hooks share one predicate, so the two answers always
 * agree. For any other entity or effect, or when the client flag is off, the original methods run
 * unchanged.
 */
package com.lanbetro.tensuralower.mixin.client;

import com.lanbetro.tensuralower.client.MagicSenseNightVisionClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MagicSenseNightVisionMixin {
    @Inject(method = "hasEffect", at = @At("HEAD"), cancellable = true)
    private void tensuraLower$provideMagicSenseNightVisionFlag(Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> cir) {
        if (tensuraLower$isMagicSenseNightVisionQuery(effect))
            cir.setReturnValue(true);
    }

    @Inject(method = "getEffect", at = @At("HEAD"), cancellable = true)
    private void tensuraLower$provideStableMagicSenseNightVision(Holder<MobEffect> effect, CallbackInfoReturnable<MobEffectInstance> cir) {
        if (!tensuraLower$isMagicSenseNightVisionQuery(effect))
            return;

        // A duration of -1 is the infinite duration, so the night-vision strength does not fade
        // the way a finite effect does near expiry. The amplifier is 0, the effect is ambient, and
        // there are no particles or icon.
        cir.setReturnValue(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, true, false, false));
    }

    private boolean tensuraLower$isMagicSenseNightVisionQuery(Holder<MobEffect> effect) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The player check compares identity with the client's own player, so other entities
        // rendered on this client keep their real effects.
        return effect.equals(MobEffects.NIGHT_VISION)
                && self == Minecraft.getInstance().player
                && MagicSenseNightVisionClient.isActive();
    }
}
