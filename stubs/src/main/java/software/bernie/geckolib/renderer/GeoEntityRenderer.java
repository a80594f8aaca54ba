// Stand-in for GeckoLib 4's GeoEntityRenderer: draws a GeckoLib entity's model, tinted, turned, then its render layers.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    /** Null skips the model this frame. */
    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    /** Faces the model the way the entity faces. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick,
            float nativeScale) {
        // Only turns by yaw; GeckoLib also tips dying entities over, lays sleeping ones down and
        // flips upside-down-named ones.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        ResourceLocation texture = getTextureLocation(entity);
        RenderType renderType = getRenderType(entity, texture, buffers, partialTick);
        if (renderType != null) {
            poseStack.pushPose();
            applyRotations(entity, poseStack, entity.tickCount + partialTick, entityYaw, partialTick, 1.0F);
            // Drawn in its rest pose: the animation file is never read, where GeckoLib poses the
            // bones from the current animation first.
            BakedGeoModel baked = BakedGeoModel.load(model.getModelResource(entity));
            baked.render(poseStack, buffers.getBuffer(renderType), packedLight, OverlayTexture.NO_OVERLAY,
                    getRenderColor(entity, partialTick, packedLight).argbInt());
            for (GeoRenderLayer<T> layer : renderLayers) {
                layer.render(poseStack, entity, baked, buffers, partialTick, packedLight);
            }
            poseStack.popPose();
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }
}
