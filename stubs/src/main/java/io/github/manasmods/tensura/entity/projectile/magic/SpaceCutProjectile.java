// Stand-in for Tensura's SpaceCutProjectile: Spatial magic's slash that cuts through space along its flight.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpaceCutProjectile extends TensuraFlyingProjectile {
    public SpaceCutProjectile(EntityType<? extends SpaceCutProjectile> type, Level level) {
        super(type, level);
    }
}
