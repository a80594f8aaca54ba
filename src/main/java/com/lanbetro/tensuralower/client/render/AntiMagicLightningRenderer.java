/*
 * Draws a lightning entity as a jagged bolt from the entity origin to its end offset, using only
 * coloured vertices in the lightning render type. The jitter along the path comes from a hash of
 * the entity's bolt seed, so the same seed gives the same shape on every frame. Four
 * crossed-ribbon layers of shrinking radius are drawn over the path, followed by two short forks.
 * Every layer's alpha fades with age, but it never drops below 0.18 of the layer's base value.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.AntiMagicLightningEntity;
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

public final class AntiMagicLightningRenderer extends EntityRenderer<AntiMagicLightningEntity> {
    private static final int SEGMENTS = 9;

    public AntiMagicLightningRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    protected int getBlockLightLevel(AntiMagicLightningEntity entity, BlockPos pos) {
        return 15;
    }

    @Override
    public void render(AntiMagicLightningEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Vec3 endOffset = entity.getEndOffset();
        // With a near-zero offset there is no direction to build the side vectors from, so nothing
        // is drawn.
        if (endOffset.lengthSqr() < 0.0001d) {
            return;
        }

        Vec3 axis = endOffset.normalize();
        // The helper must not be near-parallel to the axis, or the cross product collapses, so
        // mostly vertical bolts (|y| > 0.88) use X instead of Y. sideA and sideB end up
        // perpendicular to the axis and to each other.
        Vec3 helper = Math.abs(axis.y) > 0.88d ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 sideA = axis.cross(helper).normalize();
        Vec3 sideB = axis.cross(sideA).normalize();

        Vec3[] points = buildPoints(endOffset, sideA, sideB, entity.getBoltSeed());
        float age = entity.tickCount + partialTicks;
        // For example, with lifetime 10 and age 5, life is 1 - 5/10.5 ≈ 0.52. At age 10 it would
        // be about 0.05, so it is clamped to 0.18.
        float life = Math.max(0.18F, 1.0F - age / (entity.getLifetime() + 0.5F));
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffer.getBuffer(RenderType.lightning());

        // Layered crossed ribbons, from a wide dark halo down to a thin core, plus two side forks.
        drawBolt(matrix, consumer, points, sideA, sideB,
                0.235F, 0.002F, 0.001F, 0.004F, 0.92F * life);
        drawBolt(matrix, consumer, points, sideA, sideB,
                0.145F, 0.025F, 0.000F, 0.009F, 0.98F * life);
        drawBolt(matrix, consumer, points, sideA, sideB,
                0.072F, 0.82F, 0.006F, 0.035F, 0.82F * life);
        drawBolt(matrix, consumer, points, sideA, sideB,
                0.026F, 0.24F, 0.000F, 0.014F, 1.00F * life);
        drawFork(matrix, consumer, points, 3, sideA, sideB, entity.getBoltSeed() + 37, life);
        drawFork(matrix, consumer, points, 6, sideA.scale(-1.0D), sideB, entity.getBoltSeed() + 83, life);
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * The endpoints are fixed at the origin and at endOffset. Each interior point lies on the
     * straight line at t = i/9 and is pushed up to 0.48 along sideA and up to 0.34 along sideB.
     * The push is scaled by sin(πt), so it is zero at both ends and largest in the middle. Each
     * offset uses its own salt, 2i or 2i+1.
     */
    private static Vec3[] buildPoints(Vec3 endOffset, Vec3 sideA, Vec3 sideB, int seed) {
        Vec3[] points = new Vec3[SEGMENTS + 1];
        points[0] = Vec3.ZERO;
        points[SEGMENTS] = endOffset;
        for (int i = 1; i < SEGMENTS; i++) {
            double t = i / (double) SEGMENTS;
            double taper = Math.sin(t * Math.PI);
            double offsetA = signedNoise(seed, i * 2) * 0.48D * taper;
            double offsetB = signedNoise(seed, i * 2 + 1) * 0.34D * taper;
            points[i] = endOffset.scale(t).add(sideA.scale(offsetA)).add(sideB.scale(offsetB));
        }
        return points;
    }

    /**
     * anchor must be in 0..SEGMENTS. The direction looks two points ahead, clamped to the last
     * point, so anchor 6 uses point 8. The four branch points travel up to 62% of that direction
     * and drift 0.65±0.25 along sideA. The second fork is given a negated sideA, so it leans the
     * other way.
     */
    private static void drawFork(Matrix4f matrix, VertexConsumer consumer, Vec3[] points,
                                 int anchor, Vec3 sideA, Vec3 sideB, int seed, float life) {
        Vec3 start = points[anchor];
        Vec3 primaryDirection = points[Math.min(SEGMENTS, anchor + 2)].subtract(start);
        Vec3[] branch = new Vec3[4];
        branch[0] = start;
        for (int i = 1; i < branch.length; i++) {
            double t = i / 3.0D;
            branch[i] = start.add(primaryDirection.scale(t * 0.62D))
                    .add(sideA.scale(t * (0.65D + signedNoise(seed, i) * 0.25D)))
                    .add(sideB.scale(signedNoise(seed, i + 9) * 0.18D * t));
        }
        drawBolt(matrix, consumer, branch, sideA, sideB, 0.135F, 0.002F, 0.001F, 0.004F, 0.88F * life);
        drawBolt(matrix, consumer, branch, sideA, sideB, 0.070F, 0.72F, 0.004F, 0.030F, 0.72F * life);
        drawBolt(matrix, consumer, branch, sideA, sideB, 0.026F, 0.04F, 0.000F, 0.010F, 0.98F * life);
    }

    /**
     * Each segment gets two ribbons, crossed along sideA and sideB, so the bolt still has width
     * when seen edge-on to either ribbon.
     */
    private static void drawBolt(Matrix4f matrix, VertexConsumer consumer, Vec3[] points,
                                 Vec3 sideA, Vec3 sideB, float radius,
                                 float r, float g, float b, float alpha) {
        for (int i = 0; i < points.length - 1; i++) {
            ribbon(matrix, consumer, points[i], points[i + 1], sideA, radius, r, g, b, alpha);
            ribbon(matrix, consumer, points[i], points[i + 1], sideB, radius, r, g, b, alpha);
        }
    }

    private static void ribbon(Matrix4f matrix, VertexConsumer consumer, Vec3 start, Vec3 end,
                               Vec3 side, float radius,
                               float r, float g, float b, float alpha) {
        Vec3 offset = side.scale(radius);
        vertex(matrix, consumer, start.add(offset), r, g, b, alpha);
        vertex(matrix, consumer, end.add(offset), r, g, b, alpha);
        vertex(matrix, consumer, end.subtract(offset), r, g, b, alpha);
        vertex(matrix, consumer, start.subtract(offset), r, g, b, alpha);
    }

    private static void vertex(Matrix4f matrix, VertexConsumer consumer, Vec3 position,
                               float r, float g, float b, float alpha) {
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(r, g, b, alpha);
    }

    /**
     * Mixes seed and salt with wrapping int arithmetic and unsigned shifts. The low 16 bits
     * (0..65535) then map to -1.0..1.0: 0 gives -1.0 and 65535 gives 1.0.
     */
    private static double signedNoise(int seed, int salt) {
        int n = seed * 73_428_767 ^ salt * 912_931;
        n ^= n >>> 13;
        n *= 1_274_126_177;
        n ^= n >>> 16;
        return ((n & 0xFFFF) / 32767.5D) - 1.0D;
    }

    @Override
    public ResourceLocation getTextureLocation(AntiMagicLightningEntity entity) {
        // The bolt's vertices carry colour only, with no UVs, so the drawing above does not sample
        // from this location.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
