// Stand-in for ManasCore's ConfigRegistry: mods register config objects, kept as JSON files under config/.
package io.github.manasmods.manascore.config;

import java.util.HashMap;
import java.util.Map;

public final class ConfigRegistry {
    private static final Map<Class<?>, ManasConfig> CONFIGS = new HashMap<>();

    private ConfigRegistry() {}

    /** Loads the config from its file (writing it when new) and keeps it for getConfig. */
    public static <T extends ManasConfig> T registerConfig(T config) {
        config.load();
        CONFIGS.put(config.getClass(), config);
        return config;
    }

    public static <T extends ManasConfig> T getConfig(Class<T> type) {
        return type.cast(CONFIGS.get(type));
    }
}
