/*
 * Applies escalating debuffs after a Witch Knight return, based on how many returns the player has
 * made this life, and records in persistent data when the harshest stage ends.
 * blocksNaturalRegeneration compares that record with game time, and resetForNewLife erases it.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public final class WitchKnightTraumaHandler {
    private static final String BREAKING_POINT_UNTIL_TAG =
            "TensuraLowerWitchKnightBreakingPointUntilV1";

    private WitchKnightTraumaHandler() {
    }

    /**
     * Stages are checked from the breaking point downward, so only the first threshold met
     * applies. The breaking point gives nausea, weakness and slowness for a mastery-dependent
     * time, the weakness stage gives nausea and weakness, and otherwise nausea alone; below the
     * nausea threshold nothing happens.
     */
    public static void applyAfterReturn(ServerPlayer player, boolean mastered, int returnsThisLife) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        if (returnsThisLife < UniqueSkillBalanceConfig.TRAUMA_NAUSEA_STAGE_RETURNS.get()) {
            return;
        }
        if (returnsThisLife >= UniqueSkillBalanceConfig.TRAUMA_BREAKING_POINT_RETURNS.get()) {
            int duration = mastered
                    ? UniqueSkillBalanceConfig.TRAUMA_MASTERED_BREAKING_POINT_TICKS.get()
                    : UniqueSkillBalanceConfig.TRAUMA_NORMAL_BREAKING_POINT_TICKS.get();
            applyNausea(player, duration);
            applyWeakness(player, duration);
            player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN,
                    duration,
                    0,
                    false,
                    true,
                    true
            ));
            long newEnd = player.serverLevel().getGameTime() + duration;
            CompoundTag data = player.getPersistentData();
            // Math.max keeps the later end, so a shorter new stage never cuts one already running:
            // a stored 1300 against 1000 + 200 stays 1300.
            data.putLong(BREAKING_POINT_UNTIL_TAG, Math.max(data.getLong(BREAKING_POINT_UNTIL_TAG), newEnd));
            return;
        }
        if (returnsThisLife >= UniqueSkillBalanceConfig.TRAUMA_WEAKNESS_STAGE_RETURNS.get()) {
            applyNausea(player, UniqueSkillBalanceConfig.TRAUMA_WEAKNESS_DURATION_TICKS.get());
            applyWeakness(player, UniqueSkillBalanceConfig.TRAUMA_WEAKNESS_DURATION_TICKS.get());
            return;
        }
        applyNausea(player, UniqueSkillBalanceConfig.TRAUMA_NAUSEA_DURATION_TICKS.get());
    }

    public static boolean blocksNaturalRegeneration(Player player) {
        if (player == null || player.level().isClientSide()) {
            return false;
        }
        // A missing tag reads as 0, so players never marked are not blocked.
        long until = player.getPersistentData().getLong(BREAKING_POINT_UNTIL_TAG);
        return until > player.level().getGameTime();
    }

    /**
     * Removing the tag ends any block at once.
     */
    public static void resetForNewLife(ServerPlayer player) {
        if (player != null) {
            player.getPersistentData().remove(BREAKING_POINT_UNTIL_TAG);
        }
    }

    private static void applyNausea(ServerPlayer player, int duration) {
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, duration, 0, false, true, true));
    }

    private static void applyWeakness(ServerPlayer player, int duration) {
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 0, false, true, true));
    }
}
