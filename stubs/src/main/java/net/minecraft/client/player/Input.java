// Stand-in for Minecraft 1.21.1's Input (with its KeyboardInput): which way the movement keys push the player this tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    private final Options options;
    /** 1 forward, -1 back, 0 neither or both. */
    public float forwardImpulse;
    /** 1 left, -1 right. */
    public float leftImpulse;

    public Input(Options options) {
        this.options = options;
    }

    /** Reads the movement keys as they are held now. */
    public void tick() {
        forwardImpulse = (options.keyUp.isDown() ? 1.0F : 0.0F) - (options.keyDown.isDown() ? 1.0F : 0.0F);
        leftImpulse = (options.keyLeft.isDown() ? 1.0F : 0.0F) - (options.keyRight.isDown() ? 1.0F : 0.0F);
    }
}
