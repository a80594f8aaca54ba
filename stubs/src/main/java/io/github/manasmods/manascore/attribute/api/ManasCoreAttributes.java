// Stand-in for ManasCore's ManasCoreAttributes: the combat attributes ManasCore gives every living entity.
package io.github.manasmods.manascore.attribute.api;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ManasCoreAttributes {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "manascore");

    /** Chance, from 0 to 1, that an attack lands as a critical hit. */
    public static final Holder<Attribute> CRITICAL_ATTACK_CHANCE = register("critical_attack_chance", 0.0D, 0.0D, 1.0D);

    /** How fast the entity swims, as a multiplier. */
    public static final Holder<Attribute> SWIM_SPEED_MULTIPLIER = register("swim_speed_multiplier", 1.0D, 0.0D, 1024.0D);

    private ManasCoreAttributes() {}

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        Holder<Attribute> holder = ATTRIBUTES.register(name, () -> new Attribute("attribute.manascore." + name, defaultValue, min, max));
        DefaultAttributes.addToAll(holder, defaultValue);
        return holder;
    }

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
    }
}
