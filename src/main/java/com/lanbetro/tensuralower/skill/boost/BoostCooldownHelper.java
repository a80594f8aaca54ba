/*
 * Keeps the Boost skill's cooldown list in a three-slot layout: slot 0 for Boost, slot 1 shared by
 * the transfer modes and slot 2 for Dragon Shot. ensure migrates lists written under older
 * layouts, which it recognises by tag flags. Every setter here calls ensure first, so writes land
 * in the current layout.
 */
package com.lanbetro.tensuralower.skill.boost;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

public final class BoostCooldownHelper {
    /**
     * Number of cooldown slots in the current layout.
     */
    private static final int MODE_COUNT = 3;
    /**
     * Tag flag marking a list already in the current layout. The other two flags mark older
     * four-slot and three-slot lists and are removed after migration.
     */
    private static final String READY = "TensuraLowerBoostCooldownsV3";
    private static final String FOUR_MODE_READY = "TensuraLowerBoostCooldownsV2";
    private static final String THREE_MODE_READY = "TensuraLowerBoostCooldownsV1";

    private BoostCooldownHelper() {
    }

    public static void ensure(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        // Rebuild the cooldown list once as a three-mode list when it is not yet marked
        // as current or cannot be read, carrying old values over from earlier layouts.
        if (instance.getOrCreateTag().getBoolean(READY) && readable(instance)) {
            return;
        }

        List<Integer> cooldowns = new ArrayList<>(MODE_COUNT);
        boolean fourModeList = instance.getOrCreateTag().getBoolean(FOUR_MODE_READY);
        boolean legacyThreeModeList = instance.getOrCreateTag().getBoolean(THREE_MODE_READY);
        // A four-slot list [5, 12, 30, 40] becomes [5, 30, 40].
        if (fourModeList) {
            int boost = safeGet(instance, 0);
            int transferPower = safeGet(instance, 1);
            int transferArmor = safeGet(instance, 2);
            int dragonShot = safeGet(instance, 3);
            cooldowns.add(boost);
            // Power and Armour now share one cooldown; keep the longer remaining value.
            cooldowns.add(Math.max(transferPower, transferArmor));
            cooldowns.add(dragonShot);
        } else if (legacyThreeModeList) {
            int boost = safeGet(instance, 0);
            int transfer = safeGet(instance, 1);
            int oldDragonShot = safeGet(instance, 2);
            cooldowns.add(boost);
            cooldowns.add(transfer);
            cooldowns.add(oldDragonShot);
        } else {
            // With no layout flag, the first three slots are copied, and any missing ones read as
            // 0.
            for (int mode = 0; mode < MODE_COUNT; mode++) {
                cooldowns.add(safeGet(instance, mode));
            }
        }
        instance.setCoolDownList(cooldowns);
        instance.getOrCreateTag().remove(FOUR_MODE_READY);
        instance.getOrCreateTag().remove(THREE_MODE_READY);
        instance.getOrCreateTag().putBoolean(READY, true);
        instance.markDirty();
    }

    public static void apply(ManasSkillInstance instance, int mode, int seconds) {
        ensure(instance);
        // Negative seconds are stored as 0.
        instance.setCoolDown(Math.max(0, seconds), mode);
        instance.markDirty();
    }

    /**
     * Writes slot 1, the cooldown the transfer modes share; negative seconds become 0.
     */
    public static void applySharedTransfer(ManasSkillInstance instance, int seconds) {
        ensure(instance);
        int safeSeconds = Math.max(0, seconds);
        instance.setCoolDown(safeSeconds, 1);
        instance.markDirty();
    }

    public static void clearAll(ManasSkillInstance instance) {
        ensure(instance);
        for (int mode = 0; mode < MODE_COUNT; mode++) {
            instance.setCoolDown(0, mode);
        }
        instance.markDirty();
    }

    /**
     * Reading slot 2 throws when the list is too short, which makes ensure rebuild it even if the
     * ready flag is set.
     */
    private static boolean readable(ManasSkillInstance instance) {
        try {
            instance.getCoolDown(2);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Missing slots read as 0, and negative values are raised to 0.
     */
    private static int safeGet(ManasSkillInstance instance, int mode) {
        try {
            return Math.max(0, instance.getCoolDown(mode));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}
