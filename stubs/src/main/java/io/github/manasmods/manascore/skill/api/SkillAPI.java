// Stand-in for ManasCore's SkillAPI: reach the skill registry and each entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private SkillAPI() {}

    public static Registry<ManasSkill> getSkillRegistry() {
        return SkillRegistry.SKILLS.getRegistry();
    }

    public static Skills getSkillsFrom(LivingEntity entity) {
        return SkillStorage.of(entity);
    }
}
