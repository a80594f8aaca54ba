// Stand-in for Minecraft 1.21.1's ThrowableItemProjectile: a thrown item such as a snowball, falling as it flies.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /** Thrown by the shooter from their eyes. */
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1D, shooter.getZ());
    }

    /** The item it is drawn as. */
    public void setItem(ItemStack item) {
        this.item = item.copy();
    }

    public ItemStack getItem() {
        return item;
    }

    /** Strikes what it meets, else flies on, slowed by the air and pulled down. */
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
        // Always 0.99 here; Minecraft slows it to 0.8 in water.
        Vec3 slowed = motion.scale(0.99D);
        setDeltaMovement(isNoGravity() ? slowed : slowed.add(0.0D, -0.03D, 0.0D));
    }
}
