// Stand-in for Minecraft 1.21.1's CombatRules: how armour and toughness soften a hit.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}

    /** Each point of effective armour, a fifth of the armour at least and 20 at most, takes 4 % off. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        // Unlike the game, weapon enchantments do not alter armour here.
        float effective = Mth.clamp(armor - damage / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }
}
