/*
 * Defines the Witch Knight unique skill: two scrollable modes, Shamak and Invisible Providence,
 * plus a toggle. On the server, key presses, holds and releases are routed to the Shamak or
 * Invisible Providence handler by mode, and toggling on or off drives the Cor Leonis handler.
 * Cooldown slots are ensured on learn, on each press and on each tick before a handler reads them.
 * Forgetting the skill runs each handler's cleanup before the base class forgets it.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class WitchKnightSkill extends Skill {
    /**
     * Mode numbers are 0-based and contiguous; isValidMode accepts exactly 0 up to MODE_COUNT - 1.
     */
    public static final int SHAMAK_MODE = 0;
    public static final int INVISIBLE_PROVIDENCE_MODE = 1;

    private static final int MODE_COUNT = 2;
    /**
     * Returned by getMaxMastery, which the handlers' mastered checks compare raw mastery against.
     */
    private static final int MAX_MASTERY = 1_000;
    private static final double REACQUISITION_MAGICULE_COST = 500_000.0D;
    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/witch_knight.png");

    public WitchKnightSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.witch_knight");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.witch_knight.description");
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return REACQUISITION_MAGICULE_COST;
    }

    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return isValidMode(mode);
    }

    /**
     * On the server, switching mode first interrupts any Invisible Providence use in progress.
     * floorMod wraps in both directions: forward from 1 gives 0, and reverse from 0 gives -1 mod 2
     * = 1.
     */
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            WitchKnightInvisibleProvidenceHandler.interrupt(player);
        }
        return Math.floorMod(currentMode + (reverse ? -1 : 1), MODE_COUNT);
    }

    /**
     * Any index outside 0..1 maps to a fallback id instead of throwing.
     */
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case SHAMAK_MODE -> "shamak";
            case INVISIBLE_PROVIDENCE_MODE -> "invisible_providence";
            default -> "unknown";
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case SHAMAK_MODE -> Component.translatable("tensura_lower.skill.witch_knight.mode.shamak");
            case INVISIBLE_PROVIDENCE_MODE ->
                    Component.translatable("tensura_lower.skill.witch_knight.mode.invisible_providence");
            default -> Component.literal("Unknown Mode");
        };
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return isValidMode(mode);
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    /**
     * Invalid modes are rejected before the base class check runs.
     */
    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity user, int mode) {
        return isValidMode(mode) && super.canActivateSkill(instance, user, mode);
    }

    /**
     * Caps a held press at 60 ticks.
     */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity user) {
        return 60;
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        // Only Invisible Providence still runs its release logic when the hold is interrupted.
        return mode == INVISIBLE_PROVIDENCE_MODE;
    }

    /**
     * Client-side calls and non-player users do nothing; presses are handled only on the server.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity user, int keyNumber, int mode) {
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide()) {
            return;
        }
        // Slots are ensured before dispatch, so the Shamak cooldown read finds them present.
        WitchKnightCooldownHelper.ensureCooldownSlots(instance);
        if (mode == SHAMAK_MODE) {
            WitchKnightShamakHandler.attemptCast(instance, player);
        } else if (mode == INVISIBLE_PROVIDENCE_MODE) {
            WitchKnightInvisibleProvidenceHandler.beginUse(instance, player);
        }
    }

    /**
     * Holding does nothing in Shamak mode. On the client it returns true without doing any work;
     * on the server the handler's result decides, and non-player users get false.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        if (mode != INVISIBLE_PROVIDENCE_MODE) {
            return false;
        }
        if (user.level().isClientSide()) {
            return true;
        }
        return user instanceof ServerPlayer player
                && WitchKnightInvisibleProvidenceHandler.onHeld(instance, player, heldTicks);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity user, int heldTicks, int keyNumber, int mode) {
        if (mode == INVISIBLE_PROVIDENCE_MODE && user instanceof ServerPlayer player && !user.level().isClientSide()) {
            WitchKnightInvisibleProvidenceHandler.onRelease(instance, player, heldTicks);
        }
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity user) {
        return true;
    }

    /**
     * Both toggle directions go through one handler method, told apart by the flag.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            WitchKnightCorLeonisHandler.onToggleChanged(instance, player, true);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            WitchKnightCorLeonisHandler.onToggleChanged(instance, player, false);
        }
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity user) {
        return true;
    }

    /**
     * The only per-tick work is keeping cooldown slots present.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity user) {
        if (!(user instanceof ServerPlayer) || user.level().isClientSide()) {
            return;
        }
        WitchKnightCooldownHelper.ensureCooldownSlots(instance);
    }

    /**
     * The base class learns the skill first; the server then prepares cooldown slots and runs one
     * Cor Leonis tick straight away.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity user) {
        super.onLearnSkill(instance, user);
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            WitchKnightCooldownHelper.ensureCooldownSlots(instance);
            WitchKnightCorLeonisHandler.tick(instance, player);
        }
    }

    /**
     * Cleanup runs before super.onForgetSkill. The hold is interrupted, Cor Leonis, return and
     * safe-position state are cleared, and the toggle is switched off if it was set.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            WitchKnightInvisibleProvidenceHandler.interrupt(player);
            WitchKnightCorLeonisHandler.clearOwner(player, true);
            WitchKnightReturnHandler.resetForSkillLoss(player);
            WitchKnightSafePositionHandler.clear(player);
            if (instance.isToggled()) {
                instance.setToggled(false);
            }
        }
        super.onForgetSkill(instance, user);
    }

    /**
     * Accepts 0 and 1 only.
     */
    private static boolean isValidMode(int mode) {
        return mode >= SHAMAK_MODE && mode < MODE_COUNT;
    }
}
