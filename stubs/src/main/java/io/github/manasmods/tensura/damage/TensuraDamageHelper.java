// Stand-in for Tensura's TensuraDamageHelper: damage to the soul (spiritual health); an emptied soul dies.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraDamageHelper {
    private TensuraDamageHelper() {}

    /** Lowers the target's spiritual health; at zero the target dies by the attacker's magic. */
    public static boolean directSpiritualHurt(LivingEntity target, LivingEntity attacker, float amount) {
        if (amount <= 0.0F || !target.isAlive()) {
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        double remaining = Math.max(0.0D, existence.getSpiritualHealth() - amount);
        existence.setSpiritualHealth(remaining);
        existence.markDirty();
        if (remaining <= 0.0D) {
            target.hurt(target.damageSources().source(DamageTypes.MAGIC, attacker, attacker), Float.MAX_VALUE);
        }
        return true;
    }
}
