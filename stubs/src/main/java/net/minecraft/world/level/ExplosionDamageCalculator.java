// Stand-in for Minecraft 1.21.1's ExplosionDamageCalculator: which entities an explosion hurts, and how much.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    /** Falls off with distance over twice the radius: up to 7 per block of diameter, plus 1. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float diameter = explosion.radius() * 2.0F;
        Vec3 center = explosion.center();
        // No seen-fraction factor, unlike Minecraft; walls give no cover.
        double impact = 1.0D - Math.sqrt(entity.distanceToSqr(center)) / diameter;
        return (float) ((impact * impact + impact) / 2.0D * 7.0D * diameter + 1.0D);
    }
}
