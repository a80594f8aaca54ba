// Stand-in for Tensura's TensuraEnchantmentHelper.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class TensuraEnchantmentHelper {
    private TensuraEnchantmentHelper() {}

    /** The stack's level of the enchantment, 0 when it has none. */
    public static int getEnchantmentLevel(Level level, ResourceKey<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }
}
