// Stand-in for Minecraft 1.21.1's ConsumeItemTrigger: fires when a player finishes eating or drinking.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger {
    private final Map<UUID, List<Item>> consumed = new HashMap<>();

    /** Advancements listening for this are checked against the item; here each trigger is kept. */
    public void trigger(ServerPlayer player, ItemStack stack) {
        consumed.computeIfAbsent(player.getUUID(), uuid -> new ArrayList<>()).add(stack.getItem());
    }

    public List<Item> consumedBy(ServerPlayer player) {
        return consumed.getOrDefault(player.getUUID(), List.of());
    }
}
