// Stand-in for Tensura's TensuraToolTiers: the host's tool materials the mod's weapons are made of.
package io.github.manasmods.tensura.item;

import net.minecraft.world.item.Tier;

public enum TensuraToolTiers implements Tier {
    /** Refined magisteel, above netherite. */
    PURE_MAGISTEEL(3000, 5.0F);

    private final int uses;
    private final float attackDamageBonus;

    TensuraToolTiers(int uses, float attackDamageBonus) {
        this.uses = uses;
        this.attackDamageBonus = attackDamageBonus;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getAttackDamageBonus() {
        return attackDamageBonus;
    }
}
