package com.lanbetro.tensuralower.skill.infinity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * Cooldown storage for Infinity's four mode ids.
 *
 * <p>The cooldown list of a skill instance is rebuilt once so that every mode
 * has a slot; a tag on the instance records that this has been done.</p>
 */
public final class InfinityCooldownHelper {
    /**
     * Mode ids 0 to 3 each need a cooldown slot, so the list is sized to cover mode 3 as well.
     */
    private static final int REQUIRED_MODE_COUNT = 4;
    /**
     * The presence of this tag alone does not skip the rebuild; slot 3 must also be readable.
     */
    private static final String READY_TAG = "TensuraLowerInfinityCooldownSlotsV1";

    private InfinityCooldownHelper() {
    }

    public static void ensureCooldownSlots(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Both checks are needed: the tag can survive while the list itself comes back shorter, so
        // readability of the last slot is checked again.
        if (tag.getBoolean(READY_TAG) && canRead(instance, REQUIRED_MODE_COUNT - 1)) {
            return;
        }

        // Existing timers are carried over through safeGet, so a rebuild keeps running cooldowns,
        // and unreadable or negative slots become 0.
        List<Integer> cooldowns = new ArrayList<>(REQUIRED_MODE_COUNT);
        for (int mode = 0; mode < REQUIRED_MODE_COUNT; mode++) {
            cooldowns.add(safeGet(instance, mode));
        }
        instance.setCoolDownList(cooldowns);
        tag.putBoolean(READY_TAG, true);
        instance.markDirty();
    }

    public static int getCooldown(ManasSkillInstance instance, int mode) {
        ensureCooldownSlots(instance);
        validateMode(mode);
        return safeGet(instance, mode);
    }

    public static void applyCooldown(ManasSkillInstance instance, int mode, int seconds) {
        ensureCooldownSlots(instance);
        validateMode(mode);
        // Negative requests are clamped to 0, which clears the cooldown.
        int safeSeconds = Math.max(0, seconds);

        instance.setCoolDown(safeSeconds, mode);

        // If the targeted mode still did not store the requested cooldown,
        // replace the list and reapply the complete known timer set.
        if (safeSeconds > 0 && safeGet(instance, mode) <= 0) {
            List<Integer> repaired = new ArrayList<>(REQUIRED_MODE_COUNT);
            for (int index = 0; index < REQUIRED_MODE_COUNT; index++) {
                repaired.add(index == mode ? safeSeconds : safeGet(instance, index));
            }
            instance.setCoolDownList(repaired);
        }
        instance.markDirty();
    }

    /**
     * Any runtime exception, such as an out-of-range index, is treated as a missing slot.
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
     * Never throws and never returns a negative value; a slot that cannot be read counts as no
     * cooldown.
     */
    private static int safeGet(ManasSkillInstance instance, int mode) {
        try {
            return Math.max(0, instance.getCoolDown(mode));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static void validateMode(int mode) {
        if (mode < 0 || mode >= REQUIRED_MODE_COUNT) {
            throw new IllegalArgumentException("Invalid Infinity mode: " + mode);
        }
    }
}
