// Stand-in for Architectury's Registrar: registers into one registry when that registry's RegisterEvent reaches the owning mod's bus.
package dev.architectury.registry.registries;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Registrar<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Supplier<? extends T>> pending = new LinkedHashMap<>();
    private boolean registered;

    public Registrar(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Listens for the registry's RegisterEvent; entries queued before then are added there. */
    public void listen(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(key)) {
                pending.forEach((id, supplier) -> event.register(key, id, supplier::get));
                pending.clear();
                registered = true;
            }
        });
    }

    public <E extends T> RegistrySupplier<E> register(ResourceLocation id, Supplier<E> supplier) {
        if (registered) {
            throw new IllegalStateException("Registry " + key.location() + " is already frozen; cannot add " + id);
        }
        if (pending.putIfAbsent(id, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
        return new RegistrySupplier<>(this, id);
    }

    @SuppressWarnings("unchecked")
    public Registry<T> getRegistry() {
        return (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
    }

    @Override
    public Iterator<T> iterator() {
        return getRegistry().iterator();
    }

    public Set<ResourceLocation> getIds() {
        return getRegistry().keySet();
    }

    public T get(ResourceLocation id) {
        return getRegistry().get(id);
    }

    public boolean contains(ResourceLocation id) {
        return getRegistry().containsKey(id);
    }

    public ResourceLocation getId(T value) {
        return getRegistry().getKey(value);
    }

    public Holder<T> getHolder(ResourceLocation id) {
        return getRegistry().getHolderOrThrow(ResourceKey.create(key, id));
    }
}
