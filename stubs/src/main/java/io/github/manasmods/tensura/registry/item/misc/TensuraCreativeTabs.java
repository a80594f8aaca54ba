// Stand-in for Tensura's TensuraCreativeTabs: the host's creative tabs other mods add to.
package io.github.manasmods.tensura.registry.item.misc;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;

public final class TensuraCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create("tensura", Registries.CREATIVE_MODE_TAB);

    public static final RegistrySupplier<CreativeModeTab> MISCELLANEOUS = TABS.register("miscellaneous",
            () -> new CreativeModeTab(Component.translatable("itemGroup.tensura.miscellaneous")));
    public static final RegistrySupplier<CreativeModeTab> CONSUMABLES = TABS.register("consumables",
            () -> new CreativeModeTab(Component.translatable("itemGroup.tensura.consumables")));

    private TensuraCreativeTabs() {}

    public static void init() {
        TABS.register();
    }
}
