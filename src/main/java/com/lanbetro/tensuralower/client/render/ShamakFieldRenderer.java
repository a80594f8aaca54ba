/*
 * Draws the field entity with a fixed GeckoLib model, texture and animation under translucent
 * rendering and without a shadow. Each frame the entity supplies the alpha and scale, the model
 * spins on three axes at rates tied to its age, and block light is held at 5.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.ShamakFieldEntity;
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
import software.bernie.geckolib.util.Color;

public final class ShamakFieldRenderer extends GeoEntityRenderer<ShamakFieldEntity> {
    public ShamakFieldRenderer(EntityRendererProvider.Context context) {
        super(context, new ShamakFieldModel());
        shadowRadius = 0.0F;
    }

    @Override
    public @Nullable RenderType getRenderType(ShamakFieldEntity animatable, ResourceLocation texture,
                                              @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public Color getRenderColor(ShamakFieldEntity animatable, float partialTick, int packedLight) {
        // Keeps a white tint and takes only the alpha from the entity, so its fade shows through
        // the translucent render type.
        return Color.ofRGBA(255, 255, 255, animatable.getVisualAlpha(partialTick));
    }

    @Override
    protected int getBlockLightLevel(ShamakFieldEntity animatable, BlockPos position) {
        // Block light 5 whatever the position, so the field looks the same in dark areas.
        return 5;
    }

    /**
     * Replaces the default rotation entirely and ignores rotationYaw; scale comes first. At 5.5°
     * per tick, the y spin takes about 65 ticks per turn, with slower turns of 2° about x and
     * -1.25° about z.
     */
    @Override
    protected void applyRotations(ShamakFieldEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        float scale = animatable.getVisualScale(partialTick);
        poseStack.scale(scale, scale, scale);
        poseStack.mulPose(Axis.YP.rotationDegrees(ageInTicks * 5.5F));
        poseStack.mulPose(Axis.XP.rotationDegrees(ageInTicks * 2.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(ageInTicks * -1.25F));
    }

    /**
     * All three resources are fixed paths under the tensura_lower namespace, the same for every
     * entity.
     */
    private static final class ShamakFieldModel extends GeoModel<ShamakFieldEntity> {
        private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", "geo/entity/witch_knight/shamak_field.geo.json");
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", "textures/entity/witch_knight/shamak_field.png");
        private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", "animations/entity/witch_knight/shamak_field.animation.json");

        @Override
        public ResourceLocation getModelResource(ShamakFieldEntity animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ShamakFieldEntity animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ShamakFieldEntity animatable) {
            return ANIMATION;
        }
    }
}
