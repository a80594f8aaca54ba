// Stand-in for NeoForge 21.1's ModConfigSpec: typed config values with defaults, ranges and comments, kept in TOML.
package net.neoforged.neoforge.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final List<Section> sections;

    private ModConfigSpec(List<ConfigValue<?>> values, List<Section> sections) {
        this.values = values;
        this.sections = sections;
    }

    public boolean isLoaded() {
        // A spec with no values never counts as loaded here, while NeoForge's spec counts as
        // loaded once its file is.
        return !values.isEmpty() && values.getFirst().loaded;
    }

    /**
     * Reads each value from the file; a missing or invalid one takes its default. The file is
     * (re)written when it was absent or anything had to be corrected, with every comment.
     */
    @Override
    public void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot create the config folder for " + file, e);
        }
        boolean existed = Files.exists(file);
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
            if (existed) {
                config.load();
            }
            boolean corrected = !existed;
            // Entries in the file that no value defines are left in place here, whereas NeoForge's
            // correction removes them.
            for (ConfigValue<?> value : values) {
                corrected |= value.readFrom(config.get(value.path));
                config.set(value.path, value.value);
                if (value.comment != null) {
                    config.setComment(value.path, value.comment);
                }
            }
            for (Section section : sections) {
                if (section.comment() != null) {
                    config.setComment(section.path(), section.comment());
                }
            }
            if (corrected) {
                config.save();
            }
        }
    }

    record Section(List<String> path, String comment) {}

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<Section> sections = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            List<String> parts = Arrays.asList(path.split("\\."));
            currentPath.addAll(parts);
            sections.add(new Section(List.copyOf(currentPath), takeComment()));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) {
                if (currentPath.isEmpty()) {
                    throw new IllegalArgumentException("Attempted to pop more elements than pushed");
                }
                currentPath.removeLast();
            }
            return this;
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        private <T, V extends ConfigValue<T>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(name.split("\\.")));
            return path;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), takeComment(), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(pathOf(name), takeComment(), defaultValue,
                    raw -> raw != null && defaultValue.getClass().isInstance(raw)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), rangeComment(min, max), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), rangeComment(min, max), defaultValue, min, max));
        }

        private String rangeComment(Object min, Object max) {
            String comment = takeComment();
            String range = "Range: " + min + " ~ " + max;
            return comment == null ? range : comment + "\n" + range;
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config builder has unpopped sections: " + currentPath);
            }
            return new ModConfigSpec(List.copyOf(values), List.copyOf(sections));
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        T value;
        boolean loaded;

        ConfigValue(List<String> path, String comment, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        /** Takes the file's value when valid, else the default; true when it had to correct. */
        boolean readFrom(Object raw) {
            loaded = true;
            if (raw != null && validator.test(raw)) {
                value = convert(raw);
                return false;
            }
            value = defaultValue;
            return true;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** The loaded value; reading before the config file was loaded fails, as in NeoForge. */
        public T get() {
            if (!loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        public void set(T newValue) {
            // Only the value in memory changes: NeoForge writes it into the loaded config so that
            // a later save stores it, but nothing here ever reaches the file, and the next load
            // replaces it.
            value = newValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, raw -> raw instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, raw -> raw instanceof Number n && n.longValue() >= min && n.longValue() <= max
                    && n.doubleValue() == n.longValue());
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }

        public double getAsDouble() {
            return get();
        }
    }
}
