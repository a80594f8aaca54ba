// Stand-in for Minecraft 1.21.1's Slot: one container slot shown in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    /** This slot's position in its menu. */
    public int index;
    /** Where its screen draws it, from the screen's top left corner. */
    public final int x;
    public final int y;

    public Slot(Container container, int slot) {
        this(container, slot, 0, 0);
    }

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getSlotIndex() {
        return slot;
    }

    public int getContainerSlot() {
        return slot;
    }

    public boolean isActive() {
        return true;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() {
        container.setChanged();
    }
}
