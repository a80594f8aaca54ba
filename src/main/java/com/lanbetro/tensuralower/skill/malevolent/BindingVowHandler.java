/*
 * Handles two binding vows, vitality and mana, each usable once per life, that cap a resource in
 * exchange for attribute bonuses. The selected vow is kept in the skill instance tag, while spent
 * and active markers live in the player's persistent data. attemptBind sets both markers and calls
 * tick at once. tick reconciles the transient modifiers with the markers and clamps health and
 * magicules to the cap fraction, so it must keep running for the bonuses to last. limitHealing,
 * limitMagiculeWrite and getMagiculeCap apply the same caps to incoming changes. resetForNewLife
 * clears the spent markers too, while cleanupForSkillLoss keeps them.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Tracks the Malevolent binding vows: the selected vow, one-time spent markers
 * and active markers in the player's persistent data.
 *
 * <p>Attribute modifiers and resource caps are reapplied from these markers
 * in {@link #tick}.</p>
 */
public final class BindingVowHandler {
    /**
     * These indices are the values stored under SELECTED_TAG.
     */
    public static final int VITALITY = 0;
    public static final int MANA = 1;

    private static final String SELECTED_TAG = "TensuraLowerMalevolentSelectedVowV1";
    private static final String VITALITY_ACTIVE_TAG = "TensuraLowerMalevolentVitalityActiveV1";
    private static final String MANA_ACTIVE_TAG = "TensuraLowerMalevolentManaActiveV1";
    private static final String VITALITY_SPENT_TAG = "TensuraLowerMalevolentVitalitySpentV1";
    private static final String MANA_SPENT_TAG = "TensuraLowerMalevolentManaSpentV1";

    /**
     * Each id gets the namespace tensura_lower and the path prefix malevolent_ through id().
     */
    private static final ResourceLocation HEALTH_SEAL_ID = id("vitality_health_seal");
    private static final ResourceLocation ATTACK_SPEED_ID = id("vitality_attack_speed");
    private static final ResourceLocation SPRINT_SPEED_ID = id("vitality_sprint_speed");
    private static final ResourceLocation MAGICULE_SEAL_ID = id("mana_magicule_seal");
    private static final ResourceLocation CRITICAL_CHANCE_ID = id("mana_critical_chance");

    private BindingVowHandler() {
    }

    public static int getSelected(ManasSkillInstance instance) {
        if (instance == null) return VITALITY;
        // floorMod maps any stored int into 0..1: a missing tag reads 0 (VITALITY), 3 becomes 1
        // and -1 becomes 1.
        return Math.floorMod(instance.getOrCreateTag().getInt(SELECTED_TAG), 2);
    }

    public static void cycle(ManasSkillInstance instance, ServerPlayer player) {
        int selected = getSelected(instance) == VITALITY ? MANA : VITALITY;
        instance.getOrCreateTag().putInt(SELECTED_TAG, selected);
        instance.markDirty();
        message(player, selected == VITALITY
                ? "tensura_lower.skill.malevolent.vow.vitality_selected"
                : "tensura_lower.skill.malevolent.vow.mana_selected", ChatFormatting.DARK_RED);
    }

    public static void attemptBind(ManasSkillInstance instance, ServerPlayer player) {
        int selected = getSelected(instance);
        CompoundTag persistent = player.getPersistentData();
        String spentTag = selected == VITALITY ? VITALITY_SPENT_TAG : MANA_SPENT_TAG;
        String activeTag = selected == VITALITY ? VITALITY_ACTIVE_TAG : MANA_ACTIVE_TAG;
        // The spent marker is cleared only by resetForNewLife, so each vow binds at most once per
        // life.
        if (persistent.getBoolean(spentTag)) {
            message(player, "tensura_lower.skill.malevolent.vow.already_spent", ChatFormatting.RED);
            return;
        }
        // Both markers are set before tick so that the bonuses and caps take effect in the same
        // call.
        persistent.putBoolean(spentTag, true);
        persistent.putBoolean(activeTag, true);
        tick(instance, player);
        ModSounds.playFollowingPlayer(player, ModSounds.MALEVOLENT_BINDING_VOW, 1.25f, 1.0f);
        message(player, selected == VITALITY
                ? "tensura_lower.skill.malevolent.vow.vitality_bound"
                : "tensura_lower.skill.malevolent.vow.mana_bound", ChatFormatting.DARK_RED);
    }

    public static boolean isVitalityActive(LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(VITALITY_ACTIVE_TAG);
    }

    public static boolean isManaActive(LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(MANA_ACTIVE_TAG);
    }

    public static float limitHealing(ManasSkillInstance instance, ServerPlayer player, float amount) {
        // Returns the amount unchanged when the vow is inactive or the amount is not positive.
        // Otherwise healing stops at the cap: with max health 40 and a fraction of 0.5 the cap is
        // 20, so health 18 healed by 5 gains only 2, and health 22 gains 0.
        if (player == null || !isVitalityActive(player) || amount <= 0.0f) return amount;
        double cap = Math.max(0.0, player.getMaxHealth()) * getCapFraction(instance, player);
        double missing = Math.max(0.0, cap - player.getHealth());
        return (float) Math.min(amount, missing);
    }

    public static double limitMagiculeWrite(LivingEntity entity, double value) {
        if (entity == null || !isManaActive(entity)) return value;
        // Limits a magicule write to 0..cap. It also clamps negative values to zero, but only
        // while the mana vow is active.
        double hiddenMax = Math.max(0.0, EnergyHelper.getMaxMagicule(entity));
        double cap = getMagiculeCap(entity, hiddenMax);
        return Math.clamp(value, 0.0, cap);
    }

    /**
     * Returns the magicule maximum allowed while the mana vow is active.
     */
    public static double getMagiculeCap(LivingEntity entity, double vanillaMax) {
        double safeVanillaMax = Math.max(0.0, vanillaMax);
        if (entity == null || !isManaActive(entity)) return safeVanillaMax;
        // The caller passes no skill instance, so it is looked up here; if the entity lacks the
        // skill, getCapFraction falls back to the normal cap.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                .getSkill(ModSkills.MALEVOLENT.get()).orElse(null);
        // For example, a maximum of 10,000 with a fraction of 0.6 allows 6,000.
        return safeVanillaMax * getCapFraction(instance, entity);
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        // Runs only on the server; a null instance or player is ignored.
        if (instance == null || player == null || player.level().isClientSide()) return;
        double capFraction = instance.isMastered(player)
                ? UniqueSkillBalanceConfig.BINDING_VOW_MASTERED_RESOURCE_CAP.get()
                : UniqueSkillBalanceConfig.BINDING_VOW_NORMAL_RESOURCE_CAP.get();

        if (isVitalityActive(player)) {
            // The max-health modifier is removed rather than added; while the vow is active the
            // health cap comes from clampResources and limitHealing.
            removeModifier(player, Attributes.MAX_HEALTH, HEALTH_SEAL_ID);
            ensureModifier(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID,
                    UniqueSkillBalanceConfig.BIND_VITALITY_ATTACK_SPEED_BONUS.get(),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // The sprint bonus follows the sprinting state from tick to tick, being added while
            // sprinting and removed otherwise.
            if (player.isSprinting()) {
                ensureModifier(player, Attributes.MOVEMENT_SPEED, SPRINT_SPEED_ID,
                        UniqueSkillBalanceConfig.BIND_VITALITY_SPRINT_SPEED_BONUS.get(),
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            } else {
                removeModifier(player, Attributes.MOVEMENT_SPEED, SPRINT_SPEED_ID);
            }
        } else {
            removeVitalityModifiers(player);
        }

        if (isManaActive(player)) {
            removeModifier(player, TensuraAttributes.MAX_MAGICULE, MAGICULE_SEAL_ID);
            ensureModifier(player, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, CRITICAL_CHANCE_ID,
                    UniqueSkillBalanceConfig.BIND_MANA_CRITICAL_CHANCE_BONUS.get(),
                    AttributeModifier.Operation.ADD_VALUE);
        } else {
            removeManaModifiers(player);
        }
        // Runs even with no vow active; in that case health and magicules are only trimmed to
        // their full maximums.
        clampResources(player, capFraction);
    }

    /**
     * Clears the active and spent vow markers and their modifiers, so both vows
     * can be bound again in the new life.
     */
    public static void resetForNewLife(ServerPlayer player) {
        // Passing true also removes both spent markers.
        cleanupActive(player, true);
    }

    /**
     * Clears the active vow markers and their modifiers when the skill is lost;
     * spent markers are kept.
     */
    public static void cleanupForSkillLoss(LivingEntity entity) {
        if (entity == null) return;
        CompoundTag persistent = entity.getPersistentData();
        persistent.remove(VITALITY_ACTIVE_TAG);
        persistent.remove(MANA_ACTIVE_TAG);
        removeVitalityModifiers(entity);
        removeManaModifiers(entity);
        // With the active markers gone and a fraction of 1.0, this only trims the resources to
        // their full maximums.
        clampResources(entity, 1.0);
    }

    private static void cleanupActive(ServerPlayer player, boolean bodyRestored) {
        CompoundTag persistent = player.getPersistentData();
        persistent.remove(VITALITY_ACTIVE_TAG);
        persistent.remove(MANA_ACTIVE_TAG);
        if (bodyRestored) {
            persistent.remove(VITALITY_SPENT_TAG);
            persistent.remove(MANA_SPENT_TAG);
        }
        removeVitalityModifiers(player);
        removeManaModifiers(player);
        clampResources(player, 1.0);
    }

    private static void removeVitalityModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.MAX_HEALTH, HEALTH_SEAL_ID);
        removeModifier(entity, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID);
        removeModifier(entity, Attributes.MOVEMENT_SPEED, SPRINT_SPEED_ID);
    }

    private static void removeManaModifiers(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.MAX_MAGICULE, MAGICULE_SEAL_ID);
        removeModifier(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, CRITICAL_CHANCE_ID);
    }

    private static void clampResources(LivingEntity entity, double capFraction) {
        // A configured fraction outside 0..1 is clamped, so the cap can never exceed the true
        // maximum.
        capFraction = Math.clamp(capFraction, 0.0, 1.0);
        double maximumHealth = Math.max(0.0, entity.getMaxHealth());
        // Health is scaled only while vitality is active; max 40 at 0.5 sets any health above 20
        // down to 20.
        if (isVitalityActive(entity)) maximumHealth *= capFraction;
        if (entity.getHealth() > maximumHealth) entity.setHealth((float) maximumHealth);

        IExistence ep = TensuraStorages.getExistenceFrom(entity);
        double trueMax = Math.max(0.0, EnergyHelper.getMaxMagicule(entity));
        double maximum = isManaActive(entity) ? trueMax * capFraction : trueMax;
        // The stored magicules are written and marked dirty only when they exceed the maximum.
        if (ep.getMagicule() > maximum) {
            ep.setMagicule(maximum);
            ep.markDirty();
        }
    }

    private static double getCapFraction(ManasSkillInstance instance, LivingEntity entity) {
        return instance != null && instance.isMastered(entity)
                ? UniqueSkillBalanceConfig.BINDING_VOW_MASTERED_RESOURCE_CAP.get()
                : UniqueSkillBalanceConfig.BINDING_VOW_NORMAL_RESOURCE_CAP.get();
    }

    private static void ensureModifier(LivingEntity entity, Holder<Attribute> attr,
                                       ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(id);
        // Keep an identical modifier; replace it only when amount or operation changed.
        if (existing != null && Math.abs(existing.amount() - amount) < 1.0e-6
                && existing.operation() == operation) return;
        if (existing != null) instance.removeModifier(id);
        // Transient modifiers are not saved with the entity, so the markers and tick have to
        // restore them.
        instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attr,
                                       ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attr);
        // removeModifier is called only when a modifier with this id is present; a missing
        // attribute is skipped.
        if (instance != null && instance.getModifier(id) != null) instance.removeModifier(id);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", "malevolent_" + path);
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        // The true flag shows the text in the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }
}
