// Stand-in for Minecraft 1.21.1's EntityBasedExplosionDamageCalculator: the damage rules of an explosion an entity causes.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/**
 * Unlike Minecraft's, this asks the entity nothing about blocks.
 */
public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final Entity source;

    public EntityBasedExplosionDamageCalculator(Entity source) {
        this.source = source;
    }

    public Entity getSource() {
        return source;
    }
}
