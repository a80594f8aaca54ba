/*
 * Draws a summoned demon sword entity as an item model enlarged 1.7 times and raised 0.78 blocks
 * above the entity origin. While returning, the sword is aligned to its velocity and spun quickly.
 * Otherwise it faces its stored yaw and, in sword state 0, also turns slowly. The item drawn is
 * chosen by AntiMagicClientRenderHelper from the owner (looked up among the level's players), the
 * sword type and the entity's display stack.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.SummonedDemonSwordEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SummonedDemonSwordRenderer extends EntityRenderer<SummonedDemonSwordEntity> {
    private final ItemRenderer itemRenderer;

    public SummonedDemonSwordRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
        // Zero radius, so no ground shadow is drawn under the floating sword.
        shadowRadius = 0F;
    }

    @Override
    public ResourceLocation getTextureLocation(final SummonedDemonSwordEntity entity) {
        // render never reads this value; item models are drawn from the block atlas through the
        // item renderer.
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    public void render(final SummonedDemonSwordEntity entity, final float yaw, final float partialTick,
                       final PoseStack poseStack, final MultiBufferSource buffers, final int light) {
        // Every transform below is undone by the matching popPose, so later entities are not
        // affected.
        poseStack.pushPose();
        poseStack.translate(0.0D, 0.78D, 0.0D);
        if (entity.isReturning()) {
            final Vec3 movement = entity.getDeltaMovement();
            // Below a speed of 0.001 blocks per tick (0.000001 squared) the direction is not
            // meaningful, so alignment is skipped and only the spin applies.
            if (movement.lengthSqr() > 0.000001D) {
                final double horizontal = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
                // Yaw comes from atan2(x, z). Motion purely along +x gives 90 degrees, and motion
                // along +z gives 0.
                final float motionYaw = (float) Math.toDegrees(Math.atan2(movement.x, movement.z));
                // Pitch is measured from straight up: rising vertically gives 0, level flight
                // gives 90 and falling straight down gives 180.
                final float motionPitch = (float) Math.toDegrees(Math.atan2(horizontal, movement.y));
                poseStack.mulPose(Axis.YP.rotationDegrees(motionYaw));
                poseStack.mulPose(Axis.XP.rotationDegrees(motionPitch));
            }
            // 18 degrees per tick is a full turn every 20 ticks. It is applied after alignment, so
            // the sword spins about its travel axis.
            poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTick) * 18.0F));
        } else {
            // Only state 0 adds a drift of 2 degrees per tick on top of the yaw. Every other state
            // holds the yaw still.
            final float flight = entity.getSwordState() == 0
                    ? (entity.tickCount + partialTick) * 2.0F
                    : 0.0F;
            poseStack.mulPose(Axis.YP.rotationDegrees(entity.getYRot() + flight));
        }
        poseStack.scale(1.7F, 1.7F, 1.7F);
        // The owner may be null when no owner is set or the owner is not a loaded player; the
        // helper receives it as is.
        final ItemStack itemStack = AntiMagicClientRenderHelper.resolveSwordRenderStack(
                findOwner(entity),
                entity.getSwordType(),
                entity.getDisplayStack()
        );
        // The entity id serves as the model seed, so a given sword renders consistently from frame
        // to frame.
        itemRenderer.renderStatic(itemStack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                poseStack, buffers, entity.level(), entity.getId());
        poseStack.popPose();
    }

    /**
     * Scans only the level's players with a linear search. An owner that is not a player, or is
     * not loaded on this client, yields null.
     */
    private static LivingEntity findOwner(final SummonedDemonSwordEntity sword) {
        final UUID ownerUuid = sword.getOwnerUuid().orElse(null);
        if (ownerUuid == null) {
            return null;
        }
        for (final Player player : sword.level().players()) {
            if (ownerUuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }
}
