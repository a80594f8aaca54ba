/*
 * Defines the Boost unique skill and routes its key presses, holds, releases, ticks and lifecycle
 * callbacks to the boost state, combat and cooldown helpers, acting only for server players on the
 * server. Boost and transfer modes are always available. The dragon shot mode appears only once
 * mastery reaches 1000, and the mode count gates it for scrolling, slotting and activation.
 * Pressing, ticking and learning first ensure the cooldown data on the instance before other
 * helpers run.
 */
package com.lanbetro.tensuralower.skill.boost;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class BoostSkill extends Skill {
    /**
     * Dragon shot is the last index, so counting modes alone is enough to hide it before mastery.
     */
    public static final int BOOST_MODE = 0;
    public static final int TRANSFER_MODE = 1;
    public static final int DRAGON_SHOT_MODE = 2;

    private static final int NORMAL_MODE_COUNT = 2;
    private static final int MASTERED_MODE_COUNT = 3;
    private static final int MAX_MASTERY = 1000;
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/boost.png");

    public BoostSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.boost");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.boost.description");
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return UniqueSkillsConfig.BOOST_REACQUISITION_MAGICULE_COST.get();
    }

    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    /**
     * A null instance counts as unmastered; mastery 999 gives modes 0 and 1, and mastery 1000 adds
     * mode 2.
     */
    public int getModes(ManasSkillInstance instance) {
        return instance != null && instance.getMastery() >= MAX_MASTERY ? MASTERED_MODE_COUNT : NORMAL_MODE_COUNT;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode >= 0 && mode < getModes(instance);
    }

    /**
     * Scrolling up steps backward and floorMod wraps the index; with two modes, scrolling up from
     * 0 gives floorMod(-1, 2) = 1, and scrolling down from 1 gives 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currMode, boolean scrollUp) {
        return Math.floorMod(currMode + (scrollUp ? -1 : 1), getModes(instance));
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case BOOST_MODE -> "boost";
            case TRANSFER_MODE -> "transfer";
            case DRAGON_SHOT_MODE -> "dragon_shot";
            default -> "unknown";
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case BOOST_MODE -> Component.translatable("tensura_lower.skill.boost.mode.boost");
            // The transfer label follows whether the instance is set to transfer armor or power.
            case TRANSFER_MODE -> Component.translatable(BoostStateHandler.isArmorTransferMode(instance)
                    ? "tensura_lower.skill.boost.mode.transfer_armor"
                    : "tensura_lower.skill.boost.mode.transfer_power");
            case DRAGON_SHOT_MODE -> Component.translatable("tensura_lower.skill.boost.mode.dragon_shot");
            default -> Component.literal("Unknown Mode");
        };
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode >= 0 && mode < getModes(instance);
    }

    /**
     * Race limits never block this skill.
     */
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode >= 0 && mode < getModes(instance) && super.canActivateSkill(instance, entity, mode);
    }

    /**
     * Sneaking in transfer mode only cycles the transfer type in onPressed, so that press skips
     * the cooldown while a normal transfer activation does not.
     */
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == TRANSFER_MODE && entity.isShiftKeyDown();
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // Clamped to at least one tick, so a zero or negative config value still allows a charge.
        return Math.max(1, UniqueSkillsConfig.BOOST_DRAGON_SHOT_CHARGE_TICKS.get());
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int mode) {
        // An interrupted dragon shot charge still fires.
        return mode == DRAGON_SHOT_MODE;
    }

    /**
     * The toggle state is what enables penetration in BoostEvents.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.boost.attachment.enabled")
                    .withStyle(ChatFormatting.DARK_RED), false);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.boost.attachment.disabled")
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int pressType, int mode) {
        // Only server players on the server get past this point, and cooldown data is ensured
        // before any mode handler runs.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        BoostCooldownHelper.ensure(instance);
        switch (mode) {
            case BOOST_MODE -> BoostStateHandler.pressBoost(instance, player);
            case TRANSFER_MODE -> {
                // Sneaking switches between armor and power transfer instead of activating one.
                if (player.isShiftKeyDown()) {
                    BoostStateHandler.cycleTransferMode(instance, player);
                } else {
                    BoostStateHandler.activateTransfer(instance, player);
                }
            }
            case DRAGON_SHOT_MODE -> BoostCombatHandler.beginDragonShot(instance, player);
            // Any other mode index does nothing.
            default -> {
            }
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int count, int mode) {
        // Only dragon shot mode has a hold action; other modes report false.
        if (mode != DRAGON_SHOT_MODE) {
            return false;
        }

        if (entity.level().isClientSide()) {
            // The client always reports the dragon shot hold as ongoing; on the server the result
            // comes from holdDragonShot, and non-players get false.
            return true;
        }

        return entity instanceof ServerPlayer player && BoostCombatHandler.holdDragonShot(instance, player, count);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int count, int pressType, int mode) {
        // Only dragon shot mode acts on release, and only for a server player on the server.
        if (mode == DRAGON_SHOT_MODE && entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            BoostCombatHandler.releaseDragonShot(instance, player, count);
        }
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Runs for every holder whether toggled or not, since canTick always returns true; non-player
     * and client calls stop here.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        BoostCooldownHelper.ensure(instance);
        BoostStateHandler.tick(instance, player);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer && !entity.level().isClientSide()) {
            // Cooldown data is created as soon as a server player learns the skill.
            BoostCooldownHelper.ensure(instance);
        }
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        // Reaching mastery is what unlocks mode 2, so the player is told the dragon shot is
        // available.
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.boost.dragon_shot.unlocked")
                    .withStyle(ChatFormatting.DARK_GREEN), false);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // On the server, any pending dragon shot charge is cancelled and boost state is cleared
        // before the parent handling of the forget runs.
        if (!entity.level().isClientSide()) {
            BoostCombatHandler.cancelDragonShotCharge(instance, entity);
            BoostStateHandler.clearAll(instance, entity);
        }

        super.onForgetSkill(instance, entity);
    }
}
