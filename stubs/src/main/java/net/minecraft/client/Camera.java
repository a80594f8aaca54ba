// Stand-in for Minecraft 1.21.1's Camera: the eye the client renders from, in first person.
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean initialized;
    private Vec3 position = Vec3.ZERO;
    private final Vector3f look = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);

    /** Puts the camera at the entity's eyes, looking where it looks. */
    public void setup(Entity entity, float partialTick) {
        position = entity.getEyePosition(partialTick);
        double yaw = Math.toRadians(entity.getYRot());
        double pitch = Math.toRadians(entity.getXRot());
        look.set(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        left.set(Math.cos(yaw), 0.0D, Math.sin(yaw));
        look.cross(left, up);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vector3f getLookVector() {
        return look;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public Vector3f getUpVector() {
        return up;
    }
}
