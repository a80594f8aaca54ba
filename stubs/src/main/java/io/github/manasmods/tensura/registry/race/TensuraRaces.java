// Stand-in for Tensura's races: a human line with two evolutions to choose from.
package io.github.manasmods.tensura.registry.race;

import java.util.List;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.resources.ResourceLocation;

public final class TensuraRaces {
    public static final RegistrySupplier<ManasRace> ENLIGHTENED_HUMAN = register("enlightened_human", List::of);
    public static final RegistrySupplier<ManasRace> SAINT = register("saint", List::of);
    public static final RegistrySupplier<ManasRace> HUMAN = register("human", () -> List.of(ENLIGHTENED_HUMAN.get(), SAINT.get()));

    private TensuraRaces() {}

    private static RegistrySupplier<ManasRace> register(String name, java.util.function.Supplier<List<ManasRace>> next) {
        return RaceAPI.RACES.register(ResourceLocation.fromNamespaceAndPath("tensura", name), () -> new ManasRace(next));
    }

    public static void init() {}
}
