/*
 * Draws the dragon shot beam as stacked translucent ribbons, from the entity's position to its end
 * offset, with the lightning render type and no texture. render builds two axes perpendicular to
 * the beam and derives width and alpha from the entity's age and lifetime. It then emits five
 * constant-width colour layers, outermost first, plus tapered caps at the muzzle and the impact.
 * drawLayer goes through drawTaper, which emits PLANES quads per segment through vertex.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.DragonShotBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class DragonShotBeamRenderer extends EntityRenderer<DragonShotBeamEntity> {
    /**
     * Quads per segment; plane k is turned by k·π/PLANES, so with 4 the planes sit at 0°, 45°, 90°
     * and 135° and, being symmetric, cover the full cross-section.
     */
    private static final int PLANES = 4;

    public DragonShotBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    protected int getBlockLightLevel(DragonShotBeamEntity entity, BlockPos position) {
        // Full block light keeps the beam from being darkened by its surroundings.
        return 15;
    }

    @Override
    public void render(DragonShotBeamEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Vec3 end = entity.getEndOffset();
        // A near-zero offset has no usable direction to normalize, so nothing is drawn.
        if (end.lengthSqr() < 0.0001D) return;

        Vec3 direction = end.normalize();
        // The helper must not be parallel to the beam, or the cross product would vanish; beams
        // steeper than |y| > 0.88 (roughly 28° from vertical) use the x axis instead.
        Vec3 helper = Math.abs(direction.y) > 0.88D
                ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 sideA = direction.cross(helper).normalize();
        // sideA and sideB are unit vectors perpendicular to the beam and to each other, so they
        // span its cross-section.
        Vec3 sideB = direction.cross(sideA).normalize();

        float age = entity.tickCount + partialTick;
        float remaining = entity.getLifetime();
        // Alpha falls linearly to 0 over the final 5 ticks; e.g. lifetime 20 at age 17.5 gives (20
        // − 17.5) / 5 = 0.5.
        float fadeOut = Math.clamp((remaining - age) / 5.0F, 0.0F, 1.0F);
        // Width grows over the first 2 ticks but never starts below 35%; at age 0.4, 0.4 / 2 = 0.2
        // is clamped up to 0.35.
        float ignition = Math.clamp(age / 2.0F, 0.35F, 1.0F);
        // Oscillates between 0.92 and 1.00, giving a slight width pulse.
        float flicker = 0.96F + 0.04F * (float) Math.sin(age * 1.65F);
        float width = entity.getBeamWidth() * ignition * flicker;

        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffers.getBuffer(RenderType.lightning());

        // Dark red outer edge
        drawLayer(matrix, consumer, Vec3.ZERO, end, sideA, sideB, width * 1.32F, 0.24F, 0.00F, 0.015F, 0.34F * fadeOut);
        // Red core
        drawLayer(matrix, consumer, Vec3.ZERO, end, sideA, sideB, width, 0.98F, 0.015F, 0.025F, 0.84F * fadeOut);
        // Inner orange core
        drawLayer(matrix, consumer, Vec3.ZERO, end, sideA, sideB, width * 0.58F, 1.00F, 0.34F, 0.22F, 0.96F * fadeOut);
        // Bright yellow-white core
        drawLayer(matrix, consumer, Vec3.ZERO, end, sideA, sideB, width * 0.25F, 1.00F, 0.94F, 0.82F, 1.00F * fadeOut);
        // White hot center
        drawLayer(matrix, consumer, Vec3.ZERO, end, sideA, sideB, width * 0.09F, 1.00F, 1.00F, 1.00F, 1.00F * fadeOut);

        // Tapered red muzzle starting from entity position
        Vec3 muzzleEnd = direction.scale(Math.min(1.35D, end.length() * 0.20D));
        // Muzzle flares from 1.75× width down to the beam width over the first 20% of its length,
        // capped at 1.35 blocks; a 10-block beam gives a 1.35-block cap, not 2.
        drawTaper(matrix, consumer, Vec3.ZERO, muzzleEnd, sideA, sideB,
                width * 1.75F, width, 1.00F, 0.03F, 0.035F, 0.70F * fadeOut);
        // Orange-red blast at impact point (where the beam hits)
        Vec3 impactStart = end.subtract(direction.scale(Math.min(1.15D, end.length() * 0.15D)));
        // Impact cap covers the last 15% of the beam, capped at 1.15 blocks, and widens from the
        // beam width to 1.55×.
        drawTaper(matrix, consumer, impactStart, end, sideA, sideB,
                width, width * 1.55F, 1.00F, 0.20F, 0.12F, 0.62F * fadeOut);

        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    private static void drawLayer(Matrix4f matrix, VertexConsumer consumer, Vec3 start, Vec3 end,
            Vec3 sideA, Vec3 sideB, float radius, float red, float green, float blue, float alpha) {
        drawTaper(matrix, consumer, start, end, sideA, sideB, radius, radius,
                red, green, blue, alpha);
    }

    private static void drawTaper(Matrix4f matrix, VertexConsumer consumer, Vec3 start, Vec3 end,
            Vec3 sideA, Vec3 sideB, float startRadius, float endRadius,
            float red, float green, float blue, float alpha) {
        for (int plane = 0; plane < PLANES; plane++) {
            // Angles cover only half a circle, because each quad already reaches both sides of the
            // axis.
            double angle = Math.PI * plane / PLANES;
            Vec3 side = sideA.scale(Math.cos(angle)).add(sideB.scale(Math.sin(angle)));
            Vec3 startSide = side.scale(startRadius);
            Vec3 endSide = side.scale(endRadius);
            // Order start+, end+, end−, start− winds one quad through the axis; unequal radii turn
            // it into a trapezoid, which produces the tapers.
            vertex(matrix, consumer, start.add(startSide), red, green, blue, alpha);
            vertex(matrix, consumer, end.add(endSide), red, green, blue, alpha);
            vertex(matrix, consumer, end.subtract(endSide), red, green, blue, alpha);
            vertex(matrix, consumer, start.subtract(startSide), red, green, blue, alpha);
        }
    }

    private static void vertex(Matrix4f matrix, VertexConsumer consumer, Vec3 point,
            float red, float green, float blue, float alpha) {
        consumer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(DragonShotBeamEntity entity) {
        // Vertices carry only position and colour, so this atlas only fills the required override.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
