// Stand-in for Tensura's RenderHelper: drawing helpers of Tensura's overlays.
package io.github.manasmods.tensura.util.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class RenderHelper {
    private RenderHelper() {}

    /** Text too wide for its row; the stand-in draws it in place without scrolling. */
    public static void drawSimpleScrollingText(GuiGraphics graphics, Font font, Component text, int x, int y, int height, int color) {
        graphics.drawString(font, text, x, y, color);
    }
}
