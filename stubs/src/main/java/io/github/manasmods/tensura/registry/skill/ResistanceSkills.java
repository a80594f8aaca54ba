// Stand-in for Tensura's resistance skills: the spiritual attack resistances the mod grants or checks.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.tensura.ability.skill.Skill;

public final class ResistanceSkills {
    public static final RegistrySupplier<Skill> SPIRITUAL_ATTACK_RESISTANCE =
            CommonSkills.register("spiritual_attack_resistance", Skill.SkillType.RESISTANCE);
    public static final RegistrySupplier<Skill> SPIRITUAL_ATTACK_NULLIFICATION =
            CommonSkills.register("spiritual_attack_nullification", Skill.SkillType.RESISTANCE);

    private ResistanceSkills() {}

    public static void init() {}
}
