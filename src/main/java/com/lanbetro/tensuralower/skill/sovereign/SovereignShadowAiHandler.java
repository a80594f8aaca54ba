/*
 * Drives the Sovereign skill's deployed shadow mobs on each server tick of their owning player. It
 * walks the skill's stored shadow records and resolves each deployed entity by UUID, then checks
 * that the entity is still owned by this player. Each shadow is put into one of three states: a
 * frozen exchange anchor, dormant during its summon or retreat animation, or normal. A normal
 * shadow attacks whatever the player most recently hit or was hit by, and otherwise follows the
 * player. A target-change listener vetoes any target a shadow picks for itself unless it matches
 * the command target stored on the shadow, so setCommandTarget has to be called before setTarget.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowAiHandler {
	
	private static final double FOLLOW_START_DISTANCE_SQR = 6.0D * 6.0D;
	/**
	 * The gap between the 6-block start and the 3-block stop means a shadow between those
	 * distances keeps whatever path it already has, which avoids stop-start jitter at one
	 * boundary.
	 */
	private static final double FOLLOW_STOP_DISTANCE_SQR = 3.0D * 3.0D;
	private static final double TELEPORT_DISTANCE_SQR = 24.0D * 24.0D;
	/**
	 * Command targets farther than 32 blocks from the player are ignored.
	 */
	private static final double MAX_COMBAT_DISTANCE_SQR = 32.0D * 32.0D;
	
	private static final double FOLLOW_SPEED = 1.15D;
	private static final double COMBAT_PATH_SPEED = 1.20D;
	
	private static final int NAVIGATION_UPDATE_INTERVAL = 5;
	
	private SovereignShadowAiHandler() {}
	
	/**
	 * Unlike the presence handler, this runs every tick, and only navigation path requests are
	 * throttled.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer sovereign)) {
			return;
		}
		
		Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(sovereign)
				.getSkill(ModSkills.SOVEREIGN.get());
		
		if (optionalSovereign.isEmpty()) {
			return;
		}
		
		ManasSkillInstance sovereignInstance = optionalSovereign.get();
		
		for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
			CompoundTag shadowRecord = SovereignShadowStorage.getStoredShadow(
					sovereignInstance,
					shadowKey
			);
			
			if (shadowRecord == null || !shadowRecord.getBoolean("Deployed")) {
				continue;
			}
			
			if (!shadowRecord.contains("DeployedEntityUUID")) {
				continue;
			}
			
			UUID deployedUuid = getUuidSafely(
					shadowRecord,
					"DeployedEntityUUID"
			);
			
			if (deployedUuid == null) {
				continue;
			}
			
			Entity deployedEntity =
					sovereign.serverLevel().getEntity(deployedUuid);
			
			if (!(deployedEntity instanceof Mob shadow)) {
				continue;
			}
			
			if (!SovereignShadowEntityHelper.isShadowOwnedBy(shadow, sovereign.getUUID())) {
				continue;
			}
			
			// The anchor check comes first, so an anchor stays frozen even if a retreat or summon
			// animation is also flagged for it.
			if (SovereignShadowStorage.isExchangeAnchor(shadowRecord)) {
				updateExchangeAnchor(shadow);
				continue;
			}
			
			if (SovereignShadowRetreatAnimationHandler.isRetreating(shadow)) {
				updateDormantShadow(shadow);
				// Retreating shadows are also made invulnerable, and updateNormalShadow lifts that
				// once the animation ends.
				shadow.setInvulnerable(true);
				continue;
			}
			
			if (SovereignShadowSummonAnimationHandler.isSummoning(shadow)) {
				updateDormantShadow(shadow);
				continue;
			}
			
			updateNormalShadow(sovereign, shadow);
		}
	}
	
	/**
	 * Freezes the shadow: no target, no command target, no navigation, AI off and physics off, and
	 * it is kept from despawning.
	 */
	private static void updateDormantShadow(Mob shadow) {
		shadow.setPersistenceRequired();
		
		SovereignShadowEntityHelper.clearCommandTarget(shadow);
		
		if (shadow.getTarget() != null) {
			shadow.setTarget(null);
		}
		
		shadow.setAggressive(false);
		shadow.getNavigation().stop();
		
		if (!shadow.isNoAi()) {
			shadow.setNoAi(true);
		}
		
		shadow.noPhysics = true;
	}
	
	/**
	 * Same as the dormant state except that physics stays on, so an anchor can still collide and
	 * fall.
	 */
	private static void updateExchangeAnchor(Mob shadow) {
		shadow.setPersistenceRequired();
		
		SovereignShadowEntityHelper.clearCommandTarget(shadow);
		
		if (shadow.getTarget() != null) {
			shadow.setTarget(null);
		}
		
		shadow.setAggressive(false);
		shadow.getNavigation().stop();
		
		if (!shadow.isNoAi()) {
			shadow.setNoAi(true);
		}
	}
	
	/**
	 * Undoes any dormant or anchor state, then chooses between combat and following.
	 */
	private static void updateNormalShadow(ServerPlayer sovereign, Mob shadow) {
		if (shadow.isNoAi()) {
			shadow.setNoAi(false);
		}
		
		if (shadow.noPhysics) {
			shadow.noPhysics = false;
		}
		
		if (shadow.isInvulnerable()) {
			shadow.setInvulnerable(false);
		}
		
		shadow.setPersistenceRequired();
		
		double ownerDistanceSqr = shadow.distanceToSqr(sovereign);
		
		if (ownerDistanceSqr > TELEPORT_DISTANCE_SQR) {
			teleportNearOwner(shadow, sovereign);
			// The distance is measured again after a teleport so the follow logic below works from
			// the new position.
			ownerDistanceSqr = shadow.distanceToSqr(sovereign);
		}
		
		LivingEntity commandedTarget = selectCommandedTarget(sovereign);
		
		if (commandedTarget != null) {
			// Stored before setTarget, because onTargetChange vetoes any target that does not
			// match the stored command target.
			SovereignShadowEntityHelper.setCommandTarget(shadow, commandedTarget);
			
			if (shadow.getTarget() != commandedTarget) {
				shadow.setTarget(commandedTarget);
			}
			
			shadow.setAggressive(true);
			
			// Repathing toward a moving target runs only on every fifth game tick, which limits
			// how often a path is recomputed.
			if (shouldUpdateNavigation(sovereign)) {
				shadow.getNavigation().moveTo(
						commandedTarget,
						COMBAT_PATH_SPEED
				);
			}
			
			return;
		}
		
		SovereignShadowEntityHelper.clearCommandTarget(shadow);
		
		if (shadow.getTarget() != null) {
			shadow.setTarget(null);
		}
		
		shadow.setAggressive(false);
		
		PathNavigation navigation = shadow.getNavigation();
		
		if (ownerDistanceSqr > FOLLOW_START_DISTANCE_SQR) {
			// An idle navigator is re-pathed at once rather than waiting for the 5-tick slot.
			if (shouldUpdateNavigation(sovereign) || navigation.isDone()) {
				navigation.moveTo(
						sovereign,
						FOLLOW_SPEED
				);
			}
			
			return;
		}
		
		if (ownerDistanceSqr <= FOLLOW_STOP_DISTANCE_SQR) {
			navigation.stop();
		}
	}
	
	/**
	 * Chooses between the mob the player last hit and the mob that last hit the player. When both
	 * are valid the later timestamp wins and a tie goes to the offensive one: hit at 100 and hurt
	 * at 120 picks the attacker.
	 */
	private static LivingEntity selectCommandedTarget(ServerPlayer sovereign) {
		LivingEntity offensiveTarget = sovereign.getLastHurtMob();
		int offensiveTimestamp = sovereign.getLastHurtMobTimestamp();
		
		LivingEntity defensiveTarget = sovereign.getLastHurtByMob();
		int defensiveTimestamp = sovereign.getLastHurtByMobTimestamp();
		
		boolean validOffensive = isValidTarget(
				sovereign,
				offensiveTarget
		);
		
		boolean validDefensive = isValidTarget(
				sovereign,
				defensiveTarget
		);
		
		if (validOffensive && validDefensive) {
			if (offensiveTimestamp >= defensiveTimestamp) {
				return offensiveTarget;
			}
			
			return defensiveTarget;
		}
		
		if (validOffensive) {
			return offensiveTarget;
		}
		
		if (validDefensive) {
			return defensiveTarget;
		}
		
		return null;
	}
	
	private static boolean isValidTarget(
			ServerPlayer sovereign,
			LivingEntity target
	) {
		if (target == null || !target.isAlive()) {
			return false;
		}
		
		// Compared by reference, so a target in another dimension is rejected.
		if (target.level() != sovereign.level()) {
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
		
		return target.distanceToSqr(sovereign) <= MAX_COMBAT_DISTANCE_SQR;
	}
	
	/**
	 * Lets a shadow take only its stored command target. Null targets pass through so that the
	 * clears above are never blocked.
	 */
	@SubscribeEvent
	public static void onTargetChange(LivingChangeTargetEvent event) {
		if (!(event.getEntity() instanceof Mob shadow)) {
			return;
		}
		
		if (!SovereignShadowEntityHelper.isShadow(shadow)) {
			return;
		}
		
		LivingEntity newTarget = event.getNewAboutToBeSetTarget();
		
		if (newTarget == null) {
			return;
		}
		
		if (SovereignShadowSummonAnimationHandler.isSummoning(shadow)) {
			event.setNewAboutToBeSetTarget(null);
			return;
		}
		
		if (SovereignShadowRetreatAnimationHandler.isRetreating(shadow)) {
			event.setNewAboutToBeSetTarget(null);
			return;
		}
		
		UUID ownerUuid = SovereignShadowEntityHelper.getOwnerUuid(shadow);
		
		// A shadow marker without a readable owner blocks every target.
		if (ownerUuid == null) {
			event.setNewAboutToBeSetTarget(null);
			return;
		}
		
		if (newTarget.getUUID().equals(ownerUuid)) {
			event.setNewAboutToBeSetTarget(null);
			return;
		}
		
		if (SovereignShadowEntityHelper.isShadowOwnedBy(
				newTarget,
				ownerUuid
		)) {
			event.setNewAboutToBeSetTarget(null);
			return;
		}
		
		if (!SovereignShadowEntityHelper.isCommandedTarget(shadow, newTarget)) {
			event.setNewAboutToBeSetTarget(null);
		}
	}
	
	/**
	 * Places the shadow 1.5 blocks behind the player along the horizontal look direction at the
	 * player's feet height. Looking straight along +x puts it at x − 1.5.
	 */
	private static void teleportNearOwner(
			Mob shadow,
			ServerPlayer sovereign
	) {
		double teleportX = sovereign.getX() - (sovereign.getLookAngle().x * 1.5D);
		double teleportY = sovereign.getY();
		double teleportZ = sovereign.getZ() - (sovereign.getLookAngle().z * 1.5D);
		
		shadow.getNavigation().stop();
		shadow.teleportTo(
				teleportX,
				teleportY,
				teleportZ
		);
	}
	
	private static boolean shouldUpdateNavigation(
			ServerPlayer sovereign
	) {
		// Based on world game time, so every shadow repaths on the same ticks whatever the
		// player's own tick count.
		return sovereign.serverLevel().getGameTime() % NAVIGATION_UPDATE_INTERVAL == 0L;
	}
	
	/**
	 * Returns null both when the key is absent and when reading it as a UUID throws.
	 */
	private static UUID getUuidSafely(
			CompoundTag tag,
			String key
	) {
		if (!tag.contains(key)) {
			return null;
		}
		
		try {
			return tag.getUUID(key);
		} catch (Exception ignored) {
			return null;
		}
	}
}
