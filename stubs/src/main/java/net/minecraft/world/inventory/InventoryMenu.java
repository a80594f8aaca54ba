// Stand-in for Minecraft 1.21.1's InventoryMenu: the player's own inventory screen.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    /** The atlas item sprites are drawn from. */
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    public InventoryMenu(Inventory inventory) {
        // Nine to a row, 18 pixels apart, in the inventory's own order.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            // Unlike Minecraft, menu index equals inventory index.
            addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 8 + i / 9 * 18));
        }
    }
}
