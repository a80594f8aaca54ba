// Stand-in for Tensura's tools: the low magisteel pickaxe, at iron level, short of the magic ores, and a great sword.
package io.github.manasmods.tensura.registry.item.tool;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.item.weapon.TensuraSwordItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;

public final class TensuraToolItems {
    private static final DeferredRegister<Item> TOOLS = DeferredRegister.create("tensura", Registries.ITEM);

    public static final RegistrySupplier<Item> LOW_MAGISTEEL_PICKAXE = TOOLS.register("low_magisteel_pickaxe",
            () -> new PickaxeItem(2, new Item.Properties()));
    /** A two-handed blade: heavy and slow, with a longer reach; tagged tensura:great_swords. */
    public static final RegistrySupplier<Item> PURE_MAGISTEEL_GREAT_SWORD = TOOLS.register("pure_magisteel_great_sword",
            () -> new TensuraSwordItem(TensuraToolTiers.PURE_MAGISTEEL, 7, -3.2F, 1.0D, 0.0D, 0.0D, 0.0D, new Item.Properties()));

    private TensuraToolItems() {}

    public static void init() {
        TOOLS.register();
    }
}
