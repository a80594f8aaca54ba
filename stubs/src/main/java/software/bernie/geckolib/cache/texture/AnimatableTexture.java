// Stand-in for GeckoLib 4's AnimatableTexture: textures whose frames GeckoLib advances as they are drawn.
package software.bernie.geckolib.cache.texture;

import net.minecraft.resources.ResourceLocation;

public final class AnimatableTexture {
    private AnimatableTexture() {}

    /** Marks the texture to animate; the stand-in loads no texture images, so there are no frames to advance. */
    public static void setAndUpdate(ResourceLocation texture) {}
}
