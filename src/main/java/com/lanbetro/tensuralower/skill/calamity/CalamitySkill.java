/*
 * Keeps a per-player pressure value from 0 to 100 in the skill instance's tag and turns it into
 * staged combat bonuses, penalties and action-bar messages. Pressure rises when the holder is hit,
 * takes damage, gains an effect accepted by CalamityCriticalMassHandler, drops through health
 * quarters, is targeted by three or more mobs, or stays in combat. It falls by one per second once
 * 200 ticks pass without combat, unless Disaster Manifested is active. The stage read from
 * pressure sets outgoing damage bonus, incoming damage reduction and transient attribute
 * modifiers. At full pressure a critical stress level also grows, adding damage and self-recoil,
 * and health is capped at 80%. Key input for each of the three modes is passed to its own handler
 * class, and every path reads and writes the same tag keys.
 */
package com.lanbetro.tensuralower.skill.calamity;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Holds no per-player fields; all state lives in the ManasSkillInstance tag, so the static
 * handlers and onTick share it through the key constants below.
 */
public final class CalamitySkill extends Skill {
    /**
     * Mode indices are checked separately in nextMode, getModeId, getModeName, canBeSlotted,
     * canActivateSkill and onPressed, and getModes returns 3, so a new mode must be added to all
     * of them.
     */
    public static final int CALAMITOUS_BLOW_MODE = 0;
    public static final int DISASTER_MANIFESTED_MODE = 1;
    public static final int STRESSFUL_STORAGE_MODE = 2;

    private static final int MAX_MASTERY = 1000;
    private static final double REACQUISITION_EP_REQUIREMENT = 120_000D;

    /**
     * Every read through getPressure and every write through setPressure clamps to this range, so
     * the stored value never leaves 0..100.
     */
    public static final double MIN_PRESSURE = 0D;
    public static final double MAX_PRESSURE = 100D;

    /**
     * Inclusive lower bounds of stages 1 to 4 in getPressureStage, e.g. 74.9 is stage 2 and 75.0
     * is stage 3; the critical mass bound equals MAX_PRESSURE, so stage 4 needs the pressure to be
     * at the cap.
     */
    private static final double AGITATION_THRESHOLD = 25D;
    private static final double DISTORTION_THRESHOLD = 50D;
    private static final double OVERLOAD_THRESHOLD = 75D;
    private static final double CRITICAL_MASS_THRESHOLD = 100D;

    private static final double RESISTED_ATTACK_PRESSURE = 0.5D;
    private static final double BASE_DAMAGE_PRESSURE = 2D;
    /**
     * Damage pressure is 2 plus the hit as a fraction of max health times 20, clamped to 2..15; a
     * 10-point hit on 40 max health gives 2 + 0.25 * 20 = 7.
     */
    private static final double DAMAGE_PRESSURE_SCALING = 20D;
    private static final double MAX_DAMAGE_PRESSURE = 15D;
    private static final double HARMFUL_EFFECT_PRESSURE = 2D;

    /**
     * Added once for each health zone crossed downward in updateHealthThresholdPressure.
     */
    private static final double LOW_HEALTH_75_PRESSURE = 3D;
    private static final double LOW_HEALTH_50_PRESSURE = 5D;
    private static final double LOW_HEALTH_25_PRESSURE = 8D;

    /**
     * Three targeting mobs give 0.5, each extra mob adds 0.25, and the cap of 2 is reached at nine
     * mobs (0.5 + 6 * 0.25).
     */
    private static final double SURROUNDED_BASE_PRESSURE = 0.5D;
    private static final double SURROUNDED_EXTRA_PRESSURE = 0.25D;
    private static final double SURROUNDED_MAX_PRESSURE = 2D;

    private static final double SUSTAINED_COMBAT_PRESSURE = 0.25D;
    /**
     * Combat lasts up to 100 ticks after the last markCombat; decay starts only 200 ticks after
     * it, so from tick 101 to 199 pressure neither decays nor gains from sustained combat.
     */
    private static final int COMBAT_TIMEOUT_TICKS = 100;
    private static final int PRESSURE_DECAY_DELAY_TICKS = 200;
    private static final double PRESSURE_DECAY_PER_SECOND = 1D;

    private static final int SUSTAINED_COMBAT_START_SECONDS = 10;
    /**
     * Critical stress level is the ticks spent at critical mass divided by 400, capped at 10, so
     * level 1 comes after 20 seconds at the cap and level 10 after 200 seconds.
     */
    private static final int CRITICAL_STRESS_INTERVAL_TICKS = 400;
    private static final int MAX_CRITICAL_STRESS_LEVEL = 10;
    /**
     * Each level adds 0.05 to the outgoing damage bonus, which matches the level * 5 percent shown
     * in the critical stress message.
     */
    private static final double CRITICAL_STRESS_DAMAGE_PER_LEVEL = 0.05D;

    /**
     * Recoil is 5% of the boosted outgoing damage, capped at 5% of the holder's max health.
     */
    private static final double RECOIL_DAMAGE_PERCENTAGE = 0.05D;
    private static final double MAX_RECOIL_HEALTH_PERCENTAGE = 0.05D;
    /**
     * At critical mass health is held to 80% of max, and the -0.5 total multiplier halves the
     * three regeneration attributes.
     */
    private static final double CRITICAL_MASS_HEALTH_CAP = 0.80D;
    private static final double CRITICAL_MASS_REGEN_PENALTY = -0.5D;

    private static final double AGITATION_DAMAGE_BONUS = 0.05D;
    private static final double DISTORTION_DAMAGE_BONUS = 0.15D;
    private static final double OVERLOAD_DAMAGE_BONUS = 0.30D;
    private static final double CRITICAL_MASS_DAMAGE_BONUS = 0.40D;

    /**
     * Only stages 3 and 4 reduce incoming damage; stages 0 to 2 return 0.
     */
    private static final double OVERLOAD_DAMAGE_REDUCTION = 0.15D;
    private static final double CRITICAL_MASS_DAMAGE_REDUCTION = 0.20D;

    /**
     * Every key here is removed by clearCalamityState, so a new key written by this class needs a
     * matching removal there.
     */
    private static final String PRESSURE_TAG = "CalamityPressure";
    private static final String LAST_COMBAT_TICK_TAG = "CalamityLastCombatTick";
    private static final String COMBAT_SECONDS_TAG = "CalamityCombatSeconds";
    private static final String HEALTH_ZONE_TAG = "CalamityHealthZone";
    private static final String CRITICAL_STRESS_TICKS_TAG = "CalamityCriticalStressTicks";
    private static final String CRITICAL_STRESS_LEVEL_TAG = "CalamityCriticalStressLevel";
    private static final String RECOIL_GUARD_TAG = "CalamityRecoilGuard";
    private static final String LAST_DISPLAYED_PRESSURE_TAG = "CalamityLastDisplayedPressure";
    private static final String LAST_ANNOUNCED_STAGE_TAG = "CalamityLastAnnouncedStage";
    private static final String APPLIED_STAGE_TAG = "CalamityAppliedStage";

    /**
     * Fixed modifier ids let addModifier replace an existing modifier and
     * removePressureVesselModifiers remove it without holding a reference.
     */
    private static final ResourceLocation MOVEMENT_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_movement_speed");

    private static final ResourceLocation ATTACK_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_attack_speed");

    private static final ResourceLocation KNOCKBACK_RESISTANCE_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_knockback_resistance");

    private static final ResourceLocation ATTACK_REACH_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_attack_reach");

    private static final ResourceLocation SHP_REGEN_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_spiritual_health_regeneration");

    private static final ResourceLocation MP_REGEN_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_magicule_regeneration");

    private static final ResourceLocation AP_REGEN_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_aura_regeneration");

    public CalamitySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/calamity.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return REACQUISITION_EP_REQUIREMENT;
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return true;
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (currentMode != CALAMITOUS_BLOW_MODE
                && currentMode != DISASTER_MANIFESTED_MODE
                && currentMode != STRESSFUL_STORAGE_MODE) {
            return reverse ? STRESSFUL_STORAGE_MODE : CALAMITOUS_BLOW_MODE;
        }

        if (reverse) {
            return switch (currentMode) {
                case CALAMITOUS_BLOW_MODE -> STRESSFUL_STORAGE_MODE;
                case DISASTER_MANIFESTED_MODE -> CALAMITOUS_BLOW_MODE;
                case STRESSFUL_STORAGE_MODE -> DISASTER_MANIFESTED_MODE;
                default -> CALAMITOUS_BLOW_MODE;
            };
        }

        return switch (currentMode) {
            case CALAMITOUS_BLOW_MODE -> DISASTER_MANIFESTED_MODE;
            case DISASTER_MANIFESTED_MODE -> STRESSFUL_STORAGE_MODE;
            case STRESSFUL_STORAGE_MODE -> CALAMITOUS_BLOW_MODE;
            default -> CALAMITOUS_BLOW_MODE;
        };
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case CALAMITOUS_BLOW_MODE -> "calamitous_blow";
            case DISASTER_MANIFESTED_MODE -> "disaster_manifested";
            case STRESSFUL_STORAGE_MODE -> "stressful_storage";
            default -> "unknown";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case CALAMITOUS_BLOW_MODE -> Component.translatable("tensura_lower.skill.calamity.mode.calamitous_blow");
            case DISASTER_MANIFESTED_MODE -> Component.translatable("tensura_lower.skill.calamity.mode.disaster_manifested");
            case STRESSFUL_STORAGE_MODE -> Component.translatable("tensura_lower.skill.calamity.mode.stressful_storage");
            default -> Component.literal("Unknown Mode");
        };
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode == CALAMITOUS_BLOW_MODE || mode == DISASTER_MANIFESTED_MODE || mode == STRESSFUL_STORAGE_MODE;
    }

    @Override
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!super.canActivateSkill(instance, entity, mode)) {
            return false;
        }

        if (mode == CALAMITOUS_BLOW_MODE) {
            return CalamitousBlowHandler.canActivate(instance, entity, mode);
        }

        if (mode == DISASTER_MANIFESTED_MODE) {
            return entity instanceof ServerPlayer player
                    && DisasterManifestedHandler.canActivate(instance, player);
        }

        if (mode == STRESSFUL_STORAGE_MODE) {
            return entity instanceof ServerPlayer player
                    && StressfulStorageHandler.canActivate(instance, player);
        }

        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode == CALAMITOUS_BLOW_MODE) {
            CalamitousBlowHandler.onPressed(instance, entity, mode);
            return;
        }

        if (mode == DISASTER_MANIFESTED_MODE && entity instanceof ServerPlayer player) {
            DisasterManifestedHandler.onPressed(instance, player);
            return;
        }

        if (mode == STRESSFUL_STORAGE_MODE && entity instanceof ServerPlayer player) {
            StressfulStorageHandler.onPressed(instance, player);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == CALAMITOUS_BLOW_MODE) {
            return CalamitousBlowHandler.onHeld(instance, entity, heldTicks, mode);
        }

        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == CALAMITOUS_BLOW_MODE) {
            CalamitousBlowHandler.onRelease(instance, entity, heldTicks, mode);
        }
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    /**
     * CalamityEvents ticks the skill itself, so it can skip the tick while sealed; a host tick on
     * top would run every per-second rule twice.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    /**
     * This and the three handlers below are called by CalamityEvents only, around its seal, omen
     * and fear checks; as host hooks they would count every hit twice.
     */
    public static boolean handleBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Pressure is kept only on the server, so the client returns at once with no tag changes.
        if (entity.level().isClientSide()) {
            return true;
        }

        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return true;
        }

        // While applyCriticalStressRecoil has the guard flag set, damage callbacks add no pressure
        // and do not refresh combat time.
        if (isApplyingRecoil(instance)) {
            return true;
        }

        markCombat(instance, entity);
        // This flat 0.5 is added on each attempt, before the damage value is known, so one hit
        // also passes through handleTakenDamage for its scaled gain.
        addPressure(instance, RESISTED_ATTACK_PRESSURE);
        return true;
    }

    public static boolean handleTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        if (entity.level().isClientSide()) {
            return true;
        }

        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return true;
        }

        if (isApplyingRecoil(instance)) {
            return true;
        }

        Float incomingDamage = damage.get();

        // Null or non-positive damage adds no pressure and does not mark combat.
        if (incomingDamage == null || incomingDamage <= 0.0F) {
            return true;
        }

        markCombat(instance, entity);

        // The max of 1 stops a zero or tiny max health from dividing by zero or inflating the
        // fraction.
        double healthPercentageDamage = incomingDamage / Math.max(1.0F, entity.getMaxHealth());
        double pressureGain = BASE_DAMAGE_PRESSURE + (healthPercentageDamage * DAMAGE_PRESSURE_SCALING);
        pressureGain = Mth.clamp(pressureGain, BASE_DAMAGE_PRESSURE, MAX_DAMAGE_PRESSURE);
        addPressure(instance, pressureGain);

        // Pressure is raised before the stage is read, so the hit that crosses a threshold is
        // already reduced; at 70 pressure, 10 damage on 40 max health adds 7 to reach 77, stage 3,
        // and the hit becomes 8.5.
        int stage = getPressureStage(getPressure(instance));
        double stageReduction = getIncomingDamageReduction(stage);
        double manifestationReduction = DisasterManifestedHandler.getIncomingDamageReduction(instance);

        // The two reductions multiply rather than add: with 0.20 from the stage and, say, 0.30
        // from manifestation, damage is scaled by 0.8 * 0.7 = 0.56.
        double damageMultiplier = (1.0D - stageReduction) * (1.0D - manifestationReduction);
        float reducedDamage = (float) (incomingDamage * damageMultiplier);
        // The max with 0 keeps damage from going negative should a reduction be above 1.
        damage.set(Math.max(0.0F, reducedDamage));

        return true;
    }

    /**
     * Outgoing hits add no pressure; they only refresh combat time, scale the damage by stage and,
     * at critical mass, cost the holder health.
     */
    public static boolean handleDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        if (entity.level().isClientSide()) {
            return true;
        }

        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return true;
        }

        Float originalDamage = damage.get();

        // Self-inflicted damage and non-positive or null amounts pass through unchanged and do not
        // count as combat.
        if (originalDamage == null || originalDamage <= 0.0F || target == entity) {
            return true;
        }

        markCombat(instance, entity);

        double pressure = getPressure(instance);
        int stage = getPressureStage(pressure);
        int criticalStressLevel = getCriticalStressLevel(instance);

        double damageBonus = getStageDamageBonus(stage);

        // Critical stress counts only at full pressure; stage 4 with level 3 gives 0.40 + 0.15 =
        // 0.55, so 10 damage becomes 15.5.
        if (pressure >= CRITICAL_MASS_THRESHOLD) {
            damageBonus += criticalStressLevel * CRITICAL_STRESS_DAMAGE_PER_LEVEL;
        }

        float increasedDamage = (float) (originalDamage * (1.0D + damageBonus));
        damage.set(increasedDamage);

        // Recoil is based on the boosted damage and needs at least one stress level, so there is
        // none during the first 20 seconds at critical mass.
        if (pressure >= CRITICAL_MASS_THRESHOLD && criticalStressLevel > 0) {
            applyCriticalStressRecoil(instance, entity, increasedDamage);
        }

        return true;
    }

    public static boolean handleEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity applier, Changeable<MobEffectInstance> effect) {
        // Only server players gain pressure from effects; mobs holding the skill are ignored.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return true;
        }

        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return true;
        }

        MobEffectInstance addedEffect = effect.get();

        // Which effects count is decided by CalamityCriticalMassHandler; if it declines, combat
        // time is not refreshed either.
        if (!CalamityCriticalMassHandler.shouldGeneratePressureFromEffect(instance, player, addedEffect)) {
            return true;
        }

        markCombat(instance, player);

        // The amplifier adds at most 4, so an amplifier 0 effect gives 2 pressure and amplifier 4
        // or higher gives 6.
        double pressureGain = HARMFUL_EFFECT_PRESSURE + Math.min(4, addedEffect.getAmplifier());
        addPressure(instance, pressureGain);

        return true;
    }

    /**
     * Manifestation ticking and the health cap run every tick; the rest runs once every 20 ticks
     * of the player's tickCount, so each rule counted in seconds advances once per call.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        // Runs before the seal check, so Disaster Manifested keeps ticking while the skill is
        // sealed.
        DisasterManifestedHandler.onTick(instance, player);

        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return;
        }

        // Applied every tick so healing between per-second updates cannot lift health above 80% at
        // critical mass.
        enforceCriticalMassHealthCap(instance, player);

        if (player.tickCount % 20 != 0) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long currentTick = player.level().getGameTime();

        // Health zones are checked before hostiles and combat time, so their pressure is already
        // counted when stages are refreshed below.
        updateHealthThresholdPressure(instance, player);

        int hostileCount = countHostileEnemies(player);

        // Fewer than three targeting mobs neither adds pressure nor marks combat.
        if (hostileCount >= 3) {
            markCombat(instance, player);

            double hostilePressure = SURROUNDED_BASE_PRESSURE
                    + (Math.max(0, hostileCount - 3) * SURROUNDED_EXTRA_PRESSURE);

            hostilePressure = Math.min(SURROUNDED_MAX_PRESSURE, hostilePressure);
            addPressure(instance, hostilePressure);
        }

        // A missing key reads as 0, which is treated as never having been in combat.
        long lastCombatTick = tag.getLong(LAST_COMBAT_TICK_TAG);
        // The markCombat call above uses the same game time, so being surrounded keeps this true
        // for the current second.
        boolean inCombat = lastCombatTick > 0L && currentTick - lastCombatTick <= COMBAT_TIMEOUT_TICKS;

        int combatSeconds = tag.getInt(COMBAT_SECONDS_TAG);

        // The counter grows once per second of unbroken combat and drops to 0 the first second out
        // of it; the 0.25 gain starts on the tenth such second.
        if (inCombat) {
            combatSeconds++;

            if (combatSeconds >= SUSTAINED_COMBAT_START_SECONDS) {
                addPressure(instance, SUSTAINED_COMBAT_PRESSURE);
            }
        } else {
            combatSeconds = 0;
        }

        tag.putInt(COMBAT_SECONDS_TAG, combatSeconds);

        // Decay needs manifestation inactive, 200 ticks since the last combat and pressure above
        // 0; at 1 per second a full 100 takes 100 seconds to drain.
        if (!DisasterManifestedHandler.isActive(instance)
                && !inCombat
                && lastCombatTick > 0L
                && currentTick - lastCombatTick >= PRESSURE_DECAY_DELAY_TICKS
                && getPressure(instance) > MIN_PRESSURE) {
            removePressure(instance, PRESSURE_DECAY_PER_SECOND);
        }

        // These four run after all of this second's gains and losses, so stress, modifiers and
        // messages all see the same final pressure.
        updateCriticalStress(instance, player);
        updateAppliedStage(instance, player);
        announceStageChange(instance, player);
        displayPressureChange(instance, player);

        // Marked dirty every second because the combat counter and health zone are written whether
        // or not pressure changed.
        instance.markDirty();
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean conqueredEnd) {
        if (!conqueredEnd && DisasterManifestedHandler.isActive(instance)) {
            DisasterManifestedHandler.forceEnd(instance, player, true);
        }

        super.onRespawn(instance, player, conqueredEnd);
        clearCalamityState(instance, player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        removePressureVesselModifiers(entity);
        CalamitousBlowHandler.clearChargeState(instance);
        DisasterManifestedHandler.clearState(instance);
        super.onForgetSkill(instance, entity);
    }

    /**
     * A missing key reads 0, and clamping on read means callers never see a stored value outside
     * 0..100.
     */
    public static double getPressure(ManasSkillInstance instance) {
        return Mth.clamp(instance.getOrCreateTag().getDouble(PRESSURE_TAG), MIN_PRESSURE, MAX_PRESSURE);
    }

    public static int getCriticalStressLevel(ManasSkillInstance instance) {
        return Mth.clamp(instance.getOrCreateTag().getInt(CRITICAL_STRESS_LEVEL_TAG), 0, MAX_CRITICAL_STRESS_LEVEL);
    }

    /**
     * Removal skips the seal and manifestation checks that addPressure applies, so stored pressure
     * can be spent while gain is blocked.
     */
    static void consumePressure(ManasSkillInstance instance, double amount) {
        removePressure(instance, amount);
    }

    /**
     * Adds pressure without the seal and manifestation checks in addPressure; non-positive amounts
     * are ignored, and anything past 100 is lost to the clamp.
     */
    public static void restoreStoredPressure(ManasSkillInstance instance, double amount) {
        if (amount <= 0D) {
            return;
        }

        setPressure(instance, getPressure(instance) + amount);
    }

    /**
     * Common path for every gain from combat; gains are dropped while sealed or while
     * manifestation blocks them, and any amount past 100 is cut by the clamp.
     */
    private static void addPressure(ManasSkillInstance instance, double amount) {
        if (amount <= 0D) {
            return;
        }

        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return;
        }

        if (DisasterManifestedHandler.blocksPressureGeneration(instance)) {
            return;
        }

        setPressure(instance, getPressure(instance) + amount);
    }

    private static void removePressure(ManasSkillInstance instance, double amount) {
        if (amount <= 0D) {
            return;
        }

        setPressure(instance, getPressure(instance) - amount);
    }

    /**
     * Writes and marks dirty only when the clamped value differs from the stored one by at least
     * 0.0001, so repeated gains at the cap cause no sync.
     */
    private static void setPressure(ManasSkillInstance instance, double pressure) {
        double clampedPressure = Mth.clamp(pressure, MIN_PRESSURE, MAX_PRESSURE);
        CompoundTag tag = instance.getOrCreateTag();

        double oldPressure = tag.getDouble(PRESSURE_TAG);

        if (Math.abs(oldPressure - clampedPressure) < 0.0001D) {
            return;
        }

        tag.putDouble(PRESSURE_TAG, clampedPressure);
        instance.markDirty();
    }

    /**
     * Stores game time, not tickCount, which is what onTick compares against the timeout and decay
     * delay.
     */
    private static void markCombat(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putLong(LAST_COMBAT_TICK_TAG, entity.level().getGameTime());
        instance.markDirty();
    }

    /**
     * Health is split into zones 0 (above 75%) to 3 (25% or less); only a move to a higher zone
     * adds pressure.
     */
    private static void updateHealthThresholdPressure(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();

        double healthPercentage = entity.getHealth() / Math.max(1.0F, entity.getMaxHealth());

        int currentZone;

        if (healthPercentage <= 0.25D) {
            currentZone = 3;
        } else if (healthPercentage <= 0.50D) {
            currentZone = 2;
        } else if (healthPercentage <= 0.75D) {
            currentZone = 1;
        } else {
            currentZone = 0;
        }

        // The first call only records the zone, so a player who starts at low health gains nothing
        // from it.
        if (!tag.contains(HEALTH_ZONE_TAG)) {
            tag.putInt(HEALTH_ZONE_TAG, currentZone);
            return;
        }

        int previousZone = tag.getInt(HEALTH_ZONE_TAG);

        // Every zone crossed in one second is paid for: dropping from 80% to 20% passes zones 1, 2
        // and 3 and adds 3 + 5 + 8 = 16. Healing lowers the stored zone without removing pressure,
        // so falling again pays again.
        if (currentZone > previousZone) {
            for (int zone = previousZone + 1; zone <= currentZone; zone++) {
                switch (zone) {
                    case 1 -> addPressure(instance, LOW_HEALTH_75_PRESSURE);
                    case 2 -> addPressure(instance, LOW_HEALTH_50_PRESSURE);
                    case 3 -> addPressure(instance, LOW_HEALTH_25_PRESSURE);
                    default -> {
                    }
                }
            }
        }

        tag.putInt(HEALTH_ZONE_TAG, currentZone);
    }

    /**
     * Counts living mobs whose current target is this player inside the player's bounding box
     * grown by 12 blocks on each side.
     */
    private static int countHostileEnemies(ServerPlayer player) {
        List<Mob> hostileMobs = player.level().getEntitiesOfClass(
                Mob.class,
                player.getBoundingBox().inflate(12.0D),
                mob -> mob.isAlive() && mob.getTarget() == player
        );

        return hostileMobs.size();
    }

    /**
     * Below critical mass both the tick count and the level reset to 0, so stress restarts from
     * zero after any dip under 100.
     */
    private static void updateCriticalStress(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        double pressure = getPressure(instance);

        if (pressure < CRITICAL_MASS_THRESHOLD) {
            tag.putInt(CRITICAL_STRESS_TICKS_TAG, 0);
            tag.putInt(CRITICAL_STRESS_LEVEL_TAG, 0);
            return;
        }

        // Adds 20 because this runs once per second from onTick; after 400 ticks at the cap, 400 /
        // 400 gives level 1.
        int criticalTicks = tag.getInt(CRITICAL_STRESS_TICKS_TAG) + 20;
        int previousLevel = tag.getInt(CRITICAL_STRESS_LEVEL_TAG);
        int newLevel = Math.min(MAX_CRITICAL_STRESS_LEVEL, criticalTicks / CRITICAL_STRESS_INTERVAL_TICKS);

        tag.putInt(CRITICAL_STRESS_TICKS_TAG, criticalTicks);
        tag.putInt(CRITICAL_STRESS_LEVEL_TAG, newLevel);

        // The message appears only when the level rises and the skill is in a slot; the level is
        // still stored either way.
        if (newLevel > previousLevel && ModSkillsSlotHelper.isCalamityInSlot(player, instance)) {
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.calamity.critical_stress", newLevel * 5)
                            .withStyle(ChatFormatting.DARK_RED),
                    true
            );
        }
    }

    /**
     * With 40 max health the cap is 32; health at or below it is untouched.
     */
    private static void enforceCriticalMassHealthCap(ManasSkillInstance instance, LivingEntity entity) {
        if (getPressure(instance) < CRITICAL_MASS_THRESHOLD) {
            return;
        }

        float maximumAllowedHealth = (float) (entity.getMaxHealth() * CRITICAL_MASS_HEALTH_CAP);

        if (entity.getHealth() > maximumAllowedHealth) {
            entity.setHealth(maximumAllowedHealth);
        }
    }

    /**
     * Nothing happens at 1 health or less, and the result never drops below 1, so recoil alone
     * cannot kill the holder.
     */
    private static void applyCriticalStressRecoil(ManasSkillInstance instance, LivingEntity entity, float outgoingDamage) {
        if (outgoingDamage <= 0.0F || entity.getHealth() <= 1.0F) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The guard flag is set around the health change so the damage handlers skip pressure gain
        // meanwhile, and cleared afterwards.
        tag.putBoolean(RECOIL_GUARD_TAG, true);

        // For 200 outgoing damage on 40 max health, 5% of the hit is 10 but the cap is 2, so 2
        // health is taken.
        double calculatedRecoil = outgoingDamage * RECOIL_DAMAGE_PERCENTAGE;
        double maximumRecoil = entity.getMaxHealth() * MAX_RECOIL_HEALTH_PERCENTAGE;
        float recoil = (float) Math.min(calculatedRecoil, maximumRecoil);

        float remainingHealth = Math.max(1.0F, entity.getHealth() - recoil);
        entity.setHealth(remainingHealth);

        tag.putBoolean(RECOIL_GUARD_TAG, false);
        instance.markDirty();
    }

    private static boolean isApplyingRecoil(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(RECOIL_GUARD_TAG);
    }

    /**
     * Checks from the highest threshold down, so each pressure maps to exactly one stage between 0
     * and 4.
     */
    private static int getPressureStage(double pressure) {
        if (pressure >= CRITICAL_MASS_THRESHOLD) {
            return 4;
        }

        if (pressure >= OVERLOAD_THRESHOLD) {
            return 3;
        }

        if (pressure >= DISTORTION_THRESHOLD) {
            return 2;
        }

        if (pressure >= AGITATION_THRESHOLD) {
            return 1;
        }

        return 0;
    }

    private static double getStageDamageBonus(int stage) {
        return switch (stage) {
            case 1 -> AGITATION_DAMAGE_BONUS;
            case 2 -> DISTORTION_DAMAGE_BONUS;
            case 3 -> OVERLOAD_DAMAGE_BONUS;
            case 4 -> CRITICAL_MASS_DAMAGE_BONUS;
            default -> 0.0D;
        };
    }

    private static double getIncomingDamageReduction(int stage) {
        return switch (stage) {
            case 3 -> OVERLOAD_DAMAGE_REDUCTION;
            case 4 -> CRITICAL_MASS_DAMAGE_REDUCTION;
            default -> 0.0D;
        };
    }

    /**
     * The applied stage in the tag reads 0 when missing, which matches a player with no modifiers.
     */
    private static void updateAppliedStage(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int currentStage = getPressureStage(getPressure(instance));
        int appliedStage = tag.getInt(APPLIED_STAGE_TAG);
        AttributeInstance movementSpeed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        // Movement speed serves as the marker because every stage from 1 gives it a non-zero
        // modifier; stage 0 has none, so it counts as present.
        boolean modifiersPresent = currentStage == 0
                || movementSpeed == null
                || movementSpeed.hasModifier(MOVEMENT_SPEED_MODIFIER);

        // Modifiers are rebuilt only when the stage changes or the transient modifiers are
        // missing, so they are not re-added every second.
        if (currentStage == appliedStage && modifiersPresent) {
            return;
        }

        applyPressureVesselModifiers(entity, currentStage);
        tag.putInt(APPLIED_STAGE_TAG, currentStage);
        instance.markDirty();
    }

    private static void applyPressureVesselModifiers(LivingEntity entity, int stage) {
        // Everything is removed first so falling to a lower stage also drops modifiers that stage
        // lacks, such as reach below stage 3.
        removePressureVesselModifiers(entity);

        double movementSpeed = 0.0D;
        double attackSpeed = 0.0D;
        double knockbackResistance = 0.0D;
        double attackReach = 0.0D;

        switch (stage) {
            case 1 -> {
                movementSpeed = 0.05D;
                attackSpeed = 0.05D;
            }
            case 2 -> {
                movementSpeed = 0.10D;
                attackSpeed = 0.10D;
                knockbackResistance = 0.25D;
            }
            case 3 -> {
                movementSpeed = 0.15D;
                attackSpeed = 0.15D;
                knockbackResistance = 0.50D;
                attackReach = 1.0D;
            }
            case 4 -> {
                movementSpeed = 0.20D;
                attackSpeed = 0.20D;
                knockbackResistance = 0.75D;
                attackReach = 1.5D;
            }
            default -> {
            }
        }

        // Zero amounts are skipped in addModifier, so stage 0 ends with no modifiers;
        // ADD_MULTIPLIED_TOTAL with 0.20 scales the final speed by 1.2.
        addModifier(entity, Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED_MODIFIER, movementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(entity, Attributes.ATTACK_SPEED, ATTACK_SPEED_MODIFIER, attackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(entity, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_RESISTANCE_MODIFIER, knockbackResistance, AttributeModifier.Operation.ADD_VALUE);
        addModifier(entity, Attributes.ENTITY_INTERACTION_RANGE, ATTACK_REACH_MODIFIER, attackReach, AttributeModifier.Operation.ADD_VALUE);

        // The regeneration penalty is added only at critical mass and is removed with the rest
        // once pressure falls below 100.
        if (stage >= 4) {
            addModifier(entity, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, SHP_REGEN_MODIFIER, CRITICAL_MASS_REGEN_PENALTY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MP_REGEN_MODIFIER, CRITICAL_MASS_REGEN_PENALTY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addModifier(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AP_REGEN_MODIFIER, CRITICAL_MASS_REGEN_PENALTY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
    }

    private static void removePressureVesselModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED_MODIFIER);
        removeModifier(entity, Attributes.ATTACK_SPEED, ATTACK_SPEED_MODIFIER);
        removeModifier(entity, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_RESISTANCE_MODIFIER);
        removeModifier(entity, Attributes.ENTITY_INTERACTION_RANGE, ATTACK_REACH_MODIFIER);
        removeModifier(entity, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, SHP_REGEN_MODIFIER);
        removeModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MP_REGEN_MODIFIER);
        removeModifier(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AP_REGEN_MODIFIER);
    }

    private static void addModifier(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation modifierId,
            double amount,
            AttributeModifier.Operation operation
    ) {
        // Amounts near zero add nothing, which keeps a removed modifier removed instead of
        // replacing it with a zero one.
        if (Math.abs(amount) < 0.0001D) {
            return;
        }

        AttributeInstance attributeInstance = entity.getAttribute(attribute);

        if (attributeInstance == null) {
            return;
        }

        // Removing the id first lets the same id be re-added with a new amount.
        attributeInstance.removeModifier(modifierId);
        attributeInstance.addTransientModifier(new AttributeModifier(modifierId, amount, operation));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation modifierId) {
        AttributeInstance attributeInstance = entity.getAttribute(attribute);

        if (attributeInstance != null) {
            attributeInstance.removeModifier(modifierId);
        }
    }

    /**
     * The announced stage is stored even when the skill is not slotted, so a change made while
     * unslotted is not shown later.
     */
    private static void announceStageChange(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        int currentStage = getPressureStage(getPressure(instance));
        int previousStage = tag.getInt(LAST_ANNOUNCED_STAGE_TAG);

        if (currentStage == previousStage) {
            return;
        }

        tag.putInt(LAST_ANNOUNCED_STAGE_TAG, currentStage);

        if (!ModSkillsSlotHelper.isCalamityInSlot(player, instance)) {
            return;
        }

        player.displayClientMessage(
                Component.translatable(getStageTranslationKey(currentStage))
                        .withStyle(getStageColor(currentStage)),
                true
        );
    }

    /**
     * A missing last-displayed value counts as 0, so the first second with any pressure of 0.5 or
     * more is shown as a rise.
     */
    private static void displayPressureChange(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        double currentPressure = getPressure(instance);
        double previousPressure = tag.contains(LAST_DISPLAYED_PRESSURE_TAG)
                ? tag.getDouble(LAST_DISPLAYED_PRESSURE_TAG)
                : 0.0D;

        // Values are compared after rounding: 12.4 to 12.6 shows 13, while 12.1 to 12.4 shows
        // nothing.
        int currentDisplay = (int) Math.round(currentPressure);
        int previousDisplay = (int) Math.round(previousPressure);

        // The raw value is stored every second, so slow drift is measured from the last check, not
        // from the last shown number.
        tag.putDouble(LAST_DISPLAYED_PRESSURE_TAG, currentPressure);

        if (currentDisplay == previousDisplay || !ModSkillsSlotHelper.isCalamityInSlot(player, instance)) {
            return;
        }

        // The arrow comes from the raw values, so it matches the direction of change even when the
        // rounded numbers differ by only one.
        String direction = currentPressure > previousPressure ? "↑" : "↓";
        int stage = getPressureStage(currentPressure);

        player.displayClientMessage(
                Component.translatable(
                        "tensura_lower.skill.calamity.pressure",
                        currentDisplay,
                        Component.translatable(getStageTranslationKey(stage)),
                        direction
                ).withStyle(getStageColor(stage)),
                true
        );
    }

    /**
     * Stage 0 and any unknown stage fall back to the dormant key.
     */
    private static String getStageTranslationKey(int stage) {
        return switch (stage) {
            case 1 -> "tensura_lower.skill.calamity.stage.agitation";
            case 2 -> "tensura_lower.skill.calamity.stage.distortion";
            case 3 -> "tensura_lower.skill.calamity.stage.overload";
            case 4 -> "tensura_lower.skill.calamity.stage.critical_mass";
            default -> "tensura_lower.skill.calamity.stage.dormant";
        };
    }

    private static ChatFormatting getStageColor(int stage) {
        return switch (stage) {
            case 1 -> ChatFormatting.GOLD;
            case 2 -> ChatFormatting.RED;
            case 3 -> ChatFormatting.DARK_RED;
            case 4 -> ChatFormatting.DARK_PURPLE;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * Removes the attribute modifiers, both handlers' state and every tag key this class writes,
     * leaving the next life at zero pressure.
     */
    private static void clearCalamityState(ManasSkillInstance instance, LivingEntity entity) {
        removePressureVesselModifiers(entity);
        CalamitousBlowHandler.clearChargeState(instance);
        DisasterManifestedHandler.clearState(instance);

        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(PRESSURE_TAG);
        tag.remove(LAST_COMBAT_TICK_TAG);
        tag.remove(COMBAT_SECONDS_TAG);
        tag.remove(HEALTH_ZONE_TAG);
        tag.remove(CRITICAL_STRESS_TICKS_TAG);
        tag.remove(CRITICAL_STRESS_LEVEL_TAG);
        tag.remove(RECOIL_GUARD_TAG);
        tag.remove(LAST_DISPLAYED_PRESSURE_TAG);
        tag.remove(LAST_ANNOUNCED_STAGE_TAG);
        tag.remove(APPLIED_STAGE_TAG);

        instance.markDirty();
    }

    /**
     * Wraps the slot check so messages show only when this instance's skill is a CalamitySkill
     * placed in a slot.
     */
    private static final class ModSkillsSlotHelper {
        private static boolean isCalamityInSlot(ServerPlayer player, ManasSkillInstance instance) {
            return instance.getSkill() instanceof CalamitySkill calamitySkill
                    && calamitySkill.isInSlot(player, instance);
        }
    }
}
