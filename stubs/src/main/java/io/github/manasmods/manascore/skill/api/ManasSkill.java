// Stand-in for ManasCore's ManasSkill: a skill kind, with the hooks the host calls on the skill's owner.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class ManasSkill {
    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    public ResourceLocation getRegistryName() {
        return SkillAPI.getSkillRegistry().getId(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id.getNamespace() + ".skill." + id.getPath());
    }

    public int getMaxMastery() {
        return 100;
    }

    /** How many modes the skill has; each mode has its own cooldown slot. */
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return false;
    }

    /** Scrolling moves to the next mode, wrapping around. */
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int modes = getModes(instance);
        return reverse ? (currentMode - 1 + modes) % modes : (currentMode + 1) % modes;
    }

    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return false;
    }

    /** Whether the owner may use the skill now; a skill may refuse in its own override. */
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public boolean isMastered(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= getMaxMastery();
    }

    /** Adds mastery; crossing the maximum calls onSkillMastered once. */
    /** SKILL_MASTERY may refuse the gain or change it. */
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double amount) {
        Changeable<Double> gain = Changeable.of(amount);
        if (SkillEvents.SKILL_MASTERY.invoker().gain(instance, entity, gain).isFalse()) {
            return;
        }
        boolean wasMastered = isMastered(instance, entity);
        instance.setMastery(Math.min(getMaxMastery(), instance.getMastery() + gain.get()));
        if (!wasMastered && isMastered(instance, entity)) {
            onSkillMastered(instance, entity);
        }
        instance.markDirty();
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}

    /** Called each tick the key is held; true keeps the hold going. */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {}

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {}

    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {}

    /** The owner dies; false keeps them alive. */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        return true;
    }

    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean conqueredEnd) {}

    /** The owner is attacked; false resists the attack. */
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        return true;
    }

    /** The owner damages a target; the amount may be changed, false cancels the hit. */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source,
                                  Changeable<Float> amount) {
        return true;
    }

    /** The owner takes damage after armor; the amount may be changed, false cancels it. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    /** An effect is about to be put on the owner; false refuses it. */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity applier,
                                 Changeable<MobEffectInstance> effect) {
        return true;
    }
}
