// Stand-in for Tensura's AbilitySelectionScreen: the abilities of one category, over a background with the category's tab.
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.util.client.ScreenHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AbilitySelectionScreen extends Screen {
    protected static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_selection/ability_selection_gui.png");
    private static final int WIDTH = 256;
    private static final int HEIGHT = 166;

    protected final AbilityCategoriesScreen.AbilityType abilityType;

    public AbilitySelectionScreen(AbilityCategoriesScreen.AbilityType abilityType) {
        super(Component.translatable("tensura.screen.ability_selection"));
        this.abilityType = abilityType;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = (width - WIDTH) / 2;
        int top = (height - HEIGHT) / 2;
        graphics.blit(BACKGROUND, left, top, 0, 0, WIDTH, HEIGHT);
        ScreenHelper.renderTabIcon(graphics, this, abilityType.ordinal(), left + abilityType.ordinal() * 28, top - 28, 1.0F, 1.0F);
    }
}
