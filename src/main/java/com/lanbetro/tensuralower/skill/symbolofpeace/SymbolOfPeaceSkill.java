/*
 * Runs a unique skill with six numbered modes and sends the server-side events of server players
 * (key presses, ticks and hits) to state, smash, mobility and cooldown helper classes. Modes 0 to
 * 3 are always in the scroll cycle; modes 4 and 5 join it once mastery reaches 1000, and they can
 * be slotted or activated only when the instance reports itself mastered. Outgoing hits are
 * recorded for combat tracking, and damage that is not smash damage is scaled by a multiplier from
 * the state helper. Learning, respawning and forgetting the skill set up, reset and clean up
 * helper state.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class SymbolOfPeaceSkill extends Skill {

    /**
     * Mode indices are contiguous because getModes returns a count and not a set: a count of 4
     * exposes indices 0 to 3, and a count of 6 adds 4 and 5.
     */
    public static final int EMBERS_MODE = 0;
    public static final int PLUS_ULTRA_MODE = 1;
    public static final int DELAWARE_SMASH_MODE = 2;
    public static final int TEXAS_SMASH_MODE = 3;
    public static final int UNITED_STATES_SMASH_MODE = 4;
    public static final int SUPER_LEAP_MODE = 5;

    /**
     * Serves both as the mastery cap and as the threshold in isMasteryModeUnlocked that widens the
     * mode cycle.
     */
    private static final int MAX_MASTERY = 1000;
    private static final double REACQUISITION_MAGICULE_COST = 200_000.0D;
    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/symbol_of_peace.png");

    public SymbolOfPeaceSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return REACQUISITION_MAGICULE_COST;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // With mastery 999 the cycle is 0 to 3; at 1000 or more it is 0 to 5.
        return isMasteryModeUnlocked(instance) ? 6 : 4;
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode >= 0 && mode < getModes(instance);
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the result non-negative. Reversing from mode 0 with 4 modes gives
        // floorMod(-1, 4) = 3, and going forward from mode 5 with 6 modes wraps to 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case EMBERS_MODE -> "embers";
            case PLUS_ULTRA_MODE -> "plus_ultra";
            case DELAWARE_SMASH_MODE -> "delaware_smash";
            case TEXAS_SMASH_MODE -> "texas_smash";
            case UNITED_STATES_SMASH_MODE -> "united_states_smash";
            case SUPER_LEAP_MODE -> "super_leap";
            default -> "unknown";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case EMBERS_MODE -> Component.translatable("tensura_lower.skill.symbol_of_peace.mode.embers");
            case PLUS_ULTRA_MODE -> Component.translatable("tensura_lower.skill.symbol_of_peace.mode.plus_ultra");
            case DELAWARE_SMASH_MODE -> Component.translatable("tensura_lower.skill.symbol_of_peace.mode.delaware_smash");
            case TEXAS_SMASH_MODE -> Component.translatable("tensura_lower.skill.symbol_of_peace.mode.texas_smash");
            case UNITED_STATES_SMASH_MODE ->
                    Component.translatable("tensura_lower.skill.symbol_of_peace.mode.united_states_smash");
            case SUPER_LEAP_MODE -> Component.translatable("tensura_lower.skill.symbol_of_peace.mode.super_leap");
            default -> Component.literal("Unknown Mode");
        };
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        // Modes 0 to 3 can always be slotted; modes 4 and 5 depend on isMastered, a different
        // check from the mastery count used by getModes.
        if (mode >= EMBERS_MODE && mode <= TEXAS_SMASH_MODE) {
            return true;
        }

        return (mode == UNITED_STATES_SMASH_MODE || mode == SUPER_LEAP_MODE) && instance.isMastered(user);
    }

    @Override
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Rejects indices outside 0 to 5 before any other check.
        if (mode < EMBERS_MODE || mode > SUPER_LEAP_MODE) {
            return false;
        }

        if ((mode == UNITED_STATES_SMASH_MODE || mode == SUPER_LEAP_MODE) && !instance.isMastered(entity)) {
            return false;
        }

        // While Embers is active this returns true before the parent checks run, so a press on
        // mode 0 still reaches toggleEmbers.
        if (mode == EMBERS_MODE && SymbolOfPeaceStateHandler.isEmbersActive(instance)) {
            return true;
        }

        return super.canActivateSkill(instance, entity, mode);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Super Leap always skips the cooldown; Embers skips it only while it is active.
        return mode == SUPER_LEAP_MODE || (mode == EMBERS_MODE && SymbolOfPeaceStateHandler.isEmbersActive(instance));
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The action handlers need a ServerPlayer, so client-side calls and other entities do
        // nothing.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        // While United States Smash is active, pressing any other mode is refused with an
        // action-bar message, but a press on mode 4 still reaches beginUnitedStatesSmash.
        if (SymbolOfPeaceSmashHandler.isUnitedStatesSmashActive(instance) && mode != UNITED_STATES_SMASH_MODE) {
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.symbol_of_peace.united_states.active"), true);
            return;
        }

        switch (mode) {
            case EMBERS_MODE -> SymbolOfPeaceStateHandler.toggleEmbers(instance, player);
            case PLUS_ULTRA_MODE -> SymbolOfPeaceStateHandler.activateManualPlusUltra(instance, player);
            case DELAWARE_SMASH_MODE -> SymbolOfPeaceSmashHandler.attemptDelawareSmash(instance, player);
            case TEXAS_SMASH_MODE -> SymbolOfPeaceSmashHandler.releaseTexasSmash(instance, player);
            case UNITED_STATES_SMASH_MODE -> SymbolOfPeaceSmashHandler.beginUnitedStatesSmash(instance, player);
            case SUPER_LEAP_MODE -> SymbolOfPeaceMobilityHandler.attemptSuperLeap(instance, player);
            default -> {
            }
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        SymbolOfPeaceStateHandler.tick(instance, player);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        // Every path returns true; the only effect on the hit is the optional change to the damage
        // value.
        if (!(owner instanceof ServerPlayer player) || owner.level().isClientSide()) {
            return true;
        }

        // Combat and the target are recorded before the damage checks, so hits with zero damage
        // and smash hits are recorded too.
        SymbolOfPeaceStateHandler.markCombat(instance, player);
        SymbolOfPeaceStateHandler.markAttackedMob(instance, player, target);

        Float currentDamage = damage.get();
        if (currentDamage == null || currentDamage <= 0.0F) {
            return true;
        }

        // Smash damage returns before the multiplier, so it is never scaled here.
        if (SymbolOfPeaceDamageSources.isSmashDamage(source)) {
            return true;
        }

        double multiplier = SymbolOfPeaceStateHandler.getDamageMultiplier(instance);
        if (multiplier > 1.0D) {
            // Only multipliers above 1 are applied, so this never lowers damage. For example, 10
            // damage times 2.5 becomes 25, and the result is clamped to Float.MAX_VALUE.
            damage.set((float) Math.min(Float.MAX_VALUE, currentDamage * multiplier));
        }

        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent's learn logic runs first; cooldown slots are then ensured before the state
        // helper initializes.
        super.onLearnSkill(instance, entity);

        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            SymbolOfPeaceCooldownHelper.ensureCooldownSlots(instance);
            SymbolOfPeaceStateHandler.initialize(instance, player);
        }
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean conqueredEnd) {
        super.onRespawn(instance, player, conqueredEnd);
        // conqueredEnd is true when the player returns from the End after the credits, so state is
        // reset only after a real death.
        if (!conqueredEnd) {
            SymbolOfPeaceStateHandler.resetForNewLife(instance, player);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cleanup runs before the parent's forget logic and applies to any server-side entity, not
        // only players.
        if (!entity.level().isClientSide()) {
            SymbolOfPeaceStateHandler.cleanup(instance, entity);
        }

        super.onForgetSkill(instance, entity);
    }

    private static boolean isMasteryModeUnlocked(ManasSkillInstance instance) {
        // A null instance counts as locked, which makes getModes return 4.
        return instance != null && instance.getMastery() >= MAX_MASTERY;
    }
}
