// Stand-in for ManasCore's Skills: the skill storage of one entity.
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface Skills {
    Collection<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ResourceLocation skillId);

    default Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return getSkill(skill.getRegistryName());
    }

    /** Learns the instance unless that skill is already learned; true when it was added. */
    boolean learnSkill(ManasSkillInstance instance);

    default boolean learnSkill(ManasSkill skill) {
        return learnSkill(skill.createDefaultInstance());
    }

    /** Puts the instance in place of the stored one, learned or not. */
    boolean updateSkill(ManasSkillInstance instance, boolean sync);

    void forgetSkill(ResourceLocation skillId);

    default void forgetSkill(ManasSkill skill) {
        forgetSkill(skill.getRegistryName());
    }

    void markDirty();
}
