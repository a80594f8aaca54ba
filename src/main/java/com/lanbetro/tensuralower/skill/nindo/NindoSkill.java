/*
 * Defines the Nindo unique skill: its modes, mastery, name, icon and the hooks the skill system
 * calls. Mode 3 becomes reachable once mastery reaches 1000, and a key press dispatches each mode
 * to its handler. Ticks, death, respawn and forgetting delegate to the state, substitution,
 * Rasengan and clone handlers in the same pattern as NindoEvents. Outgoing damage is scaled by the
 * state handler's multiplier.
 */
package com.lanbetro.tensuralower.skill.nindo;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ICloning;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Nindo has three active modes, plus Rasen Shuriken once mastery is full. Nine Tails is
 * automatic and has no active mode.
 */
public final class NindoSkill extends Skill implements ICloning {
    /**
     * Mode indices also serve as cooldown slot indices in NindoCooldownHelper.
     */
    public static final int SHADOW_CLONE_MODE = 0;
    public static final int SUBSTITUTION_MODE = 1;
    public static final int RASENGAN_MODE = 2;
    public static final int RASEN_SHURIKEN_MODE = 3;

    private static final int NORMAL_MODE_COUNT = 3;
    private static final int MASTERED_MODE_COUNT = 4;
    private static final int MAX_MASTERY = 1000;
    /**
     * Returned by getDefaultAcquiringMagiculeCost.
     */
    private static final double REACQUISITION_MAGICULE_COST = 200_000.0D;
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "tensura_lower", "textures/skill/nindo.png");

    public NindoSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.nindo");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.nindo.description");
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

    /**
     * 3 modes before full mastery and 4 at mastery 1000 or above; a null instance gives 3.
     */
    public int getModes(final ManasSkillInstance instance) {
        return isMasteryUnlocked(instance) ? MASTERED_MODE_COUNT : NORMAL_MODE_COUNT;
    }

    public boolean canScroll(final ManasSkillInstance instance, final LivingEntity user,
                             final int mode) {
        return mode >= 0 && mode < getModes(instance);
    }

    public int nextMode(final LivingEntity user, final ManasSkillInstance instance,
                        final int currentMode, final boolean reverse) {
        // Switching mode on the server while charging interrupts the Rasen Shuriken; a non-player
        // user is passed as null.
        if (!user.level().isClientSide() && NindoRasenganHandler.isCharging(instance)) {
            NindoRasenganHandler.interruptRasenShuriken(
                    instance,
                    user instanceof final ServerPlayer player ? player : null,
                    true);
        }
        final int modeCount = getModes(instance);
        // floorMod wraps in both directions: with 3 modes, reverse from 0 gives 2 and forward from
        // 2 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), modeCount);
    }

    /**
     * Any index outside 0 to 3 maps to "unknown".
     */
    public String getModeId(final ManasSkillInstance instance, final int mode) {
        return switch (mode) {
            case SHADOW_CLONE_MODE -> "shadow_clone";
            case SUBSTITUTION_MODE -> "substitution";
            case RASENGAN_MODE -> "rasengan";
            case RASEN_SHURIKEN_MODE -> "rasen_shuriken";
            default -> "unknown";
        };
    }

    public Component getModeName(final ManasSkillInstance instance, final int mode) {
        return switch (mode) {
            case SHADOW_CLONE_MODE -> Component.translatable("tensura_lower.skill.nindo.mode.shadow_clone");
            case SUBSTITUTION_MODE -> Component.translatable("tensura_lower.skill.nindo.mode.substitution");
            case RASENGAN_MODE -> Component.translatable("tensura_lower.skill.nindo.mode.rasengan");
            case RASEN_SHURIKEN_MODE -> Component.translatable("tensura_lower.skill.nindo.mode.rasen_shuriken");
            default -> Component.literal("Unknown Mode");
        };
    }

    /**
     * Modes 0 to 2 can always be slotted; mode 3 uses instance.isMastered(user), while getModes
     * compares the mastery value directly.
     */
    public boolean canBeSlotted(final ManasSkillInstance instance, final LivingEntity user, final int mode) {
        if (mode >= SHADOW_CLONE_MODE && mode <= RASENGAN_MODE) {
            return true;
        }
        return mode == RASEN_SHURIKEN_MODE && instance.isMastered(user);
    }

    protected boolean canActivateInRaceLimit(final ManasSkillInstance instance, final int mode) {
        // No mode is restricted by the race limit.
        return true;
    }

    @Override
    public boolean canActivateSkill(final ManasSkillInstance instance, final LivingEntity entity, final int mode) {
        // Indices outside 0 to 3, and mode 3 while not mastered, are refused before the inherited
        // checks run.
        if (mode < SHADOW_CLONE_MODE || mode > RASEN_SHURIKEN_MODE) {
            return false;
        }
        if (mode == RASEN_SHURIKEN_MODE && !instance.isMastered(entity)) {
            return false;
        }
        return super.canActivateSkill(instance, entity, mode);
    }

    public boolean canIgnoreCoolDown(final ManasSkillInstance instance, final LivingEntity entity, final int mode) {
        // Holding shift in clone mode skips the cooldown; in onPressed the same shift press cycles
        // the clone mode instead of summoning.
        return mode == SHADOW_CLONE_MODE && entity.isShiftKeyDown();
    }

    public void onPressed(final ManasSkillInstance instance, final LivingEntity entity,
                          final int keyNumber, final int mode) {
        // Only server-side players act on key presses.
        if (!(entity instanceof final ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }
        switch (mode) {
            case SHADOW_CLONE_MODE -> {
                if (player.isShiftKeyDown()) {
                    NindoCloneHandler.cycleCloneMode(instance, player);
                } else {
                    // Non-shift presses summon, in swarm form when the stored clone mode says so.
                    NindoCloneHandler.attemptSummon(instance, player, NindoCloneHandler.isSwarmMode(instance));
                }
            }
            case SUBSTITUTION_MODE -> NindoSubstitutionHandler.attemptPrepare(instance, player);
            case RASENGAN_MODE -> NindoRasenganHandler.attemptRasengan(instance, player);
            case RASEN_SHURIKEN_MODE -> NindoRasenganHandler.beginRasenShuriken(instance, player);
            default -> {
            }
        }
    }

    public boolean canTick(final ManasSkillInstance instance, final LivingEntity entity) {
        // Always true, so onTick runs on every skill tick.
        return true;
    }

    public void onTick(final ManasSkillInstance instance, final LivingEntity entity) {
        if (!(entity instanceof final ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }
        // Same sequence as NindoEvents.onPlayerTick: slots first, then the state, substitution and
        // Rasengan ticks.
        NindoCooldownHelper.ensureCooldownSlots(instance);
        NindoStateHandler.tick(instance, player);
        NindoSubstitutionHandler.tick(instance, player);
        NindoRasenganHandler.tick(instance, player);
    }

    public boolean onDamageEntity(final ManasSkillInstance instance, final LivingEntity owner,
                                  final LivingEntity target, final DamageSource source, final Changeable<Float> damage) {
        // Damage dealt by a clone, or flagged as Rasen Shuriken damage, is left unscaled. Every
        // path returns true.
        if (owner.level().isClientSide()
                || NindoCloneHandler.isNindoClone(owner)
                || NindoRasenganHandler.isApplyingRasenShurikenDamage(source)) {
            return true;
        }
        final Float original = damage.get();
        if (original != null && original > 0.0F) {
            // Example: 10 damage with a multiplier of 1.5 becomes 15; the double product is capped
            // at Float.MAX_VALUE before narrowing.
            damage.set((float) Math.min(Float.MAX_VALUE,
                    original * NindoStateHandler.getDamageMultiplier(instance, owner)));
        }
        return true;
    }

    public void onCloneTick(final CloneEntity clone, final LivingEntity owner) {
        NindoCloneHandler.onCloneTick(clone, owner);
    }

    @Override
    public void onLearnSkill(final ManasSkillInstance instance, final LivingEntity entity) {
        // The inherited learn logic runs first; server players then get their slots and one state
        // tick.
        super.onLearnSkill(instance, entity);
        if (entity instanceof final ServerPlayer player && !entity.level().isClientSide()) {
            NindoCooldownHelper.ensureCooldownSlots(instance);
            NindoStateHandler.tick(instance, player);
        }
    }

    @Override
    public boolean onDeath(final ManasSkillInstance instance, final LivingEntity entity,
                           final DamageSource source) {
        // Cleanup runs before the inherited onDeath, whose result is returned.
        if (entity instanceof final ServerPlayer player && !entity.level().isClientSide()) {
            NindoStateHandler.onDeath(instance, player);
            NindoSubstitutionHandler.clear(instance, player);
            NindoRasenganHandler.clearAll(instance, player);
            NindoCloneHandler.removeAllOwnedClones(player);
        }
        return super.onDeath(instance, entity, source);
    }

    @Override
    public void onRespawn(final ManasSkillInstance instance, final ServerPlayer player,
                          final boolean conqueredEnd) {
        // Unlike NindoEvents.onRespawn, this clears state whatever conqueredEnd is, and it has no
        // client-side check.
        super.onRespawn(instance, player, conqueredEnd);
        NindoStateHandler.onRespawn(instance, player);
        NindoSubstitutionHandler.clear(instance, player);
        NindoRasenganHandler.clearAll(instance, player);
        NindoCloneHandler.removeAllOwnedClones(player);
    }

    @Override
    public void onForgetSkill(final ManasSkillInstance instance, final LivingEntity entity) {
        // Uses onForget rather than prepareForLogout, and cleans up before the inherited forget
        // logic.
        if (entity instanceof final ServerPlayer player && !entity.level().isClientSide()) {
            NindoStateHandler.onForget(instance, player);
            NindoSubstitutionHandler.clear(instance, player);
            NindoRasenganHandler.clearAll(instance, player);
            NindoCloneHandler.removeAllOwnedClones(player);
        }
        super.onForgetSkill(instance, entity);
    }

    private static boolean isMasteryUnlocked(final ManasSkillInstance instance) {
        // A null instance counts as not mastered.
        return instance != null && instance.getMastery() >= MAX_MASTERY;
    }
}
