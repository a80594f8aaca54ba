/*
 * Plays looping Pink Glutton sounds for a charging ball and flying balls, driven by update calls
 * that carry a kind, ids, position, velocity and remaining ticks. Each update refreshes or
 * restarts a sound's lifetime, and a tick count of zero stops it. A client tick sweep and each
 * sound's own tick finish sounds whose level changed, whose time ran out or that were stopped.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.registry.PinkGluttonSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class PinkGluttonSoundController {

	/**
	 * Keys look like "charge:12" or "ball:12:40", so a caster has one charge sound but one flight
	 * sound per projectile.
	 */
	private static final Map<String, AbilitySound> ACTIVE = new HashMap<>();

	private PinkGluttonSoundController() {}

	public static void update(String kind, int source, int projectile, Vec3 position, Vec3 velocity, int ticks) {
		// Kinds other than charge and ball are ignored.
		if (!kind.equals("charge") && !kind.equals("ball")) return;
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		String key = kind + ":" + source + (kind.equals("ball") ? ":" + projectile : "");
		AbilitySound sound = ACTIVE.get(key);
		// Zero ticks is an explicit stop request.
		if (ticks == 0) {
			if (sound != null) {
				sound.finish();
				ACTIVE.remove(key);
			}
			return;
		}
		// A new sound is made when none exists, the level changed, or the sound manager stopped
		// it; any old one is finished first. Refreshing before play sets the position before the
		// first tick.
		if (sound == null || sound.soundLevel != level || sound.isStopped()) {
			if (sound != null) sound.finish();
			sound = new AbilitySound(level, source, kind.equals("charge"));
			sound.refresh(position, velocity, ticks);
			ACTIVE.put(key, sound);
			Minecraft.getInstance().getSoundManager().play(sound);
			return;
		}
		sound.refresh(position, velocity, ticks);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		var current = Minecraft.getInstance().level;
		// Finishes and drops stale entries in one pass, so the map never keeps a sound from
		// another level or one past its time.
		ACTIVE.values().removeIf(sound -> {
			if (current == sound.soundLevel && !sound.expired() && !sound.isStopped()) return false;
			sound.finish();
			return true;
		});
	}

	private static final class AbilitySound extends AbstractTickableSoundInstance {
		final ClientLevel soundLevel;
		final int source;
		final boolean charging;
		Vec3 position = Vec3.ZERO;
		Vec3 velocity = Vec3.ZERO;
		/**
		 * Game time of the last refresh and the time the sound ends; a refresh at 1000 with 20
		 * ticks runs until 1020.
		 */
		long updated;
		long until;

		AbilitySound(ClientLevel level, int source, boolean charging) {
			super(charging ? PinkGluttonSounds.BALL_CHARGE : PinkGluttonSounds.BALL_FLIGHT, SoundSource.PLAYERS, RandomSource.create());
			this.soundLevel = level;
			this.source = source;
			this.charging = charging;
			looping = true;
			delay = 0;
			relative = false;
			volume = charging ? 0.8F : 1.0F;
			pitch = 1.0F;
		}

		void refresh(Vec3 position, Vec3 velocity, int ticks) {
			this.position = position;
			// The charge sound ignores velocity because it follows the caster instead.
			this.velocity = charging ? Vec3.ZERO : velocity;
			this.updated = soundLevel.getGameTime();
			this.until = updated + ticks;
			moveToSource();
		}

		boolean expired() {
			return soundLevel.getGameTime() >= until;
		}

		void finish() {
			stop();
			// Besides marking the instance stopped, asks the sound manager to stop it right away.
			Minecraft.getInstance().getSoundManager().stop(this);
		}

		@Override
		public boolean canStartSilent() {
			// Returning true lets the sound manager start this instance even while it is silent.
			return true;
		}

		@Override
		public void tick() {
			if (Minecraft.getInstance().level != soundLevel || expired()) {
				finish();
				return;
			}
			if (charging) {
				// The charge sound ends as soon as its caster is missing, dead or removed.
				Entity caster = soundLevel.getEntity(source);
				if (caster == null || !caster.isAlive() || caster.isRemoved()) {
					finish();
					return;
				}
			}
			moveToSource();
		}

		private void moveToSource() {
			// Extrapolate along the last known velocity for at most two ticks
			Vec3 at = position.add(velocity.scale(Math.min(2L, Math.max(0L, soundLevel.getGameTime() - updated))));
			if (charging) {
				Entity caster = soundLevel.getEntity(source);
				// The charge sound sits one block above the caster's head, or 2.8 above the last
				// reported position when the caster is not loaded.
				at = caster == null ? position.add(0.0D, 2.8D, 0.0D)
					: caster.position().add(0.0D, caster.getBbHeight() + 1.0F, 0.0D);
			}
			x = at.x;
			y = at.y;
			z = at.z;
		}
	}
}
