// Stand-in for Minecraft 1.21.1's GameRules: the rules the mod reads, with their values.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds rule values per instance, each made from its key's default on first read, so a key works
 * without being registered; only two rules are declared.
 */
public class GameRules {
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);

    private final Map<Key<?>, Object> rules = new HashMap<>();

    /** The rule's value holder, made with its default on first use. */
    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.defaultValue instanceof Boolean value ? new BooleanValue(value)
                : new IntegerValue((Integer) k.defaultValue));
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    /** A rule's name and default; other mods declare their own. */
    public static final class Key<T> {
        private final String id;
        private final Object defaultValue;

        public Key(String id, Object defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() {
            return id;
        }
    }

    public static final class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }

    public static final class IntegerValue {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        public void set(int value) {
            this.value = value;
        }
    }
}
