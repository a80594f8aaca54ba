// Stand-in for Minecraft 1.21.1's Potions: the vanilla potions the mod names.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Potions {
    public static final Holder<Potion> WATER =
            Registry.registerForHolder(BuiltInRegistries.POTION, ResourceLocation.withDefaultNamespace("water"), new Potion());

    private Potions() {}
}
