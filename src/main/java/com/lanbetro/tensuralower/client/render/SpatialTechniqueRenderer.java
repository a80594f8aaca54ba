/*
 * Renders the spatial technique entity through GeckoLib with one fixed model, texture and
 * animation, drawn translucent with a glow layer and no shadow. The entity's technique number
 * picks the tint. Its visual scale is multiplied by a sine pulse, and for technique 2 by an extra
 * stretch, before a steady two-axis spin is applied. Block light is forced to full, so surrounding
 * darkness does not dim the sphere.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.SpatialTechniqueEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;

/**
 * GeckoLib renderer for the spatial technique sphere: tinted per technique,
 * fully lit, pulsing and spinning.
 */
public final class SpatialTechniqueRenderer extends GeoEntityRenderer<SpatialTechniqueEntity> {

    public SpatialTechniqueRenderer(EntityRendererProvider.Context context) {
        super(context, new SpatialTechniqueModel());
        // Adds GeckoLib's auto-glowing layer as a second pass on top of the base model pass.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // A zero radius means the renderer draws no shadow blob under the sphere.
        this.shadowRadius = 0.0F;
    }

    @Override
    @Nullable
    public RenderType getRenderType(SpatialTechniqueEntity animatable,
                                    ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource,
                                    float partialTick) {
        // Translucent entity type, so the texture's alpha blends with what lies behind the sphere.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public Color getRenderColor(SpatialTechniqueEntity animatable, float partialTick, int packedLight) {
        // Technique 0 gives light blue and 1 gives red-orange. Any other value, negative ones
        // included, falls to purple. Alpha is always 255, so any see-through look comes from the
        // texture alone.
        Color color = switch (animatable.getTechnique()) {
            case 0 -> Color.ofRGBA(55, 185, 255, 255);
            case 1 -> Color.ofRGBA(255, 72, 38, 255);
            default -> Color.ofRGBA(205, 70, 255, 255);
        };
        return color;
    }

    @Override
    protected int getBlockLightLevel(SpatialTechniqueEntity entity, BlockPos pos) {
        // Returning the maximum regardless of position keeps the sphere lit in caves and at night.
        return 15;
    }

    @Override
    protected void applyRotations(SpatialTechniqueEntity entityLiving,
                                  PoseStack poseStack,
                                  float ageInTicks,
                                  float rotationYaw,
                                  float partialTick,
                                  float nativeScale) {
        float scale = entityLiving.getVisualScale();
        // The factor swings between 0.89 and 1.11. The entity id shifts the phase so that spheres
        // of the same age do not pulse in step. At age 0 with id 0 the sine is 0, which gives a
        // pulse of exactly 1.0.
        float pulse = 1.0F + 0.11F * (float) Math.sin(ageInTicks * 0.32F + entityLiving.getId() * 0.41F);
        // Only technique 2 is enlarged, by 18 percent.
        float distortion = entityLiving.getTechnique() == 2
                ? 1.18F
                : 1.0F;
        // For example, visual scale 2 at peak pulse 1.11 with technique 2 gives 2 × 1.11 × 1.18 ≈
        // 2.62.
        float renderScale = scale * pulse * distortion;
        poseStack.scale(renderScale, renderScale, renderScale);
        // No super call, so the base renderer's yaw rotation is replaced entirely by this spin.
        // Yaw advances 15 degrees per tick (a full turn every 24 ticks) and pitch half as fast,
        // which makes the sphere tumble.
        poseStack.mulPose(Axis.YP.rotationDegrees(ageInTicks * 15.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(ageInTicks * 7.5F));
    }

    /**
     * Returns the same three resources for every entity, so all spheres share one geometry and one
     * animation file.
     */
    private static final class SpatialTechniqueModel extends GeoModel<SpatialTechniqueEntity> {
        private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", "geo/entity/infinity/spatial_technique.geo.json");
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", "textures/entity/infinity/spatial_technique.png");
        private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", "animations/entity/infinity/spatial_technique.animation.json");

        @Override
        public ResourceLocation getModelResource(SpatialTechniqueEntity animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(SpatialTechniqueEntity animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(SpatialTechniqueEntity animatable) {
            return ANIMATION;
        }
    }
}
