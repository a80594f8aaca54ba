/*
 * Lets the Tensura low magisteel pickaxe harvest magic ore and deepslate magic ore while the
 * config toggle is on. It does this by forcing the harvest check to succeed. It only ever grants
 * harvesting and never takes it away for other blocks or tools.
 */
package com.lanbetro.tensuralower.compat;

import com.lanbetro.tensuralower.config.TensuraLowerConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class TensuraToolAdjustments {
    /**
     * Items and blocks are matched by registry id, so no compile-time reference to Tensura's item
     * or block classes is needed.
     */
    private static final ResourceLocation LOW_MAGISTEEL_PICKAXE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "low_magisteel_pickaxe");
    private static final ResourceLocation MAGIC_ORE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "magic_ore");
    private static final ResourceLocation DEEPSLATE_MAGIC_ORE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "deepslate_magic_ore");

    private TensuraToolAdjustments() {
    }

    public static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        // The toggle is read on every check, so a change to the config value takes effect without
        // a restart of this handler.
        if (!TensuraLowerConfig.ENABLE_LOW_MAGISTEEL_MAGIC_ORE_HARVESTING.get()) {
            return;
        }

        ItemStack heldItem = event.getEntity().getMainHandItem();
        ResourceLocation heldItemId = BuiltInRegistries.ITEM.getKey(heldItem.getItem());
        // Only the main-hand item is inspected. A pickaxe held in the off hand does not qualify.
        if (!LOW_MAGISTEEL_PICKAXE_ID.equals(heldItemId)) {
            return;
        }

        ResourceLocation targetBlockId = BuiltInRegistries.BLOCK.getKey(event.getTargetBlock().getBlock());
        boolean isMagicOre = MAGIC_ORE_ID.equals(targetBlockId) || DEEPSLATE_MAGIC_ORE_ID.equals(targetBlockId);
        // For any other block the event keeps the result it already had.
        if (isMagicOre) {
            event.setCanHarvest(true);
        }
    }
}
