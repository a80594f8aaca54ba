// Stand-in for Tensura's TensuraDamageTypes: keys of the host's damage types, read from its data.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class TensuraDamageTypes {
    /** Harm from breathing in too thick magicules. */
    public static final ResourceKey<DamageType> MAGICULE_POISON = key("magicule_poison");
    /** Harm from having energy drained away. */
    public static final ResourceKey<DamageType> ENERGY_DRAIN = key("energy_drain");

    /** Cuts through space itself, and its severing kind that no barrier stops. */
    public static final ResourceKey<DamageType> SPACE_ELEMENTAL = key("space_elemental");
    public static final ResourceKey<DamageType> SEVERANCE = key("severance");

    private TensuraDamageTypes() {}

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
