// Stand-in for Tensura's player storage: the ITensuraPlayer each player carries.
package io.github.manasmods.tensura.storage.player;

import io.github.manasmods.manascore.race.api.ManasRace;

public class TensuraPlayerStorage implements ITensuraPlayer {
    private ManasRace trackedEvolution;
    private int dirtyMarks;

    @Override
    public ManasRace getTrackedEvolution() {
        return trackedEvolution;
    }

    @Override
    public void setTrackedEvolution(ManasRace race) {
        trackedEvolution = race;
        markDirty();
    }

    @Override
    public void markDirty() {
        dirtyMarks++;
    }

    public int getDirtyMarks() {
        return dirtyMarks;
    }
}
