// Stand-in for Minecraft 1.21.1's OverlayTexture: the hurt-flash overlay a vertex may carry.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No red flash and no white blink: u 0, v 10. */
    public static final int NO_OVERLAY = 10 << 16;
}
