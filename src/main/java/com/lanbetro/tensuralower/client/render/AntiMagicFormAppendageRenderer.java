/*
 * Draws the black form's extra geometry by hand on every call. render draws the coating, then the
 * wing, then the horn. Each part pushes the pose stack, applies one bone's transform, emits
 * vertices and pops again, so the caller's pose is left as it was. Every vertex goes through one
 * helper that sets white colour, a single UV point and a fixed +Z normal, so each texture works as
 * a flat colour and shading does not change with face direction. Triangles and thin strips are
 * sent as four-vertex quads.
 */
package com.lanbetro.tensuralower.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the black coat covering, wing and horn as flat-textured geometry attached to the
 * player model's body, right arm, right leg and head so each piece follows its bone.
 */
final class AntiMagicFormAppendageRenderer {
    /**
     * Both textures are sampled only at UV (0.5, 0.5), so the colour at that one point is all that
     * shows.
     */
    private static final ResourceLocation BLACK_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tensura_lower",
                    "textures/item/demon_swords/mastered_black.png");
    private static final ResourceLocation CRIMSON_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tensura_lower",
                    "textures/item/demon_swords/mastered_crimson.png");

    private AntiMagicFormAppendageRenderer() {
    }

    /**
     * Each part reads the bones' current transforms, so the model must already be posed for this
     * frame; ageInTicks drives only the wing sway.
     */
    static void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            PlayerModel<AbstractClientPlayer> model, float ageInTicks) {
        renderBodyCoating(poseStack, buffers, packedLight, model);
        renderWing(poseStack, buffers, packedLight, model, ageInTicks);
        renderHorn(poseStack, buffers, packedLight, model);
    }

    /**
     * One black buffer is reused for torso, arm and leg, and each bone gets its own push/pop so
     * one bone's transform never stacks onto another's.
     */
    private static void renderBodyCoating(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            PlayerModel<AbstractClientPlayer> model) {
        VertexConsumer black = buffers.getBuffer(RenderType.entityCutoutNoCull(BLACK_TEXTURE));

        poseStack.pushPose();
        model.body.translateAndRotate(poseStack);
        // Covers the right half of the torso: front, back, outer side and top.
        PoseStack.Pose body = poseStack.last();
        // The no-cull render type means corner order cannot hide a face. The front and back faces
        // at z ±0.132 enclose the outer side face at x -0.257, whose z span is ±0.128. The top
        // face at y -0.008 sits just past the others' -0.004 edge.
        surface(body, black, point(-0.257, -0.004, -0.132), point(0.002, -0.004, -0.132),
                point(0.002, 0.754, -0.132), point(-0.257, 0.754, -0.132), packedLight);
        surface(body, black, point(-0.257, -0.004, 0.132), point(-0.257, 0.754, 0.132),
                point(0.002, 0.754, 0.132), point(0.002, -0.004, 0.132), packedLight);
        surface(body, black, point(-0.257, -0.004, 0.128), point(-0.257, -0.004, -0.128),
                point(-0.257, 0.754, -0.128), point(-0.257, 0.754, 0.128), packedLight);
        surface(body, black, point(-0.257, -0.008, -0.132), point(-0.257, -0.008, 0.132),
                point(0.002, -0.008, 0.132), point(0.002, -0.008, -0.132), packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        model.rightArm.translateAndRotate(poseStack);
        PoseStack.Pose arm = poseStack.last();
        // The arm box is 0.297 wide, 0.298 deep and 0.798 long, and it is shifted toward negative
        // x, so it is off-centre on the arm bone.
        coatLimb(arm, black, -0.211, 0.086, -0.149, 0.149, -0.149, 0.649, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        model.rightLeg.translateAndRotate(poseStack);
        PoseStack.Pose leg = poseStack.last();
        // The leg box is centred on its bone, 0.258 square, and runs from y -0.004 to 0.754.
        coatLimb(leg, black, -0.129, 0.129, -0.129, 0.129, -0.004, 0.754, packedLight);
        poseStack.popPose();
    }

    /**
     * Emits the six faces of an axis-aligned box from its bounds, in this order: minZ face, maxZ
     * face, minX side, maxX side, minY end, maxY end. That makes 24 vertices per call.
     */
    private static void coatLimb(PoseStack.Pose limb, VertexConsumer black,
            double minX, double maxX, double minZ, double maxZ, double minY, double maxY, int packedLight) {
        surface(limb, black, point(minX, minY, minZ), point(maxX, minY, minZ), point(maxX, maxY, minZ),
                point(minX, maxY, minZ), packedLight);
        surface(limb, black, point(minX, minY, maxZ), point(minX, maxY, maxZ), point(maxX, maxY, maxZ),
                point(maxX, minY, maxZ), packedLight);
        surface(limb, black, point(minX, minY, maxZ), point(minX, minY, minZ), point(minX, maxY, minZ),
                point(minX, maxY, maxZ), packedLight);
        surface(limb, black, point(maxX, minY, minZ), point(maxX, minY, maxZ), point(maxX, maxY, maxZ),
                point(maxX, maxY, minZ), packedLight);
        surface(limb, black, point(minX, minY, minZ), point(minX, minY, maxZ), point(maxX, minY, maxZ),
                point(maxX, minY, minZ), packedLight);
        surface(limb, black, point(minX, maxY, maxZ), point(minX, maxY, minZ), point(maxX, maxY, minZ),
                point(maxX, maxY, maxZ), packedLight);
    }

    private static void renderWing(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            PlayerModel<AbstractClientPlayer> model, float ageInTicks) {
        poseStack.pushPose();
        model.body.translateAndRotate(poseStack);
        // Slight tilt with a slow breathing sway.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-4.0F + (float) Math.sin(ageInTicks * 0.08F) * 1.8F));
        // The Z angle swings between -5.8° and -2.2°, with one cycle every 2π/0.08 ≈ 78.5 ticks.
        // The fixed -7° Y turn is applied after it, so it turns about the already tilted axes.
        poseStack.mulPose(Axis.YP.rotationDegrees(-7.0F));

        // The membrane is a triangle fan around this centre point, bounded by the outline below.
        Vec3 root = point(-0.67, -0.43, 0.37);
        // These are ten outline points. The fan joins root to each consecutive pair, so ten
        // triangles close the membrane.
        Vec3[] wing = {
                point(-0.20, -0.10, 0.22),
                point(-0.37, -0.68, 0.25),
                point(-0.82, -1.70, 0.32),
                point(-1.14, -1.43, 0.41),
                point(-1.03, -1.06, 0.47),
                point(-1.49, -0.70, 0.53),
                point(-1.18, -0.37, 0.49),
                point(-1.39, 0.05, 0.44),
                point(-0.73, 0.54, 0.33),
                point(-0.24, 0.38, 0.23)
        };
        PoseStack.Pose last = poseStack.last();
        VertexConsumer black = buffers.getBuffer(RenderType.entityCutoutNoCull(BLACK_TEXTURE));
        for (int index = 0; index < wing.length; index++) {
            // The modulo wraps the last pair, so index 9 joins wing[9] to wing[0].
            triangle(last, black, root, wing[index], wing[(index + 1) % wing.length], packedLight);
        }

        VertexConsumer crimson = buffers.getBuffer(RenderType.entityCutoutNoCull(CRIMSON_TEXTURE));
        for (int index = 0; index < wing.length; index++) {
            // The crimson outline uses a 0.012 half-width. The three ribs from wing[0] to outline
            // points 2, 5 and 7 that follow are thinner: 0.010, 0.009 and 0.008.
            edge(last, crimson, wing[index], wing[(index + 1) % wing.length], 0.012F, packedLight);
        }
        edge(last, crimson, wing[0], wing[2], 0.010F, packedLight);
        edge(last, crimson, wing[0], wing[5], 0.009F, packedLight);
        edge(last, crimson, wing[0], wing[7], 0.008F, packedLight);
        poseStack.popPose();
    }

    private static void renderHorn(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            PlayerModel<AbstractClientPlayer> model) {
        poseStack.pushPose();
        model.head.translateAndRotate(poseStack);

        // Square cross-sections along the horn's arc, tapering towards the tip.
        Vec3[] centers = {
                point(-0.272, -0.285, 0.035),
                point(-0.405, -0.390, 0.010),
                point(-0.438, -0.515, -0.075),
                point(-0.365, -0.620, -0.205),
                point(-0.220, -0.655, -0.345)
        };
        // widths must have at least as many entries as centers, or the ring loop indexes past its
        // end. With a width of 0.100, the first ring runs x -0.372..-0.172 and z -0.065..0.135,
        // while the last ring (0.006) is almost a point.
        double[] widths = {0.100, 0.087, 0.064, 0.038, 0.006};
        Vec3[][] rings = new Vec3[centers.length][4];
        for (int section = 0; section < centers.length; section++) {
            Vec3 center = centers[section];
            double width = widths[section];
            // Each ring is a square in the bone's XZ plane, with corners listed in order around it
            // so that neighbouring indices share an edge.
            rings[section][0] = center.add(-width, 0.0, -width);
            rings[section][1] = center.add(width, 0.0, -width);
            rings[section][2] = center.add(width, 0.0, width);
            rings[section][3] = center.add(-width, 0.0, width);
        }

        PoseStack.Pose last = poseStack.last();
        VertexConsumer black = buffers.getBuffer(RenderType.entityCutoutNoCull(BLACK_TEXTURE));
        // Each adjacent pair of rings gets four side quads, giving 4 sections × 4 sides = 16
        // quads; neither end of the horn is capped.
        for (int section = 0; section < rings.length - 1; section++) {
            for (int side = 0; side < 4; side++) {
                quad(last, black, rings[section][side], rings[section][(side + 1) % 4],
                        rings[section + 1][(side + 1) % 4], rings[section + 1][side], packedLight);
            }
        }

        VertexConsumer crimson = buffers.getBuffer(RenderType.entityCutoutNoCull(CRIMSON_TEXTURE));
        // A crimson strip with a 0.014 half-width runs along the four segments between consecutive
        // centres.
        for (int section = 0; section < centers.length - 1; section++) {
            edge(last, crimson, centers[section], centers[section + 1], 0.014F, packedLight);
        }
        poseStack.popPose();
    }

    /**
     * c is sent twice so the triangle fills a four-vertex quad, with the repeated corner
     * collapsing one edge.
     */
    private static void triangle(PoseStack.Pose last, VertexConsumer buffer,
            Vec3 a, Vec3 b, Vec3 c, int packedLight) {
        vertex(last, buffer, a, packedLight);
        vertex(last, buffer, b, packedLight);
        vertex(last, buffer, c, packedLight);
        vertex(last, buffer, c, packedLight);
    }

    private static void edge(PoseStack.Pose last, VertexConsumer buffer, Vec3 start, Vec3 end,
            float halfWidth, int packedLight) {
        // The strip's width is worked out in XY only. For example, a segment from (0,0) to
        // (0.3,0.4) with a 0.012 half-width has length 0.5, nx = -0.0096 and ny = 0.0072.
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.sqrt(dx * dx + dy * dy);
        // A segment shorter than 0.00001 in XY is skipped, which also avoids dividing by zero; a
        // segment that differs only in z is therefore not drawn.
        if (length < 0.00001d) {
            return;
        }
        double nx = -dy / length * halfWidth;
        double ny = dx / length * halfWidth;
        // Adding the offset raises one long side by 0.002 in z, and subtracting it lowers the
        // other side by 0.002.
        quad(last, buffer, start.add(point(nx, ny, 0.002d)), end.add(point(nx, ny, 0.002d)),
                end.subtract(point(nx, ny, 0.002d)), start.subtract(point(nx, ny, 0.002d)), packedLight);
    }

    private static void surface(PoseStack.Pose last, VertexConsumer buffer,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, int packedLight) {
        quad(last, buffer, a, b, c, d, packedLight);
    }

    private static void quad(PoseStack.Pose last, VertexConsumer buffer,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, int packedLight) {
        vertex(last, buffer, a, packedLight);
        vertex(last, buffer, b, packedLight);
        vertex(last, buffer, c, packedLight);
        vertex(last, buffer, d, packedLight);
    }

    private static void vertex(PoseStack.Pose last, VertexConsumer buffer, Vec3 point, int packedLight) {
        // setNormal takes the pose, so the fixed +Z normal turns with the bone rather than staying
        // in world space.
        buffer.addVertex(last, (float) point.x, (float) point.y, (float) point.z)
                .setColor(255, 255, 255, 255)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(last, 0.0F, 0.0F, 1.0F);
    }

    private static Vec3 point(double x, double y, double z) {
        return new Vec3(x, y, z);
    }
}
