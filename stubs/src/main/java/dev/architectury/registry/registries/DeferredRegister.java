// Stand-in for Architectury's DeferredRegister: a mod's entries for one registry, added through its Registrar.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public final class DeferredRegister<T> {
    private final String modId;
    private final Registrar<T> registrar;
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<Registry<T>> key) {
        this.modId = modId;
        this.registrar = new Registrar<>(key);
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<Registry<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String id, Supplier<? extends R> supplier) {
        return registrar.register(ResourceLocation.fromNamespaceAndPath(modId, id), supplier::get);
    }

    /** Hooks the entries to the mod's own bus, found through the mod list as the host does. */
    public void register() {
        if (registered) {
            throw new IllegalStateException("Cannot register a deferred register twice!");
        }
        registered = true;
        registrar.listen(ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new IllegalStateException("Mod " + modId + " is not loaded"))
                .getEventBus());
    }

    public Registrar<T> getRegistrar() {
        return registrar;
    }
}
