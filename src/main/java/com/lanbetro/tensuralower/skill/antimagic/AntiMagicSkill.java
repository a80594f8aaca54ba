/*
 * Defines the anti-magic unique skill: its modes, which modes can be used, and the routing of key
 * and damage events to the armory, combat, state and cooldown helpers. Modes 0 to 2 always exist,
 * and mode 3 (flight) appears only once mastery reaches 1000. A server-side press dispatches on
 * the mode. Flight is hold-based: onHeld keeps propulsion running on both client and server, and a
 * release or scrolling away from flight stops it on whichever side runs the call. When the skill
 * is mastered, toggling turns the black form on or off on the server. Learning the skill runs one
 * state tick, and forgetting it cleans up state before the superclass hook.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class AntiMagicSkill extends Skill {
    /**
     * The first three indices lie below NORMAL_MODE_COUNT, so FLIGHT_MODE is reachable only when
     * getModes returns MASTERED_MODE_COUNT.
     */
    public static final int ARMORY_MODE = 0;
    public static final int HURRICANE_MODE = 1;
    public static final int METEORITE_MODE = 2;
    public static final int FLIGHT_MODE = 3;

    private static final int NORMAL_MODE_COUNT = 3;
    private static final int MASTERED_MODE_COUNT = 4;

    public AntiMagicSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.anti_magic");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.anti_magic.description");
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return 500000.0D;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/anti_magic.png");
    }

    // The flight mode only becomes available once the skill is fully mastered.
    public int getModes(ManasSkillInstance instance) {
        // A null instance counts as unmastered; e.g. mastery 999 gives 3 modes and mastery 1000
        // gives 4.
        return instance != null && instance.getMastery() >= this.getMaxMastery()
                ? MASTERED_MODE_COUNT
                : NORMAL_MODE_COUNT;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        // This is the same range test as in canBeSlotted and canActivateSkill, so flight cannot be
        // scrolled to, slotted or activated before mastery.
        return mode >= 0 && mode < this.getModes(instance);
    }

    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Leaving flight by scrolling stops propulsion: the client clears its local flag and the
        // server stops propulsion itself.
        if (currentMode == FLIGHT_MODE) {
            if (user.level().isClientSide() && user instanceof Player player) {
                AntiMagicStateHandler.setClientSlayerPropulsionActive(player, false, true);
            } else if (user instanceof ServerPlayer player) {
                AntiMagicStateHandler.stopSlayerPropulsion(player, true);
            }
        }
        // floorMod wraps in both directions; e.g. with 3 modes, reverse from 0 gives floorMod(-1,
        // 3) = 2, and with 4 modes, forward from 3 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), this.getModes(instance));
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case ARMORY_MODE -> "anti_magic_armory";
            case HURRICANE_MODE -> "black_hurricane";
            case METEORITE_MODE -> "black_meteorite";
            case FLIGHT_MODE -> "black_form_flight";
            // Out-of-range modes get a placeholder id and name instead of an exception.
            default -> "unknown";
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case ARMORY_MODE -> Component.translatable("tensura_lower.skill.anti_magic.mode.armory");
            case HURRICANE_MODE -> Component.translatable("tensura_lower.skill.anti_magic.mode.hurricane");
            case METEORITE_MODE -> Component.translatable("tensura_lower.skill.anti_magic.mode.meteorite");
            case FLIGHT_MODE -> Component.translatable("tensura_lower.skill.anti_magic.mode.flight");
            default -> Component.literal("Unknown Mode");
        };
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode >= 0 && mode < this.getModes(instance);
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    // Flight mode ignores its cooldown.
    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity user, int mode) {
        // The range is checked before onCoolDown, so the cooldown is only queried for a valid
        // mode; the superclass checks run last.
        return mode >= 0
                && mode < this.getModes(instance)
                && (mode == FLIGHT_MODE || !instance.onCoolDown(mode))
                && super.canActivateSkill(instance, user, mode);
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity user) {
        return Integer.MAX_VALUE;
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        // Only flight asks for a release when a hold is interrupted, which sends it through
        // onRelease and stops propulsion.
        return mode == FLIGHT_MODE;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity user) {
        // Toggling requires mastery, so the black form cannot be switched on by an unmastered
        // holder.
        return instance != null && user != null && instance.isMastered(user);
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity user) {
        // Black-form state changes only on the server; client calls and non-player users are
        // ignored.
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide()) {
            return;
        }
        AntiMagicStateHandler.activateBlackForm(instance, player);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity user) {
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide()) {
            return;
        }
        AntiMagicStateHandler.deactivateBlackForm(instance, player, false);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity user, int keyNumber, int mode) {
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide()) {
            return;
        }
        // This runs before the handler of every mode, flight included.
        AntiMagicCooldownHelper.ensure(instance);
        switch (mode) {
            case ARMORY_MODE -> AntiMagicArmoryHandler.activate(instance, player);
            case HURRICANE_MODE -> AntiMagicCombatHandler.castBlackHurricane(instance, player);
            case METEORITE_MODE -> AntiMagicCombatHandler.castBlackMeteorite(instance, player);
            // A press only starts propulsion; keeping it going depends on onHeld being called
            // while the key stays down.
            case FLIGHT_MODE -> AntiMagicStateHandler.startSlayerPropulsion(instance, player, true);
            default -> {
            }
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        if (mode != FLIGHT_MODE) {
            return false;
        }
        if (user.level().isClientSide()) {
            if (user instanceof Player player) {
                // The client decides availability itself; when propulsion is unavailable, it
                // clears the flag with the same second argument the stop paths use, and it returns
                // that result as the hold result.
                boolean active = AntiMagicStateHandler.canUseSlayerPropulsion(instance, player);
                AntiMagicStateHandler.setClientSlayerPropulsionActive(player, active, !active);
                return active;
            }
            return false;
        }
        // On the server, the hold result comes entirely from holdSlayerPropulsion, and non-player
        // users return false.
        return user instanceof ServerPlayer player
                && AntiMagicStateHandler.holdSlayerPropulsion(instance, player);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity user, int heldTicks, int keyNumber, int mode) {
        if (mode != FLIGHT_MODE) {
            return;
        }
        if (user.level().isClientSide() && user instanceof Player player) {
            AntiMagicStateHandler.setClientSlayerPropulsionActive(player, false, true);
        } else if (user instanceof ServerPlayer player) {
            AntiMagicStateHandler.stopSlayerPropulsion(player, true);
        }
    }

    /**
     * Ticking is disabled and onTick is empty, so no periodic work for this skill is driven by
     * this hook.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity user) {
        return false;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity user) {
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        // Server only, in a fixed order: melee damage is scaled first, as the only step that
        // receives the changeable damage, then anti-skill is applied, then sword interference for
        // players; the method returns true in every case.
        if (!owner.level().isClientSide()) {
            AntiMagicCombatHandler.scaleDemonSwordMeleeDamage(instance, owner, source, damage);
            AntiMagicCombatHandler.applyDestroyerAntiSkill(instance, owner, target, source);
            if (owner instanceof ServerPlayer player) {
                AntiMagicCombatHandler.applyBlackFormSwordInterference(instance, player, target, source);
            }
        }
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity user) {
        super.onLearnSkill(instance, user);
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            // One state tick runs right away on the server, so the state handler sees the skill as
            // soon as it is learned.
            AntiMagicStateHandler.tick(instance, player);
        }
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity user) {
        super.onSkillMastered(instance, user);
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide()) {
            return;
        }
        // These go to chat rather than the action bar, and the destroyer message is shown only
        // when isDwellerUnlocked holds.
        player.displayClientMessage(Component.translatable("tensura_lower.skill.anti_magic.black_form.unlocked")
                .withStyle(ChatFormatting.DARK_PURPLE), false);
        player.displayClientMessage(Component.translatable("tensura_lower.skill.anti_magic.flight.unlocked")
                .withStyle(ChatFormatting.DARK_PURPLE), false);
        if (AntiMagicStateHandler.isDwellerUnlocked(instance)) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.anti_magic.destroyer.unlocked")
                    .withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            // Cleanup runs before the superclass hook, and only on the server for players.
            AntiMagicStateHandler.cleanup(player, instance, true);
        }
        super.onForgetSkill(instance, user);
    }
}
