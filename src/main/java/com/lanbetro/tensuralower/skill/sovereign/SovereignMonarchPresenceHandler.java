/*
 * Applies a fear aura from a player whose Sovereign skill is both mastered and toggled on, checked
 * every fifth player tick. Each check first prunes expired per-target records and then gathers
 * living mobs within 12 blocks, skipping the player's own shadows, allies and the player's
 * summons. It keeps only those whose stable EP is below 5% of the player's. An eligible mob gets
 * fear, weakness and slowness for 120 ticks and then cannot receive a fresh application for 300
 * more ticks. Those timings are stored per target UUID under one compound in the skill instance's
 * tag, so the record lives with the skill and not with the mob.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignMonarchPresenceHandler {
	
	public static final double PRESENCE_RANGE = 12.0;
	/**
	 * Squared once so the per-mob check can compare against distanceToSqr without taking a square
	 * root.
	 */
	private static final double PRESENCE_RANGE_SQR = PRESENCE_RANGE * PRESENCE_RANGE;
	
	public static final double MAXIMUM_TARGET_EP_RATIO = 0.05;
	
	/**
	 * The gate uses the player's own tickCount, so each player is checked on their own 5-tick
	 * phase rather than on a shared world tick.
	 */
	private static final int CHECK_INTERVAL_TICKS = 5;
	
	public static final int PRESENCE_DURATION_TICKS = 120;
	/**
	 * Counted from the end of the active window, not from the application: applied at tick 1000,
	 * active until 1120, blocked until 1420.
	 */
	public static final int REAPPLICATION_COOLDOWN_TICKS = 300;
	
	/**
	 * Amplifier 1 is effect level II.
	 */
	private static final int WEAKNESS_AMPLIFIER = 1;
	private static final int SLOWNESS_AMPLIFIER = 1;
	
	private static final String PRESENCE_TARGETS_TAG = "MonarchPresenceTargets";
	private static final String ACTIVE_UNTIL_TAG = "ActiveUntil";
	private static final String COOLDOWN_UNTIL_TAG = "CooldownUntil";
	
	private SovereignMonarchPresenceHandler() {}
	
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer sovereign)) {
			return;
		}
		
		if (sovereign.tickCount % CHECK_INTERVAL_TICKS != 0) {
			return;
		}
		
		Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(sovereign)
				.getSkill(ModSkills.SOVEREIGN.get());
		
		if (optionalSovereign.isEmpty()) {
			return;
		}
		
		ManasSkillInstance sovereignInstance = optionalSovereign.get();
		
		if (!sovereignInstance.isMastered(sovereign)) {
			return;
		}
		
		if (!sovereignInstance.isToggled()) {
			return;
		}
		
		// One timestamp is taken for the whole pass so cleanup and every target's comparisons use
		// the same instant.
		long currentGameTime = sovereign.serverLevel().getGameTime();
		
		// Pruning runs before the EP check, so stale records are still cleared while the player's
		// EP is zero.
		cleanupExpiredRecords(sovereignInstance, currentGameTime);
		
		double sovereignEp = SovereignEpHelper.getStableEp(sovereign);
		
		// With zero or negative EP the 5% threshold would be zero or below, and no target could
		// pass it, so the scan is skipped.
		if (sovereignEp <= 0.0D) {
			return;
		}
		
		// For example, a player with 10000 EP affects only mobs below 500 EP, and a target at
		// exactly 500 is excluded.
		double maximumAffectedEp = sovereignEp * MAXIMUM_TARGET_EP_RATIO;
		
		AABB searchArea = sovereign.getBoundingBox().inflate(PRESENCE_RANGE);
		
		List<Mob> nearbyMobs = sovereign.serverLevel().getEntitiesOfClass(
				Mob.class,
				searchArea,
				candidate -> isValidPresenceTarget(sovereign, candidate)
		);
		
		for (Mob target : nearbyMobs) {
			// The inflated box is a cube that reaches past 12 blocks at its corners, so this trims
			// it to a true sphere around the player's position.
			if (target.distanceToSqr(sovereign) > PRESENCE_RANGE_SQR) {
				continue;
			}
			
			double targetEp = SovereignEpHelper.getStableEp(target);
			
			if (targetEp >= maximumAffectedEp) {
				continue;
			}
			
			processEligibleTarget(
					sovereignInstance,
					target,
					currentGameTime
			);
		}
	}
	
	/**
	 * Filter passed to the entity query. A mob that is the player's shadow, allied to the player,
	 * or recorded as summoned by the player is never affected.
	 */
	private static boolean isValidPresenceTarget(ServerPlayer sovereign, Mob target) {
		if (target == null || !target.isAlive()) {
			return false;
		}
		
		if (target.getUUID().equals(sovereign.getUUID())) {
			return false;
		}
		
		if (SovereignShadowEntityHelper.isShadowOwnedBy(
				target,
				sovereign.getUUID()
		)) {
			return false;
		}
		
		if (sovereign.isAlliedTo(target)) {
			return false;
		}
		
		UUID summoner = TensuraStorages.getExistenceFrom(target).getSummoner();
		
		// Mobs with no recorded summoner pass.
		return summoner == null || !summoner.equals(sovereign.getUUID());
	}
	
	/**
	 * Routes a target by its stored windows. It is refreshed while active, ignored while cooling
	 * down, and freshly applied when neither window covers the current time.
	 */
	private static void processEligibleTarget(
			ManasSkillInstance sovereignInstance,
			Mob target,
			long currentGameTime
	) {
		CompoundTag root = getPresenceRoot(sovereignInstance);
		String targetKey = target.getUUID().toString();
		
		CompoundTag targetData;
		
		if (root.contains(targetKey)) {
			targetData = root.getCompound(targetKey);
		} else {
			targetData = new CompoundTag();
		}
		
		// A missing key reads as 0, so a target with no record falls through both checks to a new
		// application.
		long activeUntil = targetData.getLong(ACTIVE_UNTIL_TAG);
		long cooldownUntil = targetData.getLong(COOLDOWN_UNTIL_TAG);
		
		if (activeUntil > currentGameTime) {
			// The remaining time is clamped to int range before the cast so a very distant end
			// time cannot wrap negative.
			int remainingTicks = (int) Math.min(
					Integer.MAX_VALUE,
					activeUntil - currentGameTime
			);
			
			// Reapplies with only the remaining ticks, so the effects line up with the recorded
			// end time instead of restarting a full 120.
			maintainActivePresence(target, remainingTicks);
			return;
		}
		
		if (cooldownUntil > currentGameTime) {
			return;
		}
		
		applyNewPresence(
				sovereignInstance,
				target,
				targetKey,
				targetData,
				currentGameTime
		);
	}
	
	/**
	 * Stores the new windows before applying effects, so the next check within the active window
	 * takes the maintain path.
	 */
	private static void applyNewPresence(
			ManasSkillInstance sovereignInstance,
			Mob target,
			String targetKey,
			CompoundTag targetData,
			long currentGameTime
	) {
		long activeUntil = currentGameTime + PRESENCE_DURATION_TICKS;
		long cooldownUntil = activeUntil + REAPPLICATION_COOLDOWN_TICKS;
		
		targetData.putLong(ACTIVE_UNTIL_TAG, activeUntil);
		targetData.putLong(COOLDOWN_UNTIL_TAG, cooldownUntil);
		
		CompoundTag root = getPresenceRoot(sovereignInstance);
		root.put(targetKey, targetData);
		savePresenceRoot(sovereignInstance, root);
		
		applyPresenceEffects(target, PRESENCE_DURATION_TICKS);
		enforceFearBehavior(target);
		spawnInitialPressureVisual(target);
	}
	
	/**
	 * Runs every check while the window is open, so a mob that re-acquires a target or a path
	 * loses it again within 5 ticks.
	 */
	private static void maintainActivePresence(Mob target, int remainingTicks) {
		if (remainingTicks <= 0) {
			return;
		}
		
		applyPresenceEffects(target, remainingTicks);
		enforceFearBehavior(target);
		
		// This uses the target's own tick count, which is independent of the player's 5-tick gate,
		// so the aura is shown only on checks that happen to land on a multiple of 10 for the
		// target.
		if (target.tickCount % 10 == 0) {
			spawnSustainedPressureVisual(target);
		}
	}
	
	private static void applyPresenceEffects(Mob target, int durationTicks) {
		// Keeps the duration at least 1 tick so no effect instance is built with zero length.
		int safeDuration = Math.max(1, durationTicks);
		
		// The booleans are ambient off, particles visible, and icon shown.
		target.addEffect(new MobEffectInstance(
				ModEffects.getReference(ModEffects.TRUE_FEAR),
				safeDuration,
				0,
				false,
				true,
				true
		));
		
		target.addEffect(new MobEffectInstance(
				MobEffects.WEAKNESS,
				safeDuration,
				WEAKNESS_AMPLIFIER,
				false,
				true,
				true
		));
		
		target.addEffect(new MobEffectInstance(
				MobEffects.MOVEMENT_SLOWDOWN,
				safeDuration,
				SLOWNESS_AMPLIFIER,
				false,
				true,
				true
		));
	}
	
	/**
	 * Clears the attack target and aggression and stops pathing, so the mob stands down
	 * immediately rather than waiting for its own AI to react.
	 */
	private static void enforceFearBehavior(Mob target) {
		if (target.getTarget() != null) {
			target.setTarget(null);
		}
		
		target.setAggressive(false);
		target.getNavigation().stop();
	}
	
	/**
	 * Sizes the burst to the mob. For a 0.6-wide mob the wave scale is max(2.1, 1.98) = 2.1 and
	 * the flame spread is max(0.30, 0.33) = 0.33.
	 */
	private static void spawnInitialPressureVisual(Mob target) {
		if (!(target.level() instanceof ServerLevel level)) {
			return;
		}
		
		double x = target.getX();
		double y = target.getY() + (target.getBbHeight() * 0.42);
		double z = target.getZ();
		
		float waveScale = Math.max(
				2.1F,
				target.getBbWidth() * 3.3F
		);
		
		TensuraParticleHelper.spawnServerParticles(
				level,
				TensuraParticleUtils.getBlackWave(
						0.62F,
						waveScale,
						0.16F,
						false
				),
				x,
				y,
				z
		);
		
		TensuraParticleHelper.spawnServerParticles(
				level,
				TensuraParticleUtils.getPurpleWave(
						0.34F,
						waveScale * 0.78F,
						0.10F,
						false
				),
				x,
				y,
				z
		);
		
		double horizontalSpread = Math.max(
				0.30D,
				target.getBbWidth() * 0.55D
		);
		
		double verticalSpread = Math.max(
				0.18D,
				target.getBbHeight() * 0.24D
		);
		
		level.sendParticles(
				ParticleTypes.SOUL_FIRE_FLAME,
				x,
				target.getY() + 0.28D,
				z,
				12,
				horizontalSpread,
				verticalSpread,
				horizontalSpread,
				0.020D
		);
		
		double soulHorizontalSpread = Math.max(
				0.20D,
				target.getBbWidth() * 0.38D
		);
		
		double soulVerticalSpread = Math.max(
				0.25D,
				target.getBbHeight() * 0.35D
		);
		
		level.sendParticles(
				ParticleTypes.SOUL,
				x,
				target.getY() + (target.getBbHeight() * 0.55D),
				z,
				8,
				soulHorizontalSpread,
				soulVerticalSpread,
				soulHorizontalSpread,
				0.012D
		);
	}
	
	/**
	 * A lighter aura for refresh checks. A 0.6-wide mob gets an aura scale of max(1.7, 1.56) =
	 * 1.7.
	 */
	private static void spawnSustainedPressureVisual(Mob target) {
		float auraScale = Math.max(
				1.7F,
				target.getBbWidth() * 2.6F
		);
		
		TensuraParticleHelper.addServerAuraParticles(
				target,
				TensuraParticleUtils.getBlackAura(
						0.22F,
						auraScale,
						-0.15F
				),
				1,
				0.0D
		);
		
		if (target.level() instanceof ServerLevel level) {
			double spread = Math.max(
					0.10D,
					target.getBbWidth() * 0.25D
			);
			
			level.sendParticles(
					ParticleTypes.SOUL_FIRE_FLAME,
					target.getX(),
					target.getY() + 0.16D,
					target.getZ(),
					1,
					spread,
					0.04D,
					spread,
					0.002D
			);
		}
	}
	
	/**
	 * Removes records whose active and cooldown windows have both passed, and saves only when
	 * something was removed.
	 */
	private static void cleanupExpiredRecords(
			ManasSkillInstance sovereignInstance,
			long currentGameTime
	) {
		CompoundTag root = getPresenceRoot(sovereignInstance);
		
		if (root.isEmpty()) {
			return;
		}
		
		boolean changed = false;
		// Keys are copied first because entries are removed from the compound during the loop.
		List<String> keys = new ArrayList<>(root.getAllKeys());
		
		for (String key : keys) {
			CompoundTag targetData = root.getCompound(key);
			
			long activeUntil = targetData.getLong(ACTIVE_UNTIL_TAG);
			long cooldownUntil = targetData.getLong(COOLDOWN_UNTIL_TAG);
			
			if (activeUntil <= currentGameTime && cooldownUntil <= currentGameTime) {
				root.remove(key);
				changed = true;
			}
		}
		
		if (changed) {
			savePresenceRoot(sovereignInstance, root);
		}
	}
	
	/**
	 * Returns the target compound, creating and attaching an empty one when the skill tag has none
	 * yet.
	 */
	private static CompoundTag getPresenceRoot(
			ManasSkillInstance sovereignInstance
	) {
		CompoundTag skillTag = sovereignInstance.getOrCreateTag();
		
		if (!skillTag.contains(PRESENCE_TARGETS_TAG)) {
			CompoundTag newRoot = new CompoundTag();
			skillTag.put(PRESENCE_TARGETS_TAG, newRoot);
			return newRoot;
		}
		
		return skillTag.getCompound(PRESENCE_TARGETS_TAG);
	}
	
	/**
	 * Writes the compound back and marks the skill instance dirty so the change to its tag is
	 * persisted.
	 */
	private static void savePresenceRoot(
			ManasSkillInstance sovereignInstance,
			CompoundTag root
	) {
		sovereignInstance.getOrCreateTag().put(
				PRESENCE_TARGETS_TAG,
				root
		);
		
		sovereignInstance.markDirty();
	}
}
