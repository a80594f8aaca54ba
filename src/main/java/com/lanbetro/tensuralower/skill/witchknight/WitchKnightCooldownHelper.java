/*
 * Makes sure a skill instance's cooldown list has two readable slots, one per mode, and reads and
 * writes per-mode cooldowns through it. Both public methods call ensureCooldownSlots first, so the
 * slots exist before any access. An NBT flag records that the slots were prepared, but slot 1 is
 * still probed each time in case the list was replaced.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public final class WitchKnightCooldownHelper {
    private static final int REQUIRED_MODE_COUNT = 2;
    private static final String READY_TAG = "TensuraLowerWitchKnightCooldownSlotsV1";

    private WitchKnightCooldownHelper() {}

    public static void ensureCooldownSlots(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Returns early only when the flag is set and slot 1 is readable. Otherwise the list is
        // rebuilt, keeping existing values clamped at 0 and filling missing slots with 0; for
        // example, a list holding only 30 becomes 30, 0.
        if (tag.getBoolean(READY_TAG) && canRead(instance, REQUIRED_MODE_COUNT - 1)) {
            return;
        }

        List<Integer> copied = new ArrayList<>(REQUIRED_MODE_COUNT);
        for (int mode = 0; mode < REQUIRED_MODE_COUNT; mode++) {
            copied.add(safeGet(instance, mode));
        }
        instance.setCoolDownList(copied);
        tag.putBoolean(READY_TAG, true);
        instance.markDirty();
    }

    public static int getCooldown(ManasSkillInstance instance, int mode) {
        ensureCooldownSlots(instance);
        // The mode is validated after the slots are ensured, so an invalid mode still prepares the
        // slots before it throws.
        validateMode(mode);
        return safeGet(instance, mode);
    }

    public static void applyCooldown(ManasSkillInstance instance, int mode, int seconds) {
        ensureCooldownSlots(instance);
        validateMode(mode);
        // Negative seconds clamp to 0, so a value of -5 clears the cooldown.
        int safeSeconds = Math.max(0, seconds);
        instance.setCoolDown(safeSeconds, mode);

        // If setCoolDown did not take effect, rebuild the whole list with the new value.
        if (safeSeconds > 0 && safeGet(instance, mode) <= 0) {
            List<Integer> repaired = new ArrayList<>(REQUIRED_MODE_COUNT);
            for (int index = 0; index < REQUIRED_MODE_COUNT; index++) {
                // The other slot keeps its current value. Setting mode 1 to 40 while slot 0 holds
                // 12 gives 12, 40.
                repaired.add(index == mode ? safeSeconds : safeGet(instance, index));
            }
            instance.setCoolDownList(repaired);
        }
        instance.markDirty();
    }

    /**
     * Reports a slot as unreadable when getCoolDown throws any RuntimeException, such as an index
     * past the end of the list.
     */
    private static boolean canRead(ManasSkillInstance instance, int mode) {
        try {
            instance.getCoolDown(mode);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Negative stored values and slots that throw both read as 0.
     */
    private static int safeGet(ManasSkillInstance instance, int mode) {
        try {
            return Math.max(0, instance.getCoolDown(mode));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Only modes 0 and 1 are accepted.
     */
    private static void validateMode(int mode) {
        if (mode < 0 || mode >= REQUIRED_MODE_COUNT) {
            throw new IllegalArgumentException("Invalid Witch Knight mode: " + mode);
        }
    }
}
