// Stand-in for Minecraft 1.21.1's brewing stand: three bottles under one ingredient, brewed by the server's recipes.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.brewing.PotionBrewEvent;

public final class BrewingStandBlockEntity {
    private static final int INGREDIENT_SLOT = 3;

    private BrewingStandBlockEntity() {}

    /**
     * One brew over slots 0 to 2 with the ingredient in slot 3, when some bottle can be brewed with
     * it: PotionBrewEvent.Pre may do it instead, else each bottle becomes its recipe's result and
     * one ingredient is used.
     */
    public static void doBrew(Level level, BlockPos pos, List<ItemStack> items) {
        PotionBrewing brewing = level.getServer().potionBrewing();
        ItemStack ingredient = items.get(INGREDIENT_SLOT);
        if (items.subList(0, INGREDIENT_SLOT).stream().noneMatch(bottle -> brewing.hasMix(bottle, ingredient))
                || NeoForge.EVENT_BUS.post(new PotionBrewEvent.Pre(items)).isCanceled()) {
            return;
        }
        for (int slot = 0; slot < INGREDIENT_SLOT; slot++) {
            items.set(slot, brewing.mix(ingredient, items.get(slot)));
        }
        // Unlike Minecraft's, no crafting remainder is left and no brewing sound event is sent.
        ingredient.shrink(1);
        NeoForge.EVENT_BUS.post(new PotionBrewEvent.Post(items));
    }
}
