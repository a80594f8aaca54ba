// Stand-in for Minecraft 1.21.1's KeyMapping: a bound key and whether it is held; a test presses it.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    /** The GLFW key code it is bound to; mouse buttons have none here. */
    private final int keyCode;
    private boolean down;

    public KeyMapping(String name) {
        this(name, -1);
    }

    public KeyMapping(String name, int keyCode) {
        this.name = name;
        this.keyCode = keyCode;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public String getName() {
        return name;
    }

    /** Whether a key event is this key's. */
    public boolean matches(int keyCode, int scanCode) {
        // Scan code ignored, unlike the game's KeyMapping.
        return keyCode != -1 && keyCode == this.keyCode;
    }
}
