// Stand-in for Minecraft 1.21.1's PotionBrewing: the brewing recipes mods register, and brewing by them.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class PotionBrewing {
    private final List<Recipe> recipes;

    private PotionBrewing(List<Recipe> recipes) {
        this.recipes = recipes;
    }

    public boolean isIngredient(ItemStack ingredient) {
        return recipes.stream().anyMatch(recipe -> recipe.ingredient().test(ingredient));
    }

    /** Whether a recipe brews the bottle with the ingredient. */
    public boolean hasMix(ItemStack bottle, ItemStack ingredient) {
        return recipeFor(ingredient, bottle) != null;
    }

    /** The brewed result of the bottle with the ingredient, or the bottle unchanged. */
    public ItemStack mix(ItemStack ingredient, ItemStack bottle) {
        Recipe recipe = recipeFor(ingredient, bottle);
        return recipe == null ? bottle : recipe.output().copy();
    }

    private Recipe recipeFor(ItemStack ingredient, ItemStack bottle) {
        // Only recipes from the builder are searched; Minecraft also checks its vanilla potion and
        // container mixes.
        for (Recipe recipe : recipes) {
            if (recipe.input().test(bottle) && recipe.ingredient().test(ingredient)) {
                return recipe;
            }
        }
        return null;
    }

    record Recipe(Ingredient input, Ingredient ingredient, ItemStack output) {}

    public static final class Builder {
        private final List<Recipe> recipes = new ArrayList<>();

        public void addRecipe(Ingredient input, Ingredient ingredient, ItemStack output) {
            recipes.add(new Recipe(input, ingredient, output));
        }

        public PotionBrewing build() {
            return new PotionBrewing(List.copyOf(recipes));
        }
    }
}
