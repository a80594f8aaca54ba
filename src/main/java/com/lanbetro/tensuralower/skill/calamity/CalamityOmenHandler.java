/*
 * Tracks Omen stacks per enemy for a Calamity skill, storing each enemy's data under its UUID
 * string inside the skill instance's own tag. Being hit while below 30% health builds stacks on
 * the attacker; three stacks award mastery and may apply True Fear. Later hits either way, or an
 * effect the tracked enemy applies, refresh the entry's contribution tick so it does not expire.
 * While stacks are active, the other skill hooks call amplifyPressureGain and applyOmenDamageBonus
 * to scale pressure gain and outgoing damage. tick must run regularly to expire stacks, keep
 * feared mobs off the player and drop finished entries.
 */
package com.lanbetro.tensuralower.skill.calamity;

import com.lanbetro.tensuralower.registry.ModEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Omen system:
 * - Being damaged by an attacker while at low HP builds that attacker's Omen stacks.
 * - Damaging or being afflicted by a marked target keeps its stacks from expiring.
 * - Three stacks mark it as Condemned and may apply a short True Fear.
 */
public final class CalamityOmenHandler {

    /**
     * Fraction of max health below which incoming hits add stacks; at exactly 0.30 a hit only
     * refreshes an existing entry.
     */
    private static final double OMEN_HEALTH_THRESHOLD = 0.30D;
    private static final int MAX_OMEN_STACKS = 3;
    /**
     * Minimum ticks between two added stacks on the same attacker; the first stack ignores it.
     */
    private static final long OMEN_STACK_COOLDOWN_TICKS = 60L;
    /**
     * 600 ticks (30 seconds) without a contribution reset an entry's stacks to zero.
     */
    private static final long OMEN_EXPIRATION_TICKS = 30L * 20L;

    /**
     * True Fear lasts 140 ticks, and the same target cannot be feared again for 1200 ticks after
     * it is applied.
     */
    private static final int TRUE_FEAR_DURATION_TICKS = 7 * 20;
    private static final long TRUE_FEAR_COOLDOWN_TICKS = 60L * 20L;

    /**
     * Fractions of newly generated pressure added on top, indexed by active stack count 1 to 3.
     */
    private static final double OMEN_ONE_PRESSURE_BONUS = 0.05D;
    private static final double OMEN_TWO_PRESSURE_BONUS = 0.10D;
    private static final double OMEN_THREE_PRESSURE_BONUS = 0.20D;

    /**
     * Fractions added to outgoing damage against a target with 1 to 3 active stacks.
     */
    private static final double OMEN_ONE_DAMAGE_BONUS = 0.04D;
    private static final double OMEN_TWO_DAMAGE_BONUS = 0.08D;
    private static final double OMEN_THREE_DAMAGE_BONUS = 0.12D;

    /**
     * Key of the skill's pressure value, which amplifyPressureGain overwrites directly.
     */
    private static final String PRESSURE_TAG = "CalamityPressure";

    /**
     * Compound of per-target entries, keyed by the target's UUID string.
     */
    private static final String OMEN_TARGETS_TAG = "CalamityOmenTargets";

    /**
     * Field names inside each per-target entry; a missing numeric field reads as 0.
     */
    private static final String STACKS_TAG = "Stacks";
    private static final String LAST_STACK_TICK_TAG = "LastStackTick";
    private static final String LAST_CONTRIBUTION_TICK_TAG = "LastContributionTick";
    private static final String TRUE_FEAR_UNTIL_TAG = "TrueFearUntil";
    private static final String TRUE_FEAR_COOLDOWN_UNTIL_TAG = "TrueFearCooldownUntil";

    private CalamityOmenHandler() {
    }

    public static void onTargetDamagesUser(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity attacker,
            float incomingDamage
    ) {
        // Self-damage, zero or negative damage and a sealed skill never change Omen data.
        if (attacker == player || incomingDamage <= 0.0F || CalamityCriticalMassHandler.isSealed(instance)) {
            return;
        }

        long currentTick = player.level().getGameTime();
        CompoundTag root = getOmenRoot(instance);
        String targetKey = attacker.getUUID().toString();

        boolean alreadyTracked = root.contains(targetKey);
        // The max(1, ...) guard keeps the division finite; for example 5 of 20 health gives 0.25,
        // which is below the threshold and builds stacks.
        double healthPercentage = player.getHealth() / Math.max(1.0F, player.getMaxHealth());

        // At or above the threshold, no stack is added, but an attacker that already has stacks
        // gets its expiry timer refreshed.
        if (healthPercentage >= OMEN_HEALTH_THRESHOLD) {
            if (alreadyTracked) {
                CompoundTag targetData = root.getCompound(targetKey);

                if (targetData.getInt(STACKS_TAG) > 0) {
                    targetData.putLong(LAST_CONTRIBUTION_TICK_TAG, currentTick);
                    root.put(targetKey, targetData);
                    saveOmenRoot(instance, root);
                }
            }

            return;
        }

        CompoundTag targetData = alreadyTracked
                ? root.getCompound(targetKey)
                : new CompoundTag();

        // Every low-health hit refreshes the contribution tick, even when the stack cap or
        // cooldown stops a new stack.
        targetData.putLong(LAST_CONTRIBUTION_TICK_TAG, currentTick);

        int currentStacks = targetData.getInt(STACKS_TAG);

        // At the cap, the entry is saved only for the refreshed timer; no message, mastery or fear
        // is repeated.
        if (currentStacks >= MAX_OMEN_STACKS) {
            root.put(targetKey, targetData);
            saveOmenRoot(instance, root);
            return;
        }

        long lastStackTick = targetData.getLong(LAST_STACK_TICK_TAG);

        // Example: a stack added at tick 1000 blocks another until tick 1060, so a hit at 1040
        // only refreshes the timer.
        if (currentStacks > 0 && currentTick - lastStackTick < OMEN_STACK_COOLDOWN_TICKS) {
            root.put(targetKey, targetData);
            saveOmenRoot(instance, root);
            return;
        }

        int newStacks = Math.min(MAX_OMEN_STACKS, currentStacks + 1);
        targetData.putInt(STACKS_TAG, newStacks);
        targetData.putLong(LAST_STACK_TICK_TAG, currentTick);

        // Fear is attempted before the entry is saved, because tryApplyTrueFear writes its fear
        // and cooldown ticks into targetData.
        if (newStacks == MAX_OMEN_STACKS) {
            CalamityMasteryHelper.award(instance, player, 4.0D);
            tryApplyTrueFear(player, attacker, targetData, currentTick);
        }

        root.put(targetKey, targetData);
        saveOmenRoot(instance, root);

        showOmenMessage(player, attacker, newStacks);
    }

    /**
     * Refreshes the contribution tick of a target that already has stacks; it never creates an
     * entry or adds a stack.
     */
    public static void onUserDamagesTarget(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity target
    ) {
        if (target == player) {
            return;
        }

        CompoundTag root = getOmenRoot(instance);
        String key = target.getUUID().toString();

        if (!root.contains(key)) {
            return;
        }

        CompoundTag targetData = root.getCompound(key);

        if (targetData.getInt(STACKS_TAG) <= 0) {
            return;
        }

        targetData.putLong(LAST_CONTRIBUTION_TICK_TAG, player.level().getGameTime());
        root.put(key, targetData);
        saveOmenRoot(instance, root);
    }

    public static void onTargetAppliesEffect(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity target
    ) {
        onUserDamagesTarget(instance, player, target);
    }

    /**
     * Adds a stack-based share of the pressure just generated. Example: from 40 to 50 with 2
     * active stacks adds 10 × 0.10 = 1, storing 51, clamped to 0–100.
     */
    public static void amplifyPressureGain(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity target,
            double pressureBefore,
            double pressureAfter
    ) {
        // Pressure that stayed the same or dropped gets no bonus.
        if (pressureAfter <= pressureBefore || CalamityCriticalMassHandler.isSealed(instance)) {
            return;
        }

        int stacks = getActiveOmenStacks(instance, player, target);
        double bonus = getPressureBonus(stacks);

        if (bonus <= 0.0D) {
            return;
        }

        double generatedPressure = pressureAfter - pressureBefore;
        double additionalPressure = generatedPressure * bonus;

        double newPressure = Mth.clamp(
                pressureAfter + additionalPressure,
                0.0D,
                100.0D
        );

        instance.getOrCreateTag().putDouble(PRESSURE_TAG, newPressure);
        instance.markDirty();
    }

    /**
     * Scales outgoing damage by the target's active stacks; for example 10 damage against 3 stacks
     * returns 10 × 1.12 = 11.2.
     */
    public static float applyOmenDamageBonus(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity target,
            float damage
    ) {
        if (damage <= 0.0F || CalamityCriticalMassHandler.isSealed(instance)) {
            return damage;
        }

        int stacks = getActiveOmenStacks(instance, player, target);
        double bonus = getDamageBonus(stacks);

        if (bonus <= 0.0D) {
            return damage;
        }

        return (float) (damage * (1.0D + bonus));
    }

    /**
     * A missing entry or fear field reads as tick 0, which reports no fear.
     */
    public static boolean isTrueFearActive(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity attacker
    ) {
        CompoundTag root = getOmenRoot(instance);
        String key = attacker.getUUID().toString();

        if (!root.contains(key)) {
            return false;
        }

        CompoundTag targetData = root.getCompound(key);
        long trueFearUntil = targetData.getLong(TRUE_FEAR_UNTIL_TAG);

        return trueFearUntil > player.level().getGameTime();
    }

    /**
     * Clears a mob's target only when that mob is targeting this player, and stops its current
     * path.
     */
    public static void breakFearedMobTarget(
            ServerPlayer player,
            LivingEntity attacker
    ) {
        if (!(attacker instanceof Mob mob)) {
            return;
        }

        if (mob.getTarget() != player) {
            return;
        }

        mob.setTarget(null);
        mob.getNavigation().stop();
    }

    /**
     * Removes or resets entries while looping, so the keys are copied first rather than iterating
     * the live key set.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag root = getOmenRoot(instance);

        if (root.isEmpty()) {
            return;
        }

        long currentTick = player.level().getGameTime();
        ServerLevel level = (ServerLevel) player.level();

        boolean changed = false;
        ArrayList<String> keys = new ArrayList<>(root.getAllKeys());

        for (String key : keys) {
            CompoundTag targetData = root.getCompound(key);

            int stacks = targetData.getInt(STACKS_TAG);
            long lastContribution = targetData.getLong(LAST_CONTRIBUTION_TICK_TAG);
            long fearUntil = targetData.getLong(TRUE_FEAR_UNTIL_TAG);
            long fearCooldownUntil = targetData.getLong(TRUE_FEAR_COOLDOWN_UNTIL_TAG);

            // Entries with a contribution tick of 0 never expire here; getActiveOmenStacks already
            // treats them as inactive.
            if (stacks > 0
                    && lastContribution > 0L
                    && currentTick - lastContribution >= OMEN_EXPIRATION_TICKS) {
                targetData.putInt(STACKS_TAG, 0);
                targetData.remove(LAST_STACK_TICK_TAG);
                stacks = 0;
                changed = true;
            }

            // While fear lasts, a tracked mob that is loaded in this level is pulled off the
            // player every tick, not just once when fear starts.
            if (fearUntil > currentTick) {
                try {
                    UUID uuid = UUID.fromString(key);
                    Entity entity = level.getEntity(uuid);

                    if (entity instanceof Mob mob && mob.getTarget() == player) {
                        mob.setTarget(null);
                        mob.getNavigation().stop();
                    }
                } catch (IllegalArgumentException ignored) {
                    // Invalid stored key; tag cleanup later removes it once stale data expires.
                }
            }

            // An entry is kept while any stacks, fear or fear cooldown remain, so the cooldown
            // still holds after the stacks expire.
            if (stacks <= 0 && fearUntil <= currentTick && fearCooldownUntil <= currentTick) {
                root.remove(key);
                changed = true;
            } else {
                root.put(key, targetData);
            }
        }

        // The root is saved only when something changed, so an unchanged tick does not mark the
        // instance dirty.
        if (changed) {
            saveOmenRoot(instance, root);
        }
    }

    /**
     * Removes True Fear from every tracked living entity that can still be found in the player's
     * level, then deletes all Omen data.
     */
    public static void clearAll(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag root = getOmenRoot(instance);

        if (!root.isEmpty()) {
            ServerLevel level = (ServerLevel) player.level();

            for (String key : new ArrayList<>(root.getAllKeys())) {
                try {
                    UUID uuid = UUID.fromString(key);
                    Entity entity = level.getEntity(uuid);

                    if (entity instanceof LivingEntity livingTarget) {
                        livingTarget.removeEffect(ModEffects.getReference(ModEffects.TRUE_FEAR));
                    }
                } catch (IllegalArgumentException ignored) {
                    // Ignore malformed stored keys while clearing.
                }
            }
        }

        instance.getOrCreateTag().remove(OMEN_TARGETS_TAG);
        instance.markDirty();
    }

    /**
     * Returns the stacks that count for bonuses: zero when the entry is missing, empty, has no
     * contribution tick or has gone 600 ticks without one.
     */
    private static int getActiveOmenStacks(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity target
    ) {
        CompoundTag root = getOmenRoot(instance);
        String key = target.getUUID().toString();

        if (!root.contains(key)) {
            return 0;
        }

        CompoundTag targetData = root.getCompound(key);
        int stacks = targetData.getInt(STACKS_TAG);

        if (stacks <= 0) {
            return 0;
        }

        long lastContribution = targetData.getLong(LAST_CONTRIBUTION_TICK_TAG);

        if (lastContribution <= 0L) {
            return 0;
        }

        long currentTick = player.level().getGameTime();

        if (currentTick - lastContribution >= OMEN_EXPIRATION_TICKS) {
            return 0;
        }

        // The clamp keeps stored values above 3 inside the range that the bonus switches handle.
        return Mth.clamp(stacks, 0, MAX_OMEN_STACKS);
    }

    /**
     * Any count outside 1 to 3 gives no bonus, which makes the callers return early.
     */
    private static double getPressureBonus(int stacks) {
        return switch (stacks) {
            case 1 -> OMEN_ONE_PRESSURE_BONUS;
            case 2 -> OMEN_TWO_PRESSURE_BONUS;
            case 3 -> OMEN_THREE_PRESSURE_BONUS;
            default -> 0.0D;
        };
    }

    private static double getDamageBonus(int stacks) {
        return switch (stacks) {
            case 1 -> OMEN_ONE_DAMAGE_BONUS;
            case 2 -> OMEN_TWO_DAMAGE_BONUS;
            case 3 -> OMEN_THREE_DAMAGE_BONUS;
            default -> 0.0D;
        };
    }

    /**
     * Does nothing while the target's fear cooldown lasts; otherwise it records the fear end and
     * cooldown end in targetData, which the caller must save.
     */
    private static void tryApplyTrueFear(
            ServerPlayer player,
            LivingEntity target,
            CompoundTag targetData,
            long currentTick
    ) {
        long cooldownUntil = targetData.getLong(TRUE_FEAR_COOLDOWN_UNTIL_TAG);

        if (cooldownUntil > currentTick) {
            return;
        }

        long fearUntil = currentTick + TRUE_FEAR_DURATION_TICKS;
        long newCooldownUntil = currentTick + TRUE_FEAR_COOLDOWN_TICKS;

        targetData.putLong(TRUE_FEAR_UNTIL_TAG, fearUntil);
        targetData.putLong(TRUE_FEAR_COOLDOWN_UNTIL_TAG, newCooldownUntil);

        // Amplifier 0, not ambient, with particles and icon shown.
        target.addEffect(new MobEffectInstance(
                ModEffects.getReference(ModEffects.TRUE_FEAR),
                TRUE_FEAR_DURATION_TICKS,
                0,
                false,
                true,
                true
        ));

        // The first fear tick clears the mob's target here; tick keeps clearing it for the
        // remaining duration.
        if (target instanceof Mob mob && mob.getTarget() == player) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }

        // Smoke and sound are played only when the target's level is a ServerLevel.
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(
                    ParticleTypes.SMOKE,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.5D,
                    target.getZ(),
                    30,
                    0.55D,
                    0.75D,
                    0.55D,
                    0.04D
            );

            level.playSound(
                    null,
                    target.getX(),
                    target.getY(),
                    target.getZ(),
                    SoundEvents.WITHER_AMBIENT,
                    SoundSource.HOSTILE,
                    0.8F,
                    0.65F
            );
        }

        player.displayClientMessage(
                Component.translatable(
                        "tensura_lower.skill.calamity.true_fear",
                        target.getDisplayName()
                ).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                true
        );

        // A feared player also receives an action bar message naming the attacker.
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.displayClientMessage(
                    Component.translatable(
                            "tensura_lower.effect.true_fear.afflicted",
                            player.getDisplayName()
                    ).withStyle(ChatFormatting.DARK_RED),
                    true
            );
        }
    }

    /**
     * Action bar message whose text depends on the stack count: at 1 stack it is red, at 2 dark
     * red, and at the cap a bold "condemned" line without a count.
     */
    private static void showOmenMessage(
            ServerPlayer player,
            LivingEntity target,
            int stacks
    ) {
        if (stacks >= MAX_OMEN_STACKS) {
            player.displayClientMessage(
                    Component.translatable(
                            "tensura_lower.skill.calamity.condemned",
                            target.getDisplayName()
                    ).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    true
            );
            return;
        }

        player.displayClientMessage(
                Component.translatable(
                        "tensura_lower.skill.calamity.omen",
                        stacks,
                        target.getDisplayName()
                ).withStyle(stacks == 1 ? ChatFormatting.RED : ChatFormatting.DARK_RED),
                true
        );
    }

    /**
     * When the key is absent, getCompound returns a new compound that is not attached to the skill
     * tag, so any edits stay local until saveOmenRoot is called.
     */
    private static CompoundTag getOmenRoot(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getCompound(OMEN_TARGETS_TAG);
    }

    /**
     * Puts the compound back under the Omen key and marks the instance dirty so the change is
     * stored.
     */
    private static void saveOmenRoot(
            ManasSkillInstance instance,
            CompoundTag root
    ) {
        instance.getOrCreateTag().put(OMEN_TARGETS_TAG, root);
        instance.markDirty();
    }
}
