/*
 * Tracks rage stacks for the skill inside the skill instance's tag, together with leftover damage
 * progress and the game time of the next decay. Incoming damage is first multiplied by the current
 * rage, and its amplified amount then fills progress toward new stacks, up to a cap that depends
 * on mastery. Outgoing damage is multiplied by rage, and tick removes one stack per configured
 * interval after the last hit. Every change calls markDirty, and for players the count is shown in
 * the action bar as rage/max.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Rage implementation for Black Swordsman.
 * <p>
 * The skill stores its own counters in the ManasSkill instance tag.
 */
public final class BlackSwordsmanRageHandler {
    /**
     * Keys inside the instance tag: the stack count, the leftover damage toward the next stack,
     * and the absolute game time of the next decay, where 0 means no decay is scheduled.
     */
    private static final String RAGE_TAG = "BlackSwordsmanRage";
    private static final String DAMAGE_PROGRESS_TAG = "BlackSwordsmanRageDamageProgress";
    private static final String NEXT_DECAY_TICK_TAG = "BlackSwordsmanRageNextDecayTick";

    private BlackSwordsmanRageHandler() {
    }

    /**
     * Adds only the keys that are missing, with zero values, and marks dirty only if it added one,
     * so calling it every tick causes no extra dirty marks.
     */
    public static void initialize(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        boolean changed = false;
        if (!tag.contains(RAGE_TAG)) {
            tag.putInt(RAGE_TAG, 0);
            changed = true;
        }
        if (!tag.contains(DAMAGE_PROGRESS_TAG)) {
            tag.putDouble(DAMAGE_PROGRESS_TAG, 0.0D);
            changed = true;
        }
        if (!tag.contains(NEXT_DECAY_TICK_TAG)) {
            tag.putLong(NEXT_DECAY_TICK_TAG, 0L);
            changed = true;
        }

        if (changed) {
            instance.markDirty();
        }
    }

    public static void handleIncomingDamage(ManasSkillInstance instance, LivingEntity user, Changeable<Float> damage) {
        if (instance == null || user == null || damage == null || user.level().isClientSide()) {
            return;
        }

        Float originalDamageValue = damage.get();
        if (originalDamageValue == null || originalDamageValue <= 0.0F) {
            return;
        }

        initialize(instance);
        int currentRage = getRage(instance);
        // The bonus uses the rage held before this hit, so stacks gained from it only affect later
        // hits: rage 3 at 0.1 per stack turns 10 damage into 13.
        double incomingBonus = 1.0D + currentRage * UniqueSkillBalanceConfig.RAGE_INCOMING_DAMAGE_PER_STACK.get();
        float amplifiedDamage = (float) Math.min(Float.MAX_VALUE, originalDamageValue * incomingBonus);
        damage.set(Math.max(0.0F, amplifiedDamage));

        CompoundTag tag = instance.getOrCreateTag();
        // The threshold is a fraction of max health and never below 1, so the loop below always
        // ends: 20 max health at a fraction of 0.25 needs 5 damage per stack.
        double threshold = Math.max(1.0D, user.getMaxHealth() * getDamageThresholdFraction(instance, user));
        double damageProgress = Math.max(0.0D, tag.getDouble(DAMAGE_PROGRESS_TAG)) + amplifiedDamage;
        int maxRage = getMaxRage(instance, user);
        int nextRage = currentRage;

        // Turns accumulated damage into stacks: progress 2 plus a 13-damage hit gives 15, which
        // with a threshold of 5 adds three stacks and leaves 0, unless the cap stops the loop
        // first.
        while (damageProgress >= threshold && nextRage < maxRage) {
            damageProgress -= threshold;
            nextRage++;
        }
        // At the cap, leftover progress is thrown away so it cannot carry over once stacks decay.
        if (nextRage >= maxRage) {
            damageProgress = 0.0D;
        }

        long gameTime = user.level().getGameTime();
        tag.putInt(RAGE_TAG, nextRage);
        tag.putDouble(DAMAGE_PROGRESS_TAG, damageProgress);
        // Each qualifying hit pushes the next decay a full interval into the future.
        tag.putLong(NEXT_DECAY_TICK_TAG, gameTime + UniqueSkillBalanceConfig.RAGE_DECAY_INTERVAL_TICKS.get());
        instance.markDirty();

        // The message goes out only when the count changed, not on every hit.
        if (nextRage != currentRage && user instanceof ServerPlayer player) {
            displayRage(instance, player, nextRage);
        }
    }

    public static void applyOutgoingDamage(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                           Changeable<Float> damage) {
        // Does not call initialize; a missing rage key reads as 0, so the method returns early.
        if (instance == null || user == null || target == null || damage == null || user.level().isClientSide()) {
            return;
        }
        if (target == user) {
            return;
        }

        Float originalDamageValue = damage.get();
        if (originalDamageValue == null || originalDamageValue <= 0.0F) {
            return;
        }

        int rage = getRage(instance);
        if (rage <= 0) {
            return;
        }

        // Rage 4 at 0.05 per stack turns 20 damage into 24, and the product is capped at
        // Float.MAX_VALUE.
        double outgoingBonus = 1.0D + rage * UniqueSkillBalanceConfig.RAGE_OUTGOING_DAMAGE_PER_STACK.get();
        damage.set((float) Math.min(Float.MAX_VALUE, originalDamageValue * outgoingBonus));
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide()) {
            return;
        }

        initialize(instance);
        int rage = getRage(instance);
        if (rage <= 0) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long gameTime = player.level().getGameTime();
        long nextDecayTick = tag.getLong(NEXT_DECAY_TICK_TAG);
        // A zero timer while rage is above zero, as after initialize filled the default, only
        // schedules the first decay, and no stack is lost on this tick.
        if (nextDecayTick <= 0L) {
            tag.putLong(NEXT_DECAY_TICK_TAG, gameTime + UniqueSkillBalanceConfig.RAGE_DECAY_INTERVAL_TICKS.get());
            instance.markDirty();
            return;
        }
        if (gameTime < nextDecayTick) {
            return;
        }

        // Only one stack is removed per call, and the next decay is timed from now, so intervals
        // that passed unseen are not made up.
        int nextRage = Math.max(0, rage - 1);
        tag.putInt(RAGE_TAG, nextRage);
        // Reaching 0 clears the timer, and the code below also clears progress, so a later hit
        // starts from nothing.
        tag.putLong(NEXT_DECAY_TICK_TAG, nextRage > 0
                ? gameTime + UniqueSkillBalanceConfig.RAGE_DECAY_INTERVAL_TICKS.get()
                : 0L);

        if (nextRage == 0) {
            tag.putDouble(DAMAGE_PROGRESS_TAG, 0.0D);
        }
        instance.markDirty();
        displayRage(instance, player, nextRage);
    }

    /**
     * Zeroes all three keys without any message; the overload below also shows 0/max to the
     * player.
     */
    public static void reset(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(RAGE_TAG, 0);
        tag.putDouble(DAMAGE_PROGRESS_TAG, 0.0D);
        tag.putLong(NEXT_DECAY_TICK_TAG, 0L);
        instance.markDirty();
    }

    public static void reset(ManasSkillInstance instance, ServerPlayer player) {
        reset(instance);
        if (instance != null && player != null) {
            displayRage(instance, player, 0);
        }
    }

    public static void displayCurrentRage(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null) {
            return;
        }

        displayRage(instance, player, getRage(instance));
    }

    /**
     * Negative stored values read as 0.
     */
    public static int getRage(ManasSkillInstance instance) {
        if (instance == null) {
            return 0;
        }

        return Math.max(0, instance.getOrCreateTag().getInt(RAGE_TAG));
    }

    /**
     * A null instance or user falls back to the normal cap.
     */
    public static int getMaxRage(ManasSkillInstance instance, LivingEntity user) {
        if (instance == null || user == null || !instance.isMastered(user)) {
            return UniqueSkillBalanceConfig.RAGE_NORMAL_MAX_STACKS.get();
        }

        return UniqueSkillBalanceConfig.RAGE_MASTERED_MAX_STACKS.get();
    }

    public static double getDamageProgress(ManasSkillInstance instance) {
        if (instance == null) {
            return 0.0D;
        }

        return Math.max(0.0D, instance.getOrCreateTag().getDouble(DAMAGE_PROGRESS_TAG));
    }

    /**
     * Returns only the added fraction, such as 0.2 for rage 4 at 0.05, not the 1.2 factor applied
     * to damage.
     */
    public static double getOutgoingDamageBonus(ManasSkillInstance instance) {
        return getRage(instance) * UniqueSkillBalanceConfig.RAGE_OUTGOING_DAMAGE_PER_STACK.get();
    }

    public static double getIncomingDamageBonus(ManasSkillInstance instance) {
        return getRage(instance) * UniqueSkillBalanceConfig.RAGE_INCOMING_DAMAGE_PER_STACK.get();
    }

    /**
     * Unlike getMaxRage this has no null guard, so callers must pass a non-null instance and user.
     */
    private static double getDamageThresholdFraction(ManasSkillInstance instance, LivingEntity user) {
        return instance.isMastered(user)
                ? UniqueSkillBalanceConfig.RAGE_MASTERED_DAMAGE_THRESHOLD.get()
                : UniqueSkillBalanceConfig.RAGE_NORMAL_DAMAGE_THRESHOLD.get();
    }

    /**
     * displayClientMessage with true puts the text in the action bar, and the maximum shown
     * follows the current mastery state.
     */
    private static void displayRage(ManasSkillInstance instance, ServerPlayer player, int rage) {
        player.displayClientMessage(
                Component.translatable(
                        "tensura_lower.skill.black_swordsman.rage",
                        Math.max(0, rage),
                        getMaxRage(instance, player)
                ).withStyle(ChatFormatting.DARK_RED),
                true
        );
    }
}
