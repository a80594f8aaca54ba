// Stand-in for Minecraft 1.21.1's PathNavigation: walks a mob straight towards a destination.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 destination;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * This always returns true, since there is no pathfinding here; vanilla returns false when no
     * path is found.
     */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.destination = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        return true;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speedModifier);
    }

    public boolean isDone() {
        return destination == null;
    }

    public void stop() {
        destination = null;
    }

    /**
     * One push along the straight line, added to the motion the mob already has, so a knock
     * carries it until friction and drag have spent it; done within half a block horizontally.
     */
    public void tick() {
        if (destination == null) {
            return;
        }
        Vec3 offset = destination.subtract(mob.position());
        double horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        if (horizontal < 0.5D) {
            stop();
            return;
        }
        double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        // On the ground the push makes up what the ground's friction takes, so a steady walk
        // covers its speed each tick; in the air a walking mob has little hold.
        double push = mob.onGround() ? speed * (1.0D - LivingEntity.GROUND_DRAG) : 0.02D;
        mob.addDeltaMovement(new Vec3(offset.x / horizontal * push, 0.0D, offset.z / horizontal * push));
        mob.setYRot((float) (Math.atan2(offset.z, offset.x) * 180.0D / Math.PI) - 90.0F);
    }
}
