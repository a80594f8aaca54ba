/*
 * Plays the burnout effect when a sacrifice is removed: six server-sent particle bursts around the
 * entity's body plus one fire-charge sound.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Server-side burnout cues for sacrifices removed at daybreak.
 *
 * Only particles and one sound are emitted.
 */
public final class BlackSwordsmanBrandVfxHandler {

    /**
     * Dust colours are RGB in the 0 to 1 range followed by particle scale.
     */
    private static final ParticleOptions BRAND_RED = new DustParticleOptions(
            new Vector3f(0.95F, 0.01F, 0.015F), 1.05F);
    private static final ParticleOptions BRAND_DARK_RED = new DustParticleOptions(
            new Vector3f(0.35F, 0.0F, 0.01F), 1.15F);
    private static final ParticleOptions BRAND_BLACK = new DustParticleOptions(
            new Vector3f(0.008F, 0.0F, 0.006F), 1.2F);

    private BlackSwordsmanBrandVfxHandler() {
    }

    public static void playSacrificeBurnout(ServerLevel level, LivingEntity entity) {
        if (level == null || entity == null) {
            return;
        }

        double x = entity.getX();
        // Bursts are centred at 48% of body height, with spread scaled to the hitbox but never
        // below 0.24 horizontally or 0.5 vertically; a 0.6 by 1.95 zombie gets 0.312 and 0.936.
        double y = entity.getY() + entity.getBbHeight() * 0.48D;
        double z = entity.getZ();
        double horizontal = Math.max(0.24D, entity.getBbWidth() * 0.52D);
        double vertical = Math.max(0.5D, entity.getBbHeight() * 0.48D);

        // The six bursts total 150 particles, each layer with slightly different spread, height
        // offset and speed.
        level.sendParticles(BRAND_RED, x, y, z, 34,
                horizontal, vertical, horizontal, 0.055D);
        level.sendParticles(BRAND_DARK_RED, x, y + 0.06D, z, 24,
                horizontal * 0.82D, vertical * 0.92D, horizontal * 0.82D, 0.045D);
        level.sendParticles(BRAND_BLACK, x, y, z, 30,
                horizontal * 0.92D, vertical, horizontal * 0.92D, 0.04D);
        level.sendParticles(ParticleTypes.FLAME, x, y, z, 22,
                horizontal * 0.74D, vertical * 0.92D, horizontal * 0.74D, 0.065D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.15D, z, 18,
                horizontal * 0.72D, vertical, horizontal * 0.72D, 0.045D);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, x, y + 0.2D, z, 22,
                horizontal, vertical * 0.8D, horizontal, 0.03D);

        // A null player means every nearby client hears it; pitch varies from 0.66 up to just
        // under 0.84.
        level.playSound(null, entity.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE, 0.82F, 0.66F + level.getRandom().nextFloat() * 0.18F);
    }

    /**
     * Gives the same effect as playSacrificeBurnout under a sunrise-specific name.
     */
    public static void playSunriseBurnout(ServerLevel level, LivingEntity entity) {
        playSacrificeBurnout(level, entity);
    }
}
