// Stand-in for FML's ModList: the loaded mods, host mods first, in load order.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Keeps containers in the order added; getSortedMods returns an unmodifiable snapshot.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    void add(ModContainer container) {
        mods.add(container);
    }

    public List<ModContainer> getSortedMods() {
        return List.copyOf(mods);
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }
}
