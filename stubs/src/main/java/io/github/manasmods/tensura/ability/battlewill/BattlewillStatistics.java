// Stand-in for Tensura's Battlewill learning statistics: which arts each player has learned.
package io.github.manasmods.tensura.ability.battlewill;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class BattlewillStatistics {
    private static final Map<UUID, Set<ResourceLocation>> LEARNED = new HashMap<>();

    private BattlewillStatistics() {}

    static void addLearned(Player player, ResourceLocation art) {
        LEARNED.computeIfAbsent(player.getUUID(), uuid -> new LinkedHashSet<>()).add(art);
    }

    public static Set<ResourceLocation> getLearned(Player player) {
        return LEARNED.getOrDefault(player.getUUID(), Set.of());
    }
}
