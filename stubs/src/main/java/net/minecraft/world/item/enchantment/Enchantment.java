// Stand-in for Minecraft 1.21.1's Enchantment: a data-driven enchantment (read from enchantment JSON).
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonObject;

public record Enchantment(int maxLevel) {
    public static Enchantment fromJson(JsonObject json) {
        // A missing max_level gives 1 here; Minecraft requires it.
        return new Enchantment(json.has("max_level") ? json.get("max_level").getAsInt() : 1);
    }
}
