/*
 * Registers a brewing recipe that turns a vacuumed water magic bottle plus a spirit recovery core
 * into a spirit recovery potion. It also intercepts the brew itself: when the core sits in the
 * ingredient slot, only the first matching bottle is converted, one core is consumed, and the
 * event is cancelled so the default brewing step does not run.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.registry.ModItems;

import io.github.manasmods.tensura.registry.item.TensuraConsumableItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.brewing.PotionBrewEvent;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SpiritRecoveryBrewingEvents {
    /**
     * Bottle slots are 0 to 2 and the ingredient slot is 3, following the brewing stand layout.
     */
    private static final int FIRST_BOTTLE_SLOT = 0;
    private static final int LAST_BOTTLE_SLOT = 2;
    private static final int INGREDIENT_SLOT = 3;

    private SpiritRecoveryBrewingEvents() {
    }

    @SubscribeEvent
    public static void registerBrewingRecipes(RegisterBrewingRecipesEvent event) {
        PotionBrewing.Builder builder = event.getBuilder();

        builder.addRecipe(
                Ingredient.of(TensuraConsumableItems.VACUUMED_WATER_MAGIC_BOTTLE.get()),
                Ingredient.of(ModItems.SPIRIT_RECOVERY_CORE.get()),
                new ItemStack(ModItems.SPIRIT_RECOVERY_POTION.get())
        );
    }

    @SubscribeEvent
    public static void onPotionBrewPre(PotionBrewEvent.Pre event) {
        // Skips containers too short to have an ingredient slot.
        if (event.getLength() <= INGREDIENT_SLOT) {
            return;
        }

        ItemStack ingredient = event.getItem(INGREDIENT_SLOT);
        if (!ingredient.is(ModItems.SPIRIT_RECOVERY_CORE.get())) {
            return;
        }

        int bottleToConvert = -1;

        // Stops at the first match. Example: bottles in slots 1 and 2 mean only slot 1 is
        // converted for this core.
        for (int slot = FIRST_BOTTLE_SLOT; slot <= LAST_BOTTLE_SLOT; slot++) {
            ItemStack bottle = event.getItem(slot);
            if (bottle.is(TensuraConsumableItems.VACUUMED_WATER_MAGIC_BOTTLE.get())) {
                bottleToConvert = slot;
                break;
            }
        }

        if (bottleToConvert == -1) {
            return;
        }

        event.setItem(bottleToConvert, new ItemStack(ModItems.SPIRIT_RECOVERY_POTION.get()));

        // Works on a copy and writes it back. Example: a count of 3 leaves 2, and a count of 1
        // leaves an empty slot.
        ItemStack remainingIngredient = ingredient.copy();
        remainingIngredient.shrink(1);

        if (remainingIngredient.isEmpty()) {
            event.setItem(INGREDIENT_SLOT, ItemStack.EMPTY);
        } else {
            event.setItem(INGREDIENT_SLOT, remainingIngredient);
        }

        // Without cancelling, default brewing would also run on this brew.
        event.setCanceled(true);
    }
}
