/*
 * Adds the mod's two recovery cores to Tensura's miscellaneous creative tab and its recovery
 * potion to Tensura's consumables tab. Tabs are matched by identity, and each item is added only
 * while its tab's contents are being built.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.registry.ModItems;

import io.github.manasmods.tensura.registry.item.misc.TensuraCreativeTabs;

import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public final class CreativeTabEvents {
    private CreativeTabEvents() {
    }

    public static void onBuildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTab() == TensuraCreativeTabs.MISCELLANEOUS.get()) {
            event.accept(ModItems.UNREFINED_SPIRIT_RECOVERY_CORE.get());
            event.accept(ModItems.SPIRIT_RECOVERY_CORE.get());
        }

        if (event.getTab() == TensuraCreativeTabs.CONSUMABLES.get()) {
            event.accept(ModItems.SPIRIT_RECOVERY_POTION.get());
        }
    }

}
