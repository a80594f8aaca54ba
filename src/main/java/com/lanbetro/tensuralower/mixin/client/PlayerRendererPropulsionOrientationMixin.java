/*
 * Turns the whole player body to face its slayer propulsion travel direction after
 * PlayerRenderer.setupRotations has applied the normal body rotation. These rotations combine with
 * the limb pose from PlayerModelPropulsionPoseMixin, which is gated by the same
 * shouldRenderSlayerPropulsionPose check.
 */
package com.lanbetro.tensuralower.mixin.client;

import com.lanbetro.tensuralower.client.AntiMagicClientEvents;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererPropulsionOrientationMixin {
    @Inject(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V", at = @At("TAIL"))
    private void tensuraLower$orientSlayerPropulsion(AbstractClientPlayer player, PoseStack poseStack,
                                                     float ageInTicks, float rotationYaw,
                                                     float partialTick, float scale,
                                                     CallbackInfo ci) {
        if (!AntiMagicClientEvents.shouldRenderSlayerPropulsionPose(player))
            return;

        Vec3 direction = AntiMagicClientEvents.getSlayerPropulsionRenderDirection(player, partialTick);
        // Pitch is measured against this horizontal length, so a straight-up direction (0,1,0)
        // gives atan2(1,0) = 90, negated to -90.
        double horizontalSpeed = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // Yaw follows Minecraft's convention where +z is 0 degrees: a direction of (1,0,0) gives
        // atan2(-1,0) = -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y, horizontalSpeed));

        // Adding rotationYaw - yaw cancels the body yaw already applied by setupRotations and
        // leaves the travel yaw in its place.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationYaw - yaw));
        // Example: horizontal travel has a pitch of 0 and tips the body -90 degrees to lie along
        // the path, while straight up has a pitch of -90 and leaves the body upright.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F - pitch));
    }
}
