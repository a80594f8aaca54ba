// Stand-in for Tensura's TensuraMobEffects: the host's effects the mod applies or checks.
package io.github.manasmods.tensura.registry.effect;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.tensura.effect.ability.InstantRegenerationEffect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TensuraMobEffects {
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create("tensura", Registries.MOB_EFFECT);

    public static final RegistrySupplier<MobEffect> MAGICULE_POISON = EFFECTS.register("magicule_poison",
            () -> new HarmfulEffect(0x6A2C91));
    public static final RegistrySupplier<MobEffect> MOVEMENT_INTERFERENCE = EFFECTS.register("movement_interference",
            () -> slowing(0x4B4B4B, "movement_interference", -0.5D));
    public static final RegistrySupplier<MobEffect> PARALYSIS = EFFECTS.register("paralysis",
            () -> slowing(0xD8D84A, "paralysis", -1.0D));
    public static final RegistrySupplier<MobEffect> INSTANT_REGENERATION = EFFECTS.register("instant_regeneration",
            InstantRegenerationEffect::new);
    public static final RegistrySupplier<MobEffect> TRUE_BLINDNESS = EFFECTS.register("true_blindness",
            () -> new HarmfulEffect(0x101010));
    /** Marks a mind seized by a charm; whoever applied it steers the creature. */
    public static final RegistrySupplier<MobEffect> MIND_CONTROL = EFFECTS.register("mind_control",
            () -> new HarmfulEffect(0xC04090));
    /** Keeps the entity from chanting spells. */
    public static final RegistrySupplier<MobEffect> SILENCE = EFFECTS.register("silence",
            () -> new HarmfulEffect(0x7A7A7A));

    private TensuraMobEffects() {}

    private static MobEffect slowing(int color, String name, double speedFactor) {
        return new HarmfulEffect(color).addAttributeModifier(Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("tensura", "effect." + name), speedFactor,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static Holder<MobEffect> getReference(RegistrySupplier<MobEffect> effect) {
        return EFFECTS.getRegistrar().getHolder(effect.getId());
    }

    public static void init() {
        EFFECTS.register();
    }

    private static final class HarmfulEffect extends MobEffect {
        HarmfulEffect(int color) {
            super(MobEffectCategory.HARMFUL, color);
        }
    }
}
