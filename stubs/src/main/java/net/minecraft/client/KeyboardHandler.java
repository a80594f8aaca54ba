// Stand-in for Minecraft 1.21.1's KeyboardHandler: key presses reach the open screen, unless a listener cancels them.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Reaches only a screen; the game also drives key bindings.
     */
    public void keyPress(int keyCode, int scanCode, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, scanCode)).isCanceled()) {
            screen.keyPressed(keyCode, scanCode, modifiers);
        }
    }
}
