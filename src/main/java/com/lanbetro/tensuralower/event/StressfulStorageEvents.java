/*
 * Restricts the condensed pressure item. On each server tick, the player's inventory loses any
 * copies not owned by that player and keeps at most five owned ones in total. Any copies in the
 * open menu's non-player slots are deleted, and the same check runs when a container closes. Item
 * entities carrying it are cancelled on joining a server level, so it never rests on the ground.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.item.CondensedPressureItem;
import com.lanbetro.tensuralower.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class StressfulStorageEvents {
    private StressfulStorageEvents() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        enforcePlayerInventory(player);
        // The menu check runs after the inventory check. Only slots outside the player's own
        // inventory are cleared there.
        enforceContainer(player, player.containerMenu);
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof ItemEntity itemEntity)) {
            return;
        }

        ItemStack stack = itemEntity.getItem();
        if (!isCondensedPressure(stack)) {
            return;
        }

        // Cancelling the join means a dropped or spawned stack vanishes instead of appearing.
        event.setCanceled(true);
    }

    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        enforceContainer(player, event.getContainer());
    }

    /**
     * Slots are walked in index order against a shared budget. Example: owned stacks of 3, 4 and 2
     * are kept as 3 and 2, and the last is emptied.
     */
    private static void enforcePlayerInventory(ServerPlayer player) {
        // Total number of owned items allowed across the whole inventory
        int allowedRemaining = 5;
        boolean changed = false;

        for (int slotIndex = 0; slotIndex < player.getInventory().getContainerSize(); slotIndex++) {
            ItemStack stack = player.getInventory().getItem(slotIndex);

            if (!isCondensedPressure(stack)) {
                continue;
            }

            // Unowned copies are deleted without using any of the budget.
            if (!CondensedPressureItem.isOwnedBy(stack, player)) {
                player.getInventory().setItem(slotIndex, ItemStack.EMPTY);
                changed = true;
                continue;
            }

            if (allowedRemaining <= 0) {
                player.getInventory().setItem(slotIndex, ItemStack.EMPTY);
                changed = true;
                continue;
            }

            if (stack.getCount() > allowedRemaining) {
                // Trims the stack in place, and the trimmed count is what gets taken from the
                // budget.
                stack.setCount(allowedRemaining);
                changed = true;
            }

            allowedRemaining -= stack.getCount();
        }

        if (changed) {
            player.getInventory().setChanged();
        }
    }

    private static void enforceContainer(ServerPlayer player, AbstractContainerMenu menu) {
        if (menu == null) {
            return;
        }

        for (Slot slot : menu.slots) {
            // Player-inventory slots inside the menu are left to enforcePlayerInventory.
            if (slot.container == player.getInventory()) {
                continue;
            }

            ItemStack stack = slot.getItem();
            if (!isCondensedPressure(stack)) {
                continue;
            }

            // The whole stack is removed whatever its owner or count.
            slot.set(ItemStack.EMPTY);
            slot.setChanged();
        }
    }

    private static boolean isCondensedPressure(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() == ModItems.CONDENSED_PRESSURE.get();
    }
}
