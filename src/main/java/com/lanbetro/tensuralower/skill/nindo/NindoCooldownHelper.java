/*
 * Stores one cooldown per Nindo mode in the skill instance's cooldown list and makes sure that
 * list has four readable slots before any read or write. Every public call runs
 * ensureCooldownSlots first. That method rebuilds the list from whatever slots can be read,
 * migrates the older layout flagged in the instance tag, and sets a flag so later calls return
 * early. Writes clamp negative seconds to zero. If the stored value then reads back as zero, the
 * whole list is rebuilt with the new value in place. Reads and the readability check swallow
 * runtime exceptions, so an index that throws counts as zero.
 */
package com.lanbetro.tensuralower.skill.nindo;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * Keeps the skill instance's cooldown list sized for every Nindo mode and reads or writes those
 * per-mode cooldowns safely.
 */
public final class NindoCooldownHelper {
    /**
     * One slot per mode index 0 to 3, the same indices as the mode constants in NindoSkill.
     */
    private static final int REQUIRED_MODE_COUNT = 4;
    /**
     * Tag flag meaning the list already uses the four-slot layout.
     */
    private static final String READY_TAG = "TensuraLowerNindoCooldownSlotsV2";
    /**
     * Tag flag for the older layout, whose first two slots are merged into one during migration.
     */
    private static final String LEGACY_READY_TAG = "TensuraLowerNindoCooldownSlotsV1";

    private NindoCooldownHelper() {
    }

    public static void ensureCooldownSlots(final ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        final CompoundTag tag = instance.getOrCreateTag();
        // The early return needs both the flag and a readable slot 3, so a list that has been
        // replaced or shortened since the flag was set gets rebuilt again.
        if (tag.getBoolean(READY_TAG) && canRead(instance, REQUIRED_MODE_COUNT - 1)) {
            return;
        }

        final List<Integer> cooldowns = new ArrayList<>(REQUIRED_MODE_COUNT);
        // Example: legacy slots [5, 12, 0, 30, 8] become [12, 0, 30, 8], with the larger of slots
        // 0 and 1 kept as the clone cooldown.
        if (tag.getBoolean(LEGACY_READY_TAG)) {
            // Legacy layout: merge the first two slots into the clone slot and shift the rest down.
            cooldowns.add(Math.max(safeGet(instance, 0), safeGet(instance, 1)));
            cooldowns.add(safeGet(instance, 2));
            cooldowns.add(safeGet(instance, 3));
            cooldowns.add(safeGet(instance, 4));
        } else {
            // Without the legacy flag, slots 0 to 3 are copied in place, and unreadable or
            // negative entries become 0.
            for (int mode = 0; mode < REQUIRED_MODE_COUNT; mode++) {
                cooldowns.add(safeGet(instance, mode));
            }
        }
        // The whole list is replaced and the flag is set, so the next call takes the early return.
        instance.setCoolDownList(cooldowns);
        tag.putBoolean(READY_TAG, true);
        instance.markDirty();
    }

    /**
     * Modes outside 0 to 3 throw IllegalArgumentException after the slots are ensured; a valid
     * mode returns its remaining cooldown, never negative.
     */
    public static int getCooldown(final ManasSkillInstance instance, final int mode) {
        ensureCooldownSlots(instance);
        validateMode(mode);
        return safeGet(instance, mode);
    }

    public static int getCloneCooldown(final ManasSkillInstance instance) {
        return getCooldown(instance, NindoSkill.SHADOW_CLONE_MODE);
    }

    /**
     * Negative seconds become 0, so passing -5 clears the mode's cooldown; repairIfNecessary then
     * checks that a positive value was actually stored.
     */
    public static void applyCooldown(final ManasSkillInstance instance, final int mode,
                                     final int seconds) {
        ensureCooldownSlots(instance);
        validateMode(mode);
        final int safeSeconds = Math.max(0, seconds);
        instance.setCoolDown(safeSeconds, mode);
        repairIfNecessary(instance, mode, safeSeconds);
        instance.markDirty();
    }

    public static void applySharedCloneCooldown(final ManasSkillInstance instance, final int seconds) {
        applyCooldown(instance, NindoSkill.SHADOW_CLONE_MODE, seconds);
    }

    /**
     * Acts only when a positive value was requested but the slot still reads 0. It then rebuilds
     * all four slots with expectedSeconds at the mode and the rest as read; for example, 30 on
     * mode 2 over [4, 0, 0, 9] gives [4, 0, 30, 9].
     */
    private static void repairIfNecessary(final ManasSkillInstance instance, final int mode,
                                          final int expectedSeconds) {
        if (expectedSeconds <= 0 || safeGet(instance, mode) > 0) {
            return;
        }
        final List<Integer> cooldowns = new ArrayList<>(REQUIRED_MODE_COUNT);
        for (int index = 0; index < REQUIRED_MODE_COUNT; index++) {
            cooldowns.add(index == mode ? expectedSeconds : safeGet(instance, index));
        }
        instance.setCoolDownList(cooldowns);
    }

    /**
     * Returns true when reading the slot does not throw; the value itself is ignored.
     */
    private static boolean canRead(final ManasSkillInstance instance, final int mode) {
        try {
            instance.getCoolDown(mode);
            return true;
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Negative values and any runtime exception from the read both give 0.
     */
    private static int safeGet(final ManasSkillInstance instance, final int mode) {
        try {
            return Math.max(0, instance.getCoolDown(mode));
        } catch (final RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * The bound is the slot count, not the number of modes currently scrollable, so slot 3 is
     * valid even before mastery.
     */
    private static void validateMode(final int mode) {
        if (mode < 0 || mode >= REQUIRED_MODE_COUNT) {
            throw new IllegalArgumentException("Invalid Nindo active mode: " + mode);
        }
    }
}
