// Stand-in for Tensura's tools: the low magisteel pickaxe, at iron level, short of the magic ores.
package io.github.manasmods.tensura.registry.item.tool;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;

public final class TensuraToolItems {
    private static final DeferredRegister<Item> TOOLS = DeferredRegister.create("tensura", Registries.ITEM);

    public static final RegistrySupplier<Item> LOW_MAGISTEEL_PICKAXE = TOOLS.register("low_magisteel_pickaxe",
            () -> new PickaxeItem(2, new Item.Properties()));

    private TensuraToolItems() {}

    public static void init() {
        TOOLS.register();
    }
}
