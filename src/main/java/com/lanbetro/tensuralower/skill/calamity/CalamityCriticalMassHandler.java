/*
 * Tracks the Calamity skill's critical-mass state for a server player, keeping all of it in the
 * skill instance's tag. preTick first counts down the sacrifice invulnerability. While sealed, it
 * holds pressure at zero, clears stress, restores regeneration, strips the modifiers and counts
 * the seal down, then returns true; otherwise it updates regeneration suppression and returns
 * false. postTick runs the suppression update again. tryCalamitySacrifice spends a one-time
 * sacrifice at critical pressure to reset and seal the skill, and resetForNewLife clears every
 * flag this class owns.
 */
package com.lanbetro.tensuralower.skill.calamity;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.deeprecovery.DeepRecoverySkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class CalamityCriticalMassHandler {
    /**
     * Reaching 100 starts suppression, which holds until pressure drops below 95, so the state
     * doesn't flicker around one threshold. For example, pressure falling from 100 to 97 stays
     * suppressed, and 94 restores.
     */
    private static final double CRITICAL_MASS_PRESSURE = 100.0D;
    private static final double REGEN_RESTORE_PRESSURE = 95.0D;
    /**
     * Minimum game ticks between two pressure grants from the same effect id.
     */
    private static final int EFFECT_PRESSURE_COOLDOWN_TICKS = 100;
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second.
     */
    private static final int CALAMITY_SEAL_TICKS = 600;
    private static final int SACRIFICE_INVULNERABILITY_TICKS = 40;
    /**
     * Fraction of max health the sacrifice sets health to, floored at 1.
     */
    private static final double SACRIFICE_HEALTH_PERCENTAGE = 0.6D;

    /**
     * These pressure, stress, display and stage keys are only zeroed here, on seal, sacrifice and
     * new life.
     */
    private static final String PRESSURE_TAG = "CalamityPressure";
    private static final String CRITICAL_STRESS_TICKS_TAG = "CalamityCriticalStressTicks";
    private static final String CRITICAL_STRESS_LEVEL_TAG = "CalamityCriticalStressLevel";
    private static final String LAST_DISPLAYED_PRESSURE_TAG = "CalamityLastDisplayedPressure";
    private static final String LAST_ANNOUNCED_STAGE_TAG = "CalamityLastAnnouncedStage";
    private static final String APPLIED_STAGE_TAG = "CalamityAppliedStage";

    /**
     * A flag plus a snapshot of which advanced regeneration skills were toggled on when
     * suppression began, so only those get switched back on.
     */
    private static final String ADVANCED_REGEN_SUPPRESSED_TAG = "CalamityAdvancedRegenSuppressed";
    private static final String ULTRASPEED_WAS_ACTIVE_TAG = "CalamityUltraspeedWasActive";
    private static final String INFINITE_WAS_ACTIVE_TAG = "CalamityInfiniteWasActive";

    /**
     * Compound mapping an effect id string to the game tick when it last counted for pressure.
     */
    private static final String EFFECT_COOLDOWNS_TAG = "CalamityEffectPressureCooldowns";
    private static final String SACRIFICE_USED_TAG = "CalamitySacrificeUsed";
    private static final String SEAL_TICKS_TAG = "CalamitySealTicks";
    private static final String SACRIFICE_INVULNERABILITY_TAG = "CalamitySacrificeInvulnerability";

    /**
     * This class only removes modifiers, so the removal affects only modifiers added under exactly
     * these ids.
     */
    private static final ResourceLocation MOVEMENT_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_movement_speed");
    private static final ResourceLocation ATTACK_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_attack_speed");
    private static final ResourceLocation KNOCKBACK_RESISTANCE_MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_knockback_resistance");
    private static final ResourceLocation ATTACK_REACH_MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_attack_reach");

    private static final ResourceLocation SHP_REGEN_MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_spiritual_health_regeneration");
    private static final ResourceLocation MP_REGEN_MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_magicule_regeneration");
    private static final ResourceLocation AP_REGEN_MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_aura_regeneration");

    private CalamityCriticalMassHandler() {
    }

    /**
     * Invulnerability is ticked before the seal check, so it runs down on every call whether
     * sealed or not.
     */
    public static boolean preTick(ManasSkillInstance calamityInstance, ServerPlayer player) {
        tickSacrificeInvulnerability(calamityInstance);

        if (isSealed(calamityInstance)) {
            // Zeroing on every sealed tick wipes any pressure added while sealed.
            forcePressureToZero(calamityInstance);
            resetCriticalStress(calamityInstance);
            restoreAdvancedRegeneration(calamityInstance, player, true);
            removePressureVesselModifiers(player);
            // The seal countdown runs last, so the tick on which it expires still gets the full
            // reset above.
            tickSeal(calamityInstance, player);
            return true;
        }

        updateAdvancedRegenerationState(calamityInstance, player);
        return false;
    }

    public static void postTick(ManasSkillInstance calamityInstance, ServerPlayer player) {
        // Repeats the suppression check so a pressure change made during the tick takes effect in
        // the same tick.
        updateAdvancedRegenerationState(calamityInstance, player);
    }

    public static boolean isSealed(ManasSkillInstance calamityInstance) {
        // A missing key reads as 0, so an instance that was never sealed counts as unsealed.
        return calamityInstance.getOrCreateTag().getInt(SEAL_TICKS_TAG) > 0;
    }

    public static boolean isSacrificeInvulnerable(ManasSkillInstance calamityInstance) {
        return calamityInstance.getOrCreateTag().getInt(SACRIFICE_INVULNERABILITY_TAG) > 0;
    }

    /**
     * Queryable from any living entity. Returns false with no Calamity skill, when mastered, or
     * when sealed; otherwise true at 100 or more. Between 95 and 100 it is true only if
     * suppression already started: pressure 97 with the flag set gives true, and 97 without it
     * gives false.
     */
    public static boolean isAdvancedRecoverySuppressed(LivingEntity entity) {
        Optional<ManasSkillInstance> optionalCalamity = SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.CALAMITY.get());
        if (optionalCalamity.isEmpty()) {
            return false;
        }

        ManasSkillInstance calamityInstance = optionalCalamity.get();
        if (calamityInstance.isMastered(entity)) {
            return false;
        }

        if (isSealed(calamityInstance)) {
            return false;
        }

        double pressure = CalamitySkill.getPressure(calamityInstance);
        if (pressure >= CRITICAL_MASS_PRESSURE) {
            return true;
        }

        return pressure >= REGEN_RESTORE_PRESSURE
                && calamityInstance.getOrCreateTag().getBoolean(ADVANCED_REGEN_SUPPRESSED_TAG);
    }

    /**
     * Gates harmful effects into pressure per effect id and records the grant tick on success. For
     * example, if an effect counted at tick 1000, tick 1050 gives elapsed 50 and returns false,
     * while tick 1100 gives 100, returns true and stores 1100.
     */
    public static boolean shouldGeneratePressureFromEffect(ManasSkillInstance calamityInstance, ServerPlayer player, MobEffectInstance effect) {
        if (isSealed(calamityInstance)) {
            return false;
        }

        if (effect == null || ((MobEffect) effect.getEffect().value()).getCategory() != MobEffectCategory.HARMFUL) {
            return false;
        }

        if (isDeepRecoverySelfEffect(player, effect)) {
            return false;
        }

        ResourceLocation effectId = BuiltInRegistries.MOB_EFFECT.getKey((MobEffect) effect.getEffect().value());
        if (effectId == null) {
            return false;
        }

        CompoundTag calamityTag = calamityInstance.getOrCreateTag();
        CompoundTag cooldownTag = calamityTag.getCompound(EFFECT_COOLDOWNS_TAG);
        String effectKey = effectId.toString();
        long currentTick = player.level().getGameTime();
        long previousTick = cooldownTag.getLong(effectKey);

        // A stored 0 means never recorded. A negative elapsed, from game time moving backwards, is
        // not treated as cooldown.
        if (previousTick > 0L) {
            long elapsed = currentTick - previousTick;
            if (elapsed >= 0L && elapsed < EFFECT_PRESSURE_COOLDOWN_TICKS) {
                return false;
            }
        }

        cooldownTag.putLong(effectKey, currentTick);
        // The compound is put back so that a newly created, previously absent compound is actually
        // stored in the tag.
        calamityTag.put(EFFECT_COOLDOWNS_TAG, cooldownTag);
        calamityInstance.markDirty();
        return true;
    }

    /**
     * Only True Blindness and Movement Interference are excluded, and only while the player's Deep
     * Recovery instance reports it is recovering.
     */
    private static boolean isDeepRecoverySelfEffect(ServerPlayer player, MobEffectInstance effect) {
        Optional<ManasSkillInstance> optionalRecovery = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DEEP_RECOVERY.get());
        if (optionalRecovery.isEmpty() || !DeepRecoverySkill.isRecovering(optionalRecovery.get())) {
            return false;
        }

        MobEffect effectType = effect.getEffect().value();
        Holder<MobEffect> trueBlindness = TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS);
        Holder<MobEffect> movementInterference = TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE);

        return effectType == trueBlindness.value() || effectType == movementInterference.value();
    }

    /**
     * Refuses if the sacrifice was already spent, if sealed, or if pressure is under 100.
     * Otherwise it resets pressure, seals for 600 ticks, grants 40 invulnerability ticks and sets
     * health to 60% of max, with a floor of 1: max 20 gives 12, and max 1 gives 0.6, which becomes
     * 1.
     */
    public static boolean tryCalamitySacrifice(ManasSkillInstance calamityInstance, ServerPlayer player) {
        CompoundTag tag = calamityInstance.getOrCreateTag();

        if (tag.getBoolean(SACRIFICE_USED_TAG)) {
            return false;
        }

        if (isSealed(calamityInstance)) {
            return false;
        }

        if (CalamitySkill.getPressure(calamityInstance) < CRITICAL_MASS_PRESSURE) {
            return false;
        }

        // The used flag is set before anything else, and only resetForNewLife clears it.
        tag.putBoolean(SACRIFICE_USED_TAG, true);

        forcePressureToZero(calamityInstance);
        resetCriticalStress(calamityInstance);

        tag.putInt(SEAL_TICKS_TAG, CALAMITY_SEAL_TICKS);
        tag.putInt(SACRIFICE_INVULNERABILITY_TAG, SACRIFICE_INVULNERABILITY_TICKS);

        // Silent restore, so the sacrifice message is the only one shown.
        restoreAdvancedRegeneration(calamityInstance, player, true);
        removePressureVesselModifiers(player);

        float restoredHealth = (float) (player.getMaxHealth() * SACRIFICE_HEALTH_PERCENTAGE);
        player.setHealth(Math.max(1.0F, restoredHealth));

        // Clears fire, stored fall distance and velocity so that no lingering damage follows the
        // rescue.
        player.clearFire();
        player.fallDistance = 0.0F;
        player.setDeltaMovement(Vec3.ZERO);

        playSacrificeEffect(player);

        player.displayClientMessage(
                Component.translatable("tensura_lower.skill.calamity.sacrifice")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                true
        );

        calamityInstance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        return true;
    }

    public static void resetForNewLife(ManasSkillInstance calamityInstance, ServerPlayer player) {
        // Must run before the tag removals below, because the restore reads the snapshot flags
        // that those removals delete.
        restoreAdvancedRegeneration(calamityInstance, player, true);

        forcePressureToZero(calamityInstance);
        resetCriticalStress(calamityInstance);
        removePressureVesselModifiers(player);

        CompoundTag tag = calamityInstance.getOrCreateTag();
        tag.remove(ADVANCED_REGEN_SUPPRESSED_TAG);
        tag.remove(ULTRASPEED_WAS_ACTIVE_TAG);
        tag.remove(INFINITE_WAS_ACTIVE_TAG);
        tag.remove(EFFECT_COOLDOWNS_TAG);
        tag.remove(SACRIFICE_USED_TAG);
        tag.remove(SEAL_TICKS_TAG);
        tag.remove(SACRIFICE_INVULNERABILITY_TAG);

        calamityInstance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Mastery lifts any suppression. At 100 or above, the first call snapshots the toggles, sets
     * the flag and messages the player. Between 95 and 100 an existing suppression holds, and
     * below 95 it is restored with a message.
     */
    private static void updateAdvancedRegenerationState(ManasSkillInstance calamityInstance, ServerPlayer player) {
        CompoundTag tag = calamityInstance.getOrCreateTag();
        double pressure = CalamitySkill.getPressure(calamityInstance);
        boolean currentlySuppressed = tag.getBoolean(ADVANCED_REGEN_SUPPRESSED_TAG);

        if (calamityInstance.isMastered(player)) {
            if (currentlySuppressed) {
                restoreAdvancedRegeneration(calamityInstance, player, false);
            }
            return;
        }

        if (pressure >= CRITICAL_MASS_PRESSURE) {
            if (!currentlySuppressed) {
                // The snapshot is taken before forcing the skills off, so it records the player's
                // own choice.
                boolean ultraspeedWasActive = isSkillToggled(player, ExtraSkills.ULTRASPEED_REGENERATION.get());
                boolean infiniteWasActive = isSkillToggled(player, ExtraSkills.INFINITE_REGENERATION.get());

                tag.putBoolean(ULTRASPEED_WAS_ACTIVE_TAG, ultraspeedWasActive);
                tag.putBoolean(INFINITE_WAS_ACTIVE_TAG, infiniteWasActive);
                tag.putBoolean(ADVANCED_REGEN_SUPPRESSED_TAG, true);

                player.displayClientMessage(
                        Component.translatable("tensura_lower.skill.calamity.regeneration_suppressed")
                                .withStyle(ChatFormatting.DARK_RED),
                        true
                );

                calamityInstance.markDirty();
            }

            // The skills are forced off on every call, so re-toggling them during suppression is
            // undone by the next tick.
            forceSkillOff(player, ExtraSkills.ULTRASPEED_REGENERATION.get());
            forceSkillOff(player, ExtraSkills.INFINITE_REGENERATION.get());
            return;
        }

        if (currentlySuppressed && pressure >= REGEN_RESTORE_PRESSURE) {
            forceSkillOff(player, ExtraSkills.ULTRASPEED_REGENERATION.get());
            forceSkillOff(player, ExtraSkills.INFINITE_REGENERATION.get());
            return;
        }

        if (currentlySuppressed) {
            restoreAdvancedRegeneration(calamityInstance, player, false);
        }
    }

    private static boolean isSkillToggled(ServerPlayer player, ManasSkill skill) {
        // False when the player lacks the skill.
        return SkillAPI.getSkillsFrom(player).getSkill(skill).map(ManasSkillInstance::isToggled).orElse(false);
    }

    private static void forceSkillOff(ServerPlayer player, ManasSkill skill) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill(skill);
        if (optional.isEmpty()) {
            return;
        }

        ManasSkillInstance instance = optional.get();
        if (!instance.isToggled()) {
            return;
        }

        instance.setToggled(false);
        instance.onToggleOff(player);
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Returns true if the skill is already on or turning it on succeeds. Returns false if it is
     * missing, cannot be toggled, or fails the activation check with argument 0. Callers here
     * ignore the result.
     */
    private static boolean tryRestoreSkill(ServerPlayer player, ManasSkill skill) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(player).getSkill(skill);
        if (optional.isEmpty()) {
            return false;
        }

        ManasSkillInstance instance = optional.get();
        if (instance.isToggled()) {
            return true;
        }

        if (!instance.canBeToggled(player)) {
            return false;
        }

        if (!instance.canActivateSkill(player, 0)) {
            return false;
        }

        instance.setToggled(true);
        instance.onToggleOn(player);
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        return true;
    }

    /**
     * No-op unless suppression is flagged. Only skills the snapshot recorded as on are retried,
     * and the flag is cleared even if a retry fails. silent hides the restore message.
     */
    private static void restoreAdvancedRegeneration(ManasSkillInstance calamityInstance, ServerPlayer player, boolean silent) {
        CompoundTag tag = calamityInstance.getOrCreateTag();

        if (!tag.getBoolean(ADVANCED_REGEN_SUPPRESSED_TAG)) {
            return;
        }

        boolean ultraspeedWasActive = tag.getBoolean(ULTRASPEED_WAS_ACTIVE_TAG);
        boolean infiniteWasActive = tag.getBoolean(INFINITE_WAS_ACTIVE_TAG);

        if (ultraspeedWasActive) {
            tryRestoreSkill(player, ExtraSkills.ULTRASPEED_REGENERATION.get());
        }

        if (infiniteWasActive) {
            tryRestoreSkill(player, ExtraSkills.INFINITE_REGENERATION.get());
        }

        tag.putBoolean(ADVANCED_REGEN_SUPPRESSED_TAG, false);
        tag.remove(ULTRASPEED_WAS_ACTIVE_TAG);
        tag.remove(INFINITE_WAS_ACTIVE_TAG);

        calamityInstance.markDirty();

        if (!silent) {
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.calamity.regeneration_restored")
                            .withStyle(ChatFormatting.GREEN),
                    true
            );
        }
    }

    /**
     * Counts the seal down once per call and messages only when Calamity is in a slot.
     */
    private static void tickSeal(ManasSkillInstance calamityInstance, ServerPlayer player) {
        CompoundTag tag = calamityInstance.getOrCreateTag();
        int remainingTicks = tag.getInt(SEAL_TICKS_TAG);

        if (remainingTicks <= 0) {
            return;
        }

        // Every 20 player ticks it shows whole seconds rounded up: 600 ticks shows 30, 581 shows
        // 30, and 21 shows 2.
        if (player.tickCount % 20 == 0 && isCalamityInSlot(calamityInstance, player)) {
            int remainingSeconds = (int) Math.ceil(remainingTicks / 20.0D);
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.calamity.sealed", remainingSeconds)
                            .withStyle(ChatFormatting.DARK_RED),
                    true
            );
        }

        remainingTicks--;

        if (remainingTicks <= 0) {
            // Removing the key makes isSealed false from the next call on.
            tag.remove(SEAL_TICKS_TAG);

            if (isCalamityInSlot(calamityInstance, player)) {
                player.displayClientMessage(
                        Component.translatable("tensura_lower.skill.calamity.awakened")
                                .withStyle(ChatFormatting.RED),
                        true
                );
            }
        } else {
            tag.putInt(SEAL_TICKS_TAG, remainingTicks);
        }

        calamityInstance.markDirty();
    }

    /**
     * The same countdown as the seal, without messages: 40 calls take it to zero, then the key is
     * removed.
     */
    private static void tickSacrificeInvulnerability(ManasSkillInstance calamityInstance) {
        CompoundTag tag = calamityInstance.getOrCreateTag();
        int remainingTicks = tag.getInt(SACRIFICE_INVULNERABILITY_TAG);

        if (remainingTicks <= 0) {
            return;
        }

        remainingTicks--;

        if (remainingTicks <= 0) {
            tag.remove(SACRIFICE_INVULNERABILITY_TAG);
        } else {
            tag.putInt(SACRIFICE_INVULNERABILITY_TAG, remainingTicks);
        }

        calamityInstance.markDirty();
    }

    /**
     * The display and stage values are zeroed along with pressure.
     */
    private static void forcePressureToZero(ManasSkillInstance calamityInstance) {
        CompoundTag tag = calamityInstance.getOrCreateTag();
        tag.putDouble(PRESSURE_TAG, 0.0D);
        tag.putDouble(LAST_DISPLAYED_PRESSURE_TAG, 0.0D);
        tag.putInt(LAST_ANNOUNCED_STAGE_TAG, 0);
        tag.putInt(APPLIED_STAGE_TAG, 0);
        calamityInstance.markDirty();
    }

    private static void resetCriticalStress(ManasSkillInstance calamityInstance) {
        CompoundTag tag = calamityInstance.getOrCreateTag();
        tag.putInt(CRITICAL_STRESS_TICKS_TAG, 0);
        tag.putInt(CRITICAL_STRESS_LEVEL_TAG, 0);
        calamityInstance.markDirty();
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

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation modifierId) {
        // Null when the entity lacks the attribute, which is skipped.
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance != null) {
            attributeInstance.removeModifier(modifierId);
        }
    }

    private static boolean isCalamityInSlot(ManasSkillInstance instance, ServerPlayer player) {
        // False for an instance whose skill is not a CalamitySkill.
        if (instance.getSkill() instanceof CalamitySkill calamitySkill) {
            return calamitySkill.isInSlot(player, instance);
        }

        return false;
    }

    private static void playSacrificeEffect(ServerPlayer player) {
        // Sends 80 totem particles spread around mid-body height. It also plays the totem sound at
        // pitch 0.8, and the null player means no listener is excluded.
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(
                    ParticleTypes.TOTEM_OF_UNDYING,
                    player.getX(),
                    player.getY() + player.getBbHeight() * 0.5D,
                    player.getZ(),
                    80,
                    0.8D,
                    1.0D,
                    0.8D,
                    0.25D
            );

            level.playSound(
                    null,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    SoundEvents.TOTEM_USE,
                    SoundSource.PLAYERS,
                    1.0F,
                    0.8F
            );
        }
    }
}
