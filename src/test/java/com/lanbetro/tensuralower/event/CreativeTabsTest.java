/*
 * Starts the server and maps the display items of two host creative tabs to their items, then
 * compares against exact ordered lists. The miscellaneous tab must hold the unrefined core and
 * then the refined core, and the consumables tab only the potion.
 */
package com.lanbetro.tensuralower.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModItems;

import io.github.manasmods.tensura.registry.item.misc.TensuraCreativeTabs;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The mod's items sit in the host's creative tabs. */
class CreativeTabsTest {
    private static List<Item> items(List<ItemStack> stacks) {
        // Counts and components are dropped, so only item identity and order are compared.
        return stacks.stream().map(ItemStack::getItem).toList();
    }

    @Test
    void theCoresAreInMiscellaneousAndThePotionInConsumables() {
        TestGame.server();
        assertEquals(List.of(ModItems.UNREFINED_SPIRIT_RECOVERY_CORE.get(), ModItems.SPIRIT_RECOVERY_CORE.get()),
                items(TensuraCreativeTabs.MISCELLANEOUS.get().getDisplayItems()));
        assertEquals(List.of(ModItems.SPIRIT_RECOVERY_POTION.get()), items(TensuraCreativeTabs.CONSUMABLES.get().getDisplayItems()));
    }
}
