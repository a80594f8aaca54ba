/*
 * Runs a player skill's form state machine, kept in the skill instance's NBT tag: a weakened base
 * form, a timed Embers form and a timed Plus Ultra form. tick is the per-tick entry point. It
 * calls initialize, charges elapsed game time against the stored timer, and ends the form when the
 * timer reaches zero. It also keeps the form's mob effect and attribute modifiers matched to the
 * stored form, and runs the presence aura that makes hostile mobs flee. Player actions enter a
 * form through setHeroicForm, and every ending goes through endHeroicForm, which starts the
 * cooldown in slot 0. Attribute transitions keep the health and magicule ratios across changes of
 * maximum, and the weakened state caps both at 95% of maximum.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SymbolOfPeaceStateHandler {
    /**
     * 6000 internal ticks; at the normal timer rate of 1 this is also the visible effect duration.
     */
    public static final int EMBERS_NORMAL_DURATION_TICKS = 30 * 20 * 10;
    /**
     * 12000 internal ticks, chosen by toggleEmbers when the skill is mastered.
     */
    public static final int EMBERS_MASTERED_DURATION_TICKS = 60 * 20 * 10;
    /**
     * 1800 internal ticks, granted by trySurpassLimits at the normal rate.
     */
    public static final int EMERGENCY_PLUS_ULTRA_DURATION_TICKS = 30 * 20 * 3;
    /**
     * Passed as seconds to applyModeCooldown for cooldown slot 0, both when a form ends and after
     * a death while heroic.
     */
    public static final int EMBERS_COOLDOWN_SECONDS = 600;
    /**
     * Paralysis and weakness lengths (200 and 2400 ticks) that endHeroicForm applies when a Plus
     * Ultra form ends.
     */
    public static final int PLUS_ULTRA_PARALYSIS_TICKS = 200;
    public static final int PLUS_ULTRA_WEAKNESS_TICKS = 2 * 60 * 20;
    /**
     * Share of maximum health and magicules a weakened player may hold; with 20 maximum health the
     * cap is 19.0.
     */
    public static final double WEAKENED_RESOURCE_FRACTION = 0.95D;

    /**
     * Stored form codes; getForm clamps the stored int into 0..2, so a missing key reads as
     * weakened.
     */
    private static final int FORM_WEAKENED = 0;
    private static final int FORM_EMBERS = 1;
    private static final int FORM_PLUS_ULTRA = 2;

    /**
     * Internal ticks spent per game tick. Manual Plus Ultra spends the shared remaining time twice
     * as fast, so its visible duration is half the stored ticks, rounded up.
     */
    private static final int NORMAL_TIMER_RATE = 1;
    private static final int MANUAL_PLUS_ULTRA_TIMER_RATE = 2;
    /**
     * Largest gap, in ticks, between the effect duration and the timer that synchronizeFormEffect
     * leaves alone.
     */
    private static final int FORM_EFFECT_DRIFT_TOLERANCE_TICKS = 5;

    /**
     * Blocks the player's bounding box is inflated by, in each direction, when the aura searches
     * for mobs.
     */
    private static final int AURA_RANGE = 32;
    private static final int AURA_UPDATE_INTERVAL_TICKS = 10;
    /**
     * A mob the player hits stays out of the aura's flee logic for 600 ticks after the latest hit.
     */
    private static final int ATTACKED_EXEMPTION_TICKS = 30 * 20;
    /**
     * The player counts as in combat for 200 ticks after the last markCombat call.
     */
    private static final int COMBAT_TIMEOUT_TICKS = 10 * 20;
    /**
     * Every 100 in-combat ticks in a heroic form earn one mastery point.
     */
    private static final int COMBAT_MASTERY_INTERVAL_TICKS = 5 * 20;
    /**
     * Length of the Super Leap fall-protection window: 400 ticks.
     */
    private static final int SUPER_LEAP_FALL_PROTECTION_TICKS = 20 * 20;

    /**
     * Keys inside the skill instance's tag; cleanup removes every one of them.
     */
    private static final String INITIALIZED_TAG = "SymbolOfPeaceInitializedV31";
    private static final String LEGACY_I_AM_HERE_TAG = "SymbolOfPeaceIAmHereV31";
    private static final String FORM_TAG = "SymbolOfPeaceFormV31";
    private static final String REMAINING_TICKS_TAG = "SymbolOfPeaceRemainingTicksV31";
    /**
     * Game time at which the remaining ticks were last charged; it is removed while weakened and
     * on logout.
     */
    private static final String LAST_FORM_TIMER_TICK_TAG = "SymbolOfPeaceLastFormTimerTickV45";
    private static final String TIMER_RATE_TAG = "SymbolOfPeaceTimerRateV31";
    private static final String REVIVAL_USED_TAG = "SymbolOfPeaceRevivalUsedV31";
    private static final String LAST_COMBAT_TICK_TAG = "SymbolOfPeaceLastCombatTickV31";
    private static final String COMBAT_MASTERY_TICKS_TAG = "SymbolOfPeaceCombatMasteryTicksV31";
    /**
     * Compound mapping a mob UUID string to the game tick at which that mob's exemption ends.
     */
    private static final String ATTACKED_MOBS_TAG = "SymbolOfPeaceAttackedMobsV31";
    private static final String SUPER_LEAP_FALL_PROTECTION_UNTIL_TAG = "SymbolOfPeaceSuperLeapFallProtectionUntilV39";
    private static final String SUPER_LEAP_STARTED_TICK_TAG = "SymbolOfPeaceSuperLeapStartedTickV39";

    // Legacy modifiers; they are removed so they cannot stack with the current weakened/heroic modifiers.
    private static final ResourceLocation LEGACY_WEAK_HEALTH_MODIFIER_ID = id("symbol_of_peace_weakened_health");
    private static final ResourceLocation LEGACY_WEAK_MAGICULE_MODIFIER_ID = id("symbol_of_peace_weakened_magicules");
    /**
     * The three modifier ids without the legacy prefix are applied by transitionAttributes;
     * removeAllFormModifiers strips all six.
     */
    private static final ResourceLocation WEAK_SCALE_MODIFIER_ID = id("symbol_of_peace_weakened_scale");
    private static final ResourceLocation HERO_HEALTH_MODIFIER_ID = id("symbol_of_peace_heroic_health");
    private static final ResourceLocation HERO_MAGICULE_MODIFIER_ID = id("symbol_of_peace_heroic_magicules");
    private static final ResourceLocation HERO_SCALE_MODIFIER_ID = id("symbol_of_peace_heroic_scale");

    private SymbolOfPeaceStateHandler() {
    }

    /**
     * Can run every tick: the one-time seeding is guarded by INITIALIZED_TAG, and the other steps
     * write only when something is out of place.
     */
    public static void initialize(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean justInitialized = !tag.getBoolean(INITIALIZED_TAG);
        if (justInitialized) {
            tag.putBoolean(INITIALIZED_TAG, true);
            tag.putInt(FORM_TAG, FORM_WEAKENED);
            tag.putBoolean(REVIVAL_USED_TAG, false);
            tag.putInt(REMAINING_TICKS_TAG, 0);
            tag.remove(LAST_FORM_TIMER_TICK_TAG);
            tag.putInt(TIMER_RATE_TAG, NORMAL_TIMER_RATE);
            instance.markDirty();
        }

        // Moves the boolean under the legacy key into the instance's toggled flag, which
        // isIAmHereEnabled reads, then deletes the key so this runs once.
        if (tag.contains(LEGACY_I_AM_HERE_TAG)) {
            instance.setToggled(tag.getBoolean(LEGACY_I_AM_HERE_TAG));
            tag.remove(LEGACY_I_AM_HERE_TAG);
            instance.markDirty();
        }

        // After this block a timer anchor exists only while a form is active, so a stale anchor
        // cannot be charged later.
        int form = getForm(instance);
        if (form == FORM_WEAKENED) {
            if (tag.contains(LAST_FORM_TIMER_TICK_TAG)) {
                tag.remove(LAST_FORM_TIMER_TICK_TAG);
                instance.markDirty();
            }
        } else if (!tag.contains(LAST_FORM_TIMER_TICK_TAG)) {
            // Re-anchors an active form that has no timer tick stored yet.
            tag.putLong(LAST_FORM_TIMER_TICK_TAG, player.level().getGameTime());
            instance.markDirty();
        }
        // The forced transition on first initialization applies the weakened scale modifier and
        // resource caps even if the modifier checks would pass.
        synchronizeAttributes(instance, player, justInitialized);
        synchronizeFormEffect(instance, player);
    }

    /**
     * Order matters: cooldown slots exist before anything reads them, initialize repairs the tag,
     * and fall protection is checked in every form before the timer runs.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        SymbolOfPeaceCooldownHelper.ensureCooldownSlots(instance);
        initialize(instance, player);
        CompoundTag tag = instance.getOrCreateTag();
        int form = getForm(instance);

        tickSuperLeapFallProtection(instance, player);
        if (form != FORM_WEAKENED) {
            // A missing rate reads as 0 and is raised to the normal rate of 1.
            int rate = Math.max(NORMAL_TIMER_RATE, tag.getInt(TIMER_RATE_TAG));
            int remainingTicks = advanceFormTimer(instance, player, rate);
            // Returns early after ending the form, which skips this tick's aura, attribute check
            // and final markDirty; endHeroicForm marks the instance dirty itself.
            if (remainingTicks <= 0) {
                endHeroicForm(instance, player, form == FORM_PLUS_ULTRA);
                return;
            }
            tickCombatMastery(instance, player);
            synchronizeFormEffect(instance, player);

            SymbolOfPeaceVfxHandler.tickHeroicAura(player, form == FORM_PLUS_ULTRA);
        } else {
            // Resets the mastery counter so partial combat progress does not carry into the next
            // form, and removes any stray form effect.
            tag.putInt(COMBAT_MASTERY_TICKS_TAG, 0);
            clearFormEffects(player);
        }

        // Checks modifiers once every 20 player ticks; transitionAttributes runs only when the
        // check finds a mismatch.
        if (player.tickCount % 20 == 0) {
            synchronizeAttributes(instance, player, false);
        }
        // The presence aura depends only on the toggle, not on the form, and runs every 10 player
        // ticks.
        if (isIAmHereEnabled(instance) && player.tickCount % AURA_UPDATE_INTERVAL_TICKS == 0) {
            tickIAmHere(instance, player);
        }
        instance.markDirty();
    }

    /**
     * Checks in this order: Plus Ultra cannot be cancelled, an active Embers is switched off with
     * no crash (this still starts the cooldown), and a new Embers is refused while slot 0 is
     * cooling down.
     */
    public static void toggleEmbers(ManasSkillInstance instance, ServerPlayer player) {
        if (isPlusUltraActive(instance)) {
            message(player, "tensura_lower.skill.symbol_of_peace.plus_ultra.cannot_cancel", ChatFormatting.RED);
            return;
        }
        if (isEmbersActive(instance)) {
            endHeroicForm(instance, player, false);
            return;
        }

        int cooldown = SymbolOfPeaceCooldownHelper.getCooldown(instance, 0);
        if (cooldown > 0) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.symbol_of_peace.embers.cooldown", cooldown
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        // 12000 ticks if mastered, else 6000, both at rate 1.
        int duration = instance.isMastered(player) ? EMBERS_MASTERED_DURATION_TICKS : EMBERS_NORMAL_DURATION_TICKS;
        setHeroicForm(instance, player, FORM_EMBERS, duration, NORMAL_TIMER_RATE);
        message(player, "tensura_lower.skill.symbol_of_peace.embers.activated", ChatFormatting.YELLOW);
        playTransformation(player, false);
    }

    /**
     * Turns the current Embers into Plus Ultra and keeps its remaining internal ticks, but at rate
     * 2. For example, 4000 remaining Embers ticks give a Plus Ultra effect of 2000 ticks.
     */
    public static void activateManualPlusUltra(ManasSkillInstance instance, ServerPlayer player) {
        if (isPlusUltraActive(instance)) {
            message(player, "tensura_lower.skill.symbol_of_peace.plus_ultra.already_active", ChatFormatting.GOLD);
            return;
        }
        if (!isEmbersActive(instance)) {
            message(player, "tensura_lower.skill.symbol_of_peace.plus_ultra.requires_embers", ChatFormatting.RED);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // A floor of 1 keeps the new form from starting with no time left.
        int remaining = Math.max(1, tag.getInt(REMAINING_TICKS_TAG));
        setHeroicForm(instance, player, FORM_PLUS_ULTRA, remaining, MANUAL_PLUS_ULTRA_TIMER_RATE);
        message(player, "tensura_lower.skill.symbol_of_peace.plus_ultra.activated", ChatFormatting.GOLD);
        playTransformation(player, true);
    }

    /**
     * Works once until resetForNewLife clears the flag; it returns false without any change if the
     * flag is already set.
     */
    public static boolean trySurpassLimits(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(REVIVAL_USED_TAG)) {
            return false;
        }

        // The flag is set before anything else, so a second call in the same life returns false.
        tag.putBoolean(REVIVAL_USED_TAG, true);
        // setHeroicForm first applies the heroic modifiers, so the halves below come from the
        // heroic maxima. Doubled health of 40 is restored to 20.
        setHeroicForm(instance, player, FORM_PLUS_ULTRA, EMERGENCY_PLUS_ULTRA_DURATION_TICKS, NORMAL_TIMER_RATE);
        // Overrides the ratio that transitionAttributes just kept; the floor of 1 health holds
        // even when the maximum is very small.
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.5F));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(Math.max(0D, EnergyHelper.getMaxMagicule(player) * 0.5D));
        existence.markDirty();
        player.clearFire();
        player.fallDistance = 0.0F;
        player.setDeltaMovement(Vec3.ZERO);
        // Worth 25 points, but only while the skill is not mastered.
        addMastery(instance, player, 25D);
        message(player, "tensura_lower.skill.symbol_of_peace.surpass_limits", ChatFormatting.GOLD);
        playTransformation(player, true);
        instance.markDirty();
        // Also marks the player's whole skill storage dirty, not just this instance.
        SkillAPI.getSkillsFrom(player).markDirty();
        return true;
    }

    /**
     * Unlike onGenuineDeath, this clears the one-time revival flag, starts no cooldown and applies
     * the weakened attributes directly.
     */
    public static void resetForNewLife(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(REVIVAL_USED_TAG, false);
        tag.putInt(FORM_TAG, FORM_WEAKENED);
        tag.putInt(REMAINING_TICKS_TAG, 0);
        tag.remove(LAST_FORM_TIMER_TICK_TAG);
        tag.putInt(TIMER_RATE_TAG, NORMAL_TIMER_RATE);
        tag.putInt(COMBAT_MASTERY_TICKS_TAG, 0);
        tag.remove(ATTACKED_MOBS_TAG);
        tag.remove(SUPER_LEAP_FALL_PROTECTION_UNTIL_TAG);
        tag.remove(SUPER_LEAP_STARTED_TICK_TAG);
        SymbolOfPeaceSmashHandler.cancelUnitedStatesSmash(instance);
        instance.markDirty();
        transitionAttributes(player, AttributeState.WEAKENED);
        clearFormEffects(player);
    }

    /** Clears timed state on genuine death and starts the Embers cooldown if a form was active. */
    public static void onGenuineDeath(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        // Read before the form is overwritten, so the cooldown is started only if a heroic form
        // was running.
        boolean wasHeroic = getForm(instance) != FORM_WEAKENED;
        tag.putInt(FORM_TAG, FORM_WEAKENED);
        tag.putInt(REMAINING_TICKS_TAG, 0);
        tag.remove(LAST_FORM_TIMER_TICK_TAG);
        tag.putInt(TIMER_RATE_TAG, NORMAL_TIMER_RATE);
        tag.putInt(COMBAT_MASTERY_TICKS_TAG, 0);
        tag.remove(ATTACKED_MOBS_TAG);
        tag.remove(SUPER_LEAP_FALL_PROTECTION_UNTIL_TAG);
        tag.remove(SUPER_LEAP_STARTED_TICK_TAG);
        SymbolOfPeaceSmashHandler.cancelUnitedStatesSmash(instance);
        instance.markDirty();
        // Attribute modifiers and the revival flag are left as they are by this method.
        clearFormEffects(player);
        if (wasHeroic) {
            SymbolOfPeaceCooldownHelper.applyModeCooldown(instance, 0, EMBERS_COOLDOWN_SECONDS);
        }
    }

    /**
     * Only a ServerPlayer goes through transitionAttributes, which needs its health and magicule
     * storage; other entities just lose the six modifiers.
     */
    public static void cleanup(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            transitionAttributes(player, AttributeState.NORMAL);
            clearFormEffects(player);
        } else {
            removeAllFormModifiers(entity);
        }
        CompoundTag tag = instance.getOrCreateTag();
        // With INITIALIZED_TAG gone, the next initialize seeds the tag again from scratch.
        tag.remove(INITIALIZED_TAG);
        tag.remove(LEGACY_I_AM_HERE_TAG);
        tag.remove(FORM_TAG);
        tag.remove(REMAINING_TICKS_TAG);
        tag.remove(LAST_FORM_TIMER_TICK_TAG);
        tag.remove(TIMER_RATE_TAG);
        tag.remove(REVIVAL_USED_TAG);
        tag.remove(LAST_COMBAT_TICK_TAG);
        tag.remove(COMBAT_MASTERY_TICKS_TAG);
        tag.remove(ATTACKED_MOBS_TAG);
        tag.remove(SUPER_LEAP_FALL_PROTECTION_UNTIL_TAG);
        tag.remove(SUPER_LEAP_STARTED_TICK_TAG);
        SymbolOfPeaceSmashHandler.cancelUnitedStatesSmash(instance);
        instance.setToggled(false);
        instance.markDirty();
    }

    /** Drops the timer anchor so form time is not spent while the player is offline. */
    public static void prepareForLogout(ManasSkillInstance instance, ServerPlayer player) {
        instance.getOrCreateTag().remove(LAST_FORM_TIMER_TICK_TAG);
        instance.markDirty();
        // The stored form stays. On login, initialize re-anchors the timer and reapplies the
        // form's modifiers and effect.
        transitionAttributes(player, AttributeState.NORMAL);
        clearFormEffects(player);
        SymbolOfPeaceSmashHandler.cancelUnitedStatesSmash(instance);
    }

    public static void restoreAfterLogin(ManasSkillInstance instance, ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Checked before initialize, because the heroic transition below clamps the magicule ratio
        // to 1 and so hides the overfill. The 1.0E-4 margin ignores rounding.
        boolean inheritedOverfilledMagicules = isHeroicFormActive(instance)
                && existence.getMagicule() > EnergyHelper.getMaxMagicule(player) + 1.0E-4D;
        initialize(instance, player);
        // A heroic session that logs in above its magicule maximum is spared magicule poison.
        if (inheritedOverfilledMagicules) {
            player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        }
    }

    public static boolean isIAmHereEnabled(ManasSkillInstance instance) {
        return instance.isToggled();
    }

    public static boolean isEmbersActive(ManasSkillInstance instance) {
        return getForm(instance) == FORM_EMBERS;
    }

    public static boolean isPlusUltraActive(ManasSkillInstance instance) {
        return getForm(instance) == FORM_PLUS_ULTRA;
    }

    public static boolean isHeroicFormActive(ManasSkillInstance instance) {
        return getForm(instance) != FORM_WEAKENED;
    }

    /**
     * Plus Ultra gives 2.0, Embers 1.25 and the weakened form 1.0.
     */
    public static double getDamageMultiplier(ManasSkillInstance instance) {
        return switch (getForm(instance)) {
            case FORM_EMBERS -> 1.25D;
            case FORM_PLUS_ULTRA -> 2.0D;
            default -> 1.0D;
        };
    }

    public static boolean isInCombat(ManasSkillInstance instance, ServerPlayer player) {
        // A missing key reads as 0, which counts as never in combat.
        long lastCombat = instance.getOrCreateTag().getLong(LAST_COMBAT_TICK_TAG);
        return lastCombat > 0L && player.level().getGameTime() - lastCombat <= COMBAT_TIMEOUT_TICKS;
    }

    /**
     * Rounds up to whole seconds: last combat 50 ticks ago leaves 150 ticks, and ceil(7.5) gives
     * 8.
     */
    public static int getCombatSecondsRemaining(ManasSkillInstance instance, ServerPlayer player) {
        long lastCombat = instance.getOrCreateTag().getLong(LAST_COMBAT_TICK_TAG);
        if (lastCombat <= 0L) {
            return 0;
        }
        long elapsed = Math.max(0L, player.level().getGameTime() - lastCombat);
        long remaining = Math.max(0L, COMBAT_TIMEOUT_TICKS - elapsed);
        return (int) Math.ceil(remaining / 20.0D);
    }

    /** Spends visible form time as internal ticks at the current timer rate. */
    public static void consumeVisibleFormDuration(ManasSkillInstance instance, ServerPlayer player, int visibleTicks) {
        // Does nothing for a non-positive amount or while weakened.
        if (visibleTicks <= 0 || !isHeroicFormActive(instance)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        int form = getForm(instance);
        int rate = Math.max(NORMAL_TIMER_RATE, tag.getInt(TIMER_RATE_TAG));
        // First charges the time that has elapsed, then removes visibleTicks times the rate. At
        // rate 2, spending 100 visible ticks removes 200 internal ticks. The long product avoids
        // int overflow.
        int remainingTicks = (int) Math.max(0L, advanceFormTimer(instance, player, rate) - (long) visibleTicks * rate);
        tag.putInt(REMAINING_TICKS_TAG, remainingTicks);
        instance.markDirty();

        if (remainingTicks <= 0) {
            // Running out this way ends the form the same way a timeout does, crash included for
            // Plus Ultra.
            endHeroicForm(instance, player, form == FORM_PLUS_ULTRA);
        } else {
            synchronizeFormEffect(instance, player);
        }
    }

    /** Arms a short fall protection window that is consumed once the player lands. */
    public static void grantSuperLeapFallProtection(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(SUPER_LEAP_FALL_PROTECTION_UNTIL_TAG, player.level().getGameTime() + SUPER_LEAP_FALL_PROTECTION_TICKS);
        // The start tick feeds the landing grace in tickSuperLeapFallProtection and
        // wasSuperLeapStartedThisTick.
        tag.putLong(SUPER_LEAP_STARTED_TICK_TAG, player.level().getGameTime());
        player.fallDistance = 0.0F;
        instance.markDirty();
    }

    public static boolean hasSuperLeapFallProtection(ManasSkillInstance instance, ServerPlayer player) {
        long until = instance.getOrCreateTag().getLong(SUPER_LEAP_FALL_PROTECTION_UNTIL_TAG);
        // An expired window is removed here lazily. A missing key reads as 0 and returns false
        // without writing.
        if (until <= player.level().getGameTime()) {
            if (until > 0L) {
                instance.getOrCreateTag().remove(SUPER_LEAP_FALL_PROTECTION_UNTIL_TAG);
                instance.getOrCreateTag().remove(SUPER_LEAP_STARTED_TICK_TAG);
                instance.markDirty();
            }
            return false;
        }
        return true;
    }

    /** Whether a Super Leap was started in the current game tick. */
    public static boolean wasSuperLeapStartedThisTick(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        long started = tag.getLong(SUPER_LEAP_STARTED_TICK_TAG);
        // The contains check is needed because a missing key reads as 0, which would match game
        // tick 0.
        return tag.contains(SUPER_LEAP_STARTED_TICK_TAG) && started == player.level().getGameTime();
    }

    public static void consumeSuperLeapFallProtection(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(SUPER_LEAP_FALL_PROTECTION_UNTIL_TAG);
        instance.getOrCreateTag().remove(SUPER_LEAP_STARTED_TICK_TAG);
        instance.markDirty();
    }

    public static void markCombat(ManasSkillInstance instance, ServerPlayer player) {
        // Read by isInCombat, getCombatSecondsRemaining and tickCombatMastery.
        instance.getOrCreateTag().putLong(LAST_COMBAT_TICK_TAG, player.level().getGameTime());
        instance.markDirty();
    }

    private static void tickSuperLeapFallProtection(ManasSkillInstance instance, ServerPlayer player) {
        if (hasSuperLeapFallProtection(instance, player)) {
            long started = instance.getOrCreateTag().getLong(SUPER_LEAP_STARTED_TICK_TAG);
            // A landing counts only more than 5 ticks after the leap started, so standing on the
            // launch block does not spend the window. Started at 1000: on ground at 1003 keeps it,
            // at 1006 consumes it.
            if (player.onGround() && player.level().getGameTime() - started > 5L) {
                consumeSuperLeapFallProtection(instance);
            } else {
                // Keep fall damage suppressed until the player lands.
                player.fallDistance = 0.0F;
            }
        }
    }

    /**
     * Each hit pushes the exemption end to now + 600. Stopping navigation drops any flee path the
     * aura had set.
     */
    public static void markAttackedMob(ManasSkillInstance instance, ServerPlayer player, LivingEntity target) {
        if (target instanceof Mob mob) {
            CompoundTag attacked = getAttackedMobs(instance);
            attacked.putLong(mob.getUUID().toString(), player.level().getGameTime() + ATTACKED_EXEMPTION_TICKS);
            // Put back because getCompound hands back a new empty compound when the key is
            // missing.
            instance.getOrCreateTag().put(ATTACKED_MOBS_TAG, attacked);
            instance.markDirty();
            mob.getNavigation().stop();
        }
    }

    public static boolean isMobExempt(ManasSkillInstance instance, ServerPlayer player, Mob mob) {
        // A mob with no entry reads 0, which is never later than a positive game time, so it is
        // not exempt.
        return getAttackedMobs(instance).getLong(mob.getUUID().toString()) > player.level().getGameTime();
    }

    /**
     * Public as well as used by the aura. It drops the mob's target only if that target is this
     * player, then paths 12 blocks straight away from the player, on the horizontal plane, at
     * speed 1.35.
     */
    public static void forceMobToFlee(ServerPlayer player, Mob mob) {
        if (mob.getTarget() == player) {
            mob.setTarget(null);
        }
        Vec3 away = mob.position().subtract(player.position());
        away = new Vec3(away.x, 0.0D, away.z);
        // When the mob is within 0.01 blocks horizontally of the player there is no usable
        // direction, so a random angle is taken instead.
        if (away.lengthSqr() < 1.0E-4D) {
            double angle = mob.getRandom().nextDouble() * Math.PI * 2.0D;
            away = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        } else {
            away = away.normalize();
        }
        Vec3 destination = mob.position().add(away.scale(12.0D));
        mob.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.35D);
    }

    private static void tickIAmHere(ManasSkillInstance instance, ServerPlayer player) {
        // Expired exemptions are pruned first, so the per-mob checks below read a small compound.
        cleanupAttackedMobs(instance, player.level().getGameTime());
        SymbolOfPeaceVfxHandler.tickPresenceAura(player);
        AABB area = player.getBoundingBox().inflate(AURA_RANGE);
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, area,
                candidate -> candidate.isAlive() && !candidate.isSpectator()
                        && !player.isAlliedTo(candidate) && !candidate.isAlliedTo(player)
                        && (candidate instanceof Enemy || candidate.getTarget() == player))) {
            if (!isMobExempt(instance, player, mob)) {
                forceMobToFlee(player, mob);
            }
        }
    }

    private static void cleanupAttackedMobs(ManasSkillInstance instance, long currentTick) {
        CompoundTag attacked = getAttackedMobs(instance);
        boolean changed = false;
        // Iterates over a copy of the key set, because removing entries while iterating the live
        // set would fail.
        for (String key : new ArrayList<>(attacked.getAllKeys())) {
            if (attacked.getLong(key) <= currentTick) {
                attacked.remove(key);
                changed = true;
            }
        }
        if (changed) {
            instance.getOrCreateTag().put(ATTACKED_MOBS_TAG, attacked);
            instance.markDirty();
        }
    }

    private static CompoundTag getAttackedMobs(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getCompound(ATTACKED_MOBS_TAG);
    }

    /**
     * Runs only from tick while a form is active. The counter rises one per in-combat tick, and at
     * 100 it grants one point and resets. Leaving combat zeroes it, so 99 ticks of progress are
     * lost.
     */
    private static void tickCombatMastery(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.isMastered(player)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long lastCombat = tag.getLong(LAST_COMBAT_TICK_TAG);
        long currentTick = player.level().getGameTime();
        if (lastCombat > 0L && currentTick - lastCombat <= COMBAT_TIMEOUT_TICKS) {
            int ticks = tag.getInt(COMBAT_MASTERY_TICKS_TAG) + 1;
            if (ticks >= COMBAT_MASTERY_INTERVAL_TICKS) {
                addMastery(instance, player, 1D);
                ticks = 0;
            }
            tag.putInt(COMBAT_MASTERY_TICKS_TAG, ticks);
        } else {
            tag.putInt(COMBAT_MASTERY_TICKS_TAG, 0);
        }
    }

    private static int advanceFormTimer(ManasSkillInstance instance, ServerPlayer player, int timerRate) {
        CompoundTag tag = instance.getOrCreateTag();
        long currentTick = player.level().getGameTime();
        // With no anchor the elapsed time is 0, so a fresh or re-anchored form spends nothing on
        // its first charge.
        long previousTick = tag.contains(LAST_FORM_TIMER_TICK_TAG)
                ? tag.getLong(LAST_FORM_TIMER_TICK_TAG) : currentTick;
        long elapsedTicks = Math.max(0L, currentTick - previousTick);
        // Remaining 1000, anchor 500, now 520, rate 2: 40 ticks are spent and 960 remain. Negative
        // elapsed time clamps to 0.
        long spentTicks = elapsedTicks * Math.max(1L, timerRate);
        int remainingTicks = (int) Math.max(0L, tag.getInt(REMAINING_TICKS_TAG) - spentTicks);
        // Writes the tag without marking it dirty; every caller marks it.
        tag.putLong(LAST_FORM_TIMER_TICK_TAG, currentTick);
        tag.putInt(REMAINING_TICKS_TAG, remainingTicks);
        return remainingTicks;
    }

    private static void setHeroicForm(ManasSkillInstance instance, ServerPlayer player, int form,
                                      int remainingTicks, int timerRate) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(FORM_TAG, form);
        // At least 1 tick is stored so the form survives until the next timer charge, and the
        // anchor starts at now.
        tag.putInt(REMAINING_TICKS_TAG, Math.max(1, remainingTicks));
        tag.putLong(LAST_FORM_TIMER_TICK_TAG, player.level().getGameTime());
        tag.putInt(TIMER_RATE_TAG, Math.max(NORMAL_TIMER_RATE, timerRate));
        tag.putInt(COMBAT_MASTERY_TICKS_TAG, 0);
        instance.markDirty();
        // Attributes are switched before the effect, and the mastery counter restarts for the new
        // form.
        transitionAttributes(player, AttributeState.HEROIC);
        synchronizeFormEffect(instance, player);
    }

    /**
     * Every ending starts the slot 0 cooldown, whether the player switched Embers off or the timer
     * ran out. applyCrash adds paralysis and weakness.
     */
    private static void endHeroicForm(ManasSkillInstance instance, ServerPlayer player, boolean applyCrash) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(FORM_TAG, FORM_WEAKENED);
        tag.putInt(REMAINING_TICKS_TAG, 0);
        tag.remove(LAST_FORM_TIMER_TICK_TAG);
        tag.putInt(TIMER_RATE_TAG, NORMAL_TIMER_RATE);
        tag.putInt(COMBAT_MASTERY_TICKS_TAG, 0);
        instance.markDirty();
        clearFormEffects(player);
        transitionAttributes(player, AttributeState.WEAKENED);
        SymbolOfPeaceCooldownHelper.applyModeCooldown(instance, 0, EMBERS_COOLDOWN_SECONDS);

        if (applyCrash) {
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                    PLUS_ULTRA_PARALYSIS_TICKS, 0, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    PLUS_ULTRA_WEAKNESS_TICKS, 0, false, true, true));
            message(player, "tensura_lower.skill.symbol_of_peace.plus_ultra.crash", ChatFormatting.RED);
        } else {
            message(player, "tensura_lower.skill.symbol_of_peace.embers.ended", ChatFormatting.GRAY);
        }
        // A null player argument means no nearby player is left out of the sound.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.9F, 0.65F);
    }

    private static void synchronizeAttributes(ManasSkillInstance instance, ServerPlayer player, boolean force) {
        AttributeState expected = isHeroicFormActive(instance) ? AttributeState.HEROIC : AttributeState.WEAKENED;
        // force skips the match check and rebuilds the modifiers.
        if (force || !attributeStateMatches(player, expected)) {
            transitionAttributes(player, expected);
        }
    }

    private static boolean attributeStateMatches(LivingEntity entity, AttributeState state) {
        boolean legacy = hasModifier(entity, Attributes.MAX_HEALTH, LEGACY_WEAK_HEALTH_MODIFIER_ID)
                || hasModifier(entity, TensuraAttributes.MAX_MAGICULE, LEGACY_WEAK_MAGICULE_MODIFIER_ID);
        // While legacy resource modifiers remain, the weakened state still needs a transition.
        boolean weak = !legacy && hasModifier(entity, Attributes.SCALE, WEAK_SCALE_MODIFIER_ID);
        // Heroic needs all three heroic modifiers; a partial set counts as a mismatch.
        boolean heroic = hasModifier(entity, Attributes.MAX_HEALTH, HERO_HEALTH_MODIFIER_ID)
                && hasModifier(entity, TensuraAttributes.MAX_MAGICULE, HERO_MAGICULE_MODIFIER_ID)
                && hasModifier(entity, Attributes.SCALE, HERO_SCALE_MODIFIER_ID);
        // The resource caps are not checked here; only modifier presence decides the match.
        return switch (state) {
            case NORMAL -> !legacy && !weak && !heroic;
            case WEAKENED -> weak && !heroic;
            case HEROIC -> heroic && !weak;
        };
    }

    private static void transitionAttributes(ServerPlayer player, AttributeState state) {
        // Each ratio is taken against the old maximum floored at 1 to avoid dividing by zero, then
        // applied to the new maximum. Health 10 of 20 becomes 20 of 40 after the doubling heroic
        // modifier.
        double oldMaxHealth = Math.max(1.0D, player.getMaxHealth());
        double healthRatio = Mth.clamp(player.getHealth() / oldMaxHealth, 0.0D, 1.0D);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double oldMaxMagicules = Math.max(1.0D, EnergyHelper.getMaxMagicule(player));
        double magiculeRatio = Mth.clamp(existence.getMagicule() / oldMaxMagicules, 0.0D, 1.0D);

        // Every state starts from no form modifiers; NORMAL adds none back.
        removeAllFormModifiers(player);
        if (state == AttributeState.WEAKENED) {
            // Health and magicules are capped directly by applyWeakenedResourceCaps below;
            // only scale is reduced through a modifier.
            ensureModifier(player, Attributes.SCALE, WEAK_SCALE_MODIFIER_ID, -0.05D);
        } else if (state == AttributeState.HEROIC) {
            // ADD_MULTIPLIED_TOTAL: 1.0 doubles the value, 0.2 multiplies scale by 1.2, and -0.05
            // above multiplies it by 0.95.
            ensureModifier(player, Attributes.MAX_HEALTH, HERO_HEALTH_MODIFIER_ID, 1.0D);
            ensureModifier(player, TensuraAttributes.MAX_MAGICULE, HERO_MAGICULE_MODIFIER_ID, 1.0D);
            ensureModifier(player, Attributes.SCALE, HERO_SCALE_MODIFIER_ID, 0.2D);
        }

        // The 0.01 floor keeps a transition from setting health to zero.
        player.setHealth((float) Math.max(0.01D, player.getMaxHealth() * healthRatio));
        // Preserve the reserve ratio across the change in maximum.
        existence.setMagicule(Math.max(0D, EnergyHelper.getMaxMagicule(player) * magiculeRatio));
        existence.markDirty();
        if (state == AttributeState.WEAKENED) {
            applyWeakenedResourceCaps(player);
        }
    }

    /** Limits healing so a weakened player's health stays at or below the weakened cap. */
    public static float limitWeakenedHealing(ManasSkillInstance instance, ServerPlayer player, float requestedAmount) {
        if (requestedAmount <= 0.0F || isHeroicFormActive(instance)) {
            return requestedAmount;
        }
        // Legacy modifiers are removed first so the cap is taken from the maximum without them.
        removeLegacyWeakenedResourceModifiers(player);
        float healthCap = getWeakenedHealthCap(player);
        float availableRoom = Math.max(0.0F, healthCap - player.getHealth());
        return Math.min(requestedAmount, availableRoom);
    }

    public static void enforceWeakenedResourceCaps(ManasSkillInstance instance, ServerPlayer player) {
        if (!isHeroicFormActive(instance)) {
            applyWeakenedResourceCaps(player);
        }
    }

    private static void applyWeakenedResourceCaps(ServerPlayer player) {
        removeLegacyWeakenedResourceModifiers(player);

        float healthCap = getWeakenedHealthCap(player);
        float currentHealth = player.getHealth();
        // A non-finite value or one above the cap plus a small margin is set to the cap; lower
        // values are left alone.
        if (!Float.isFinite(currentHealth) || currentHealth > healthCap + 1.0E-4F) {
            player.setHealth(healthCap);
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Uses the maximum floored at 0, times 0.95; magicules are written only when they exceed
        // that cap.
        double trueMaximumMagicules = Math.max(0D, EnergyHelper.getMaxMagicule(player));
        double magiculeCap = trueMaximumMagicules * WEAKENED_RESOURCE_FRACTION;
        double currentMagicules = existence.getMagicule();
        if (!Double.isFinite(currentMagicules) || currentMagicules > magiculeCap + 1.0E-4D) {
            existence.setMagicule(magiculeCap);
            existence.markDirty();
        }
    }

    private static float getWeakenedHealthCap(ServerPlayer player) {
        return (float) Math.max(0D, player.getMaxHealth() * WEAKENED_RESOURCE_FRACTION);
    }

    /** Removes only the legacy health and magicule modifiers; the scale modifier is kept. */
    private static void removeLegacyWeakenedResourceModifiers(LivingEntity entity) {
        if (hasModifier(entity, Attributes.MAX_HEALTH, LEGACY_WEAK_HEALTH_MODIFIER_ID)) {
            removeModifier(entity, Attributes.MAX_HEALTH, LEGACY_WEAK_HEALTH_MODIFIER_ID);
        }
        if (hasModifier(entity, TensuraAttributes.MAX_MAGICULE, LEGACY_WEAK_MAGICULE_MODIFIER_ID)) {
            removeModifier(entity, TensuraAttributes.MAX_MAGICULE, LEGACY_WEAK_MAGICULE_MODIFIER_ID);
        }
    }

    /**
     * Visible duration is ceil(remaining / rate): 1001 ticks at rate 2 give 501. An effect within
     * 5 ticks of that stays, and a missing or longer effect is replaced.
     */
    private static void synchronizeFormEffect(ManasSkillInstance instance, ServerPlayer player) {
        int form = getForm(instance);
        if (form == FORM_WEAKENED) {
            clearFormEffects(player);
            return;
        }

        Holder<MobEffect> embers = ModEffects.getReference(ModEffects.EMBERS);
        Holder<MobEffect> plusUltra = ModEffects.getReference(ModEffects.PLUS_ULTRA);
        Holder<MobEffect> expected = form == FORM_PLUS_ULTRA ? plusUltra : embers;
        Holder<MobEffect> opposite = form == FORM_PLUS_ULTRA ? embers : plusUltra;
        // The other form's effect is removed so at most one form effect stays on the player.
        player.removeEffect(opposite);

        // The skill timer is authoritative: small drift is tolerated, a shorter effect lowers
        // the stored timer, and a longer one is replaced.
        CompoundTag tag = instance.getOrCreateTag();
        int remainingTicks = Math.max(1, tag.getInt(REMAINING_TICKS_TAG));
        int rate = Math.max(NORMAL_TIMER_RATE, tag.getInt(TIMER_RATE_TAG));
        int visibleDuration = Math.max(1, (int) Math.ceil(remainingTicks / (double) rate));
        MobEffectInstance current = player.getEffect(expected);
        if (current != null) {
            int currentDuration = Math.max(1, current.getDuration());
            int drift = currentDuration - visibleDuration;
            if (Math.abs(drift) <= FORM_EFFECT_DRIFT_TOLERANCE_TICKS) {
                return;
            }
            // Visible 600 but effect 590 gives drift -10. At rate 1 the stored time drops to 590
            // and the anchor moves to now; the timer is never raised this way.
            if (drift < 0) {
                long correctedRemaining = currentDuration * (long) rate;
                if (correctedRemaining < remainingTicks) {
                    tag.putInt(REMAINING_TICKS_TAG, (int) correctedRemaining);
                    tag.putLong(LAST_FORM_TIMER_TICK_TAG, player.level().getGameTime());
                    instance.markDirty();
                }
                return;
            }
        }

        if (current != null) {
            player.removeEffect(expected);
        }
        // Amplifier 0, not ambient, no particles, with the icon shown.
        player.addEffect(new MobEffectInstance(expected, visibleDuration, 0, false, false, true));
    }

    private static void clearFormEffects(ServerPlayer player) {
        player.removeEffect(ModEffects.getReference(ModEffects.EMBERS));
        player.removeEffect(ModEffects.getReference(ModEffects.PLUS_ULTRA));
    }

    private static void removeAllFormModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.MAX_HEALTH, LEGACY_WEAK_HEALTH_MODIFIER_ID);
        removeModifier(entity, TensuraAttributes.MAX_MAGICULE, LEGACY_WEAK_MAGICULE_MODIFIER_ID);
        removeModifier(entity, Attributes.SCALE, WEAK_SCALE_MODIFIER_ID);
        removeModifier(entity, Attributes.MAX_HEALTH, HERO_HEALTH_MODIFIER_ID);
        removeModifier(entity, TensuraAttributes.MAX_MAGICULE, HERO_MAGICULE_MODIFIER_ID);
        removeModifier(entity, Attributes.SCALE, HERO_SCALE_MODIFIER_ID);
    }

    /**
     * Skips entities without the attribute and leaves an equal modifier (within 1.0E-4) in place.
     * Otherwise it swaps in a transient modifier, which is not saved with the entity.
     */
    private static void ensureModifier(LivingEntity entity, Holder<Attribute> attribute,
                                       ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && Math.abs(existing.amount() - amount) < 1.0E-4D) {
            return;
        }
        instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    private static boolean hasModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance != null && instance.hasModifier(id);
    }

    private static int getForm(ManasSkillInstance instance) {
        return Mth.clamp(instance.getOrCreateTag().getInt(FORM_TAG), FORM_WEAKENED, FORM_PLUS_ULTRA);
    }

    /**
     * Does nothing once mastered or for non-positive amounts.
     */
    private static void addMastery(ManasSkillInstance instance, ServerPlayer player, double amount) {
        if (!instance.isMastered(player) && amount > 0D) {
            instance.addMasteryPoint(player, amount);
        }
    }

    /**
     * Runs the visuals and ground damage first, then a totem sound at lower pitch for Plus Ultra,
     * then a following sound that is louder for Plus Ultra.
     */
    private static void playTransformation(ServerPlayer player, boolean plusUltra) {
        ServerLevel level = player.serverLevel();
        SymbolOfPeaceVfxHandler.playTransformation(player, plusUltra);
        SymbolOfPeaceTerrainHandler.damageTransformationGround(level, player, plusUltra);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, plusUltra ? 0.8F : 1.05F);
        // Covers Embers, manual Plus Ultra and Surpass Limits.
        if (!plusUltra) {
            ModSounds.playFollowingPlayer(player, ModSounds.SYMBOL_OF_PEACE_EMBERS, 1.35F, 1.0F);
        } else {
            ModSounds.playFollowingPlayer(player, ModSounds.SYMBOL_OF_PEACE_PLUS_ULTRA, 2.75F, 1.0F);
        }
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        // The true flag sends the text to the action bar instead of chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", path);
    }

    /**
     * NORMAL means no form modifiers at all and is used on logout and cleanup.
     */
    private enum AttributeState {
        NORMAL,
        WEAKENED,
        HEROIC
    }
}
