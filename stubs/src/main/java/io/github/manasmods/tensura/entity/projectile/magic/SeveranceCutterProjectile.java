// Stand-in for Tensura's SeveranceCutterProjectile: Spatial magic's cutter that severs what it passes.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SeveranceCutterProjectile extends TensuraFlyingProjectile {
    public SeveranceCutterProjectile(EntityType<? extends SeveranceCutterProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public DamageSource getDamageSource() {
        return getDamageSource(TensuraDamageTypes.SEVERANCE, 1.0F);
    }
}
