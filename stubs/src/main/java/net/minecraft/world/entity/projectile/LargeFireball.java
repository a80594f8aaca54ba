// Stand-in for Minecraft 1.21.1's LargeFireball: a ghast's fireball, which explodes where it strikes.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LargeFireball extends AbstractHurtingProjectile {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, LivingEntity owner, Vec3 direction, int explosionPower) {
        super(EntityType.FIREBALL, owner, direction, level);
        this.explosionPower = explosionPower;
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Minecraft explodes at the fireball's own position, with fire only where mob griefing
        // allows; here fire is always set.
        level().explode(this, null, null, result.getLocation(), explosionPower, true, Level.ExplosionInteraction.MOB);
        discard();
    }
}
