// Stand-in for Tensura's TensuraAttributes: the energy and soul attributes every living entity has.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraAttributes {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "tensura");

    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 1000.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 1000.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> SPIRITUAL_HEALTH_REGENERATION = register("spiritual_health_regeneration", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1.0D, 0.0D, 1024.0D);
    /** Chance that the entity's attacks cannot be dodged. */
    public static final Holder<Attribute> DODGE_NEGATE_CHANCE = register("dodge_negate_chance", 0.0D, 0.0D, 1.0D);
    /** A cap on maximum magicules set by the spiritual body; 0 for none. */
    public static final Holder<Attribute> LIMITED_SPIRITUAL_MAX_MAGICULE = register("limited_spiritual_max_magicule", 0.0D, 0.0D, Double.MAX_VALUE);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0D, 0.0D, 1024.0D);
    /** How fast spells are chanted. */
    public static final Holder<Attribute> CHANT_SPEED = register("chant_speed", 0.0D, 0.0D, 1024.0D);
    /** Ticks of invulnerability a dodge grants. */
    public static final Holder<Attribute> DODGE_INVULNERABILITY = register("dodge_invulnerability", 0.0D, 0.0D, 1024.0D);
    /** How much an appraisal of another entity reveals, and from how many blocks away. */
    public static final Holder<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ANALYSIS_DISTANCE = register("analysis_distance", 0.0D, 0.0D, 1024.0D);

    private TensuraAttributes() {}

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        Holder<Attribute> holder = ATTRIBUTES.register(name,
                () -> new Attribute("attribute.tensura." + name, defaultValue, min, max));
        DefaultAttributes.addToAll(holder, defaultValue);
        return holder;
    }

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
    }
}
