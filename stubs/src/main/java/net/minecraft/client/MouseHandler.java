// Stand-in for Minecraft 1.21.1's MouseHandler: mouse buttons and moves reach the open screen, unless a listener cancels them.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Where the mouse was last seen, in GUI pixels. */
    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** A button pressed at x, y in GUI pixels. */
    public void onPress(double x, double y, int button) {
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y)).isCanceled()) {
            screen.mouseClicked(x, y, button);
        }
    }

    public void onRelease(double x, double y, int button) {
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y)).isCanceled()) {
            screen.mouseReleased(x, y, button);
        }
    }

    public void onDrag(double x, double y, int button, double dragX, double dragY) {
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, x, y)).isCanceled()) {
            screen.mouseDragged(x, y, button, dragX, dragY);
        }
    }
}
