/*
 * Keeps a skill instance's cooldown list at six per-mode slots and reads and writes per-mode
 * cooldowns through it. Both public methods call ensureCooldownSlots first. It rebuilds the list
 * from whichever layout flag is set in the instance tag, then sets the six-slot flag so later
 * calls return early. Reads turn a RuntimeException or a negative value into 0, and modes outside
 * 0 to 5 throw IllegalArgumentException.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public final class SymbolOfPeaceCooldownHelper {
    private static final String SLOTS_READY_TAG = "TensuraLowerSymbolOfPeaceCooldownSlotsV39";
    private static final String FOUR_SLOT_READY_TAG = "TensuraLowerSymbolOfPeaceCooldownSlotsV32";
    private static final String LEGACY_SLOTS_READY_TAG = "TensuraLowerSymbolOfPeaceCooldownSlotsV31";
    private static final int REQUIRED_MODE_COUNT = 6;

    private SymbolOfPeaceCooldownHelper() {
    }

    public static void ensureCooldownSlots(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The rebuild is skipped only when the flag is set and slot 5 can be read, so a list that
        // became shorter despite the flag is rebuilt.
        if (tag.getBoolean(SLOTS_READY_TAG) && canReadMode(instance, REQUIRED_MODE_COUNT - 1)) {
            return;
        }

        List<Integer> cooldowns = new ArrayList<>(REQUIRED_MODE_COUNT);
        // Four-slot layout: slots 0 to 3 keep their values and zero slots 4 and 5 are appended.
        if (tag.getBoolean(FOUR_SLOT_READY_TAG)) {
            for (int mode = 0; mode <= 3; mode++) {
                cooldowns.add(safeGetCooldown(instance, mode));
            }
            cooldowns.add(0);
            cooldowns.add(0);
        } else if (tag.getBoolean(LEGACY_SLOTS_READY_TAG) && canReadMode(instance, 4)) {
            // Legacy indexes 1, 3 and 4 move to slots 0, 2 and 3.
            cooldowns.add(safeGetCooldown(instance, 1));
            cooldowns.add(0);
            cooldowns.add(safeGetCooldown(instance, 3));
            cooldowns.add(safeGetCooldown(instance, 4));
            cooldowns.add(0);
            cooldowns.add(0);
        } else {
            // With no recognised flag, slots 0 to 5 are copied as they read, and any that throw
            // become 0; a three-entry list [a, b, c] becomes [a, b, c, 0, 0, 0].
            for (int mode = 0; mode < REQUIRED_MODE_COUNT; mode++) {
                cooldowns.add(safeGetCooldown(instance, mode));
            }
        }

        instance.setCoolDownList(cooldowns);
        // The flag is set only after the list is written, so a failed write leaves the next call
        // to retry.
        tag.putBoolean(SLOTS_READY_TAG, true);
        instance.markDirty();
    }

    public static void applyModeCooldown(ManasSkillInstance instance, int mode, int cooldownSeconds) {
        ensureCooldownSlots(instance);
        int safeMode = sanitizeMode(mode);
        // Negative seconds become 0, which clears the slot.
        int safeCooldown = Math.max(0, cooldownSeconds);
        instance.setCoolDown(safeCooldown, safeMode);

        // If setCoolDown left no positive value in the slot, the whole list is rewritten with the
        // new value at safeMode and the other slots unchanged.
        if (safeCooldown > 0 && safeGetCooldown(instance, safeMode) <= 0) {
            List<Integer> cooldowns = new ArrayList<>(REQUIRED_MODE_COUNT);
            for (int index = 0; index < REQUIRED_MODE_COUNT; index++) {
                cooldowns.add(index == safeMode ? safeCooldown : safeGetCooldown(instance, index));
            }
            instance.setCoolDownList(cooldowns);
        }

        instance.markDirty();
    }

    public static int getCooldown(ManasSkillInstance instance, int mode) {
        ensureCooldownSlots(instance);
        return safeGetCooldown(instance, sanitizeMode(mode));
    }

    /**
     * Only whether getCoolDown throws matters; the returned value is discarded.
     */
    private static boolean canReadMode(ManasSkillInstance instance, int mode) {
        try {
            instance.getCoolDown(mode);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static int safeGetCooldown(ManasSkillInstance instance, int mode) {
        try {
            return Math.max(0, instance.getCoolDown(mode));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static int sanitizeMode(int mode) {
        if (mode < 0 || mode >= REQUIRED_MODE_COUNT) {
            throw new IllegalArgumentException("Invalid Symbol of Peace cooldown mode: " + mode);
        }
        return mode;
    }
}
