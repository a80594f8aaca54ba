// Stand-in for Minecraft 1.21.1's Language: en_us translations read from every assets/*/lang file.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(load());
        }
        return instance;
    }

    /** Lang files sit at assets/<namespace>/lang/en_us.json, one per loaded namespace. */
    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String namespace : net.neoforged.fml.ModList.get().getSortedMods().stream().map(mod -> mod.getModId()).toList()) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        // Values are kept as written, whereas Minecraft's Language rewrites %d and
                        // %f specifiers to %s when it loads a file.
                        json.entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the " + namespace + " language file", e);
            }
        }
        return entries;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    /** The translation with %s / %1$s filled in; an unknown key stands for itself. */
    public String format(String key, Object... args) {
        String pattern = entries.get(key);
        if (pattern == null) {
            // An unknown key with arguments shows them in brackets after the key, while Minecraft
            // shows the bare key and drops the arguments.
            return args.length == 0 ? key : key + java.util.Arrays.toString(args);
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
