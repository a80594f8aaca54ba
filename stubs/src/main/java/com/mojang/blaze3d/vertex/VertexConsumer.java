// Stand-in for Blaze3D's VertexConsumer: takes the vertices a renderer emits.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    /** A vertex placed by the pose's transform. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f placed = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(placed.x, placed.y, placed.z);
    }
}
