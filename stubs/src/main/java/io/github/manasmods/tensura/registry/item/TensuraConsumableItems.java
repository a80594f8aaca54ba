// Stand-in for Tensura's TensuraConsumableItems: the host's consumables the mod hands out.
package io.github.manasmods.tensura.registry.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class TensuraConsumableItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create("tensura", Registries.ITEM);

    /** The empty bottle magic potions are drunk from. */
    public static final RegistrySupplier<Item> MAGIC_BOTTLE = ITEMS.register("magic_bottle", () -> new Item(new Item.Properties()));
    /** A magic bottle of vacuumed water, the base of magic potions. */
    public static final RegistrySupplier<Item> VACUUMED_WATER_MAGIC_BOTTLE = ITEMS.register("vacuumed_water_magic_bottle",
            () -> new Item(new Item.Properties()));

    private TensuraConsumableItems() {}

    public static void init() {
        ITEMS.register();
    }
}
