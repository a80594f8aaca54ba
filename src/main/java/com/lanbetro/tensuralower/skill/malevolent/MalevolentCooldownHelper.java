/*
 * Keeps a skill instance's cooldown list at exactly four entries, one per mode, before any read or
 * write, so mode indices 0 to 3 are always in range.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

public final class MalevolentCooldownHelper {
    private static final int REQUIRED_MODE_COUNT = 4;

    private MalevolentCooldownHelper() {}

    /**
     * Rebuilds the list only when its size differs from four. Missing, null or negative entries
     * become 0, and extra entries are dropped. Example: [5, null] becomes [5, 0, 0, 0].
     */
    public static void ensureCooldownSlots(ManasSkillInstance instance) {
        if (instance == null) return;
        List<Integer> current = instance.getCooldownList();
        if (current != null && current.size() == REQUIRED_MODE_COUNT) return;
        List<Integer> normalized = new ArrayList<>(REQUIRED_MODE_COUNT);
        for (int mode = 0; mode < REQUIRED_MODE_COUNT; mode++) {
            normalized.add(safeGet(current, mode));
        }
        instance.setCoolDownList(normalized);
    }

    /**
     * A null instance reads as 0, and negative stored cooldowns read as 0.
     */
    public static int getCooldown(ManasSkillInstance instance, int mode) {
        ensureCooldownSlots(instance);
        return instance == null ? 0 : Math.max(0, instance.getCoolDown(mode));
    }

    /**
     * Negative seconds are stored as 0. The instance is marked dirty so the new cooldown is saved
     * and synced.
     */
    public static void applyCooldown(ManasSkillInstance instance, int mode, int seconds) {
        if (instance == null) return;
        ensureCooldownSlots(instance);
        instance.setCoolDown(Math.max(0, seconds), mode);
        instance.markDirty();
    }

    private static int safeGet(List<Integer> values, int index) {
        if (values == null || index < 0 || index >= values.size()) return 0;
        Integer value = values.get(index);
        return value == null ? 0 : Math.max(0, value);
    }
}
