// Stand-in for ManasCore's SkillAPI: reach the skill registrar and each entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private SkillAPI() {}

    public static Registrar<ManasSkill> getSkillRegistry() {
        return SkillRegistry.SKILLS;
    }

    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        return SkillStorage.of(entity);
    }
}
