// Stand-in for Minecraft 1.21.1's AbstractContainerMenu: the slots of an open screen and the carried stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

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

    /** Sends every slot to the client anew; the state id tells the client its copy is current. */
    public void broadcastFullState() {
        stateId++;
    }

    public int getStateId() {
        return stateId;
    }
}
