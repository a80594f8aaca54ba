// Stand-in for GeckoLib 4's AutoGlowingGeoLayer: draws the model again, fully lit, from the texture's _glowmask twin.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AutoGlowingGeoLayer<T extends Entity & GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoEntityRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, MultiBufferSource buffers, float partialTick,
            int packedLight) {
        ResourceLocation texture = renderer.getTextureLocation(animatable);
        ResourceLocation glowmask = texture.withPath(texture.getPath().replace(".png", "_glowmask.png"));
        // GeckoLib draws this pass with its emissive render type; this stub uses entityTranslucent
        // at full block and sky light.
        bakedModel.render(poseStack, buffers.getBuffer(RenderType.entityTranslucent(glowmask)), 15 << 4 | 15 << 20,
                OverlayTexture.NO_OVERLAY, -1);
    }
}
