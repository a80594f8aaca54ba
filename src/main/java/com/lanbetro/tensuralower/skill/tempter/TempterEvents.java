/*
 * Wires Tempter logic to NeoForge events, on the server side only. Damage at highest priority is
 * cancelled when TempterHandler reports the attacker is suppressed against the victim; otherwise
 * breakSuppressionFrom is called with the victim first. Entity and player post-ticks drive
 * TempterHandler and the domain field. Logout, dimension change and player death clear the field
 * and let go of controlled entities, and server stop empties the static maps.
 */
package com.lanbetro.tensuralower.skill.tempter;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class TempterEvents {
	private TempterEvents() {}

	/**
	 * The handler's maps are static, so they are emptied here and do not carry over to another
	 * server start in the same process.
	 */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) { TempterDomainHandler.reset(); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Cancelled events, damage of zero or less and client-side events are ignored.
		if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntity().level().isClientSide()) return;
		LivingEntity victim = event.getEntity();
		LivingEntity attacker = resolveAttacker(event.getSource());
		// No resolvable attacker, or self-damage, leaves the event alone.
		if (attacker == null || attacker == victim) return;
		if (TempterHandler.isSuppressedAgainst(attacker, victim)) {
			event.setCanceled(true);
		} else {
			TempterHandler.breakSuppressionFrom(victim, attacker);
		}
	}

	@SubscribeEvent
	public static void onEntityTickPost(EntityTickEvent.Post event) {
		// Runs for every living entity on the server each tick, whether or not any Tempter is
		// involved.
		if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) TempterHandler.tickAffectedEntity(living);
	}

	@SubscribeEvent
	public static void onPlayerTickPost(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
		// Called for every server player; tick returns at once when the player has no field.
		TempterDomainHandler.tick(player);
		getTempter(player).ifPresent(instance -> TempterHandler.tickPlayer(instance, player));
	}

	@SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logout calls cleanup with true, while dimension change and death only release the
		// controlled entities.
		if (event.getEntity() instanceof ServerPlayer player) { TempterDomainHandler.clear(player); getTempter(player).ifPresent(instance -> TempterHandler.cleanup(instance, player, true)); }
	}
	@SubscribeEvent public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Clears at once, instead of waiting for tick to spot the dimension mismatch.
		if (event.getEntity() instanceof ServerPlayer player) { TempterDomainHandler.clear(player); getTempter(player).ifPresent(instance -> TempterHandler.releaseAllControlled(instance, player)); }
	}
	@SubscribeEvent public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide()) {
			TempterDomainHandler.clear(player);
			getTempter(player).ifPresent(instance -> TempterHandler.releaseAllControlled(instance, player));
		}
	}

	private static Optional<ManasSkillInstance> getTempter(LivingEntity entity) { return SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.TEMPTER.get()); }

	/**
	 * Tries the causing entity, then the direct entity, then a projectile's living owner; it
	 * returns null for non-living sources such as a projectile with no owner.
	 */
	private static LivingEntity resolveAttacker(DamageSource source) {
		if (source == null) return null;
		Entity causing = source.getEntity();
		if (causing instanceof LivingEntity living) return living;
		Entity direct = source.getDirectEntity();
		if (direct instanceof LivingEntity living) return living;
		if (direct instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) return owner;
		return null;
	}
}
