// Stand-in for Minecraft 1.21.1's RenderType: how a batch of vertices is drawn, here just its name.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType DEBUG_FILLED_BOX = new RenderType("debug_filled_box");

    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType debugFilledBox() {
        return DEBUG_FILLED_BOX;
    }

    @Override
    public String toString() {
        return name;
    }
}
