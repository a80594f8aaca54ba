// Stand-in for Tensura's ExtraSkills: the host's extra skills the mod checks for or switches off.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.MagicSenseSkill;
import io.github.manasmods.tensura.ability.skill.extra.SteelStrengthSkill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class ExtraSkills {
    public static final RegistrySupplier<Skill> INFINITE_REGENERATION = toggleable("infinite_regeneration");
    public static final RegistrySupplier<Skill> ULTRASPEED_REGENERATION = toggleable("ultraspeed_regeneration");
    public static final RegistrySupplier<Skill> SENSE_HEAT_SOURCE = register("sense_heat_source");
    public static final RegistrySupplier<Skill> SENSE_SOUNDWAVE = register("sense_soundwave");
    public static final RegistrySupplier<Skill> UNIVERSAL_PERCEPTION = register("universal_perception");
    public static final RegistrySupplier<SteelStrengthSkill> STEEL_STRENGTH = SkillRegistry.SKILLS.register(
            ResourceLocation.fromNamespaceAndPath("tensura", "steel_strength"), SteelStrengthSkill::new);
    public static final RegistrySupplier<Skill> STRENGTHEN_BODY = register("strengthen_body");
    public static final RegistrySupplier<Skill> THOUGHT_ACCELERATION = toggleable("thought_acceleration");
    public static final RegistrySupplier<MagicSenseSkill> MAGIC_SENSE = SkillRegistry.SKILLS.register(
            ResourceLocation.fromNamespaceAndPath("tensura", "magic_sense"), MagicSenseSkill::new);

    private ExtraSkills() {}

    private static RegistrySupplier<Skill> register(String name) {
        return CommonSkills.register(name, Skill.SkillType.EXTRA);
    }

    /** A skill the owner switches on and off. */
    private static RegistrySupplier<Skill> toggleable(String name) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), () -> new Skill(Skill.SkillType.EXTRA) {
            @Override
            public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
                return true;
            }
        });
    }

    public static void init() {}
}
