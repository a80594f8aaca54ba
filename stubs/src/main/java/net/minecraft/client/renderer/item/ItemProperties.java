// Stand-in for Minecraft 1.21.1's ItemProperties: the properties item models switch on, per item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {}

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, key -> new HashMap<>()).put(name, property);
    }

    /** What the item's model reads for that property, or null when the item has none of that name. */
    public static ClampedItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        // No generic properties such as damage or cooldown are looked up here, unlike the game.
        return PROPERTIES.getOrDefault(stack.getItem(), Map.of()).get(name);
    }
}
