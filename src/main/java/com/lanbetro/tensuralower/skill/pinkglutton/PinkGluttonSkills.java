/*
 * Decides which of a target's learned skills can be consumed or borrowed and records them as
 * Id/Mastery entries. It then puts those skills on a player either as temporary borrowed copies or
 * as permanent rewards. Borrowed copies carry the BORROWED tag flag and a remove time.
 * clearBorrowed later forgets only the flagged skills that are not listed under OriginalSkills in
 * the player's LowerPinkStomach data. Each learn or forget is wrapped in BaseEnergy
 * capture/restore, so the player's base max magicule and aura stay the same. grant raises
 * rewardDepth for its whole run, so isRewardGrant reports true to code called during it.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import com.lanbetro.tensuralower.config.PinkGluttonConfig;
import com.lanbetro.tensuralower.config.SkillAvailabilityHandler;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Eligibility, serialization, granting and transparent borrowing helpers. */
public final class PinkGluttonSkills {
    public static final String BORROWED = "LowerPinkBorrowed";
    /**
     * This static counter is shared by all players. It is incremented and decremented in pairs
     * inside grant, so it returns to zero even when grant returns early or throws.
     */
    private static int rewardDepth;

    private PinkGluttonSkills() {}

    public static boolean isRewardGrant() { return rewardDepth > 0; }

    public static boolean eligible(ManasSkill skill) {
        // Null or disabled skills are rejected. Tensura skills qualify only as resistance, extra,
        // intrinsic or common, and magic qualifies only as spiritual or aspectual.
        if (skill == null || !SkillAvailabilityHandler.isEnabled(skill)) return false;
        if (skill instanceof Skill tensura) return switch (tensura.getType()) {
            case RESISTANCE, EXTRA, INTRINSIC, COMMON -> true;
            default -> false; };
        return (Object) skill instanceof Magic magic
                && (magic.getType() == Magic.MagicType.SPIRITUAL || magic.getType() == Magic.MagicType.ASPECTUAL);
    }

    /** Deterministic list of permanent, consumable learned skills on a target. */
    public static List<ManasSkillInstance> eligibleSkills(LivingEntity target) {
        // Negative mastery, sub-instances and temporary skills are dropped. The rest are sorted by
        // the id string, so the same target gives the same order on every call.
        return SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(skill -> skill.getMastery() >= 0 && !skill.isSubInstance() && !skill.isTemporarySkill()
                        && eligible(skill.getSkill()))
                .sorted(Comparator.comparing(skill -> skill.getSkillId().toString()))
                .toList();
    }

    /** Includes uniques only when the server explicitly enables borrowing them. */
    public static boolean borrowable(ManasSkill skill) {
        // Pink Glutton itself is never borrowable. Because && binds tighter than ||, a skill that
        // is not eligible passes only when the config allows uniques, it is a Tensura UNIQUE and
        // it is enabled.
        if (skill == ModSkills.PINK_GLUTTON.get()) return false;
        return eligible(skill) || PinkGluttonConfig.BORROW_UNIQUES.get()
                && skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.UNIQUE
                && SkillAvailabilityHandler.isEnabled(skill);
    }

    /** Snapshot of borrowable learned skills; sub-instances and temporary skills are excluded. */
    public static ListTag snapshot(LivingEntity target) {
        // Unlike eligibleSkills, this filters with borrowable, so uniques can appear when the
        // config allows them. Entries keep the storage's iteration order.
        ListTag result = new ListTag();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (skill.getMastery() < 0 || skill.isSubInstance() || skill.isTemporarySkill()
                    || !borrowable(skill.getSkill())) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", skill.getSkillId().toString());
            entry.putDouble("Mastery", skill.getMastery());
            result.add(entry);
        }
        return result;
    }

    public static ManasSkill resolve(String rawId) {
        // An unparseable or unregistered id gives null. borrowable and eligible both return false
        // for null, so callers skip such entries.
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        return id != null && SkillAPI.getSkillRegistry().contains(id) ? SkillAPI.getSkillRegistry().get(id) : null;
    }

    public static boolean borrowed(ManasSkillInstance skill) {
        return skill != null && skill.getTag() != null && skill.getTag().getBoolean(BORROWED);
    }

    public static boolean owns(ServerPlayer player, String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null) return false;
        // Only a non-temporary, non-borrowed instance with mastery of 0 or more counts as owned.
        // An invalid id or an absent skill gives false.
        return SkillAPI.getSkillsFrom(player).getSkill(id).map(skill ->
                skill.getMastery() >= 0 && !skill.isTemporarySkill() && !borrowed(skill)).orElse(false);
    }

    /** Temporarily learns each missing borrowable skill, keeping the player's base energy unchanged. */
    public static List<Component> borrow(ServerPlayer player, ListTag source, int duration) {
        List<Component> added = new ArrayList<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (int i = 0; i < source.size(); i++) {
            CompoundTag data = source.getCompound(i);
            ManasSkill skill = resolve(data.getString("Id"));
            // Any skill the player already holds in any form is skipped, so borrowing never
            // replaces an existing instance.
            if (!borrowable(skill) || storage.getSkill(skill).isPresent()) continue;
            ManasSkillInstance instance = skill.createDefaultInstance();
            // Mastery is capped at the skill's maximum, and the remove time is 10 above the
            // duration passed in.
            instance.setMastery(Math.min(data.getDouble("Mastery"), instance.getMaxMastery()));
            instance.setRemoveTime(duration + 10);
            instance.getOrCreateTag().putBoolean(BORROWED, true);
            BaseEnergy base = BaseEnergy.capture(player);
            // restore runs in finally, so base energy is put back even if learnSkill throws or
            // returns false.
            try { if (storage.learnSkill(instance, null)) added.add(skill.getName()); } finally { base.restore(player); }
        }
        return added;
    }

    /**
     * A skill counts as owned-before when it was present in the recorded
     * pre-vore set.
     */
    public static boolean originallyOwned(ServerPlayer player, ManasSkillInstance skill) {
        // Missing compounds read as empty and the boolean as false, so with no stomach record no
        // skill counts as originally owned.
        return player.getPersistentData()
                .getCompound("LowerPinkStomach")
                .getCompound("OriginalSkills")
                .getBoolean(skill.getSkillId().toString());
    }

    /** Forgets only transparently borrowed skills without disturbing real learning or rewards. */
    public static void clearBorrowed(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean changed = false;
        // The loop iterates over a copy because forgetSkill changes the storage during the loop.
        // markDirty is called once, and only if something was removed.
        for (ManasSkillInstance skill : new ArrayList<>(storage.getLearnedSkills())) {
            if (!PinkGluttonRules.removeBorrowed(borrowed(skill), originallyOwned(player, skill))) continue;
            changed = true;
            BaseEnergy base = BaseEnergy.capture(player);
            try {
                // Toggled skills are switched off before being forgotten so their toggle-off
                // effects still run.
                if (skill.isToggled()) { skill.setToggled(false); skill.onToggleOff(player); }
                storage.forgetSkill(skill.getSkillId(), null);
            } finally { base.restore(player); }
        }
        if (changed) storage.markDirty();
    }

    /** Persistent reward: if already learned and not borrowed, its mastery resets to zero. */
    public static boolean grant(ServerPlayer player, String rawId) {
        ManasSkill skill = resolve(rawId);
        // Returns false for unknown or ineligible skills and for any the player already truly
        // owns.
        if (!eligible(skill) || owns(player, rawId)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        var old = storage.getSkill(skill);
        // A temporary skill that is not borrowed blocks the reward.
        if (old.isPresent() && old.get().isTemporarySkill() && !borrowed(old.get())) return false;
        BaseEnergy base = BaseEnergy.capture(player);
        rewardDepth++;
        try {
            ManasSkillInstance previous = old.orElse(null);
            // A borrowed copy is forgotten and replaced by a freshly learned permanent instance
            // with mastery 0.
            if (borrowed(previous)) {
                if (previous.isToggled()) { previous.setToggled(false); previous.onToggleOff(player); }
                storage.forgetSkill(previous.getSkillId(), null);
                previous = null;
            }
            // An instance that reaches this point is permanent, unborrowed and not owned, which
            // under owns means its mastery is negative. For example, -1 is raised to 0 and the
            // skill is re-learned in place.
            if (previous != null) {
                previous.setMastery(0); previous.onLearnSkill(player); storage.updateSkill(previous, true);
                return true;
            }
            ManasSkillInstance created = skill.createDefaultInstance();
            created.setMastery(0); return storage.learnSkill(created, null);
        } finally {
            rewardDepth--;
            base.restore(player);
        }
    }

    /**
     * Lists reward candidates in source order with duplicates removed. It uses eligible rather
     * than borrowable, so uniques never appear.
     */
    public static List<String> missing(ServerPlayer player, ListTag source) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            String id = source.getCompound(i).getString("Id");
            if (eligible(resolve(id)) && !owns(player, id) && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    /**
     * Holds the base max magicule and aura taken before a skill change. restore writes them back
     * as the player's max values.
     */
    private record BaseEnergy(double mp, double ap) {
        static BaseEnergy capture(ServerPlayer player) {
            return new BaseEnergy(EnergyHelper.getBaseMaxMagicule(player), EnergyHelper.getBaseMaxAura(player));
        }
        void restore(ServerPlayer player) {
            EnergyHelper.setMaxMagicule(player, mp); EnergyHelper.setMaxAura(player, ap);
        }
    }
}
