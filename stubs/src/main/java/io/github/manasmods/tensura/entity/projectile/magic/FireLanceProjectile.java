// Stand-in for Tensura's FireLanceProjectile: Fire magic's lance, which burns what it strikes.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireLanceProjectile extends TensuraFlyingProjectile {
    public FireLanceProjectile(EntityType<? extends FireLanceProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public DamageSource getDamageSource() {
        return getDamageSource(TensuraDamageTypes.FIRE_ELEMENTAL, 1.0F);
    }
}
