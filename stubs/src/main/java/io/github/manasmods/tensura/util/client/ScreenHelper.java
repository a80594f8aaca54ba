// Stand-in for Tensura's ScreenHelper: drawing helpers of Tensura's screens.
package io.github.manasmods.tensura.util.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class ScreenHelper {
    private static final ResourceLocation TAB_ICONS = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_tabs.png");

    private ScreenHelper() {}

    /** Draws the icon of tab index at x, y (its top edge), scaled and faded. */
    public static void renderTabIcon(GuiGraphics graphics, Screen screen, int index, int x, int y, float scale, float alpha) {
        graphics.blit(TAB_ICONS, x, y, index * 16, 0, Math.round(16 * scale), Math.round(16 * scale));
    }
}
