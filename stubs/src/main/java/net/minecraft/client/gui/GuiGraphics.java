// Stand-in for Minecraft 1.21.1's GuiGraphics: records the text drawn instead of drawing it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Records drawn strings and texture positions instead of rendering; fill only counts calls, and
 * shadows, colours, UVs and sizes are ignored, unlike Minecraft, which draws them.
 */
public class GuiGraphics {
    /** Every string drawn, in order. */
    public final List<String> drawnText = new ArrayList<>();
    /** Every texture drawn, with where. */
    public final List<Blit> blits = new ArrayList<>();
    private int fills;

    public int drawString(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public int guiWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blits.add(new Blit(texture, x, y));
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills++;
    }

    public int fillCount() {
        return fills;
    }

    public record Blit(ResourceLocation texture, int x, int y) {}
}
