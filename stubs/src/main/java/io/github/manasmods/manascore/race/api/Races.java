// Stand-in for ManasCore's Races: the race storage of one entity.
package io.github.manasmods.manascore.race.api;

import java.util.Optional;

public interface Races {
    Optional<ManasRaceInstance> getRace();

    void setRace(ManasRace race);
}
