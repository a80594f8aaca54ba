/*
 * Adjusts the ability selection screen when it shows the Battlewill category. The background
 * texture read in renderBackground is redirected to one with a raised Battlewill tab, and the y
 * argument of the tab icon draw is shifted up to match. Both hooks read the shadowed abilityType,
 * which is final on the screen, so the choice holds for the whole life of the screen. Other
 * categories get the stock background and an unchanged icon position.
 */
package com.lanbetro.tensuralower.mixin.client;

import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;
import io.github.manasmods.tensura.client.screen.AbilitySelectionScreen;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AbilitySelectionScreen.class, remap = false)
public abstract class BattlewillTabSelectionMixin {
    private static final ResourceLocation TENSURA_LOWER$BATTLEWILL_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath(
                    "tensura_lower", "textures/gui/ability_selection/battlewill_ability_selection_gui.png");

    /**
     * Shadow of the screen's own category field; this mixin only reads it and never assigns it.
     */
    @Shadow
    @Final
    protected AbilityCategoriesScreen.AbilityType abilityType;

    /**
     * Without an ordinal, every read of BACKGROUND inside renderBackground is replaced, so all
     * draws in that method use the chosen texture.
     */
    @Redirect(method = "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At(value = "FIELD",
            target = "Lio/github/manasmods/tensura/client/screen/AbilitySelectionScreen;BACKGROUND:Lnet/minecraft/resources/ResourceLocation;"),
            remap = false)
    private ResourceLocation tensuraLower$useRaisedBattlewillTab() {
        if (this.abilityType == AbilityCategoriesScreen.AbilityType.BATTLEWILL)
            return TENSURA_LOWER$BATTLEWILL_BACKGROUND;

        return ResourceLocation.fromNamespaceAndPath("tensura",
                "textures/gui/ability_selection/ability_selection_gui.png");
    }

    /**
     * index = 4 picks the fifth parameter of renderTabIcon (GuiGraphics, Screen, int, int, int,
     * float, float), the third int, which this hook treats as the gui top.
     */
    @ModifyArg(method = "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/tensura/util/client/ScreenHelper;renderTabIcon(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/screens/Screen;IIIFF)V"),
            index = 4, remap = false)
    private int tensuraLower$raiseBattlewillIcon(int guiTop) {
        // Screen y grows downward, so subtracting raises the icon: a guiTop of 40 becomes 37,
        // drawing the Battlewill icon three pixels higher.
        return this.abilityType == AbilityCategoriesScreen.AbilityType.BATTLEWILL ? guiTop - 3 : guiTop;
    }
}
