// Stand-in for Minecraft 1.21.1's Monster: a hostile mob that hunts the nearest player in its follow range.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Monster extends Mob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        // Follow range gets its default of 32 here; vanilla monsters get 16 from Mob.
        return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).add(Attributes.FOLLOW_RANGE);
    }

    /** Twice a second a monster without a target picks the nearest player it may attack. */
    @Override
    protected void aiStep() {
        if (!isNoAi() && getTarget() == null && tickCount % 10 == 0) {
            double range = getAttributeValue(Attributes.FOLLOW_RANGE);
            Player nearest = null;
            for (Player player : level().players()) {
                if (player.isAlive() && !player.isCreative() && !player.isSpectator()
                        && distanceToSqr(player) <= range * range
                        && (nearest == null || distanceToSqr(player) < distanceToSqr(nearest))) {
                    nearest = player;
                }
            }
            if (nearest != null) {
                setTarget(nearest);
            }
        }
        super.aiStep();
    }
}
