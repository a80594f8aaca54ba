// Stand-in for ManasCore's skill storage: each living entity's learned skills, and the host's key, tick and damage paths.
package io.github.manasmods.manascore.skill.impl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SkillStorage implements Skills {
    private static final Map<LivingEntity, SkillStorage> STORAGES = new WeakHashMap<>();

    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private int dirtyMarks;

    private SkillStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    /** A client-side entity sees what the server synced to it: here, the server entity's own storage. */
    public static SkillStorage of(LivingEntity entity) {
        LivingEntity owner = entity;
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        if (entity.level().isClientSide() && server != null
                && server.getLevel(entity.level().dimension()).getEntity(entity.getUUID()) instanceof LivingEntity serverCopy) {
            owner = serverCopy;
        }
        return STORAGES.computeIfAbsent(owner, SkillStorage::new);
    }

    @Override
    public Collection<ManasSkillInstance> getLearnedSkills() {
        return List.copyOf(skills.values());
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(ResourceLocation skillId) {
        return Optional.ofNullable(skills.get(skillId));
    }

    /**
     * Adds the skill when it is new, then calls its onLearnSkill. UNLOCK_SKILL may refuse; a
     * player is then told why.
     */
    @Override
    public boolean learnSkill(ManasSkillInstance instance) {
        return learnSkill(instance, Component.translatable("manascore.skill.unlock_refused", instance.getChatDisplayName(true)));
    }

    /** Learns the skill unless UNLOCK_SKILL refuses; the player then reads the refusal, null for none. */
    public boolean learnSkill(ManasSkillInstance instance, MutableComponent refusal) {
        ResourceLocation id = instance.getSkill().getRegistryName();
        if (skills.containsKey(id)) {
            return false;
        }
        Changeable<MutableComponent> message = Changeable.of(refusal);
        if (SkillEvents.UNLOCK_SKILL.invoker().unlock(instance, owner, message).isFalse()) {
            if (owner instanceof Player player && message.get() != null) {
                player.displayClientMessage(message.get(), false);
            }
            return false;
        }
        skills.put(id, instance);
        instance.setOwningStorage(this);
        instance.onLearnSkill(owner);
        markDirty();
        return true;
    }

    @Override
    public boolean updateSkill(ManasSkillInstance instance, boolean sync) {
        skills.put(instance.getSkill().getRegistryName(), instance);
        instance.setOwningStorage(this);
        markDirty();
        return true;
    }

    /** Removes the skill, calling its onForgetSkill first. */
    @Override
    public void forgetSkill(ResourceLocation skillId) {
        forgetSkill(skillId, null);
    }

    /** REMOVE_SKILL may keep the skill; else it is gone and a player reads the message, null for none. */
    public void forgetSkill(ResourceLocation skillId, MutableComponent message) {
        ManasSkillInstance instance = skills.get(skillId);
        Changeable<MutableComponent> shown = Changeable.of(message);
        if (instance != null && !SkillEvents.REMOVE_SKILL.invoker().remove(instance, owner, shown).isFalse()) {
            if (owner instanceof Player player && shown.get() != null) {
                player.displayClientMessage(shown.get(), false);
            }
            instance.onForgetSkill(owner);
            skills.remove(skillId);
            markDirty();
        }
    }

    /** The learned skills, as the owner's entity data keeps them. */
    public ListTag save() {
        ListTag saved = new ListTag();
        skills.values().forEach(instance -> saved.add(instance.toNBT()));
        return saved;
    }

    /** Puts back the skills the owner's entity data kept, as they were: nothing is learned anew. */
    public void load(ListTag saved) {
        for (int i = 0; i < saved.size(); i++) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(saved.getCompound(i));
            if (instance != null) {
                updateSkill(instance, false);
            }
        }
    }

    // The host's key paths: what pressing, holding, releasing or toggling a skill key does.

    /** The skill may be used in this mode now: it allows it and the mode is off cooldown, unless it may ignore that. */
    private boolean mayUse(ManasSkillInstance instance, int mode) {
        return instance.canActivateSkill(owner, mode)
                && (!instance.onCoolDown(mode) || instance.getSkill().canIgnoreCoolDown(instance, owner, mode));
    }

    /** A key press: ACTIVATE_SKILL may refuse or swap the instance, then onPressed. */
    public boolean pressSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        Changeable<ManasSkillInstance> used = Changeable.of(instance);
        if (SkillEvents.ACTIVATE_SKILL.invoker().activate(used, owner, keyNumber, mode).isFalse() || !mayUse(used.get(), mode)) {
            return false;
        }
        used.get().getSkill().onPressed(used.get(), owner, keyNumber, mode);
        markDirty();
        return true;
    }

    /** A key press on slot keyNumber of the selected preset: its skill, in the mode the slot keeps. */
    public boolean pressSkill(int keyNumber) {
        AbilitySlot slot = slot(keyNumber);
        return skillIn(slot).map(instance -> pressSkill(instance, keyNumber, slot.getMode())).orElse(false);
    }

    private AbilitySlot slot(int keyNumber) {
        IAbility abilities = TensuraStorages.getAbilityFrom(owner);
        return abilities.getAbilitySlots(abilities.getSelectedPreset()).get(keyNumber);
    }

    /** The learned skill the slot holds, if any. */
    private Optional<ManasSkillInstance> skillIn(AbilitySlot slot) {
        return slot.getSkill() == null ? Optional.empty() : getSkill(slot.getSkill());
    }

    /** One tick of a held key; answers whether the skill keeps the hold going. The cooldown gated the press only. */
    public boolean holdSkill(ManasSkillInstance instance, int heldTicks, int mode) {
        return instance.canActivateSkill(owner, mode) && instance.getSkill().onHeld(instance, owner, heldTicks, mode);
    }

    /** A key release after heldTicks: RELEASE_SKILL may refuse or change the held time, then onRelease, on cooldown or not. */
    public boolean releaseSkill(ManasSkillInstance instance, int heldTicks, int keyNumber, int mode) {
        Changeable<ManasSkillInstance> used = Changeable.of(instance);
        Changeable<Integer> held = Changeable.of(heldTicks);
        if (SkillEvents.RELEASE_SKILL.invoker().release(used, owner, keyNumber, mode, held).isFalse() || !used.get().canActivateSkill(owner, mode)) {
            return false;
        }
        used.get().getSkill().onRelease(used.get(), owner, held.get(), keyNumber, mode);
        markDirty();
        return true;
    }

    /**
     * A scroll over slot keyNumber: SKILL_SCROLL may refuse it or change the skill, mode or delta; a
     * skill that can scroll from the slot's mode names the next one (scrolling up goes back), which
     * the slot keeps. Answers whether it went through.
     */
    public boolean scrollSkill(int keyNumber, double delta) {
        AbilitySlot slot = slot(keyNumber);
        Optional<ManasSkillInstance> instance = skillIn(slot);
        if (instance.isEmpty()) {
            return false;
        }
        Changeable<ManasSkillInstance> used = Changeable.of(instance.get());
        Changeable<Integer> mode = Changeable.of(slot.getMode());
        Changeable<Double> scroll = Changeable.of(delta);
        if (SkillEvents.SKILL_SCROLL.invoker().scroll(used, owner, mode, scroll).isFalse()
                || !used.get().getSkill().canScroll(used.get(), owner, mode.get())) {
            return false;
        }
        slot.setMode(used.get().getSkill().nextMode(owner, used.get(), mode.get(), scroll.get() > 0.0D));
        TensuraStorages.getAbilityFrom(owner).markDirty();
        return true;
    }

    /** The toggle key: TOGGLE_SKILL may refuse; a toggleable skill flips and hears onToggleOn or onToggleOff. */
    public boolean toggleSkill(ManasSkillInstance instance) {
        Changeable<ManasSkillInstance> used = Changeable.of(instance);
        if (SkillEvents.TOGGLE_SKILL.invoker().toggle(used, owner).isFalse() || !used.get().canBeToggled(owner)) {
            return false;
        }
        ManasSkillInstance skill = used.get();
        skill.setToggled(!skill.isToggled());
        if (skill.isToggled()) {
            skill.onToggleOn(owner);
        } else {
            skill.onToggleOff(owner);
        }
        markDirty();
        return true;
    }

    /** Queues a sync of the storage to the client. */
    @Override
    public void markDirty() {
        dirtyMarks++;
    }

    public int getDirtyMarks() {
        return dirtyMarks;
    }

    /**
     * The host's skill tick: SKILL_PRE_TICK may skip a skill, else each skill that can tick ticks;
     * cooldowns and remove times drop once a second.
     */
    public void tick() {
        boolean newSecond = owner.tickCount % 20 == 0;
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (!SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, owner).isFalse() && instance.canTick(owner)) {
                instance.onTick(owner);
            }
            if (newSecond) {
                instance.decreaseCoolDowns();
                if (instance.tickRemoveTime()) {
                    forgetSkill(instance.getSkillId());
                }
            }
        }
    }
}
