// Stand-in for Tensura's TensuraSkill: a ManasSkill with Tensura's costs, icons, modes and acquisition rules.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class TensuraSkill extends ManasSkill {
    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    /** Magicules spent to acquire the skill. */
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    /** Mastery the skill starts at when acquired. */
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    /** Whether a player with the given EP acquires the skill; skills without a requirement are never acquired so. */
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        return false;
    }

    /** Magicules a mode costs to use. */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    /** Damage of the given type dealt by this skill's mode, carrying the skill and that mode's cost. */
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity owner, ResourceKey<DamageType> type, int mode) {
        DamageSource source = owner.damageSources().source(type, owner, owner);
        source.tensura$setAbilityInstance(instance);
        source.tensura$setMagiculeCost(getMagiculeCost(owner, instance, mode));
        return source;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return String.valueOf(mode);
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.literal(getModeId(instance, mode));
    }

    /** Whether the skill sits in a slot of the entity's selected preset. */
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        IAbility abilities = TensuraStorages.getAbilityFrom(entity);
        return abilities.getAbilitySlots(abilities.getSelectedPreset()).stream().anyMatch(slot -> slot.getSkill() == this);
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return true;
    }

    /** Whether the mode may be used while the race limit holds the owner back. */
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return false;
    }
}
