/*
 * Keeps a two-entry cooldown list on a skill instance, one slot per active mode: 0 and 1. Every
 * public call first runs ensureCooldownSlots, which rebuilds the list from readable values and
 * records this with a boolean tag. Mode indices outside 0..1 throw IllegalArgumentException.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public final class BlackSwordsmanCooldownHelper {
    private static final int REQUIRED_MODE_COUNT = 2;
    private static final String COOLDOWN_SLOTS_READY_TAG = "TensuraLowerBlackSwordsmanCooldownSlotsV2";

    private BlackSwordsmanCooldownHelper() {
    }

    public static void ensureCooldownSlots(ManasSkillInstance skill) {
        if (skill == null) {
            return;
        }

        CompoundTag tag = skill.getOrCreateTag();
        // Skips the rebuild only when the flag is set and slot 1 can be read. Otherwise the list
        // is rewritten with both readable values kept and unreadable ones set to 0.
        if (tag.getBoolean(COOLDOWN_SLOTS_READY_TAG) && canReadMode(skill, 1)) {
            return;
        }

        List<Integer> cooldowns = new ArrayList<>(REQUIRED_MODE_COUNT);
        for (int mode = 0; mode < REQUIRED_MODE_COUNT; mode++) {
            cooldowns.add(safeGetCooldown(skill, mode));
        }
        skill.setCoolDownList(cooldowns);
        tag.putBoolean(COOLDOWN_SLOTS_READY_TAG, true);
        skill.markDirty();
    }

    public static void applyModeCooldown(ManasSkillInstance skill, int mode, int seconds) {
        ensureCooldownSlots(skill);
        int safeMode = sanitizeMode(mode);
        int safeSeconds = Math.max(0, seconds);
        skill.setCoolDown(safeSeconds, safeMode);
        // If setCoolDown did not leave a positive value readable, the whole list is rewritten with
        // the new seconds in the target slot and the other slot kept.
        if (safeSeconds > 0 && safeGetCooldown(skill, safeMode) <= 0) {
            List<Integer> cooldowns = new ArrayList<>(REQUIRED_MODE_COUNT);
            for (int index = 0; index < REQUIRED_MODE_COUNT; index++) {
                cooldowns.add(index == safeMode ? safeSeconds : safeGetCooldown(skill, index));
            }
            skill.setCoolDownList(cooldowns);
        }
        skill.markDirty();
    }

    public static boolean isOnCooldown(ManasSkillInstance skill, int mode) {
        return getCooldown(skill, mode) > 0;
    }

    public static int getCooldown(ManasSkillInstance skill, int mode) {
        ensureCooldownSlots(skill);
        return safeGetCooldown(skill, sanitizeMode(mode));
    }

    /**
     * Reports whether getCoolDown throws for this index, used to detect a list too short for mode
     * 1.
     */
    private static boolean canReadMode(ManasSkillInstance skill, int mode) {
        try {
            skill.getCoolDown(mode);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Throwing reads and negative values both count as 0 seconds.
     */
    private static int safeGetCooldown(ManasSkillInstance skill, int mode) {
        try {
            return Math.max(0, skill.getCoolDown(mode));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static int sanitizeMode(int mode) {
        if (mode < 0 || mode >= REQUIRED_MODE_COUNT) {
            throw new IllegalArgumentException("Invalid Black Swordsman active mode: " + mode);
        }
        return mode;
    }
}
