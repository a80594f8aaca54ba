// Stand-in for Minecraft 1.21.1's RegistryAccess: the registries of a running game, by key.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registryOrThrow(key).asLookup();
    }

    /** The built-in registries plus the data-driven ones a server loads from data packs. */
    @SuppressWarnings("unchecked")
    static RegistryAccess of(Map<ResourceKey<?>, Registry<?>> dynamic) {
        return new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> registry = dynamic.get(key);
                return Optional.ofNullable((Registry<E>) (registry != null ? registry : BuiltInRegistries.REGISTRY.get(key.location())));
            }
        };
    }
}
