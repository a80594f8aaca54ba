/*
 * Every public read or write first calls ensureCooldownSlots. That method rebuilds the cooldown
 * list to five entries, copying each old value (unreadable or negative ones become 0), and then
 * sets a ready flag in the skill tag. Mode indices outside 0 to 4 throw IllegalArgumentException
 * instead of being clamped. Values go in and out in the units callers pass, as
 * DogBiteShieldHandler does with seconds for slot 2.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * Central mode cooldown bridge for Shield Hero.
 * <p>
 * Grows the skill's cooldown storage to one slot per Shield Hero mode before
 * any mode reads or writes it, keeping existing cooldown values.
 */
public final class ShieldHeroCooldownHelper {
    /**
     * Modes 0 to 4, so slot 4 is the last index that must be readable.
     */
    private static final int REQUIRED_MODE_COUNT = 5;
    private static final String COOLDOWN_SLOTS_READY_TAG = "TensuraLowerShieldHeroCooldownSlotsV25";

    private ShieldHeroCooldownHelper() {
    }

    public static void ensureCooldownSlots(ManasSkillInstance skillInstance) {
        if (skillInstance == null) {
            return;
        }

        CompoundTag tag = skillInstance.getOrCreateTag();
        // The flag alone is not enough: if slot 4 cannot be read, the list is rebuilt even with
        // the flag set.
        if (tag.getBoolean(COOLDOWN_SLOTS_READY_TAG) && canReadMode(skillInstance, REQUIRED_MODE_COUNT - 1)) {
            return;
        }

        List<Integer> updated = new ArrayList<>(REQUIRED_MODE_COUNT);
        for (int mode = 0; mode < REQUIRED_MODE_COUNT; mode++) {
            // Slots that throw read as 0, so existing values are kept and new slots start at 0.
            updated.add(safeGetCooldown(skillInstance, mode));
        }

        skillInstance.setCoolDownList(updated);
        tag.putBoolean(COOLDOWN_SLOTS_READY_TAG, true);
        skillInstance.markDirty();
    }

    public static void applyModeCooldown(ManasSkillInstance skillInstance, int mode, int seconds) {
        ensureCooldownSlots(skillInstance);
        int checkedMode = sanitizeMode(mode);
        // Negative seconds become 0, which clears the slot.
        int checkedSeconds = Math.max(0, seconds);

        skillInstance.setCoolDown(checkedSeconds, checkedMode);

        // If the direct update did not stick, rebuild the whole cooldown list.
        if (checkedSeconds > 0 && safeGetCooldown(skillInstance, checkedMode) <= 0) {
            List<Integer> updated = new ArrayList<>(REQUIRED_MODE_COUNT);
            for (int idx = 0; idx < REQUIRED_MODE_COUNT; idx++) {
                updated.add(idx == checkedMode
                        ? checkedSeconds
                        : safeGetCooldown(skillInstance, idx));
            }
            skillInstance.setCoolDownList(updated);
        }

        skillInstance.markDirty();
    }

    public static boolean isOnCooldown(ManasSkillInstance skillInstance, int mode) {
        return getCooldown(skillInstance, mode) > 0;
    }

    public static int getCooldown(ManasSkillInstance skillInstance, int mode) {
        ensureCooldownSlots(skillInstance);
        return safeGetCooldown(skillInstance, sanitizeMode(mode));
    }

    private static boolean canReadMode(ManasSkillInstance skillInstance, int mode) {
        try {
            // Any RuntimeException from getCoolDown counts as unreadable.
            skillInstance.getCoolDown(mode);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static int safeGetCooldown(ManasSkillInstance skillInstance, int mode) {
        try {
            // Negative stored values are reported as 0, so a slot is never seen as more than off
            // cooldown.
            return Math.max(0, skillInstance.getCoolDown(mode));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static int sanitizeMode(int mode) {
        // Throws on a wrong index so it surfaces at the caller instead of reading or writing
        // another mode's slot.
        if (mode < 0 || mode >= REQUIRED_MODE_COUNT) {
            throw new IllegalArgumentException("Invalid Shield Hero cooldown mode: " + mode);
        }
        return mode;
    }
}
