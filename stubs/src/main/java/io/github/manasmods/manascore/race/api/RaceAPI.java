// Stand-in for ManasCore's RaceAPI: the race registry and each entity's race.
package io.github.manasmods.manascore.race.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import dev.architectury.registry.registries.Registrar;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    public static final ResourceKey<Registry<ManasRace>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    public static final Registrar<ManasRace> RACES = new Registrar<>(KEY);
    private static final Map<LivingEntity, Races> STORAGES = new WeakHashMap<>();

    static {
        BuiltInRegistries.REGISTRY.register(ResourceKey.create(BuiltInRegistries.REGISTRY.key(), KEY.location()),
                new MappedRegistry<>(KEY));
    }

    private RaceAPI() {}

    public static Registry<ManasRace> getRaceRegistry() {
        return RACES.getRegistry();
    }

    /** An entity has no race until one is set. */
    public static Races getRaceFrom(LivingEntity entity) {
        return STORAGES.computeIfAbsent(entity, living -> new Races() {
            private ManasRaceInstance race;

            @Override
            public Optional<ManasRaceInstance> getRace() {
                return Optional.ofNullable(race);
            }

            @Override
            public void setRace(ManasRace newRace) {
                race = newRace == null ? null : new ManasRaceInstance(newRace);
            }
        });
    }
}
