/*
 * Gates the skills registered under the tensura_lower namespace behind per-skill config switches
 * by hooking ManasCore skill events. Once registerHooks has run, unlocking a disabled skill is
 * interrupted and its unlock message is replaced with a red notice. Activating or toggling a
 * disabled skill is interrupted and the user gets the same notice from the server side, while
 * releasing or scrolling is interrupted with no message. Each pre-tick switches a toggled disabled
 * skill off. Null skills, skills without an id, skills from other namespaces and paths without a
 * switch are treated as enabled.
 */
package com.lanbetro.tensuralower.config;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAvailabilityHandler {
    /**
     * Set before the listeners are added, so any later call to registerHooks returns at once; it
     * is a plain static flag with no locking.
     */
    private static boolean hooksRegistered;

    private SkillAvailabilityHandler() {}

    /** Registers the skill event hooks once. */
    public static void registerHooks() {
        if (hooksRegistered) return;
        hooksRegistered = true;
        SkillEvents.UNLOCK_SKILL.register(SkillAvailabilityHandler::onUnlock);
        SkillEvents.ACTIVATE_SKILL.register(SkillAvailabilityHandler::onActivate);
        SkillEvents.RELEASE_SKILL.register(SkillAvailabilityHandler::onRelease);
        SkillEvents.TOGGLE_SKILL.register(SkillAvailabilityHandler::onToggle);
        SkillEvents.SKILL_SCROLL.register(SkillAvailabilityHandler::onScroll);
        SkillEvents.SKILL_PRE_TICK.register(SkillAvailabilityHandler::onPreTick);
    }

    /**
     * For example, tensura_lower:pink_glutton resolves to PinkGluttonConfig.ENABLED, while any id
     * outside that namespace returns true without reading the config.
     */
    public static boolean isEnabled(final ManasSkill skill) {
        if (skill == null) return true;
        final ResourceLocation id = skill.getRegistryName();
        return id == null || !"tensura_lower".equals(id.getNamespace()) || isEnabled(id.getPath());
    }

    /**
     * Unknown paths reach the default branch and return true, so a skill stays enabled until a
     * case is added for it here; each call reads the current config value.
     */
    public static boolean isEnabled(final String path) {
        return switch (path) {
            case "ore_detector" -> ExtraSkillsConfig.ORE_DETECTOR_ENABLED.get();
            case "deep_recovery" -> ExtraSkillsConfig.DEEP_RECOVERY_ENABLED.get();
            case "presence_sense" -> ExtraSkillsConfig.PRESENCE_SENSE_ENABLED.get();
            case "calamity" -> UniqueSkillsConfig.CALAMITY_ENABLED.get();
            case "sovereign" -> UniqueSkillsConfig.SOVEREIGN_ENABLED.get();
            case "vessel" -> UniqueSkillsConfig.VESSEL_ENABLED.get();
            case "shield_hero" -> UniqueSkillsConfig.SHIELD_HERO_ENABLED.get();
            case "symbol_of_peace" -> UniqueSkillsConfig.SYMBOL_OF_PEACE_ENABLED.get();
            case "black_swordsman" -> UniqueSkillsConfig.BLACK_SWORDSMAN_ENABLED.get();
            case "nindo" -> UniqueSkillsConfig.NINDO_ENABLED.get();
            case "infinity" -> UniqueSkillsConfig.INFINITY_ENABLED.get();
            case "malevolent" -> UniqueSkillsConfig.MALEVOLENT_ENABLED.get();
            case "witch_knight" -> UniqueSkillsConfig.WITCH_KNIGHT_ENABLED.get();
            case "boost" -> UniqueSkillsConfig.BOOST_ENABLED.get();
            case "anti_magic" -> UniqueSkillsConfig.ANTI_MAGIC_ENABLED.get();
            case "tempter" -> UniqueSkillsConfig.TEMPTER_ENABLED.get();
            case "pink_glutton" -> PinkGluttonConfig.ENABLED.get();
            default -> true;
        };
    }

    private static EventResult onUnlock(final ManasSkillInstance instance, final LivingEntity user,
                                        final Changeable<MutableComponent> message) {
        if (instance == null || isEnabled(instance.getSkill())) return EventResult.pass();
        // The message holder may be null; only when it is present is the unlock text replaced with
        // the red disabled notice built from the skill's display name.
        if (message != null) {
            message.set(Component.translatable("tensura_lower.skill.disabled", instance.getChatDisplayName(true))
                    .withStyle(ChatFormatting.RED));
        }
        return EventResult.interruptFalse();
    }

    private static EventResult onActivate(final Changeable<ManasSkillInstance> changed, final LivingEntity user,
                                          final int key, final int mode) {
        return blockActiveUse(changed, user, true);
    }

    private static EventResult onRelease(final Changeable<ManasSkillInstance> changed, final LivingEntity user,
                                         final int key, final int mode, final Changeable<Integer> heldTicks) {
        // Release passes notify as false, so a blocked release sends no chat message; the notice
        // comes only from activation or toggling.
        return blockActiveUse(changed, user, false);
    }

    private static EventResult onToggle(final Changeable<ManasSkillInstance> changed, final LivingEntity user) {
        return blockActiveUse(changed, user, true);
    }

    private static EventResult onScroll(final Changeable<ManasSkillInstance> changed, final LivingEntity user,
                                        final Changeable<Integer> mode, final Changeable<Double> scroll) {
        final ManasSkillInstance instance = changed == null ? null : changed.get();
        return instance != null && !isEnabled(instance.getSkill()) ? EventResult.interruptFalse() : EventResult.pass();
    }

    private static EventResult onPreTick(final ManasSkillInstance instance, final LivingEntity user) {
        if (instance == null || isEnabled(instance.getSkill())) return EventResult.pass();
        // This runs on every tick of a disabled skill; a toggled skill is turned off, its
        // onToggleOff hook runs, and both the instance and the user's whole skill storage are
        // marked dirty so the change is recorded.
        if (user != null && instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(user);
            instance.markDirty();
            SkillAPI.getSkillsFrom(user).markDirty();
        }
        // Untoggled instances, and instances with no user, are only interrupted.
        return EventResult.interruptFalse();
    }

    private static EventResult blockActiveUse(final Changeable<ManasSkillInstance> changed,
                                              final LivingEntity user, final boolean notify) {
        final ManasSkillInstance instance = changed == null ? null : changed.get();
        if (instance == null || isEnabled(instance.getSkill())) return EventResult.pass();
        // The notice is sent only when the user's level is not on the client side.
        if (notify && user != null && !user.level().isClientSide()) {
            user.sendSystemMessage(Component.translatable("tensura_lower.skill.disabled", instance.getChatDisplayName(true))
                    .withStyle(ChatFormatting.RED));
        }
        return EventResult.interruptFalse();
    }
}
