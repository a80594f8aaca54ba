/*
 * Keeps the skill instance's cooldown list at four per-mode entries and sets a mode's cooldown
 * from a duration in ticks. A tag flag marks the list as already prepared, and it is trusted only
 * while mode 3, the last index, can still be read.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

public final class AntiMagicCooldownHelper {
    private static final int MODE_COUNT = 4;
    private static final String READY = "TensuraLowerAntiMagicCooldownsV4";

    private AntiMagicCooldownHelper() {
    }

    public static void ensure(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        if (instance.getOrCreateTag().getBoolean(READY) && readable(instance)) {
            return;
        }
        List<Integer> cooldowns = new ArrayList<>(MODE_COUNT);
        for (int mode = 0; mode < MODE_COUNT; mode++) {
            cooldowns.add(safeGet(instance, mode));
        }
        // The list is rebuilt from values that can still be read; negative values become 0 and
        // modes that throw become 0.
        instance.setCoolDownList(cooldowns);
        instance.getOrCreateTag().putBoolean(READY, true);
        instance.markDirty();
    }

    public static void apply(ManasSkillInstance instance, int mode, int ticks) {
        ensure(instance);
        // Ticks are rounded up to whole seconds: 45 gives 3, 40 gives 2, and 0 or a negative value
        // gives 0.
        int seconds = Math.max(0, (ticks + 19) / 20);
        instance.setCoolDown(seconds, mode);
        instance.markDirty();
    }

    private static boolean readable(ManasSkillInstance instance) {
        try {
            instance.getCoolDown(3);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static int safeGet(ManasSkillInstance instance, int mode) {
        try {
            return Math.max(0, instance.getCoolDown(mode));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}
