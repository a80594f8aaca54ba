// Stand-in for Minecraft 1.21.1's ItemCooldowns: items a player must wait to use again, counted down each tick.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> remaining = new HashMap<>();

    public boolean isOnCooldown(Item item) {
        return remaining.containsKey(item);
    }

    public void addCooldown(Item item, int ticks) {
        if (ticks > 0) {
            remaining.put(item, ticks);
        }
    }

    public void tick() {
        remaining.replaceAll((item, ticks) -> ticks - 1);
        remaining.values().removeIf(ticks -> ticks <= 0);
    }
}
