/*
 * Cancels screen input on the client that would move the Cardinal Shield while the local player
 * counts as bound to it. Mouse press, drag and release all share one test that blocks any action
 * while the shield is on the cursor, or when the pointer is over a locked slot. Key events block
 * the swap-offhand key outright, and block drop or hotbar keys under the same cursor and slot
 * test. A slot is locked when it holds the shield or is the offhand, in any of the three forms
 * that slot takes across screens, and every block writes an info log line.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.shieldhero.ShieldHeroPassiveHandler;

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

/**
 * Client-side guard that blocks inventory interactions with the bound Cardinal Shield.
 */
@EventBusSubscriber(modid = TensuraLower.MODID, value = Dist.CLIENT)
public final class ShieldHeroInventoryLockClient {
    private static final String FIX_MARKER = "SHIELD_LOCK_FIX_2026_08_01_COORDINATES";
    /**
     * findSlotAt adds a 1-pixel margin on each side, giving an 18-pixel square hit box.
     */
    private static final int SLOT_SIZE = 16;
    /**
     * Menu index of the offhand in the player's own inventory menu, which differs from its
     * inventory index 40.
     */
    private static final int INVENTORY_MENU_OFFHAND_SLOT = 45;
    /**
     * Uses the binary name with '$', as Class.getName reports nested classes.
     */
    private static final String CREATIVE_SLOT_WRAPPER_CLASS =
            "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen$SlotWrapper";

    private ShieldHeroInventoryLockClient() {
    }

    /**
     * HIGHEST priority cancels the event before lower-priority listeners and the screen itself can
     * act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButtonPressed(ScreenEvent.MouseButtonPressed.Pre event) {
        if (shouldBlockMouse(event.getScreen(), event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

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
        // Non-container screens, and players who are not bound, pass through untouched.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen) || !isShieldBound()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Swap-offhand is cancelled no matter which slot is hovered, since it always moves the
        // offhand item.
        if (minecraft.options.keySwapOffhand.matches(event.getKeyCode(), event.getScanCode())) {
            event.setCanceled(true);
            logBlocked("SWAP_HANDS_KEY", null);
            return;
        }

        if (!isInventoryMutationKey(event.getKeyCode(), event.getScanCode())) {
            return;
        }

        // Key events rely on the screen's own hovered slot, whereas mouse events locate the slot
        // from the event coordinates.
        Slot hoveredSlot = screen.getSlotUnderMouse();
        if (ShieldHeroPassiveHandler.isCardinalShield(screen.getMenu().getCarried())
                || isLockedShieldSlot(screen, hoveredSlot)) {
            event.setCanceled(true);
            logBlocked("INVENTORY_KEY", hoveredSlot);
        }
    }

    private static boolean shouldBlockMouse(Screen rawScreen, double mouseX, double mouseY) {
        if (!(rawScreen instanceof AbstractContainerScreen<?> screen) || !isShieldBound()) {
            return false;
        }

        // While the shield is on the cursor, every click is blocked, so it cannot be dropped into
        // any slot.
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
     * Returns the first active slot, in menu order, whose hit box contains the point, or null. For
     * example, with guiLeft 100 and slot.x 8, x matches from 107 inclusive up to 125 exclusive.
     */
    private static Slot findSlotAt(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        for (Slot slot : screen.getMenu().slots) {
            // Inactive slots are skipped so a hidden slot at the same position cannot be matched.
            if (!slot.isActive()) continue;
            double slotLeft = left + slot.x - 1.0D;
            double slotTop = top + slot.y - 1.0D;
            if (mouseX >= slotLeft
                    && mouseX < slotLeft + SLOT_SIZE + 2.0D
                    && mouseY >= slotTop
                    && mouseY < slotTop + SLOT_SIZE + 2.0D) {
                return slot;
            }
        }
        return null;
    }

    private static boolean isLockedShieldSlot(AbstractContainerScreen<?> screen, Slot slot) {
        if (slot == null) return false;
        if (ShieldHeroPassiveHandler.isCardinalShield(slot.getItem())) return true;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return false;

        // Player inventory slot 40 is the offhand.
        Inventory inventory = minecraft.player.getInventory();
        // Covers container menus that expose the player inventory directly, while the next check
        // covers the player's own inventory screen by menu index.
        if (slot.container == inventory && slot.getContainerSlot() == 40) {
            return true;
        }
        if (screen.getMenu() == minecraft.player.inventoryMenu && slot.index == INVENTORY_MENU_OFFHAND_SLOT) {
            return true;
        }

        // CreativeModeInventoryScreen wraps PLAYER_INVENTORY and therefore is not an identity-level inventory slot.
        return CREATIVE_SLOT_WRAPPER_CLASS.equals(slot.getClass().getName())
                && slot.getSlotIndex() == 40;
    }

    /**
     * The player counts as bound while holding the shield in either hand, or whenever the Shield
     * Hero skill is present, even without the shield.
     */
    private static boolean isShieldBound() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return false;
        if (ShieldHeroPassiveHandler.isCardinalShield(minecraft.player.getOffhandItem())
                || ShieldHeroPassiveHandler.isCardinalShield(minecraft.player.getMainHandItem())) {
            return true;
        }
        return SkillAPI.getSkillsFrom(minecraft.player).getSkill(ModSkills.SHIELD_HERO.get()).isPresent();
    }

    /**
     * Only drop and the hotbar number keys are treated as moving the hovered or carried item.
     */
    private static boolean isInventoryMutationKey(int keyCode, int scanCode) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.keyDrop.matches(keyCode, scanCode)) return true;
        for (KeyMapping hotbarKey : minecraft.options.keyHotbarSlots) {
            if (hotbarKey.matches(keyCode, scanCode)) return true;
        }
        return false;
    }

    /**
     * When no slot is known, both indices are logged as -1.
     */
    private static void logBlocked(String path, Slot slot) {
        TensuraLower.LOGGER.info("[{}] Blocked {} at menuSlot={}, inventorySlot={}.",
                FIX_MARKER,
                path,
                slot == null ? -1 : slot.index,
                slot == null ? -1 : slot.getSlotIndex());
    }
}
