// Stand-in for Blaze3D's Window: the game window's size, scaled for the GUI; nothing is shown.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Fixed at 427 by 240 here. The real Window derives these from its actual size.
     */
    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
