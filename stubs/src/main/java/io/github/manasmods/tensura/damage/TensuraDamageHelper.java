// Stand-in for Tensura's TensuraDamageHelper: damage to the soul (spiritual health); an emptied soul dies.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraDamageHelper {
    private TensuraDamageHelper() {}

    /**
     * Whether the damage severs: a severance hit, or with weapon set, a melee hit with a weapon
     * engraved with Severance.
     */
    public static boolean isSeveranceDamage(DamageSource source, LivingEntity target, boolean weapon) {
        if (source.is(TensuraDamageTypes.SEVERANCE)) {
            return true;
        }
        return weapon && source.getDirectEntity() instanceof LivingEntity attacker && source.getEntity() == attacker
                && TensuraEnchantmentHelper.getEnchantmentLevel(target.level(), TensuraEnchantments.SEVERANCE, attacker.getMainHandItem()) > 0;
    }

    /** Makes the damage wear down the target's elemental resistance; the stand-in has no such resistances. */
    public static void applyElementalResistanceDegradation(DamageSource source) {}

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
