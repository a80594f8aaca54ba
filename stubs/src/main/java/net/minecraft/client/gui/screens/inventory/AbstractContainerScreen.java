// Stand-in for Minecraft 1.21.1's AbstractContainerScreen: a screen over a menu's slots; a click picks up or puts down a stack.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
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

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        mouseMoved(mouseX, mouseY);
        Slot slot = getSlotUnderMouse();
        if (slot == null) {
            return false;
        }
        menu.clicked(slot.index, button, minecraft.player);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        mouseMoved(mouseX, mouseY);
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        mouseMoved(mouseX, mouseY);
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
