/*
 * Draws a dragon slayer item in the player's third-person hands wherever
 * BlackSwordsmanRenderHelper says a hand should show it. render skips spectators and tries the
 * main hand, then the off hand. renderForHand finds which arm holds that hand and moves the pose
 * onto that arm through the parent model. It then applies a mirrored offset and tilt and renders a
 * stack from the helper with the matching display context.
 */
package com.lanbetro.tensuralower.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class DragonSlayerHeldRenderLayer extends
        RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Left and right values mirror each other on Z rotation and X offset; the X tilt and the Y/Z
     * offsets are shared by both arms.
     */
    private static final float RIGHT_ROT_Z = -34.0F;
    private static final float LEFT_ROT_Z = 34.0F;
    private static final float RIGHT_ROT_X = -4.0F;
    private static final float LEFT_ROT_X = -4.0F;
    private static final double RIGHT_X = 0.035D;
    private static final double LEFT_X = -0.035D;
    private static final double Y = 0.155D;
    private static final double Z = -0.02D;

    public DragonSlayerHeldRenderLayer(RenderLayerParent<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isSpectator()) return;
        renderForHand(poseStack, buffer, packedLight, player, InteractionHand.MAIN_HAND);
        renderForHand(poseStack, buffer, packedLight, player, InteractionHand.OFF_HAND);
    }

    private void renderForHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            AbstractClientPlayer player, InteractionHand hand) {
        if (!BlackSwordsmanRenderHelper.shouldRenderDragonSlayer(player, hand)) return;

        // The arm, not the hand, picks the side, so a left-handed player's main hand draws on the
        // left arm.
        HumanoidArm arm = BlackSwordsmanRenderHelper.getArmForHand(player, hand);
        boolean leftHand = arm == HumanoidArm.LEFT;
        ItemDisplayContext context = leftHand
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // A stack made by the helper is drawn, not whatever the player actually holds.
        ItemStack renderStack = BlackSwordsmanRenderHelper.createRenderStack();

        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
        // Push and pop keep the arm transform from carrying into the other hand's pass or later
        // layers.
        poseStack.pushPose();
        this.getParentModel().translateToHand(arm, poseStack);
        // Translation comes before rotation, so the offset is measured in arm space and the tilt
        // pivots around the shifted point.
        if (leftHand) {
            poseStack.translate(LEFT_X, Y, Z);
            poseStack.mulPose(Axis.XP.rotationDegrees(LEFT_ROT_X));
            poseStack.mulPose(Axis.ZP.rotationDegrees(LEFT_ROT_Z));
        } else {
            poseStack.translate(RIGHT_X, Y, Z);
            poseStack.mulPose(Axis.XP.rotationDegrees(RIGHT_ROT_X));
            poseStack.mulPose(Axis.ZP.rotationDegrees(RIGHT_ROT_Z));
        }
        // The leftHand flag and the display context must agree so the item model mirrors
        // correctly; the player id serves as the render seed.
        itemRenderer.renderStatic(player, renderStack, context, leftHand,
                poseStack, buffer, player.level(), packedLight, OverlayTexture.NO_OVERLAY,
                player.getId());
        poseStack.popPose();
    }
}
