// Stand-in for Minecraft 1.21.1's Frustum: what the camera can see; with no window, everything within view distance.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Frustum {
    /** Twelve chunks, the default render distance. */
    private static final double VIEW_DISTANCE = 12 * 16;

    private final Vec3 camera;

    public Frustum(Vec3 camera) {
        this.camera = camera;
    }

    public boolean isVisible(AABB box) {
        return box.getCenter().distanceTo(camera) <= VIEW_DISTANCE;
    }
}
