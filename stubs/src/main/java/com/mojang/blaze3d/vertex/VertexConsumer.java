// Stand-in for Blaze3D's VertexConsumer: takes the vertices a renderer emits.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    /**
     * setUv, setUv2 and setNormal ignore their values by default in this stub, whereas Minecraft's
     * VertexConsumer leaves them abstract for each buffer to record.
     */
    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    /** The lightmap coordinates. */
    default VertexConsumer setUv2(int u, int v) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return this;
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(normal.x, normal.y, normal.z);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    /** A vertex placed by the pose's transform. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f placed = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(placed.x, placed.y, placed.z);
    }
}
