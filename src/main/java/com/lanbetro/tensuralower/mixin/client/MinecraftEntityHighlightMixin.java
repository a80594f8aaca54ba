/*
 * Decides whether Minecraft draws the glowing outline for an entity. It forces the outline on for
 * entities marked by the same client skill states that EntityThreatHighlightMixin colours, checked
 * in the same order. Pure blindness forces every outline off, including ones vanilla would show.
 * An entity that matches no state falls through to the original shouldEntityAppearGlowing.
 */
package com.lanbetro.tensuralower.mixin.client;

import com.lanbetro.tensuralower.client.BlackSwordsmanThreatClient;
import com.lanbetro.tensuralower.client.InfinitySenseClient;
import com.lanbetro.tensuralower.client.PresenceSenseClient;
import com.lanbetro.tensuralower.client.TempterClientState;
import com.lanbetro.tensuralower.client.WitchKnightClientEffects;
import com.lanbetro.tensuralower.client.WitchKnightCorLeonisClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftEntityHighlightMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void tensuraLower$showOwnedEntityOutline(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // A null entity is passed on to the original method rather than dereferenced here.
        if (entity == null)
            return;

        // Blindness is checked first and returns false, so no later state can show an outline
        // while it is active.
        if (WitchKnightClientEffects.isPureBlind()) {
            cir.setReturnValue(false);
            return;
        }

        if (TempterClientState.isAnalyzed(entity.getId())) {
            cir.setReturnValue(true);
            return;
        }

        if (PresenceSenseClient.isHighlighted(entity.getId())) {
            cir.setReturnValue(true);
            return;
        }

        if (WitchKnightCorLeonisClient.isLinked(entity.getId())) {
            cir.setReturnValue(true);
            return;
        }

        if (BlackSwordsmanThreatClient.isThreat(entity.getId())) {
            cir.setReturnValue(true);
            return;
        }

        // Uses the same local-player exclusion as the colour hook, so the outline and its cyan
        // colour are both skipped for the viewer.
        Minecraft minecraft = (Minecraft) (Object) this;
        if (InfinitySenseClient.isEnabled() && entity != minecraft.player)
            cir.setReturnValue(true);
    }
}
