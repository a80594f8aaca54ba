// Stand-in for Minecraft 1.21.1's AbstractHurtingProjectile: a self-propelled shot such as a fireball, pushed on along its flight.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    private static final double INERTIA = 0.95D;

    public double accelerationPower = 0.1D;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /** Launched by the owner from their eyes along the direction. */
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 direction,
                                        Level level) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY(), owner.getZ());
        setDeltaMovement(direction.normalize().scale(accelerationPower));
    }

    /** Strikes what it meets, else flies on, pushed by its acceleration and slowed by inertia. */
    @Override
    public void tick() {
        baseTick();
        Vec3 motion = getDeltaMovement();
        HitResult hit = findHit(motion);
        if (hit != null && !level().isClientSide()) {
            onHit(hit);
        }
        if (isRemoved()) {
            return;
        }
        setPos(position().add(motion));
        Vec3 pushed = motion.lengthSqr() > 0.0D ? motion.add(motion.normalize().scale(accelerationPower)) : motion;
        // Inertia stays 0.95 even in water here, where Minecraft uses 0.8.
        setDeltaMovement(pushed.scale(INERTIA));
    }
}
