/*
 * Extends the Tensura entity analysis overlay with desire-analysis content. Just before
 * renderEntityAnalysis fetches the target's ability storage, it passes the overlay's graphics and
 * current opacity to TempterClientState and cancels the rest of the method, so the stock ability
 * section is not drawn. When desire analysis is inactive, the original method continues unchanged.
 */
package com.lanbetro.tensuralower.mixin.client;

import com.lanbetro.tensuralower.client.TempterClientState;

import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OverlayHandler.class, remap = false)
public abstract class TempterAnalysisOverlayMixin {
    /**
     * Shadows of OverlayHandler's static fields, read here so the extension draws with the same
     * graphics and fade as the stock panel.
     */
    @Shadow private static GuiGraphics graphics;
    @Shadow private static float analysisOpacity;

    /**
     * require = 0 lets loading go on even if the injection point is not found, in which case this
     * hook does nothing.
     */
    @Inject(method = "renderEntityAnalysis(Lnet/minecraft/world/entity/LivingEntity;)V",
            at = @At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/storage/TensuraStorages;getAbilityFrom(Lnet/minecraft/world/entity/LivingEntity;)Lio/github/manasmods/tensura/storage/ability/IAbility;"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void tensuraLower$appendDesireAnalysis(LivingEntity target, CallbackInfo ci) {
        if (!TempterClientState.isDesireAnalysisActive())
            return;

        TempterClientState.renderAnalysisExtension(graphics, target, analysisOpacity);
        ci.cancel();
    }
}
