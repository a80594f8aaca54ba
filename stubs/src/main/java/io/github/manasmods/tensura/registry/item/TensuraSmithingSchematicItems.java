// Stand-in for Tensura's TensuraSmithingSchematicItems: the host's smithing schematics the mod grants.
package io.github.manasmods.tensura.registry.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.tensura.item.misc.SmithingSchematicItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class TensuraSmithingSchematicItems {
    private static final DeferredRegister<Item> SCHEMATICS = DeferredRegister.create("tensura", Registries.ITEM);

    /** Teaches forging great swords. */
    public static final RegistrySupplier<Item> GREAT_SWORD = SCHEMATICS.register("great_sword_schematic",
            () -> new SmithingSchematicItem(new Item.Properties()));

    private TensuraSmithingSchematicItems() {}

    public static void init() {
        SCHEMATICS.register();
    }
}
