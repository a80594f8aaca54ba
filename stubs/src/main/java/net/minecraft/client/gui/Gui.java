// Stand-in for Minecraft 1.21.1's Gui: the in-game HUD; the stand-in has no vanilla layers, only those the host and mods add.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class Gui {
    private final LayeredDraw layers = new LayeredDraw();

    public void addLayer(LayeredDraw.Layer layer) {
        layers.add(layer);
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        layers.render(guiGraphics, deltaTracker);
    }
}
