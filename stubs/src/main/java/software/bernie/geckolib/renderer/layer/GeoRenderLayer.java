// Stand-in for GeckoLib 4's GeoRenderLayer: drawn after a GeckoLib model, in its pose.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public abstract class GeoRenderLayer<T extends Entity & GeoAnimatable> {
    protected final GeoEntityRenderer<T> renderer;

    protected GeoRenderLayer(GeoEntityRenderer<T> renderer) {
        this.renderer = renderer;
    }

    /**
     * This is abstract here, while GeckoLib gives render an empty default body and also passes a
     * render type and buffer.
     */
    public abstract void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, MultiBufferSource buffers,
            float partialTick, int packedLight);
}
