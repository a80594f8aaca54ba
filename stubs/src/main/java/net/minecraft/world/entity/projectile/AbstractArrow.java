// Stand-in for Minecraft 1.21.1's AbstractArrow: an arrow that falls as it flies, hurts what it strikes and sticks in blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0D;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** Shot by the owner from their eyes; a player's arrow may be picked up again. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
                            ItemStack firedFromWeapon) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
        pickup = owner instanceof Player ? Pickup.ALLOWED : Pickup.DISALLOWED;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    /** The item a player gets back on picking the arrow up. */
    protected abstract ItemStack getDefaultPickupItem();

    @Override
    public void tick() {
        baseTick();
        if (inGround) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        HitResult hit = findHit(motion);
        if (hit != null && !level().isClientSide()) {
            onHit(hit);
        }
        if (isRemoved() || inGround) {
            return;
        }
        setPos(position().add(motion));
        // Drag is 0.99 in water too here; vanilla slows arrows in water by 0.6.
        Vec3 slowed = motion.scale(0.99D);
        setDeltaMovement(isNoGravity() ? slowed : slowed.add(0.0D, -0.05D, 0.0D));
    }

    /** Hurts the target by its base damage times its speed, then is gone. */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
        target.hurt(damageSources().source(DamageTypes.ARROW, this, getOwner()), damage);
        // The arrow is always gone after a hit here; vanilla rebounds off a target it failed to
        // hurt.
        discard();
    }

    /** Sticks where it struck. */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        inGround = true;
        setPos(result.getLocation());
        setDeltaMovement(Vec3.ZERO);
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
