// Stand-in for Minecraft 1.21.1's Ingredient: which stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final List<ItemLike> items;

    private Ingredient(List<ItemLike> items) {
        this.items = items;
    }

    /**
     * Built only from items here, while Minecraft also accepts item tags.
     */
    public static Ingredient of(ItemLike... items) {
        return new Ingredient(List.of(items));
    }

    @Override
    public boolean test(ItemStack stack) {
        return items.stream().anyMatch(item -> stack.is(item.asItem()));
    }
}
