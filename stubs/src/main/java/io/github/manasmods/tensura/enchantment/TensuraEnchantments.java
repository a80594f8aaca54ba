// Stand-in for Tensura's TensuraEnchantments: the keys of Tensura's enchantments.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public final class TensuraEnchantments {
    public static final ResourceKey<Enchantment> ELEMENTAL_BOOST = key("elemental_boost");
    public static final ResourceKey<Enchantment> INTANGIBILITY = key("intangibility");
    public static final ResourceKey<Enchantment> SEVERANCE = key("severance");
    public static final ResourceKey<Enchantment> SLOTTING = key("slotting");
    public static final ResourceKey<Enchantment> SOUL_EATER = key("soul_eater");

    private TensuraEnchantments() {}

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}
