/*
 * Swaps the texture that the Tensura status-bar renderer uses for its mana bar. Every read of
 * OverlayHandler.MANA_BAR inside renderStatusBars is redirected to a method that returns an
 * anti-magic bar texture when the local player has anti-magic, and the stock mana bar otherwise.
 */
package com.lanbetro.tensuralower.mixin.client;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicRestrictionHandler;

import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = OverlayHandler.class, remap = false)
public abstract class AntiMagicHudMixin {
    private static final ResourceLocation TENSURA_LOWER$AMP_BAR = ResourceLocation.fromNamespaceAndPath(
            "tensura_lower", "textures/player_hud/anti_magic_bar.png");

    @Redirect(method = "renderStatusBars()V",
            at = @At(value = "FIELD",
                    target = "Lio/github/manasmods/tensura/handler/client/OverlayHandler;MANA_BAR:Lnet/minecraft/resources/ResourceLocation;"),
            remap = false)
    private static ResourceLocation tensuraLower$useAmpBar() {
        // The client player is null while no world is loaded, so the check falls back to the
        // normal mana bar instead of querying a missing player.
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && AntiMagicRestrictionHandler.hasAntiMagic(player)
                ? TENSURA_LOWER$AMP_BAR
                : ResourceLocation.fromNamespaceAndPath("tensura", "textures/player_hud/mana_bar.png");
    }
}
