// Stand-in for Minecraft 1.21.1's AttributeInstance: an entity's value of one attribute, with its modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttributeModifier> permanent = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue, Runnable onDirty) {
        this.attribute = attribute;
        this.baseValue = baseValue;
        this.onDirty = ignored -> onDirty.run();
    }

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
        this.onDirty = onDirty;
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        // The game skips an unchanged base value, but this stub calls onDirty on every set.
        this.baseValue = baseValue;
        onDirty.accept(this);
    }

    public Collection<AttributeModifier> getModifiers() {
        return modifiers.values();
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public boolean hasModifier(ResourceLocation id) {
        return modifiers.containsKey(id);
    }

    /** Adding a modifier whose id is already there fails, as in the game. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        onDirty.accept(this);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.put(modifier.id(), modifier);
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        boolean removed = modifiers.remove(id) != null;
        if (removed) {
            onDirty.accept(this);
        }
        return removed;
    }

    /** Base, plus each ADD_VALUE; times (1 + sum of ADD_MULTIPLIED_BASE); times each (1 + ADD_MULTIPLIED_TOTAL). */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                value += modifier.amount();
            }
        }
        double total = value;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                total += value * modifier.amount();
            }
        }
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                total *= 1.0D + modifier.amount();
            }
        }
        return attribute.value().sanitizeValue(total);
    }

    /** The attribute's id, base value and permanent modifiers, as entity data keeps them. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ATTRIBUTE.getKey(attribute.value()).toString());
        tag.putDouble("base", baseValue);
        ListTag saved = new ListTag();
        for (AttributeModifier modifier : permanent.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", modifier.id().toString());
            entry.putDouble("amount", modifier.amount());
            // The game saves the operation's lower-case serialized name, such as add_value, while
            // this stub writes the enum constant's name, which only its own load reads back.
            entry.putString("operation", modifier.operation().name());
            saved.add(entry);
        }
        tag.put("modifiers", saved);
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        ListTag saved = tag.getList("modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompound(i);
            // A malformed id or an unknown operation name throws here, where the game drops just
            // that modifier with a logged warning.
            AttributeModifier modifier = new AttributeModifier(ResourceLocation.parse(entry.getString("id")),
                    entry.getDouble("amount"), AttributeModifier.Operation.valueOf(entry.getString("operation")));
            modifiers.put(modifier.id(), modifier);
            permanent.put(modifier.id(), modifier);
        }
        onDirty.accept(this);
    }
}
