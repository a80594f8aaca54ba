/*
 * Makes a damage source report the armor-bypass or resistance-bypass tag whenever BoostEvents
 * approves that source. It does this by checking first, at the start of DamageSource.is. For any
 * other tag, or when BoostEvents declines, the original tag test runs unchanged. So this hook can
 * add either tag but never takes one away.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.skill.boost.BoostEvents;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DamageSource.class)
public abstract class BoostDamageSourceMixin {

    @Inject(method = "is(Lnet/minecraft/tags/TagKey;)Z", at = @At("HEAD"), cancellable = true)
    private void tensuraLower$applyBoostAttachment(TagKey<DamageType> pTag, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object gives the real DamageSource instance that the mixin is applied
        // to, so BoostEvents can inspect it.
        DamageSource source = (DamageSource)(Object)this;

        // Bypass armor & resistance
        if (pTag.equals(DamageTypeTags.BYPASSES_ARMOR)) {
            // setReturnValue cancels the original is() call and answers true.
            if (BoostEvents.canBypassArmor(source)) {
                cir.setReturnValue(true);
                return;
            }
        }

        // The two tags are distinct, so at most one of these branches can apply to a given call.
        if (pTag.equals(DamageTypeTags.BYPASSES_RESISTANCE)) {
            if (BoostEvents.canBypassResistance(source)) {
                cir.setReturnValue(true);
                return;
            }
        }
    }
}
