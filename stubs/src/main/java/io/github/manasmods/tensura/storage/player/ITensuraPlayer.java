// Stand-in for Tensura's ITensuraPlayer: a player's Tensura data, such as the evolution they aim for.
package io.github.manasmods.tensura.storage.player;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.item.misc.SmithingSchematicItem;

public interface ITensuraPlayer {
    ManasRace getTrackedEvolution();

    void setTrackedEvolution(ManasRace race);

    /** Whether the player knows the schematic's recipe. */
    boolean hasSchematic(SmithingSchematicItem schematic);

    void unlockSchematic(SmithingSchematicItem schematic);

    void markDirty();
}
