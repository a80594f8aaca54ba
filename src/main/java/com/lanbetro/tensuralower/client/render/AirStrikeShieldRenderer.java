/*
 * Draws the air strike shield entity as a GeckoLib model that always renders at full block light
 * and casts no ground shadow. The entity supplies the per-frame render direction, smoothing offset
 * and visual scale. The model faces along that direction and is drawn translucent. It is skipped
 * entirely when the entity reports it should not show its model.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.AirStrikeShieldEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AirStrikeShieldRenderer extends GeoEntityRenderer<AirStrikeShieldEntity> {
    /**
     * Squared-length cutoff below which the render direction counts as zero and cannot be
     * normalized.
     */
    private static final double MINIMUM_VECTOR_LENGTH_SQUARED = 1.0e-8D;

    public AirStrikeShieldRenderer(EntityRendererProvider.Context context) {
        super(context, new AirStrikeShieldModel());
        // Zero radius removes the round ground shadow under the shield.
        this.shadowRadius = 0.0F;
    }

    @Override
    public @Nullable RenderType getRenderType(AirStrikeShieldEntity animatable,
                                              ResourceLocation texture,
                                              @Nullable MultiBufferSource bufferSource,
                                              float partialTick) {
        // Returning null gives no render type, so the model is not drawn this frame while the
        // entity still exists.
        if (!animatable.shouldRenderModel()) {
            return null;
        }

        return RenderType.entityTranslucent(texture);
    }

    @Override
    protected int getBlockLightLevel(AirStrikeShieldEntity entity, BlockPos position) {
        // Fixed maximum block light, so the shield looks self-lit in dark places.
        return 15;
    }

    @Override
    protected void applyRotations(AirStrikeShieldEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        Vec3 direction = animatable.getRenderDirection(partialTick);
        // A zero or near-zero direction would normalize to NaN, so the entity's view vector is
        // used instead.
        if (direction.lengthSqr() <= MINIMUM_VECTOR_LENGTH_SQUARED) {
            direction = animatable.getViewVector(partialTick);
        }
        direction = direction.normalize();

        Vec3 smoothOffset = animatable.getSmoothRenderOffset(partialTick);
        // The pose is translated, then scaled, then rotated, so the offset is applied in unscaled
        // world units.
        poseStack.translate(smoothOffset.x, smoothOffset.y, smoothOffset.z);

        float visualScale = animatable.getRenderVisualScale(partialTick);
        poseStack.scale(visualScale, visualScale, visualScale);

        // Rotates the model's +X axis onto the flight direction; a direction of (0,0,-1) turns the
        // model a quarter turn about Y.
        Quaternionf flightRotation = new Quaternionf().rotationTo(
                1.0F, 0.0F, 0.0F,
                (float) direction.x, (float) direction.y, (float) direction.z
        );
        poseStack.mulPose(flightRotation);
    }

    /**
     * Loads the model, texture and animation resources from the default paths for the given
     * resource name.
     */
    private static final class AirStrikeShieldModel extends DefaultedEntityGeoModel<AirStrikeShieldEntity> {
        private AirStrikeShieldModel() {
            super(ResourceLocation.fromNamespaceAndPath("tensura_lower",
                    "shield/air_strike_shield"));
        }
    }
}
