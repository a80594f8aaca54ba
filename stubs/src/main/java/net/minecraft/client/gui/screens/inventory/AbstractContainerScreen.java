// Stand-in for Minecraft 1.21.1's AbstractContainerScreen: a screen over a menu's slots; a click picks up or puts down a stack, a hotbar or swap-hands key swaps it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private static final int SLOT_SIZE = 16;

    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    private double mouseX;
    private double mouseY;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    /** Centred in the window. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    /** The slot under the last place the mouse was seen, or null. */
    public Slot getSlotUnderMouse() {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && mouseX >= leftPos + slot.x && mouseX < leftPos + slot.x + SLOT_SIZE
                    && mouseY >= topPos + slot.y && mouseY < topPos + slot.y + SLOT_SIZE) {
                return slot;
            }
        }
        return null;
    }

    public void mouseMoved(double mouseX, double mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /** A click goes to a widget under it, else to the slot under it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        mouseMoved(mouseX, mouseY);
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = getSlotUnderMouse();
        if (slot == null) {
            return false;
        }
        // Always PICKUP: no shift-click move, double-click gather or throw outside, unlike the
        // game.
        menu.clicked(slot.index, button, ClickType.PICKUP, minecraft.player);
        return true;
    }

    /** A hotbar number key swaps the slot under the mouse with that hotbar slot; the swap-hands key, with the offhand. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key and Escape do not close it here, unlike the game.
        Slot slot = getSlotUnderMouse();
        int target = minecraft.options.keySwapOffhand.matches(keyCode, scanCode) ? Inventory.SLOT_OFFHAND : -1;
        for (int hotbar = 0; hotbar < minecraft.options.keyHotbarSlots.length; hotbar++) {
            if (minecraft.options.keyHotbarSlots[hotbar].matches(keyCode, scanCode)) {
                target = hotbar;
            }
        }
        if (slot == null || target < 0 || !menu.getCarried().isEmpty()) {
            return false;
        }
        menu.clicked(slot.index, target, ClickType.SWAP, minecraft.player);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        mouseMoved(mouseX, mouseY);
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // No drag splitting of stacks here.
        mouseMoved(mouseX, mouseY);
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
