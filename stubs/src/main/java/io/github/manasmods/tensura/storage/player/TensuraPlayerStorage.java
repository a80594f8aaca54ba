// Stand-in for Tensura's player storage: the ITensuraPlayer each player carries.
package io.github.manasmods.tensura.storage.player;

import java.util.HashSet;
import java.util.Set;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.item.misc.SmithingSchematicItem;

/**
 * Holds the tracked evolution and schematics in memory; markDirty only counts calls, sending
 * nothing to the client.
 */
public class TensuraPlayerStorage implements ITensuraPlayer {
    private final Set<SmithingSchematicItem> schematics = new HashSet<>();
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
    public boolean hasSchematic(SmithingSchematicItem schematic) {
        return schematics.contains(schematic);
    }

    @Override
    public void unlockSchematic(SmithingSchematicItem schematic) {
        schematics.add(schematic);
    }

    @Override
    public void markDirty() {
        dirtyMarks++;
    }

    public int getDirtyMarks() {
        return dirtyMarks;
    }
}
