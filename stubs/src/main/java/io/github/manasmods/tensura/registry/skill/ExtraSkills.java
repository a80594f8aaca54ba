// Stand-in for Tensura's ExtraSkills: the host's extra skills the mod checks for or switches off.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.tensura.ability.skill.Skill;

public final class ExtraSkills {
    public static final RegistrySupplier<Skill> INFINITE_REGENERATION = register("infinite_regeneration");
    public static final RegistrySupplier<Skill> ULTRASPEED_REGENERATION = register("ultraspeed_regeneration");
    public static final RegistrySupplier<Skill> SENSE_HEAT_SOURCE = register("sense_heat_source");
    public static final RegistrySupplier<Skill> SENSE_SOUNDWAVE = register("sense_soundwave");
    public static final RegistrySupplier<Skill> UNIVERSAL_PERCEPTION = register("universal_perception");

    private ExtraSkills() {}

    private static RegistrySupplier<Skill> register(String name) {
        return CommonSkills.register(name, Skill.SkillType.EXTRA);
    }

    public static void init() {}
}
