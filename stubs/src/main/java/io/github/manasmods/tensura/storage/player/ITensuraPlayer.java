// Stand-in for Tensura's ITensuraPlayer: a player's Tensura data, such as the evolution they aim for.
package io.github.manasmods.tensura.storage.player;

import io.github.manasmods.manascore.race.api.ManasRace;

public interface ITensuraPlayer {
    ManasRace getTrackedEvolution();

    void setTrackedEvolution(ManasRace race);

    void markDirty();
}
