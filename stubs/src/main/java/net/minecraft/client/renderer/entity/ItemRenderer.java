// Stand-in for Minecraft 1.21.1's ItemRenderer: draws an item stack, through its own renderer if it has one.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoItem;

public class ItemRenderer {
    /** Each GeckoLib item's renderer, asked for once, as GeckoLib's client extension does. */
    private final Map<Item, Optional<BlockEntityWithoutLevelRenderer>> customRenderers = new HashMap<>();

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, context, false, poseStack, buffers, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity holder, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, Level level, int packedLight, int packedOverlay, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        BlockEntityWithoutLevelRenderer custom = customRenderers.computeIfAbsent(stack.getItem(), ItemRenderer::findCustomRenderer)
                .orElse(null);
        if (custom != null) {
            // The custom renderer gets the pose as passed, whereas the game first applies the
            // model's display transform for the context and a half-block offset.
            custom.renderByItem(stack, context, poseStack, buffers, packedLight, packedOverlay);
            return;
        }
        // A plain item is its sprite from the atlas, a thin slab a block wide.
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // The holder, level, seed and leftHand arguments take no part in drawing here.
        ModelPart.drawBox(poseStack.last(), buffer, -0.5F, -0.5F, -0.03F, 0.5F, 0.5F, 0.03F, packedLight, packedOverlay, -1);
    }

    private static Optional<BlockEntityWithoutLevelRenderer> findCustomRenderer(Item item) {
        BlockEntityWithoutLevelRenderer[] found = new BlockEntityWithoutLevelRenderer[1];
        if (item instanceof GeoItem geoItem) {
            geoItem.createGeoRenderer(provider -> found[0] = provider.getGeoItemRenderer());
        }
        return Optional.ofNullable(found[0]);
    }
}
