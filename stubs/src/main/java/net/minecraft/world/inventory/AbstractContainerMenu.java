// Stand-in for Minecraft 1.21.1's AbstractContainerMenu: the slots of an open screen and the carried stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /**
     * A left or right click on a slot while carrying a stack: ItemStackedOnOtherEvent and the
     * two stacks' own overrides may claim it; else the stacks are picked up, placed, merged or
     * swapped. A swap trades the slot's stack with the inventory slot the button names.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Both buttons move whole stacks, and a slot number outside the list throws; in Minecraft
        // a right click splits or places one, and a click outside the slots drops.
        Slot slot = slots.get(slotId);
        ItemStack slotItem = slot.getItem();
        if (clickType == ClickType.SWAP) {
            slot.set(player.getInventory().getItem(button));
            player.getInventory().setItem(button, slotItem);
            return;
        }
        ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
        SlotAccess carriedAccess = new SlotAccess() {
            @Override
            public ItemStack get() {
                return carried;
            }

            @Override
            public boolean set(ItemStack stack) {
                carried = stack;
                return true;
            }
        };
        if (NeoForge.EVENT_BUS.post(new ItemStackedOnOtherEvent(carried, slotItem, slot, action, player, carriedAccess)).isCanceled()
                || !carried.isEmpty() && carried.getItem().overrideStackedOnOther(carried, slot, action, player)
                || !slotItem.isEmpty() && slotItem.getItem().overrideOtherStackedOnMe(slotItem, carried, slot, action, player, carriedAccess)) {
            return;
        }
        if (carried.isEmpty()) {
            carried = slotItem;
            slot.set(ItemStack.EMPTY);
        } else if (slotItem.isEmpty()) {
            slot.set(carried);
            carried = ItemStack.EMPTY;
        } else if (ItemStack.isSameItemSameComponents(carried, slotItem)) {
            int moved = Math.min(carried.getCount(), slotItem.getMaxStackSize() - slotItem.getCount());
            slotItem.grow(moved);
            carried.shrink(moved);
            slot.setChanged();
        } else {
            slot.set(carried);
            carried = slotItem;
        }
    }

    /** Sends the slots that changed to the client; in one JVM the client already sees them. */
    public void broadcastChanges() {}

    /** Sends every slot to the client anew; the state id tells the client its copy is current. */
    public void broadcastFullState() {
        stateId++;
    }

    public int getStateId() {
        return stateId;
    }
}
