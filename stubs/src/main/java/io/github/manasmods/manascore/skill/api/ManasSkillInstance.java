// Stand-in for ManasCore's ManasSkillInstance: one entity's copy of a skill: mastery, cooldowns, toggle and its own data.
package io.github.manasmods.manascore.skill.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private double mastery;
    private List<Integer> coolDownList;
    private boolean toggled;
    private CompoundTag tag;
    private boolean dirty;
    private boolean temporarySkill;
    private boolean subInstance;
    private SkillStorage owningStorage;
    private int removeTime = -1;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
        this.coolDownList = new ArrayList<>(Collections.nCopies(Math.max(1, skill.getModes(this)), 0));
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public double getMastery() {
        return mastery;
    }

    public void setMastery(double mastery) {
        this.mastery = mastery;
        markDirty();
    }

    public boolean isMastered(LivingEntity entity) {
        return skill.isMastered(this, entity);
    }

    public void addMasteryPoint(LivingEntity entity, double amount) {
        skill.addMasteryPoint(this, entity, amount);
    }

    // Cooldowns are in seconds, one slot per mode; a mode without a slot fails as in the host.

    /** A mode without a cooldown slot yet, such as one unlocked by mastery, is ready. */
    public int getCoolDown(int mode) {
        return mode < coolDownList.size() ? coolDownList.get(mode) : 0;
    }

    public void setCoolDown(int coolDown, int mode) {
        while (coolDownList.size() <= mode) {
            coolDownList.add(0);
        }
        coolDownList.set(mode, coolDown);
        markDirty();
    }

    public boolean onCoolDown(int mode) {
        return getCoolDown(mode) > 0;
    }

    /** Puts every mode on the same cooldown. */
    public void setCoolDowns(int coolDown) {
        for (int mode = 0; mode < coolDownList.size(); mode++) {
            setCoolDown(coolDown, mode);
        }
    }

    public List<Integer> getCooldownList() {
        return coolDownList;
    }

    public void setCoolDownList(List<Integer> coolDownList) {
        this.coolDownList = new ArrayList<>(coolDownList);
        markDirty();
    }

    /** One second passes on every cooldown. */
    public void decreaseCoolDowns() {
        for (int mode = 0; mode < coolDownList.size(); mode++) {
            if (coolDownList.get(mode) > 0) {
                coolDownList.set(mode, coolDownList.get(mode) - 1);
            }
        }
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        markDirty();
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    public ResourceLocation getSkillId() {
        return skill.getRegistryName();
    }

    public int getMaxMastery() {
        return skill.getMaxMastery();
    }

    /** Seconds until the skill is taken away again, as for a borrowed one; -1 keeps it. */
    public void setRemoveTime(int seconds) {
        this.removeTime = seconds;
    }

    /** One second off the removal time; true when it has run out. */
    public boolean tickRemoveTime() {
        return removeTime > 0 && --removeTime == 0;
    }

    /** Whether the instance is held by an entity's skill storage. */
    public boolean hasOwningStorage() {
        return owningStorage != null;
    }

    public SkillStorage getOwningStorage() {
        return owningStorage;
    }

    public void setOwningStorage(SkillStorage storage) {
        this.owningStorage = storage;
    }

    /** A skill granted for a while only, such as by an item. */
    public boolean isTemporarySkill() {
        return temporarySkill;
    }

    public void setTemporarySkill(boolean temporarySkill) {
        this.temporarySkill = temporarySkill;
    }

    /** A copy held inside another skill rather than learned in its own right. */
    public boolean isSubInstance() {
        return subInstance;
    }

    public void setSubInstance(boolean subInstance) {
        this.subInstance = subInstance;
    }

    public MutableComponent getChatDisplayName(boolean withBrackets) {
        MutableComponent name = skill.getName();
        return withBrackets ? net.minecraft.network.chat.Component.literal("[").append(name).append("]") : name;
    }

    /** The instance as an entity's data keeps it. */
    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("Skill", getSkillId().toString());
        nbt.putDouble("Mastery", mastery);
        nbt.putIntArray("CoolDowns", coolDownList.stream().mapToInt(Integer::intValue).toArray());
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("RemoveTime", removeTime);
        nbt.putBoolean("TemporarySkill", temporarySkill);
        nbt.putBoolean("SubInstance", subInstance);
        if (tag != null) {
            nbt.put("Tag", tag.copy());
        }
        return nbt;
    }

    /** An instance back from an entity's data; null when its skill is no longer registered. */
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(nbt.getString("Skill")));
        if (skill == null) {
            return null;
        }
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.mastery = nbt.getDouble("Mastery");
        instance.coolDownList = new ArrayList<>(Arrays.stream(nbt.getIntArray("CoolDowns")).boxed().toList());
        instance.toggled = nbt.getBoolean("Toggled");
        instance.removeTime = nbt.getInt("RemoveTime");
        instance.temporarySkill = nbt.getBoolean("TemporarySkill");
        instance.subInstance = nbt.getBoolean("SubInstance");
        instance.tag = nbt.contains("Tag") ? nbt.getCompound("Tag").copy() : null;
        return instance;
    }

    // The skill's hooks, called with this instance

    public boolean canBeToggled(LivingEntity entity) {
        return skill.canBeToggled(this, entity);
    }

    public boolean canActivateSkill(LivingEntity entity, int mode) {
        return skill.canActivateSkill(this, entity, mode);
    }

    public boolean canTick(LivingEntity entity) {
        return skill.canTick(this, entity);
    }

    public void onTick(LivingEntity entity) {
        skill.onTick(this, entity);
    }

    public void onToggleOn(LivingEntity entity) {
        skill.onToggleOn(this, entity);
    }

    public void onToggleOff(LivingEntity entity) {
        skill.onToggleOff(this, entity);
    }

    public void onLearnSkill(LivingEntity entity) {
        skill.onLearnSkill(this, entity);
    }

    public void onForgetSkill(LivingEntity entity) {
        skill.onForgetSkill(this, entity);
    }

    public boolean onBeingDamaged(LivingEntity entity, DamageSource source, float amount) {
        return skill.onBeingDamaged(this, entity, source, amount);
    }

    public boolean onTakenDamage(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return skill.onTakenDamage(this, entity, source, amount);
    }

    public boolean onDamageEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return skill.onDamageEntity(this, entity, target, source, amount);
    }

    public boolean onEffectAdded(LivingEntity entity, Entity applier, Changeable<MobEffectInstance> effect) {
        return skill.onEffectAdded(this, entity, applier, effect);
    }
}
