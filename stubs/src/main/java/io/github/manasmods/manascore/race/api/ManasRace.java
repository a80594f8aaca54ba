// Stand-in for ManasCore's ManasRace: a race, and the races it can evolve into.
package io.github.manasmods.manascore.race.api;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasRace {
    private final Supplier<List<ManasRace>> nextEvolutions;

    /** The evolutions are read when asked, so a race may name races registered after it. */
    public ManasRace(Supplier<List<ManasRace>> nextEvolutions) {
        this.nextEvolutions = nextEvolutions;
    }

    public List<ManasRace> getNextEvolutions(LivingEntity entity) {
        return nextEvolutions.get();
    }

    public ResourceLocation getRegistryName() {
        return RaceAPI.getRaceRegistry().getKey(this);
    }

    @Override
    public String toString() {
        return String.valueOf(getRegistryName());
    }
}
