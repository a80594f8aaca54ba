// Stand-in for Tensura's RaceHelper: evolving an entity into its next race.
package io.github.manasmods.tensura.race;

import java.util.List;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RaceHelper {
    private RaceHelper() {}

    /**
     * Evolves into the player's tracked evolution when it is among the next ones, else into the
     * first; false when the race has no evolution.
     */
    public static boolean evolveRace(LivingEntity entity, boolean isForced) {
        ManasRaceInstance current = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
        List<ManasRace> next = current == null ? List.of() : current.getNextEvolutions(entity);
        if (next.isEmpty()) {
            return false;
        }
        ManasRace tracked = entity instanceof Player ? TensuraStorages.getPlayerDataFrom(entity).getTrackedEvolution() : null;
        return evolveRace(entity, next.contains(tracked) ? tracked : next.getFirst(), isForced);
    }

    /** Makes the entity that race; the tracked evolution is done with. */
    public static boolean evolveRace(LivingEntity entity, ManasRace race, boolean isForced) {
        if (race == null) {
            return false;
        }
        RaceAPI.getRaceFrom(entity).setRace(race);
        if (entity instanceof Player) {
            TensuraStorages.getPlayerDataFrom(entity).setTrackedEvolution(null);
        }
        return true;
    }
}
