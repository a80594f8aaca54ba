// Stand-in for Architectury's RegistrySupplier: an entry of a registry by id, readable once registered.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistrySupplier<T> implements Supplier<T> {
    private final Registrar<? super T> registrar;
    private final ResourceLocation id;

    RegistrySupplier(Registrar<? super T> registrar, ResourceLocation id) {
        this.registrar = registrar;
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Registrar<? super T> getRegistrar() {
        return registrar;
    }

    public boolean isPresent() {
        return registrar.contains(id);
    }

    /** The registered value; reading it before registration fails, as in the host. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (!isPresent()) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return (T) registrar.get(id);
    }

    @Override
    public String toString() {
        return "RegistrySupplier{" + id + "}";
    }
}
