/*
 * A unique-type player skill with up to three modes: candy beam, consume and vanishing ball. Until
 * mastery reaches MAX_MASTERY only candy and consume are offered, and at full mastery the ball
 * mode is added. The class keeps no state of its own. Presses, held charging, release, toggling
 * and forgetting are passed to PinkGluttonHandler, and only when the user is a ServerPlayer.
 * Scrolling, slotting and activation all take their upper bound from getModes, so they agree on
 * which modes exist.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import com.lanbetro.tensuralower.config.PinkGluttonConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Three-mode Pink Glutton player skill. */
public final class PinkGluttonSkill extends Skill {
    /**
     * Mode constants are also the indices used by getModes and nextMode, so BALL (2) can only be
     * reached once the mode count is 3.
     */
    public static final int CANDY = 0, CONSUME = 1, BALL = 2, MAX_MASTERY = 1000;

    public PinkGluttonSkill() { super(SkillType.UNIQUE); }
    @Override public MutableComponent getName() { return Component.translatable("tensura_lower.skill.pink_glutton"); }
    public MutableComponent getSkillDescription() { return Component.translatable("tensura_lower.skill.pink_glutton.description"); }
    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/pink_glutton.png"); }
    @Override public int getMaxMastery() { return MAX_MASTERY; }
    public double getDefaultAcquiringMagiculeCost() { return 500000.0D; }
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity user) { return true; }

    /**
     * A null instance counts as unmastered. For example, mastery 999 gives 2 modes (0 and 1),
     * while mastery 1000 gives 3.
     */
    public int getModes(ManasSkillInstance skill) {
        return PinkGluttonRules.activeCount(skill != null && skill.getMastery() >= MAX_MASTERY);
    }

    public String getModeId(ManasSkillInstance skill, int mode) {
        return switch (mode) { case CANDY -> "candy_beam"; case CONSUME -> "consume"; case BALL -> "vanishing_ball"; default -> "unknown"; };
    }

    public Component getModeName(ManasSkillInstance skill, int mode) {
        // The consume slot's label follows the handler's current absorption choice (1 is digest, 2
        // is release, anything else is consume), but the mode id stays "consume".
        if (mode == CONSUME) {
            String suffix = switch (PinkGluttonHandler.absorptionMode(skill)) {
                case 1 -> "digest"; case 2 -> "release"; default -> "consume"; };
            return Component.translatable("tensura_lower.pink.mode." + suffix);
        }
        return Component.translatable("tensura_lower.pink.mode." + getModeId(skill, mode));
    }

    public boolean canScroll(ManasSkillInstance skill, LivingEntity user, int mode) {
        return mode >= 0 && mode < getModes(skill);
    }

    public int nextMode(LivingEntity user, ManasSkillInstance skill, int mode, boolean reverse) {
        // floorMod wraps in both directions. With 3 modes, going back from 0 gives floorMod(-1, 3)
        // = 2, and going forward from 2 gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(skill));
    }

    public boolean canBeSlotted(ManasSkillInstance skill, LivingEntity user, int mode) {
        return mode >= 0 && mode < getModes(skill);
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance skill, int mode) { return true; }

    @Override
    public boolean canActivateSkill(ManasSkillInstance skill, LivingEntity user, int mode) {
        // ensureCooldowns runs before any check, so it still runs when activation is refused
        // because the skill is disabled in config or the mode is out of range.
        PinkGluttonHandler.ensureCooldowns(skill);
        return PinkGluttonConfig.ENABLED.get() && mode >= 0 && mode < getModes(skill) && super.canActivateSkill(skill, user, mode);
    }

    public boolean canIgnoreCoolDown(ManasSkillInstance skill, LivingEntity user, int mode) {
        // Consume always bypasses the cooldown. Candy bypasses it only when mastered and the
        // instance tag holds a positive PinkCandyCharges; a missing key reads as 0.
        return mode == CONSUME || (mode == CANDY && skill.isMastered(user)
                && skill.getOrCreateTag().getInt("PinkCandyCharges") > 0);
    }

    public double getMagiculeCost(LivingEntity user, ManasSkillInstance skill, int mode) { return 0; }
    public int getMaxHeldTime(ManasSkillInstance skill, LivingEntity user) { return 200; }

    public void onPressed(ManasSkillInstance skill, LivingEntity user, int key, int mode) {
        if (user instanceof ServerPlayer player) PinkGluttonHandler.press(skill, player, mode);
    }

    /**
     * Only BALL returns true, so only the ball mode keeps being held while it charges.
     */
    public boolean onHeld(ManasSkillInstance skill, LivingEntity user, int chargeTicks, int mode) {
        if (mode == BALL && user instanceof ServerPlayer player) PinkGluttonHandler.charge(skill, player, chargeTicks);
        return mode == BALL;
    }

    /**
     * Interrupting a held ball cancels the charge instead of firing it, and returning false stops
     * the interrupt from triggering onRelease.
     */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance skill, LivingEntity user, int key, int mode) {
        if (mode == BALL && user instanceof ServerPlayer player) PinkGluttonHandler.cancelCharge(skill, player);
        return false;
    }

    public void onRelease(ManasSkillInstance skill, LivingEntity user, int chargeTicks, int key, int mode) {
        if (mode == BALL && user instanceof ServerPlayer player) PinkGluttonHandler.releaseBall(skill, player, chargeTicks);
    }

    public void onToggleOn(ManasSkillInstance skill, LivingEntity user) {
        if (user instanceof ServerPlayer player) PinkGluttonHandler.reconstruction(skill, player, true);
    }

    public void onToggleOff(ManasSkillInstance skill, LivingEntity user) {
        if (user instanceof ServerPlayer player) PinkGluttonHandler.reconstruction(skill, player, false);
    }

    @Override public void onLearnSkill(ManasSkillInstance skill, LivingEntity user) {
        super.onLearnSkill(skill, user);
        PinkGluttonHandler.ensureCooldowns(skill);
    }

    @Override public void onForgetSkill(ManasSkillInstance skill, LivingEntity user) {
        // Handler cleanup runs before the superclass forget logic.
        if (user instanceof ServerPlayer player) PinkGluttonHandler.cleanup(player);
        super.onForgetSkill(skill, user);
    }
}
