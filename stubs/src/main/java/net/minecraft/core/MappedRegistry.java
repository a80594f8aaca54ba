// Stand-in for Minecraft 1.21.1's MappedRegistry: the one Registry implementation, backed by maps.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    private final Function<ResourceLocation, T> dataLoader;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A data-driven registry: an id that is not there yet is read through the loader on first lookup. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Function<ResourceLocation, T> dataLoader) {
        this.key = key;
        this.dataLoader = dataLoader;
    }

    /** Adds an entry; an id may be registered only once, as in the game. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> existing = byLocation.get(entryKey.location());
        if (existing != null && existing.isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        }
        Holder.Reference<T> holder = existing != null ? existing : new Holder.Reference<>(entryKey, null);
        holder.bindValue(value);
        byLocation.put(entryKey.location(), holder);
        // The game rejects a value registered a second time and any write after the registry is
        // frozen; this replaces the value's earlier holder in byValue instead.
        byValue.put(value, holder);
        return holder;
    }

    /** The holder for an id, created unbound when the value is not there yet. */
    public Holder.Reference<T> getOrCreateHolder(ResourceKey<T> entryKey) {
        return byLocation.computeIfAbsent(entryKey.location(), id -> new Holder.Reference<>(entryKey, null));
    }

    public void bindTag(TagKey<T> tag, ResourceLocation id) {
        getOrCreateHolder(ResourceKey.create(key, id)).bindTag(tag);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder != null && holder.isBound() ? holder.value() : null;
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? null : get(entryKey.location());
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return get(id) != null;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byLocation.entrySet().stream().filter(e -> e.getValue().isBound()).map(Map.Entry::getKey)
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        byValue.values().forEach(holder -> entries.put(holder.key(), holder.value()));
        return entries.entrySet();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = byLocation.get(entryKey.location());
        // The game fills data-driven registries before play. Here a missing or unbound id runs the
        // loader and registers what it returns, so a null from the loader leaves the result empty.
        if ((holder == null || !holder.isBound()) && dataLoader != null) {
            T loaded = dataLoader.apply(entryKey.location());
            if (loaded != null) {
                return Optional.of(register(entryKey, loaded));
            }
        }
        return Optional.ofNullable(holder).filter(Holder.Reference::isBound);
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<T> stream() {
        return byLocation.values().stream().filter(Holder.Reference::isBound).map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }
}
