// Stand-in for Tensura's TensuraParticleUtils: Tensura's auras, waves and mists.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class TensuraParticleUtils {
    private static final ParticleType<TensuraParticleOptions> BLACK_AURA = register("black_aura");
    private static final ParticleType<TensuraParticleOptions> PURPLE_AURA = register("purple_aura");
    private static final ParticleType<TensuraParticleOptions> BLACK_WAVE = register("black_wave");
    private static final ParticleType<TensuraParticleOptions> PURPLE_WAVE = register("purple_wave");
    private static final ParticleType<TensuraParticleOptions> RED_WAVE = register("red_wave");
    private static final ParticleType<TensuraParticleOptions> BLOOD_MIST = register("blood_mist");
    private static final ParticleType<TensuraParticleOptions> MIASMIC_MIST = register("miasmic_mist");

    private TensuraParticleUtils() {}

    private static ParticleType<TensuraParticleOptions> register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                new ParticleType<>(false));
    }

    public static ParticleOptions getBlackAura(float alpha, float scale, float speed) {
        return new TensuraParticleOptions(BLACK_AURA, alpha, scale, speed, false);
    }

    public static ParticleOptions getPurpleAura(float alpha, float scale, float speed) {
        return new TensuraParticleOptions(PURPLE_AURA, alpha, scale, speed, false);
    }

    public static ParticleOptions getBlackWave(float alpha, float scale, float speed, boolean flat) {
        return new TensuraParticleOptions(BLACK_WAVE, alpha, scale, speed, flat);
    }

    public static ParticleOptions getPurpleWave(float alpha, float scale, float speed, boolean flat) {
        return new TensuraParticleOptions(PURPLE_WAVE, alpha, scale, speed, flat);
    }

    public static ParticleOptions getRedWave(float alpha, float scale, float speed, boolean flat) {
        return new TensuraParticleOptions(RED_WAVE, alpha, scale, speed, flat);
    }

    public static ParticleOptions getBloodMist(int lifetime) {
        return new TensuraParticleOptions(BLOOD_MIST, 1.0F, lifetime, 0.0F, false);
    }

    public static ParticleOptions getMiasmicMist() {
        return new TensuraParticleOptions(MIASMIC_MIST, 1.0F, 1.0F, 0.0F, false);
    }
}
