/*
 * Overrides the outline colour that Minecraft's getTeamColor gives an entity, choosing from
 * client-side skill states in a fixed priority. The order is desire-analysis magenta, then a
 * presence-sense colour, then Cor Leonis gold, then threat red, and last cyan for any entity other
 * than the local player while infinity sense is on. When pure blindness is active, or no state
 * matches, the vanilla team colour is left as it is. The same order decides in
 * MinecraftEntityHighlightMixin whether the outline is drawn at all.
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

@Mixin(Entity.class)
public abstract class EntityThreatHighlightMixin {
    /**
     * Colours are 0xRRGGBB integers without alpha, the form getTeamColor returns.
     */
    private static final int THREAT_RED = 0xFF2020;
    private static final int SIX_EYES_CYAN = 0x46E6FF;
    private static final int COR_LEONIS_GOLD = 0xFFD34E;
    private static final int DESIRE_MAGENTA = 0xD84CFF;

    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void tensuraLower$colorOwnedThreatOutline(CallbackInfoReturnable<Integer> cir) {
        // Casting through Object gives the Entity this mixin is applied to, because the mixin
        // class is not an Entity subtype at compile time.
        Entity self = (Entity) (Object) this;
        // Returning without setting a value lets the original method run, so under blindness team
        // colours stay as vanilla computes them.
        if (WitchKnightClientEffects.isPureBlind())
            return;

        if (TempterClientState.isAnalyzed(self.getId())) {
            cir.setReturnValue(DESIRE_MAGENTA);
            return;
        }

        // A null result means presence sense has no colour for this entity, and the chain goes on
        // to the lower-priority states.
        Integer presenceColor = PresenceSenseClient.getHighlightColor(self.getId());
        if (presenceColor != null) {
            cir.setReturnValue(presenceColor);
            return;
        }

        if (WitchKnightCorLeonisClient.isLinked(self.getId())) {
            cir.setReturnValue(COR_LEONIS_GOLD);
            return;
        }

        if (BlackSwordsmanThreatClient.isThreat(self.getId())) {
            cir.setReturnValue(THREAT_RED);
            return;
        }

        // The local player is excluded so the viewer's own outline is not tinted.
        if (InfinitySenseClient.isEnabled() && self != Minecraft.getInstance().player)
            cir.setReturnValue(SIX_EYES_CYAN);
    }
}
