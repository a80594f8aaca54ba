// Stand-in for Tensura's particle options: one of Tensura's particles with its colour, scale and spin.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record TensuraParticleOptions(ParticleType<TensuraParticleOptions> type, float alpha, float scale, float speed,
                                     boolean flat) implements ParticleOptions {
    @Override
    public ParticleType<TensuraParticleOptions> getType() {
        return type;
    }
}
