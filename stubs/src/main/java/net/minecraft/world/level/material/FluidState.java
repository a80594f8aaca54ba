// Stand-in for Minecraft 1.21.1's FluidState: the fluid at a spot; the stand-in world's spots hold none.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    /** An empty spot's fluid is in no fluid tag. */
    public boolean is(TagKey<Fluid> tag) {
        return false;
    }
}
