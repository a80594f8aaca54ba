// Stand-in for Tensura's TensuraParticleHelper: sends Tensura's particles from the server.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class TensuraParticleHelper {
    private TensuraParticleHelper() {}

    /** One particle at the position. */
    public static void spawnServerParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z) {
        level.sendParticles(particle, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /** Particles spread over the entity's body, rising at the given speed. */
    public static void addServerAuraParticles(Entity entity, ParticleOptions particle, int count, double speed) {
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(particle, entity.getX(), entity.getY(0.5D), entity.getZ(), count,
                    entity.getBbWidth() / 2.0D, entity.getBbHeight() / 2.0D, entity.getBbWidth() / 2.0D, speed);
        }
    }
}
