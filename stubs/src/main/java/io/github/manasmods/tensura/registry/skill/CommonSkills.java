// Stand-in for Tensura's CommonSkills: the host's common skills the mod checks for.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

public final class CommonSkills {
    public static final RegistrySupplier<Skill> FARSIGHT = register("farsight");
    public static final RegistrySupplier<Skill> GRAVITY_FLIGHT = register("gravity_flight");
    public static final RegistrySupplier<Skill> SELF_REGENERATION = register("self_regeneration");
    public static final RegistrySupplier<Skill> STRENGTH = register("strength");

    private CommonSkills() {}

    static RegistrySupplier<Skill> register(String name, Skill.SkillType type) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), () -> new Skill(type) {});
    }

    private static RegistrySupplier<Skill> register(String name) {
        return register(name, Skill.SkillType.COMMON);
    }

    public static void init() {}
}
