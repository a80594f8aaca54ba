// Stand-in for Tensura's TensuraDamageTypes: keys of the host's damage types, read from its data.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraDamageTypes {
    /** Harm from breathing in too thick magicules. */
    public static final ResourceKey<DamageType> MAGICULE_POISON = key("magicule_poison");
    /** Harm from having energy drained away. */
    public static final ResourceKey<DamageType> ENERGY_DRAIN = key("energy_drain");

    /** Fire magic's burning. */
    public static final ResourceKey<DamageType> FIRE_ELEMENTAL = key("fire_elemental");
    /** Cuts through space itself, and its severing kind that no barrier stops. */
    public static final ResourceKey<DamageType> SPACE_ELEMENTAL = key("space_elemental");
    public static final ResourceKey<DamageType> SEVERANCE = key("severance");

    private TensuraDamageTypes() {}

    /** Damage of the type dealt by the entity itself. */
    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker) {
        return level.damageSources().source(type, attacker, attacker);
    }

    /** Damage of the type dealt through a projectile or other entity on the attacker's behalf. */
    public static DamageSource getIndirectEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker, Entity direct) {
        return level.damageSources().source(type, direct, attacker);
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
