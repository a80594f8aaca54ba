/*
 * Drives a player skill that can take over a looked-at target for a time, set off a charged area
 * effect, give passive speed bonuses and stream a read-out of the target under the crosshair to
 * the client. The per-tick entry tickPlayer keeps the attribute modifiers and the analysis packets
 * current. useSoulConversation and the beginDistortion, tickDistortionCharge and releaseDistortion
 * sequence are the active uses; they share the skill instance's cooldown slots 0 and 1 and its NBT
 * tag. tickAffectedEntity steers mobs that carry this skill's mind control or disorientation. Mobs
 * taken over are tracked in a tag compound keyed by UUID string and time-stamped in game ticks, so
 * the oldest can be released when a cap is reached.
 */
package com.lanbetro.tensuralower.skill.tempter;

import com.google.gson.JsonObject;
import com.lanbetro.tensuralower.config.TempterConfig;
import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.network.TempterAnalysisPayload;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.boost.BoostEnergyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless holder of static helpers; all persistent state lives in the ManasSkillInstance tag, on
 * entity effects, or in TempterDomainHandler.
 */
public final class TempterHandler {
    /**
     * Held ticks after which charging feedback starts; a release below the full charge but at or
     * above this count reports a cancel, and a shorter tap stays silent.
     */
    private static final int DISTORTION_FEEDBACK_TICKS = 10;
    /**
     * Minimum analysis level that desire analysis raises the player to; it is a floor, not an
     * added bonus.
     */
    private static final int ANALYSIS_LEVEL = 2;

    /**
     * Boolean flags in the instance tag that keep the "charging" and "ready" messages from
     * repeating on every held tick of one charge.
     */
    private static final String CHARGE_READY_TAG = "LowerTempterChargeReady";
    private static final String CHARGE_STARTED_TAG = "LowerTempterChargeStarted";
    /**
     * Marks that the cooldown list has already been rebuilt to two slots, so ensureCooldowns can
     * return early.
     */
    private static final String COOLDOWNS_READY_TAG = "TensuraLowerTempterCooldownsV1";
    /**
     * Compound of controlled mobs: the key is the mob's UUID string and the value is the game time
     * at which control was applied.
     */
    private static final String CONTROLLED_MOBS_TAG = "TensuraLowerTempterControlledMobsV1";

    /**
     * Payload that tells the client to hide the analysis read-out.
     */
    private static final String CLEAR_ANALYSIS_JSON = "{\"active\":false}";

    /**
     * Fixed modifier ids let the same modifier be replaced or removed later instead of being
     * stacked each tick.
     */
    private static final ResourceLocation QUICK_MOVEMENT_ID = id("tempter_quick_witted_movement");
    private static final ResourceLocation QUICK_ATTACK_ID = id("tempter_quick_witted_attack");
    private static final ResourceLocation QUICK_CHANT_ID = id("tempter_quick_witted_chant");
    private static final ResourceLocation QUICK_DODGE_ID = id("tempter_quick_witted_dodge");
    private static final ResourceLocation ANALYSIS_LEVEL_ID = id("tempter_desire_analysis_level");
    private static final ResourceLocation ANALYSIS_DISTANCE_ID = id("tempter_desire_analysis_distance");

    private TempterHandler() {
    }

    /**
     * Null-safe check that is false whenever the skill is disabled in config, even if the entity
     * has learned it.
     */
    public static boolean hasTempter(LivingEntity entity) {
        return entity != null
                && UniqueSkillsConfig.TEMPTER_ENABLED.get()
                && SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.TEMPTER.get()).isPresent();
    }

    /**
     * Makes sure the cooldown list has one entry for each of the two modes: 0 for soul
     * conversation and 1 for distortion. An instance that cannot read slot 1 or lacks the ready
     * flag gets a fresh two-entry list; readable slots keep their value clamped to at least 0, and
     * slots that throw become 0. For example, a list that held only [12] becomes [12, 0].
     */
    public static void ensureCooldowns(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        boolean readable;
        // Probing slot 1 is how a short cooldown list is detected; any runtime exception from the
        // read counts as not readable.
        try {
            instance.getCoolDown(1);
            readable = true;
        } catch (RuntimeException ignored) {
            readable = false;
        }
        // Both conditions are needed: the flag alone may be stale if the list was replaced, and a
        // readable list alone may not yet have been normalised.
        if (readable && instance.getOrCreateTag().getBoolean(COOLDOWNS_READY_TAG)) {
            return;
        }
        List<Integer> cooldowns = new ArrayList<>(2);
        for (int mode = 0; mode < 2; mode++) {
            try {
                cooldowns.add(Math.max(0, instance.getCoolDown(mode)));
            } catch (RuntimeException ignored) {
                cooldowns.add(0);
            }
        }
        instance.setCoolDownList(cooldowns);
        instance.getOrCreateTag().putBoolean(COOLDOWNS_READY_TAG, true);
        instance.markDirty();
    }

    /**
     * Runs every server tick for the holder. Quick-witted modifiers apply whether or not the skill
     * is toggled. Desire analysis and its packets only run while the skill is toggled, and then
     * only every fifth tick.
     */
    public static void tickPlayer(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null) {
            return;
        }
        // Called every tick, but it costs only one cooldown read and one tag lookup once the ready
        // flag is set.
        ensureCooldowns(instance);
        // Disabling the skill in config strips every effect this handler adds, so no modifier
        // lingers on the player.
        if (!UniqueSkillsConfig.TEMPTER_ENABLED.get()) {
            TempterDomainHandler.clear(player);
            removeQuickWitted(player);
            removeDesireAnalysis(player);
            sendAnalysisClear(player);
            return;
        }

        applyQuickWitted(instance, player);
        if (!instance.isToggled()) {
            TempterDomainHandler.clearReading(player);
            removeDesireAnalysis(player);
            // Clearing runs every 5 ticks rather than every tick so the client is not flooded with
            // identical clear packets.
            if (player.tickCount % 5 == 0) {
                sendAnalysisClear(player);
            }
            return;
        }

        if (player.tickCount % 5 == 0) {
            applyDesireAnalysis(instance, player);
            sendAnalysis(instance, player);
        }
    }

    /**
     * Turns desire analysis on or off on demand and tells the player with an action-bar message;
     * the config gate wins over the enabled flag.
     */
    public static void setDesireAnalysis(ManasSkillInstance instance, ServerPlayer player, boolean enabled) {
        if (!enabled || !UniqueSkillsConfig.TEMPTER_ENABLED.get()) {
            removeDesireAnalysis(player);
            sendAnalysisClear(player);
            message(player, "tensura_lower.skill.tempter.analysis.disabled", ChatFormatting.GRAY);
            return;
        }

        applyDesireAnalysis(instance, player);
        sendAnalysis(instance, player);
        message(player, "tensura_lower.skill.tempter.analysis.enabled", ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Single-target use on cooldown slot 0. Checks run in order: cooldown, look target, ally,
     * immunity, then the EP ratio, and only after all pass are magicules charged. Players receive
     * will suppression plus blindness and paralysis; other entities are mind-controlled and lose
     * disorientation. Disoriented or broken targets put the skill on the shorter combo cooldown,
     * and a mastered caster also pulses will suppression onto nearby enemies.
     */
    public static void useSoulConversation(ManasSkillInstance instance, ServerPlayer player) {
        ensureCooldowns(instance);
        if (instance.onCoolDown(0)) {
            message(player, "tensura_lower.skill.tempter.soul.cooldown", ChatFormatting.GRAY, instance.getCoolDown(0));
            return;
        }

        LivingEntity target = findLookTarget(player, TempterConfig.SOUL_RANGE.get()).orElse(null);
        if (target == null) {
            message(player, "tensura_lower.skill.tempter.soul.no_target", ChatFormatting.RED);
            return;
        }
        if (isAlly(player, target)) {
            message(player, "tensura_lower.skill.tempter.soul.ally", ChatFormatting.RED);
            return;
        }

        MentalState mentalState = getMentalState(player, target);
        if (mentalState == MentalState.IMMUNE) {
            message(player, "tensura_lower.skill.tempter.soul.immune", ChatFormatting.RED);
            return;
        }

        double casterEp = safeEp(player);
        double targetEp = safeEp(target);
        boolean broken = TempterDomainHandler.isBroken(player, target);
        // Broken counts as disoriented here, so a broken target also earns the combo cooldown
        // below.
        boolean disoriented = broken || target.hasEffect(ModEffects.getReference(ModEffects.DISORIENTATION));
        // A target may exceed the caster's max EP by the ratio returned for its state; for
        // example, a caster with 1000 EP facing a broken target can affect up to 2500 EP.
        if (targetEp > casterEp * maximumTargetEpRatio(player, target)) {
            message(player, "tensura_lower.skill.tempter.soul.too_strong", ChatFormatting.RED);
            return;
        }

        // Players and mobs have separate configured magicule prices.
        double magiculeCost = target instanceof ServerPlayer
                ? TempterConfig.SOUL_PLAYER_MAGICULE_COST.get()
                : TempterConfig.SOUL_MOB_MAGICULE_COST.get();
        if (!BoostEnergyHelper.tryPayFixed(player, magiculeCost)) {
            message(player, "tensura_lower.skill.tempter.not_enough_magicules", ChatFormatting.RED);
            return;
        }

        boolean mastered = instance.isMastered(player);
        boolean applied;
        if (target instanceof ServerPlayer) {
            int duration = mastered
                    ? TempterConfig.MASTERED_PLAYER_SUPPRESSION_TICKS.get()
                    : TempterConfig.NORMAL_PLAYER_SUPPRESSION_TICKS.get();
            // Broken targets get 1.5 times the duration before the resistance halving; for
            // example, 200 ticks becomes 300, and then 150 if the target is resistant.
            applied = applyWillSuppression(
                    target, player, adjustedDuration(broken ? duration * 3 / 2 : duration, mentalState), 0);
        } else {
            int duration = mastered
                    ? TempterConfig.MASTERED_CONTROL_TICKS.get()
                    : TempterConfig.NORMAL_CONTROL_TICKS.get();
            // The cap on simultaneous controlled mobs depends on mastery; controlMob evicts the
            // oldest entries to stay within it.
            applied = controlMob(
                    instance,
                    player,
                    target,
                    adjustedDuration(broken ? duration * 3 / 2 : duration, mentalState),
                    mastered ? TempterConfig.MASTERED_CONTROL_CAP.get() : TempterConfig.NORMAL_CONTROL_CAP.get());
        }

        // A false result means the effect call refused the effect.
        if (!applied) {
            message(player, "tensura_lower.skill.tempter.soul.immune", ChatFormatting.RED);
            return;
        }

        // The opening window is 100 ticks when mastered and 60 otherwise, halved for resistant
        // targets.
        int openingTicks = adjustedDuration(mastered ? 100 : 60, mentalState);
        if (target instanceof ServerPlayer) {
            applyOpeningDebuffs(target, openingTicks);
        } else {
            // Removing disorientation matters because tickAffectedEntity handles disoriented mobs
            // first and returns early, which would block the controlled-mob steering.
            target.removeEffect(ModEffects.getReference(ModEffects.DISORIENTATION));
        }
        instance.setCoolDown(
                disoriented
                        ? TempterConfig.SOUL_COMBO_COOLDOWN_SECONDS.get()
                        : TempterConfig.SOUL_COOLDOWN_SECONDS.get(),
                0);
        instance.addMasteryPoint(player, TempterConfig.SOUL_MASTERY_REWARD.get());
        instance.markDirty();
        spawnSoulParticles(player, target, mastered);

        // The pulse count replaces the normal success message only when at least one extra target
        // was affected.
        int pulsed = mastered ? applyDominionPulse(player, target) : 0;
        if (pulsed > 0) {
            message(player, "tensura_lower.skill.tempter.soul.dominion", ChatFormatting.LIGHT_PURPLE, pulsed);
        } else {
            message(player, broken
                    ? "tensura_lower.skill.tempter.soul.broken_success"
                    : "tensura_lower.skill.tempter.soul.success", ChatFormatting.LIGHT_PURPLE);
        }
    }

    /**
     * Starts a charge: blocked while slot 1 is on cooldown, otherwise both per-charge flags are
     * reset so the next charge sends its messages again.
     */
    public static void beginDistortion(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(1)) {
            message(player, "tensura_lower.skill.tempter.distortion.cooldown", ChatFormatting.GRAY,
                    instance.getCoolDown(1));
            return;
        }
        instance.getOrCreateTag().putBoolean(CHARGE_READY_TAG, false);
        instance.getOrCreateTag().putBoolean(CHARGE_STARTED_TAG, false);
    }

    /**
     * Called each held tick with the total held so far. Each message fires once per charge because
     * of the tag flags. The visual is sent every 4 ticks with a 0 to 40 progress value; for
     * example, 30 held ticks with a 60-tick charge time gives 30*40/60 = 20, and anything past
     * full stays at 40.
     */
    public static void tickDistortionCharge(ManasSkillInstance instance,
                                            ServerPlayer player,
                                            int heldTicks,
                                            boolean mastered) {
        if (heldTicks >= DISTORTION_FEEDBACK_TICKS
                && !instance.getOrCreateTag().getBoolean(CHARGE_STARTED_TAG)) {
            instance.getOrCreateTag().putBoolean(CHARGE_STARTED_TAG, true);
            message(player, "tensura_lower.skill.tempter.distortion.charging", ChatFormatting.DARK_PURPLE);
        }

        if (heldTicks >= TempterConfig.DISTORTION_CHARGE_TICKS.get()
                && !instance.getOrCreateTag().getBoolean(CHARGE_READY_TAG)) {
            instance.getOrCreateTag().putBoolean(CHARGE_READY_TAG, true);
            message(player, "tensura_lower.skill.tempter.distortion.ready", ChatFormatting.LIGHT_PURPLE);
            player.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.45F);
        }

        if (heldTicks > 0 && heldTicks % 4 == 0) {
            TempterVisuals.send(player, "charge", player.position(), mastered ? 2.5 : 1.9,
                    10, (int) Math.min(40L, heldTicks * 40L
                    / TempterConfig.DISTORTION_CHARGE_TICKS.get()), -1);
        }
    }

    /**
     * Fires the area effect on cooldown slot 1 once the charge is full. It collects living enemies
     * in a sphere of the mastered or normal radius that the player can see, drops immune ones, and
     * only then charges magicules, so a release with no valid targets costs nothing. The count
     * returned by TempterDomainHandler.start sets the mastery gain, capped by config.
     */
    public static void releaseDistortion(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        // A zero-sized charge visual is sent first so the client's charge effect ends on every
        // release path, including the early returns.
        TempterVisuals.send(player, "charge", player.position(), 0.0, 0, 0, -1);
        ensureCooldowns(instance);
        if (instance.onCoolDown(1)) {
            return;
        }
        if (heldTicks < TempterConfig.DISTORTION_CHARGE_TICKS.get()) {
            if (heldTicks >= DISTORTION_FEEDBACK_TICKS) {
                message(player, "tensura_lower.skill.tempter.distortion.cancelled", ChatFormatting.GRAY);
            }
            return;
        }

        boolean mastered = instance.isMastered(player);
        double radius = mastered
                ? TempterConfig.MASTERED_DISTORTION_RADIUS.get()
                : TempterConfig.NORMAL_DISTORTION_RADIUS.get();
        int baseDuration = mastered
                ? TempterConfig.MASTERED_DISTORTION_TICKS.get()
                : TempterConfig.NORMAL_DISTORTION_TICKS.get();
        double radiusSquared = radius * radius;
        // The box query is a cube of side 2*radius, so the squared-distance test trims it to a
        // sphere; the line-of-sight test excludes targets behind walls.
        List<TargetState> targets = player.level().getEntitiesOfClass(
                        LivingEntity.class,
                        player.getBoundingBox().inflate(radius),
                        target -> isValidEnemy(player, target)
                                && player.hasLineOfSight(target)
                                && target.distanceToSqr(player) <= radiusSquared).stream()
                .map(target -> new TargetState(target, getMentalState(player, target)))
                .filter(state -> state.mentalState() != MentalState.IMMUNE)
                .toList();
        if (targets.isEmpty()) {
            message(player, "tensura_lower.skill.tempter.distortion.no_targets", ChatFormatting.RED);
            return;
        }
        if (!BoostEnergyHelper.tryPayFixed(player, TempterConfig.DISTORTION_MAGICULE_COST.get())) {
            message(player, "tensura_lower.skill.tempter.not_enough_magicules", ChatFormatting.RED);
            return;
        }

        int affected = TempterDomainHandler.start(player, mastered, radius, baseDuration);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.2F, 0.65F);
        instance.setCoolDown(TempterConfig.DISTORTION_COOLDOWN_SECONDS.get(), 1);
        instance.addMasteryPoint(player,
                Math.min(TempterConfig.DISTORTION_MASTERY_CAP.get(), affected));
        instance.markDirty();
        message(player, mastered
                        ? "tensura_lower.skill.tempter.world.success"
                        : "tensura_lower.skill.tempter.distortion.success",
                ChatFormatting.DARK_PURPLE);
    }

    /**
     * Removes everything the handler adds to the player; controlled mobs are released only when
     * asked, so a caller can keep them under control.
     */
    public static void cleanup(ManasSkillInstance instance, ServerPlayer player, boolean releaseControlled) {
        TempterDomainHandler.clear(player);
        removeQuickWitted(player);
        removeDesireAnalysis(player);
        sendAnalysisClear(player);
        if (releaseControlled) {
            releaseAllControlled(instance, player);
        }
    }

    /**
     * True if the attacker carries will suppression or mind control that this skill applied on
     * behalf of the victim, matched by source UUID.
     */
    public static boolean isSuppressedAgainst(LivingEntity attacker, LivingEntity victim) {
        return effectHasSource(attacker.getEffect(ModEffects.getReference(ModEffects.WILL_SUPPRESSION)),
                victim.getUUID(), ModSkills.TEMPTER.get())
                || effectHasSource(attacker.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)),
                victim.getUUID(), ModSkills.TEMPTER.get());
    }

    /**
     * Removes only the effects this skill applied from the given source; the same effect types
     * from other sources stay.
     */
    public static void breakSuppressionFrom(LivingEntity target, LivingEntity source) {
        if (effectHasSource(target.getEffect(ModEffects.getReference(ModEffects.WILL_SUPPRESSION)),
                source.getUUID(), ModSkills.TEMPTER.get())) {
            target.removeEffect(ModEffects.getReference(ModEffects.WILL_SUPPRESSION));
        }
        if (effectHasSource(target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)),
                source.getUUID(), ModSkills.TEMPTER.get())) {
            target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        }
    }

    /**
     * Server-side steering for affected mobs, called per entity tick. Disorientation takes
     * priority and makes the mob drift aimlessly. Otherwise a mob under this skill's mind control
     * picks a target for its owner, or follows the owner once it drifts past the follow distance.
     * The owner must be online and in the same level.
     */
    public static void tickAffectedEntity(LivingEntity entity) {
        if (!(entity instanceof Mob mob) || entity.level().isClientSide) {
            return;
        }

        if (entity.hasEffect(ModEffects.getReference(ModEffects.DISORIENTATION))) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            if (mob.tickCount % 8 == 0) {
                // Every 8 ticks the mob keeps 35% of its current motion and gains a 0.16 push in a
                // random horizontal direction.
                double angle = mob.getRandom().nextDouble() * Math.PI * 2.0;
                Vec3 motion = mob.getDeltaMovement().scale(0.35)
                        .add(Math.cos(angle) * 0.16, 0.0, Math.sin(angle) * 0.16);
                mob.setDeltaMovement(motion);
                // Setting hurtMarked makes the server send the changed velocity to clients.
                mob.hurtMarked = true;
            }
            return;
        }

        MobEffectInstance control = entity.getEffect(
                TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        // A null source means the effect is missing or was applied by some other skill, so the mob
        // is left to its normal AI.
        UUID ownerId = getEffectSource(control, ModSkills.TEMPTER.get());
        if (ownerId == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || owner.level() != entity.level()) {
            return;
        }

        if (mob.tickCount % 12 == 0) {
            spawnControlledAura(mob);
        }

        // Target priority is the owner's last victim, then the owner's last attacker, then the
        // nearest hostile within range; each candidate must pass canControlledMobAttack.
        LivingEntity target = owner.getLastHurtMob();
        if (!canControlledMobAttack(owner, mob, target)) {
            target = owner.getLastHurtByMob();
        }
        if (!canControlledMobAttack(owner, mob, target)) {
            target = findControlledTarget(owner, mob);
        }
        if (canControlledMobAttack(owner, mob, target)) {
            mob.setTarget(target);
            return;
        }

        // With no target, the mob stays idle inside the follow radius and paths to the owner at
        // 1.15 speed outside it.
        mob.setTarget(null);
        if (mob.distanceToSqr(owner) > TempterConfig.CONTROLLED_FOLLOW_DISTANCE.get()
                * TempterConfig.CONTROLLED_FOLLOW_DISTANCE.get()) {
            mob.getNavigation().moveTo(owner, 1.15);
        }
    }

    /**
     * Releases every mob listed in the tag. Mind control is removed only where it still comes from
     * this owner and skill. Entries whose entity cannot be found are dropped from the tag without
     * touching the entity.
     */
    public static void releaseAllControlled(ManasSkillInstance instance, ServerPlayer owner) {
        if (instance == null || owner == null) {
            return;
        }
        CompoundTag controlled = getControlledTag(instance);
        // Keys are copied because entries are removed while the loop runs.
        Set<String> keys = Set.copyOf(controlled.getAllKeys());
        for (String key : keys) {
            UUID uuid = parseUuid(key);
            LivingEntity target = uuid == null ? null : findEntity(owner, uuid);
            if (target != null && effectHasSource(
                    target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)),
                    owner.getUUID(), ModSkills.TEMPTER.get())) {
                target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
            }
            controlled.remove(key);
        }
        instance.getOrCreateTag().put(CONTROLLED_MOBS_TAG, controlled);
        instance.markDirty();
    }

    /**
     * Applies mind control for the given duration and records the target. Stale entries are
     * cleaned first so they do not count toward the cap. A target already in the list keeps its
     * slot and only gets a fresh timestamp. On success the target gets this player as temporary
     * owner, its mob target is cleared, and a subordinate-type entity is tamed to the player.
     */
    private static boolean controlMob(ManasSkillInstance instance,
                                      ServerPlayer player,
                                      LivingEntity target,
                                      int duration,
                                      int cap) {
        cleanControlled(instance, player);
        CompoundTag controlled = getControlledTag(instance);
        String targetKey = target.getUUID().toString();
        // Eviction drops the oldest entry until one slot is free; for example, with a cap of 3 and
        // 3 entries, one is released.
        if (!controlled.contains(targetKey)) {
            while (controlled.getAllKeys().size() >= cap) {
                releaseOldestControlled(instance, player, controlled);
            }
        }

        boolean added = TensuraMobEffect.addEffect(target,
                new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                        duration, 0, false, true, true),
                player, instance.getSkill(), 0);
        if (!added) {
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setTemporaryOwner(player.getUUID());
        existence.markDirty();
        if (target instanceof Mob mob) {
            SubordinateHelper.removeTarget(mob);
        }
        if (target instanceof ISubordinate subordinate) {
            subordinate.tame(player);
        }
        // The stored game time is what releaseOldestControlled sorts by and what cleanControlled
        // ages against.
        controlled.putLong(targetKey, player.level().getGameTime());
        instance.getOrCreateTag().put(CONTROLLED_MOBS_TAG, controlled);
        instance.markDirty();
        return true;
    }

    /**
     * Mode is passed to the effect call as the ability mode: 0 for single-target casts and 1 for
     * the field. Duration is at least 1 tick.
     */
    private static boolean applyWillSuppression(LivingEntity target, ServerPlayer player, int duration, int mode) {
        return TensuraMobEffect.addEffect(target,
                new MobEffectInstance(
                        ModEffects.getReference(ModEffects.WILL_SUPPRESSION),
                        Math.max(1, duration), 0, false, true, true),
                player, ModSkills.TEMPTER.get(), mode);
    }

    /**
     * Blindness at amplifier 1 and paralysis at amplifier 0, both for at least 1 tick.
     */
    private static void applyOpeningDebuffs(LivingEntity target, int duration) {
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Math.max(1, duration), 1,
                false, true, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                Math.max(1, duration), 0, false, true, true));
    }

    /**
     * Debuffs for a target caught in the distortion field. Will suppression uses its own
     * configured length halved for resistance, while blindness and weakness use the given
     * duration. Mastery raises weakness to amplifier 1 and adds silence.
     */
    static void applyFieldDebuffs(LivingEntity target, ServerPlayer player, MentalState mentalState,
                                  int duration, boolean mastered) {
        int adjustedSuppression = adjustedDuration(mastered
                ? TempterConfig.MASTERED_FIELD_SUPPRESSION_TICKS.get()
                : TempterConfig.NORMAL_FIELD_SUPPRESSION_TICKS.get(), mentalState);
        applyWillSuppression(target, player, adjustedSuppression, 1);
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Math.max(1, duration), 0,
                false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.max(1, duration),
                mastered ? 1 : 0, false, true, true));
        if (mastered) {
            TensuraMobEffect.addEffect(target,
                    new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE),
                            adjustedDuration(TempterConfig.MASTERED_FIELD_SILENCE_TICKS.get(), mentalState),
                            0, false, true, true),
                    player, ModSkills.TEMPTER.get(), 1);
        }
    }

    /**
     * Applies flat additive bonuses each tick; ensureModifier skips the work when the value is
     * unchanged.
     */
    private static void applyQuickWitted(ManasSkillInstance instance, ServerPlayer player) {
        // While the player's thought acceleration is toggled, these bonuses are removed rather
        // than stacked with it.
        if (SkillUtils.isSkillToggled(player, ExtraSkills.THOUGHT_ACCELERATION.get())) {
            removeQuickWitted(player);
            return;
        }

        boolean mastered = instance.isMastered(player);
        ensureModifier(player, Attributes.MOVEMENT_SPEED, QUICK_MOVEMENT_ID,
                (mastered ? TempterConfig.MASTERED_QUICK_MOVEMENT
                        : TempterConfig.QUICK_MOVEMENT).get());
        ensureModifier(player, Attributes.ATTACK_SPEED, QUICK_ATTACK_ID,
                (mastered ? TempterConfig.MASTERED_QUICK_ATTACK_SPEED
                        : TempterConfig.QUICK_ATTACK_SPEED).get());
        ensureModifier(player, TensuraAttributes.CHANT_SPEED, QUICK_CHANT_ID,
                TempterConfig.QUICK_CHANT_SPEED.get());
        // The dodge bonus exists only while mastered; it is removed explicitly so losing mastery
        // leaves no dodge modifier behind.
        if (mastered) {
            ensureModifier(player, TensuraAttributes.DODGE_INVULNERABILITY, QUICK_DODGE_ID,
                    TempterConfig.MASTERED_QUICK_DODGE.get());
        } else {
            removeModifier(player, TensuraAttributes.DODGE_INVULNERABILITY, QUICK_DODGE_ID);
        }
    }

    private static void removeQuickWitted(LivingEntity player) {
        removeModifier(player, Attributes.MOVEMENT_SPEED, QUICK_MOVEMENT_ID);
        removeModifier(player, Attributes.ATTACK_SPEED, QUICK_ATTACK_ID);
        removeModifier(player, TensuraAttributes.CHANT_SPEED, QUICK_CHANT_ID);
        removeModifier(player, TensuraAttributes.DODGE_INVULNERABILITY, QUICK_DODGE_ID);
    }

    /**
     * Raises analysis level and distance to at least the configured values without adding on top
     * of what the player already has.
     */
    private static void applyDesireAnalysis(ManasSkillInstance instance, ServerPlayer player) {
        ensureMinimumModifier(player, TensuraAttributes.ANALYSIS_LEVEL, ANALYSIS_LEVEL_ID, ANALYSIS_LEVEL);
        ensureMinimumModifier(player, TensuraAttributes.ANALYSIS_DISTANCE, ANALYSIS_DISTANCE_ID,
                instance.isMastered(player)
                        ? TempterConfig.MASTERED_ANALYSIS_RANGE.get()
                        : TempterConfig.NORMAL_ANALYSIS_RANGE.get());
    }

    private static void removeDesireAnalysis(LivingEntity player) {
        removeModifier(player, TensuraAttributes.ANALYSIS_LEVEL, ANALYSIS_LEVEL_ID);
        removeModifier(player, TensuraAttributes.ANALYSIS_DISTANCE, ANALYSIS_DISTANCE_ID);
    }

    /**
     * Builds a JSON read-out for the entity under the crosshair within analysis range and sends it
     * to the client. Resolve shows the strongest state that applies: broken, then eroding
     * (disoriented), then read, then focusing. When the target has skills, one is shown at a time
     * and the shown skill rotates with reading time.
     */
    private static void sendAnalysis(ManasSkillInstance instance, ServerPlayer player) {
        double range = instance.isMastered(player)
                ? TempterConfig.MASTERED_ANALYSIS_RANGE.get()
                : TempterConfig.NORMAL_ANALYSIS_RANGE.get();
        LivingEntity target = findLookTarget(player, range).orElse(null);
        if (target == null) {
            sendAnalysisClear(player);
            return;
        }

        // Reading is advanced here on every analysis tick; the result says whether the target is
        // fully read.
        boolean fullyRead = TempterDomainHandler.read(player, target);
        MentalState state = getMentalState(player, target);
        JsonObject data = new JsonObject();
        data.addProperty("active", true);
        data.addProperty("targetId", target.getId());
        data.addProperty("influence", influenceVerdict(player, target, state));
        data.addProperty("resolve",
                TempterDomainHandler.isBroken(player, target) ? "broken"
                        : target.hasEffect(ModEffects.getReference(ModEffects.DISORIENTATION)) ? "eroding"
                        : fullyRead ? "read" : "focusing");
        // Sub-instances and skills with negative mastery are skipped. Sorting by id string gives a
        // stable order, so the rotating index walks the same list each time.
        List<ResourceLocation> skills = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(skill -> !skill.isSubInstance() && skill.getMastery() >= 0)
                .map(ManasSkillInstance::getSkillId)
                .distinct()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
        data.addProperty("skillCount", skills.size());
        if (!skills.isEmpty()) {
            // The index is reading ticks divided by the interval, modulo the skill count; for
            // example, 100 ticks with a 40-tick interval and 3 skills gives 2 % 3 = 2, shown as
            // skill 3.
            int index = (int) (TempterDomainHandler.getReadingTicks(player, target)
                    / TempterConfig.ANALYSIS_SKILL_INTERVAL_TICKS.get() % skills.size());
            data.addProperty("skillIndex", index + 1);
            data.addProperty("skillId", skills.get(index).toString());
        }
        PacketDistributor.sendToPlayer(player, new TempterAnalysisPayload(data.toString()));
    }

    /**
     * Also resets the reading progress, so looking away restarts the read.
     */
    private static void sendAnalysisClear(ServerPlayer player) {
        TempterDomainHandler.clearReading(player);
        PacketDistributor.sendToPlayer(player, new TempterAnalysisPayload(CLEAR_ANALYSIS_JSON));
    }

    /**
     * Picks the nearest living entity along the player's view ray. The ray is first cut short at
     * the first solid block, so targets behind walls are not picked. Each candidate's box is
     * padded by 0.35 before the ray test, which makes small or thin targets easier to hit.
     */
    private static Optional<LivingEntity> findLookTarget(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 requestedEnd = start.add(player.getViewVector(1.0F).normalize().scale(range));
        HitResult blockHit = player.level().clip(new ClipContext(start, requestedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? requestedEnd : blockHit.getLocation();
        // The query box covers the player's box swept along the ray plus 1 block, so every box the
        // ray could touch is included.
        AABB searchArea = player.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0);

        return player.level().getEntitiesOfClass(LivingEntity.class, searchArea, target ->
                        target != player && target.isAlive() && !target.isRemoved()
                                && !target.isSpectator() && target.isPickable()
                                && !(target instanceof ArmorStand)).stream()
                .map(target -> new TargetHit(target,
                        target.getBoundingBox().inflate(0.35).clip(start, end)))
                .filter(hit -> hit.location().isPresent())
                .min(Comparator.comparingDouble(hit -> start.distanceToSqr(hit.location().get())))
                .map(TargetHit::target);
    }

    /**
     * Sorts a target into three states. Armor stands, bosses, another player's subordinates,
     * entities with spiritual attack nullification toggled, and entities the charm check rejects
     * are immune. Anything else is resistant if it has spiritual attack resistance and vulnerable
     * otherwise.
     */
    static MentalState getMentalState(ServerPlayer player, LivingEntity target) {
        if (target instanceof ArmorStand || target.getType().is(Tags.EntityTypes.BOSSES)) {
            return MentalState.IMMUNE;
        }
        // Subordinates of the caster are not made immune by this check.
        UUID owner = SubordinateHelper.getSubordinateOwnerUUID(target);
        if (owner != null && !owner.equals(player.getUUID())) {
            return MentalState.IMMUNE;
        }
        if (SkillUtils.isSkillToggled(target,
                ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            return MentalState.IMMUNE;
        }
        if (!CharmSkill.canMindControl(target, player.level(), false, false)) {
            return MentalState.IMMUNE;
        }
        return SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                ? MentalState.RESISTANT
                : MentalState.VULNERABLE;
    }

    /**
     * Resistant targets get half the duration; all results are at least 1 tick. For example, 1
     * tick for a resistant target becomes 0 and is raised back to 1.
     */
    private static int adjustedDuration(int duration, MentalState mentalState) {
        return mentalState == MentalState.RESISTANT ? Math.max(1, duration / 2) : Math.max(1, duration);
    }

    /**
     * Excludes the player, dead or removed entities, spectators, armor stands, allies, and
     * anything already temporarily owned by this player.
     */
    static boolean isValidEnemy(ServerPlayer player, LivingEntity target) {
        return target != null
                && target != player
                && target.isAlive()
                && !target.isRemoved()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !isAlly(player, target)
                && !player.getUUID().equals(TensuraStorages.getExistenceFrom(target).getTemporaryOwner());
    }

    /**
     * Alliance is checked both ways plus the subordinate relation, so one-sided team settings
     * still count.
     */
    private static boolean isAlly(LivingEntity owner, LivingEntity target) {
        return owner.isAlliedTo(target)
                || target.isAlliedTo(owner)
                || SubordinateHelper.isAlly(owner, target);
    }

    /**
     * Checked on every steering tick. Beyond the filters shared with isValidEnemy, it requires the
     * same level, the mob's own canAttack rule and a fixed 64-block reach.
     */
    private static boolean canControlledMobAttack(ServerPlayer owner, Mob mob, @Nullable LivingEntity target) {
        return target != null
                && target.isAlive()
                && target.level() == mob.level()
                && target != owner
                && !isAlly(owner, target)
                && !owner.getUUID().equals(TensuraStorages.getExistenceFrom(target).getTemporaryOwner())
                && mob.canAttack(target)
                && mob.distanceToSqr(target) <= 64.0 * 64.0;
    }

    /**
     * Only the auto-pick path also demands that the target is hostile to the owner, so passive
     * animals are never chosen on their own.
     */
    @Nullable
    private static LivingEntity findControlledTarget(ServerPlayer owner, Mob mob) {
        double rangeSquared = TempterConfig.CONTROLLED_TARGET_RANGE.get()
                * TempterConfig.CONTROLLED_TARGET_RANGE.get();
        return mob.level().getEntitiesOfClass(LivingEntity.class,
                        mob.getBoundingBox().inflate(TempterConfig.CONTROLLED_TARGET_RANGE.get()),
                        target -> canControlledMobAttack(owner, mob, target)
                                && target.distanceToSqr(mob) <= rangeSquared
                                && isHostileToOwner(owner, target)).stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr))
                .orElse(null);
    }

    /**
     * Hostile means a monster type or category, an entity currently targeting the owner, or the
     * owner's latest victim or attacker.
     */
    private static boolean isHostileToOwner(ServerPlayer owner, LivingEntity target) {
        return target instanceof Enemy
                || target.getType().getCategory() == MobCategory.MONSTER
                || (target instanceof Mob mob && mob.getTarget() == owner)
                || owner.getLastHurtMob() == target
                || owner.getLastHurtByMob() == target;
    }

    /**
     * False for a null effect, for an effect from another skill, or for a different source UUID.
     */
    private static boolean effectHasSource(@Nullable MobEffectInstance effect, UUID source, ManasSkill skill) {
        UUID actual = getEffectSource(effect, skill);
        return actual != null && actual.equals(source);
    }

    /**
     * Returns the source UUID only when the effect records that it came from the given skill; the
     * skill is compared by identity.
     */
    @Nullable
    private static UUID getEffectSource(@Nullable MobEffectInstance effect, ManasSkill skill) {
        if (effect == null) {
            return null;
        }
        try {
            // Effect instances that do not implement the source interface raise
            // ClassCastException, which is treated as having no source.
            TensuraMobEffectInstance sourced = (TensuraMobEffectInstance) effect;
            AbilitySlot ability = sourced.tensura$getSourceAbility();
            if (ability == null || ability.getSkill() != skill) {
                return null;
            }
            return sourced.tensura$getSource();
        } catch (ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Drops entries older than 1.5 times the mastered control length plus 40 ticks; for example,
     * 600 ticks gives a 940-tick limit. It also drops entries whose loaded entity no longer
     * carries this owner's mind control.
     */
    private static void cleanControlled(ManasSkillInstance instance, ServerPlayer owner) {
        CompoundTag controlled = getControlledTag(instance);
        long now = owner.level().getGameTime();
        for (String key : Set.copyOf(controlled.getAllKeys())) {
            UUID uuid = parseUuid(key);
            LivingEntity target = uuid == null ? null : findEntity(owner, uuid);
            // Math.max guards against a stored time later than now, which would otherwise give a
            // negative age.
            long age = Math.max(0L, now - controlled.getLong(key));
            // Entities that cannot be found (e.g. unloaded) are kept until their entry expires.
            if (age > TempterConfig.MASTERED_CONTROL_TICKS.get() * 3L / 2L + 40L
                    || (target != null && !effectHasSource(
                    target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)),
                    owner.getUUID(), ModSkills.TEMPTER.get()))) {
                controlled.remove(key);
            }
        }
        instance.getOrCreateTag().put(CONTROLLED_MOBS_TAG, controlled);
    }

    /**
     * Releases the entry with the smallest stored game time. The effect is removed only if it is
     * still this owner's; the tag entry is dropped either way.
     */
    private static void releaseOldestControlled(ManasSkillInstance instance,
                                                ServerPlayer owner,
                                                CompoundTag controlled) {
        String oldest = controlled.getAllKeys().stream()
                .min(Comparator.comparingLong(controlled::getLong))
                .orElse(null);
        if (oldest == null) {
            return;
        }
        UUID uuid = parseUuid(oldest);
        LivingEntity target = uuid == null ? null : findEntity(owner, uuid);
        if (target != null && effectHasSource(
                target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)),
                owner.getUUID(), ModSkills.TEMPTER.get())) {
            target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        }
        controlled.remove(oldest);
        instance.getOrCreateTag().put(CONTROLLED_MOBS_TAG, controlled);
    }

    /**
     * The compound is put back into the root so that changes to the returned tag are stored even
     * when it was just created empty.
     */
    private static CompoundTag getControlledTag(ManasSkillInstance instance) {
        CompoundTag root = instance.getOrCreateTag();
        CompoundTag controlled = root.getCompound(CONTROLLED_MOBS_TAG);
        root.put(CONTROLLED_MOBS_TAG, controlled);
        return controlled;
    }

    /**
     * Searches every loaded level of the server; entities in unloaded chunks are not found and
     * yield null.
     */
    @Nullable
    private static LivingEntity findEntity(ServerPlayer owner, UUID uuid) {
        for (ServerLevel level : owner.server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * Returns null for keys that are not UUID strings, so malformed tag entries are skipped or
     * aged out.
     */
    @Nullable
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Allowed ratio of target EP to caster EP, from the strongest state that applies: broken 2.5,
     * disoriented from config, fully read 1.5, and otherwise the config default.
     */
    private static double maximumTargetEpRatio(ServerPlayer player, LivingEntity target) {
        if (TempterDomainHandler.isBroken(player, target)) {
            return 2.5;
        }
        if (target.hasEffect(ModEffects.getReference(ModEffects.DISORIENTATION))) {
            return TempterConfig.DISTORTED_TARGET_EP_RATIO.get();
        }
        return TempterDomainHandler.isRead(player, target)
                ? 1.5
                : TempterConfig.MAXIMUM_TARGET_EP_RATIO.get();
    }

    /**
     * Produces the client verdict string. Checks run in a fixed order, so a controlled ally
     * reports "controlled" and an immune out-of-range target reports "immune".
     */
    private static String influenceVerdict(ServerPlayer player, LivingEntity target, MentalState state) {
        if (player.getUUID().equals(TensuraStorages.getExistenceFrom(target).getTemporaryOwner())) {
            return "controlled";
        }
        if (isAlly(player, target)) {
            return "ally";
        }
        if (state == MentalState.IMMUNE) {
            return "immune";
        }
        if (safeEp(target) > safeEp(player) * maximumTargetEpRatio(player, target)) {
            return "too_strong";
        }
        if (target.distanceToSqr(player) > TempterConfig.SOUL_RANGE.get()
                * TempterConfig.SOUL_RANGE.get()) {
            return "too_far";
        }
        return state == MentalState.RESISTANT ? "resistant" : "ready";
    }

    /**
     * NaN, infinite or non-positive EP counts as 0. A caster with 0 EP therefore sees every target
     * with positive EP as too strong.
     */
    private static double safeEp(LivingEntity entity) {
        double ep = EnergyHelper.getMaxEP(entity);
        return Double.isFinite(ep) && ep > 0.0 ? ep : 0.0;
    }

    /**
     * Replaces the modifier only when it is missing, its amount differs by 1e-6 or more, or its
     * operation is not additive. This avoids a remove and re-add on every tick.
     */
    private static void ensureModifier(LivingEntity entity,
                                       Holder<Attribute> attribute,
                                       ResourceLocation id,
                                       double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null
                && Math.abs(existing.amount() - amount) < 0.000001
                && existing.operation() == AttributeModifier.Operation.ADD_VALUE) {
            return;
        }
        instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, amount,
                AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Adds just enough to lift the attribute to minimumValue; for example, a minimum of 2 over a
     * base of 1 adds 1, and a base of 3 adds nothing.
     */
    private static void ensureMinimumModifier(LivingEntity entity,
                                              Holder<Attribute> attribute,
                                              ResourceLocation id,
                                              double minimumValue) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Measure the value without this modifier so repeated calls do not stack.
        instance.removeModifier(id);
        double required = Math.max(0.0, minimumValue - instance.getValue());
        if (required > 0.000001) {
            instance.addTransientModifier(new AttributeModifier(id, required,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removeModifier(LivingEntity entity,
                                       Holder<Attribute> attribute,
                                       ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Spreads will suppression around the primary target when mastered and returns how many
     * entities took it. Entities this player already mind-controls are skipped, as are immune ones
     * and any that fail the EP ratio. Each one affected also gets blindness for the effect
     * duration capped at 40 ticks.
     */
    private static int applyDominionPulse(ServerPlayer player, LivingEntity primary) {
        double radiusSquared = TempterConfig.MASTERED_DOMINION_RADIUS.get()
                * TempterConfig.MASTERED_DOMINION_RADIUS.get();
        double casterEp = safeEp(player);
        int affected = 0;
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                primary.getBoundingBox().inflate(TempterConfig.MASTERED_DOMINION_RADIUS.get()),
                candidate -> candidate != primary
                        && isValidEnemy(player, candidate)
                        && candidate.distanceToSqr(primary) <= radiusSquared)) {
            if (effectHasSource(target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)),
                    player.getUUID(), ModSkills.TEMPTER.get())) {
                continue;
            }
            MentalState state = getMentalState(player, target);
            if (state == MentalState.IMMUNE
                    || safeEp(target) > casterEp * maximumTargetEpRatio(player, target)) {
                continue;
            }
            int duration = adjustedDuration(TempterConfig.MASTERED_DOMINION_TICKS.get(), state);
            if (!applyWillSuppression(target, player, duration, 0)) {
                continue;
            }
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,
                    Math.min(duration, 40), 0, false, true, true));
            spawnDominionTargetParticles(target);
            affected++;
        }
        return affected;
    }

    /**
     * Sends the bind visual linked to the target's id and a spell sound at the target; mastered
     * casts also show a pulse sized to the dominion radius.
     */
    private static void spawnSoulParticles(ServerPlayer player, LivingEntity target, boolean mastered) {
        TempterVisuals.send(player, "bind", player.position(), mastered ? 1.3 : 0.9,
                22, 0, target.getId());
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.8F, 0.9F);
        if (mastered) {
            TempterVisuals.send(player, "pulse", target.position(),
                    TempterConfig.MASTERED_DOMINION_RADIUS.get(), 24, 0, -1);
        }
    }

    /**
     * The visual radius is the entity's width, with a minimum of 0.65.
     */
    private static void spawnDominionTargetParticles(LivingEntity target) {
        TempterVisuals.send(target, "broken", target.position(),
                Math.max(0.65, target.getBbWidth()), 35, 0, -1);
    }

    /**
     * The aura radius is the mob's width, with a minimum of 0.6.
     */
    private static void spawnControlledAura(Mob mob) {
        TempterVisuals.send(mob, "thrall", mob.position(),
                Math.max(0.6, mob.getBbWidth()), 18, 0, -1);
    }

    /**
     * The true flag shows the text on the action bar instead of in chat.
     */
    private static void message(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        player.displayClientMessage(Component.translatable(key, args).withStyle(color), true);
    }

    /**
     * Builds a ResourceLocation in the tensura_lower namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", path);
    }

    /**
     * Three-level classification from getMentalState: immune blocks all effects, and resistant
     * halves durations through adjustedDuration.
     */
    enum MentalState {
        VULNERABLE("Vulnerable"),
        RESISTANT("Resistant"),
        IMMUNE("Immune");

        private final String displayName;

        MentalState(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Pairs a candidate with its state so immune targets can be filtered out without recomputing
     * the state.
     */
    private record TargetState(LivingEntity target, MentalState mentalState) {
    }

    /**
     * Pairs an entity with where the view ray enters its padded box; an empty location means a
     * miss.
     */
    private record TargetHit(LivingEntity target, Optional<Vec3> location) {
    }
}
