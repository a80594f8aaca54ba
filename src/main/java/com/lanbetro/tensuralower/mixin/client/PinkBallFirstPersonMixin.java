/*
 * Raises the right arm in first-person view while the pink glutton charge pose is active. It wraps
 * ItemInHandRenderer.renderArmWithItem in a pose-stack push at its start and a pop at its returns.
 * The transform applied between them scales with PinkGluttonRenderer.chargePose, so a pose of 0
 * leaves the arm in place and 1 gives the full lift.
 */
package com.lanbetro.tensuralower.mixin.client;

import com.lanbetro.tensuralower.client.render.PinkGluttonRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class PinkBallFirstPersonMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"))
    private void lower$raisePinkArm(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                    float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                    MultiBufferSource buffer, int combinedLight, CallbackInfo ci) {
        // The push comes before the arm check so that every call, including left-arm calls that
        // return early, is balanced by the pop in the RETURN hook.
        poseStack.pushPose();
        // The off hand is drawn on the side opposite the main arm, so this finds which screen side
        // is being rendered.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm()
                : player.getMainArm().getOpposite();
        if (arm != HumanoidArm.RIGHT)
            return;

        float chargePose = PinkGluttonRenderer.chargePose(player, partialTick);
        // Example: at a charge pose of 0.5 the arm moves 0.06 along x, 0.45 up and 0.075 toward
        // negative z, then rotates -32.5 degrees about X.
        poseStack.translate(0.12F * chargePose, 0.9F * chargePose, -0.15F * chargePose);
        poseStack.mulPose(Axis.XP.rotationDegrees(-65.0F * chargePose));
    }

    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private void lower$restorePinkArm(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                      float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                      MultiBufferSource buffer, int combinedLight, CallbackInfo ci) {
        // Pops the entry pushed at HEAD, undoing the translation and rotation before anything else
        // renders.
        poseStack.popPose();
    }
}
