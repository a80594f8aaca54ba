// Stand-in for Minecraft 1.21.1's ItemInHandRenderer: draws what the player holds, in first person.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final Minecraft minecraft;

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Both hands, the main hand first. */
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource buffers, AbstractClientPlayer player,
            int packedLight) {
        for (InteractionHand hand : InteractionHand.values()) {
            // Swing and equip progress are fixed at 0 and the pitch is not interpolated, so held
            // items never swing or bob, unlike the game.
            renderArmWithItem(player, partialTick, player.getXRot(), hand, 0.0F, player.getItemInHand(hand), 0.0F, poseStack,
                    buffers, packedLight);
        }
    }

    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
            float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        // An empty hand draws nothing in this stub, where the game draws the bare arm for an empty
        // main hand.
        if (stack.isEmpty()) {
            return;
        }
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        boolean right = arm == HumanoidArm.RIGHT;
        poseStack.pushPose();
        // Held out below and to the side of the eye.
        poseStack.translate(right ? 0.56F : -0.56F, -0.52F, -0.72F);
        minecraft.getItemRenderer().renderStatic(player, stack,
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right,
                poseStack, buffers, player.level(), packedLight, OverlayTexture.NO_OVERLAY, player.getId());
        poseStack.popPose();
    }
}
