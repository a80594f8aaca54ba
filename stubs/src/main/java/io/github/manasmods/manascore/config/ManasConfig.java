// Stand-in for ManasCore's ManasConfig: a config whose public fields are saved as JSON.
package io.github.manasmods.manascore.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class ManasConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The file under config/, such as "tensura/reincarnation.json". */
    protected abstract String fileName();

    private Path path() {
        return Path.of("config").resolve(fileName());
    }

    /** Reads the fields saved in the file; a new file is written with the defaults. */
    void load() {
        Path path = path();
        if (!Files.exists(path)) {
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Object saved = GSON.fromJson(reader, getClass());
            for (Field field : getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.get(saved) != null) {
                    field.set(this, field.get(saved));
                }
            }
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot read config " + path, e);
        }
    }

    public void save() {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write config " + path, e);
        }
    }
}
