// Stand-in for Minecraft 1.21.1's DefaultAttributes: which attributes each living entity type gets.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    /** Attributes another mod adds to every living entity (NeoForge's attribute modification). */
    private static final Map<Holder<Attribute>, Double> ADDED_TO_ALL = new LinkedHashMap<>();

    private DefaultAttributes() {}

    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static void addToAll(Holder<Attribute> attribute, double baseValue) {
        ADDED_TO_ALL.put(attribute, baseValue);
    }

    /** The type's own supplier, or the plain living one, plus what was added to all. */
    public static Map<Holder<Attribute>, Double> baseValues(EntityType<?> type, AttributeSupplier fallback) {
        Map<Holder<Attribute>, Double> values = new LinkedHashMap<>(ADDED_TO_ALL);
        values.putAll(SUPPLIERS.getOrDefault(type, fallback).baseValues());
        return values;
    }
}
