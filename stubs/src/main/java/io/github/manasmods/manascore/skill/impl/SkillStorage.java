// Stand-in for ManasCore's skill storage: each living entity's learned skills, and the host's key, tick and damage paths.
package io.github.manasmods.manascore.skill.impl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillStorage implements Skills {
    private static final Map<LivingEntity, SkillStorage> STORAGES = new WeakHashMap<>();

    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private int dirtyMarks;

    private SkillStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public static SkillStorage of(LivingEntity entity) {
        return STORAGES.computeIfAbsent(entity, SkillStorage::new);
    }

    @Override
    public Collection<ManasSkillInstance> getLearnedSkills() {
        return List.copyOf(skills.values());
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(ResourceLocation skillId) {
        return Optional.ofNullable(skills.get(skillId));
    }

    /** Adds the skill when it is new, then calls its onLearnSkill. */
    @Override
    public boolean learnSkill(ManasSkillInstance instance) {
        ResourceLocation id = instance.getSkill().getRegistryName();
        if (skills.containsKey(id)) {
            return false;
        }
        skills.put(id, instance);
        instance.onLearnSkill(owner);
        markDirty();
        return true;
    }

    @Override
    public boolean updateSkill(ManasSkillInstance instance, boolean sync) {
        skills.put(instance.getSkill().getRegistryName(), instance);
        markDirty();
        return true;
    }

    /** Removes the skill, calling its onForgetSkill first. */
    @Override
    public void forgetSkill(ResourceLocation skillId) {
        ManasSkillInstance instance = skills.get(skillId);
        if (instance != null) {
            instance.onForgetSkill(owner);
            skills.remove(skillId);
            markDirty();
        }
    }

    /** Queues a sync of the storage to the client. */
    @Override
    public void markDirty() {
        dirtyMarks++;
    }

    public int getDirtyMarks() {
        return dirtyMarks;
    }

    /** The host's skill tick: each skill that can tick ticks; cooldowns drop once a second. */
    public void tick() {
        boolean newSecond = owner.tickCount % 20 == 0;
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (instance.canTick(owner)) {
                instance.onTick(owner);
            }
            if (newSecond) {
                instance.decreaseCoolDowns();
            }
        }
    }
}
