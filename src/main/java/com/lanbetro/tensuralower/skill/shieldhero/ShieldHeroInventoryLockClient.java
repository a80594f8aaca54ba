/*
 * Stops a player who qualifies for the shield lock from moving a Cardinal shield, or anything in
 * the offhand slot, through container screens on the client. The three mouse handlers send the
 * event's coordinates to shouldBlockMouse. It blocks everything while such a shield is on the
 * cursor; otherwise it finds the slot under the pointer with findSlotAt and tests it with
 * isLockedShieldSlot. The key handler always blocks the swap-offhand key, and blocks drop and
 * hotbar keys under the same cursor and slot tests. Every cancelled input is logged through
 * logBlocked.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class ShieldHeroInventoryLockClient {
    /**
     * Tag printed in brackets at the start of every blocked-input log line, so these lines can be
     * searched for.
     */
    private static final String FIX_MARKER = "SHIELD_LOCK_FIX_2026_08_01_COORDINATES";
    /**
     * Drawn slot size in pixels; findSlotAt adds one pixel on each side, so each hit box is 18 by
     * 18.
     */
    private static final int SLOT_SIZE = 16;
    /**
     * Menu index of the offhand slot, used only when the open menu is the player's own
     * inventoryMenu.
     */
    private static final int INVENTORY_MENU_OFFHAND_SLOT = 45;
    /**
     * Creative-mode slots are matched by this binary class name, and then by their inventory slot
     * index rather than their menu index.
     */
    private static final String CREATIVE_SLOT_WRAPPER_CLASS = "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen$SlotWrapper";

    private ShieldHeroInventoryLockClient() {
    }

    /**
     * Highest priority lets the cancel happen before normal-priority listeners see the press.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButtonPressed(ScreenEvent.MouseButtonPressed.Pre event) {
        if (shouldBlockMouse(event.getScreen(), event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    /**
     * Drag and release go through the same test as the press, so no step of a click sequence
     * reaches a locked slot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (shouldBlockMouse(event.getScreen(), event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButtonReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        if (shouldBlockMouse(event.getScreen(), event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        // Keys pass untouched outside container screens, or when isShieldBound is false.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen) || !isShieldBound()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Swap-offhand is cancelled whatever is hovered or carried.
        if (minecraft.options.keySwapOffhand.matches(event.getKeyCode(), event.getScanCode())) {
            event.setCanceled(true);
            logBlocked("SWAP_HANDS_KEY", null);
            return;
        }

        // Only the drop key and the hotbar number keys are checked further; every other key
        // passes.
        if (!isInventoryMutationKey(event.getKeyCode(), event.getScanCode())) {
            return;
        }

        // The screen's own hovered slot is used here, unlike the mouse path, which recomputes the
        // slot from the event coordinates.
        Slot hoveredSlot = screen.getSlotUnderMouse();
        if (ShieldHeroPassiveHandler.isCardinalShield(screen.getMenu().getCarried())
                || isLockedShieldSlot(screen, hoveredSlot)) {
            event.setCanceled(true);
            logBlocked("INVENTORY_KEY", hoveredSlot);
        }
    }

    /**
     * Returns true when the mouse event must be cancelled, and false for non-container screens or
     * players who don't qualify.
     */
    private static boolean shouldBlockMouse(Screen rawScreen, double mouseX, double mouseY) {
        if (!(rawScreen instanceof AbstractContainerScreen<?> screen) || !isShieldBound()) {
            return false;
        }

        // While the shield is on the cursor, every press, drag and release is blocked, even over
        // empty space.
        if (ShieldHeroPassiveHandler.isCardinalShield(screen.getMenu().getCarried())) {
            logBlocked("SHIELD_ON_CURSOR", null);
            return true;
        }

        Slot clickedSlot = findSlotAt(screen, mouseX, mouseY);
        if (!isLockedShieldSlot(screen, clickedSlot)) {
            return false;
        }

        logBlocked("LOCKED_OFFHAND_SLOT", clickedSlot);
        return true;
    }

    /**
     * Returns the first active slot whose padded box holds the point, or null. Example: guiLeft
     * 100 and slot.x 8 give left 107, so mouseX from 107 up to but not including 125 matches.
     */
    private static Slot findSlotAt(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        int guiLeft = screen.getGuiLeft();
        int guiTop = screen.getGuiTop();

        for (Slot slot : screen.getMenu().slots) {
            // Skipping inactive slots stops a slot that is not active from matching at the same
            // position.
            if (!slot.isActive()) {
                continue;
            }
            double left = guiLeft + slot.x - 1.0;
            double top = guiTop + slot.y - 1.0;
            if (mouseX >= left
                    && mouseX < left + SLOT_SIZE + 2.0
                    && mouseY >= top
                    && mouseY < top + SLOT_SIZE + 2.0) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Any one of four tests locks a slot: it holds the shield, it is the offhand of the player's
     * inventory, it is menu index 45 of inventoryMenu, or it is a creative wrapper on the offhand
     * index. A null slot is never locked.
     */
    private static boolean isLockedShieldSlot(AbstractContainerScreen<?> screen, Slot slot) {
        if (slot == null) {
            return false;
        }

        if (ShieldHeroPassiveHandler.isCardinalShield(slot.getItem())) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, only the item test above can lock a slot.
        if (minecraft.player == null) {
            return false;
        }

        Inventory inventory = minecraft.player.getInventory();
        if (slot.container == inventory && slot.getContainerSlot() == Inventory.SLOT_OFFHAND) {
            return true;
        }

        if (screen.getMenu() == minecraft.player.inventoryMenu
                && slot.index == INVENTORY_MENU_OFFHAND_SLOT) {
            return true;
        }

        return CREATIVE_SLOT_WRAPPER_CLASS.equals(slot.getClass().getName())
                && slot.getSlotIndex() == Inventory.SLOT_OFFHAND;
    }

    private static boolean isShieldBound() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return false;
        }

        // True if either hand holds a Cardinal shield or the player has the Shield Hero skill, so
        // the lock applies even when the shield has left both hands.
        return ShieldHeroPassiveHandler.isCardinalShield(minecraft.player.getOffhandItem())
                || ShieldHeroPassiveHandler.isCardinalShield(minecraft.player.getMainHandItem())
                || SkillAPI.getSkillsFrom(minecraft.player).getSkill(ModSkills.SHIELD_HERO.get()).isPresent();
    }

    /**
     * True for the drop key or any of the hotbar slot keys.
     */
    private static boolean isInventoryMutationKey(int keyCode, int scanCode) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.keyDrop.matches(keyCode, scanCode)) {
            return true;
        }

        for (KeyMapping hotbarKey : minecraft.options.keyHotbarSlots) {
            if (hotbarKey.matches(keyCode, scanCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slot-less blocks, such as the swap key or a carried shield, log -1 for both indices.
     */
    private static void logBlocked(String path, Slot slot) {
        TensuraLower.LOGGER.info(
                "[{}] Blocked {} at menuSlot={}, inventorySlot={}.",
                FIX_MARKER,
                path,
                slot == null ? -1 : slot.index,
                slot == null ? -1 : slot.getSlotIndex()
        );
    }
}
