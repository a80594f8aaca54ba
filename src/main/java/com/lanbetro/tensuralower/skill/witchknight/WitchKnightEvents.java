/*
 * Registers the Witch Knight game-event listeners once and routes each event to the feature
 * handlers, acting on the server side only. For damage, incoming hits are cancelled during a
 * return transition, and weakling scaling is applied late in the damage pipeline before the Cor
 * Leonis damage handler runs. For death, a HIGHEST-priority listener may cancel the death through
 * a return, and a LOWEST-priority listener then hands the event to Cor Leonis. On each player
 * tick, all state is cleared when the skill is missing; otherwise the return transition or the
 * other handlers run in a fixed order. Login, logout and dimension changes clear only transient
 * runtime state.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Gameplay hooks for Witch Knight.
 *
 * This class listens to NeoForge game events and delegates most mechanics
 * to focused feature handlers.
 */
public final class WitchKnightEvents {
    /**
     * Logged once when registration succeeds, so the log shows which hook set is active.
     */
    public static final String IMPLEMENTATION_VERSION =
            "complete-four-part-pass-v8-2026-08-19";

    /**
     * Read and written only inside the synchronized registerHooks, which makes the once-only check
     * consistent across threads.
     */
    private static boolean registered;

    private WitchKnightEvents() {
    }

    /**
     * Call once during mod setup. A repeated call only logs a warning and adds no listeners, so no
     * handler, such as the weakling multiplier, can run twice for one event.
     */
    public static synchronized void registerHooks() {
        if (registered) {
            TensuraLower.LOGGER.warn("Witch Knight gameplay hooks were already registered.");
            return;
        }

        // Set before any listener is added, so a second call returns even if one of the
        // addListener calls below throws.
        registered = true;

        // Cancel incoming damage early while a return transition is active.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST,
                WitchKnightEvents::onLivingIncomingDamage
        );
        // Weakling scales the mitigated damage after other listeners have run.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                WitchKnightEvents::onLivingDamagePre
        );

        // Runs first so a return can cancel the death.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST,
                WitchKnightEvents::onLivingDeath
        );
        // Runs after the return flow has had a chance to cancel the death.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                WitchKnightEvents::onLivingDeathReward
        );

        // Applied after other change-target listeners.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                WitchKnightEvents::onLivingChangeTarget
        );
        // Every entity's post-tick is passed to the pure blindness handler, not just players.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                WitchKnightEvents::onEntityTickPost
        );

        // Default priority; this listener filters out End exits itself.
        NeoForge.EVENT_BUS.addListener(WitchKnightEvents::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                WitchKnightEvents::onPlayerTickPost
        );
        NeoForge.EVENT_BUS.addListener(WitchKnightEvents::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(WitchKnightEvents::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(
                WitchKnightEvents::onPlayerChangedDimension
        );

        TensuraLower.LOGGER.info(
                "Witch Knight gameplay hooks registered: {}",
                IMPLEMENTATION_VERSION
        );
    }

    /**
     * Cancels all incoming damage to a server player while a return transition runs. HIGHEST
     * priority sets the cancel before other listeners for this event run.
     */
    public static void onLivingIncomingDamage(
            LivingIncomingDamageEvent event) {
        if (
                event.getEntity() instanceof ServerPlayer player
                        && !player.level().isClientSide()
                        && WitchKnightReturnHandler.isTransitionActive(player)
        ) {
            event.setCanceled(true);
        }
    }

    /**
     * Weakling applies only when the damaged entity is a server player. Cor Leonis then sees every
     * entity's event, including a player's damage already scaled by weakling.
     */
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            applyWeakling(event, player);
        }
        WitchKnightCorLeonisHandler.onLivingDamagePre(event);
    }

    private static void applyWeakling(
            LivingDamageEvent.Pre event,
            ServerPlayer player
    ) {
        // getNewDamage is the amount after earlier listeners adjusted it. NaN, infinite, zero or
        // negative values leave the event untouched.
        final float finalDamage = event.getNewDamage();
        if (!Float.isFinite(finalDamage) || finalDamage <= 0.0F) {
            return;
        }
        // Only damage with a causing or direct entity counts as an attack.
        if (!isAttackDamage(event.getSource())) {
            return;
        }

        final ManasSkillInstance skill = getWitchKnight(player);
        if (skill == null) {
            return;
        }

        // Counts as mastered if the skill reports it or if the stored mastery has reached the
        // skill's maximum.
        final boolean mastered = skill.isMastered(player)
                || skill.getMastery()
                >= ModSkills.WITCH_KNIGHT.get().getMaxMastery();
        final double multiplier = mastered
                ? UniqueSkillBalanceConfig.WITCH_KNIGHT_MASTERED_WEAKLING_MULTIPLIER.get()
                : UniqueSkillBalanceConfig.WITCH_KNIGHT_NORMAL_WEAKLING_MULTIPLIER.get();
        // For example, 4.0 damage with a multiplier of 1.5 gives 6.0. A multiplier of 0 or below
        // gives a product that is not above zero, so the check below leaves the damage unchanged.
        final double boosted = finalDamage * multiplier;

        // The product can exceed the float range, so it is clamped.
        if (Double.isFinite(boosted) && boosted > 0.0D) {
            // Caps the result at Float.MAX_VALUE so the cast to float cannot give infinity.
            event.setNewDamage((float) Math.min(Float.MAX_VALUE, boosted));
        }
    }

    /**
     * True when the source has a causing or a direct entity. Environmental sources such as falling
     * carry neither, and a null source counts as non-attack.
     */
    private static boolean isAttackDamage(
            DamageSource source
    ) {
        if (source == null) {
            return false;
        }
        final Entity top = source.getEntity();
        final Entity direct = source.getDirectEntity();
        return top != null || direct != null;
    }

    /**
     * Skips deaths an earlier listener already cancelled. When tryReturn succeeds, any Invisible
     * Providence use is ended before the death is cancelled.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        if (
                event.isCanceled()
                        || !(event.getEntity() instanceof ServerPlayer player)
                        || player.level().isClientSide()
        ) {
            return;
        }

        final var skill = getWitchKnight(player);
        if (skill == null) {
            return;
        }
        if (WitchKnightReturnHandler.tryReturn(
                skill,
                player,
                event.getSource()
        )) {
            WitchKnightInvisibleProvidenceHandler.interrupt(player);
            event.setCanceled(true);
        }
    }

    /**
     * Has no checks of its own; because it runs at LOWEST, a death cancelled by the return
     * listener reaches it already marked as cancelled.
     */
    public static void onLivingDeathReward(LivingDeathEvent event) {
        WitchKnightCorLeonisHandler.onLivingDeath(event);
    }

    /**
     * Runs at LOWEST, so the pure blindness handler sees the target that other listeners have
     * settled on.
     */
    public static void onLivingChangeTarget(
            LivingChangeTargetEvent event) {
        WitchKnightPureBlindnessHandler.onLivingChangeTarget(event);
    }

    public static void onEntityTickPost(EntityTickEvent.Post event) {
        WitchKnightPureBlindnessHandler.tickEntity(event.getEntity());
    }

    /**
     * isEndConquered is true when a player leaves the End. That respawn is skipped, so return, Cor
     * Leonis and Providence state survive it.
     */
    public static void onPlayerRespawn(
            PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End does not start a new life.
        if (
                event.isEndConquered()
                        || !(event.getEntity() instanceof ServerPlayer player)
        ) {
            return;
        }

        // A respawn after death starts a new life, so its state is reset.
        WitchKnightReturnHandler.resetForNewLife(player);
        WitchKnightCorLeonisHandler.clearOwner(player, true);
        WitchKnightInvisibleProvidenceHandler.interrupt(player);
    }

    /**
     * Handler order matters here: while a transition is active, the other handlers don't tick at
     * all, and Providence is interrupted each tick.
     */
    public static void onPlayerTickPost(
            PlayerTickEvent.Post event) {
        if (
                !(event.getEntity() instanceof ServerPlayer player)
                        || player.level().isClientSide()
        ) {
            return;
        }

        final var skill = getWitchKnight(player);
        // A null skill means the player no longer has Witch Knight. The skill-loss reset is used
        // here, which is wider than the transient clear used on login or logout.
        if (skill == null) {
            // Without the skill, all Witch Knight state is cleared.
            WitchKnightSafePositionHandler.clear(player);
            WitchKnightReturnHandler.resetForSkillLoss(player);
            WitchKnightCorLeonisHandler.clearOwner(player, true);
            WitchKnightInvisibleProvidenceHandler.interrupt(player);
            return;
        }

        // While a return transition runs, the other handlers are skipped.
        if (WitchKnightReturnHandler.tickTransition(player)) {
            WitchKnightInvisibleProvidenceHandler.interrupt(player);
            return;
        }

        // The safe position is updated first, then stock recovery, scent, Cor Leonis and finally
        // Providence, which can end its use on this same tick.
        WitchKnightSafePositionHandler.tick(player);
        WitchKnightReturnHandler.tickStockRecovery(skill, player);
        WitchKnightScentHandler.tick(skill, player);
        WitchKnightCorLeonisHandler.tick(skill, player);
        WitchKnightInvisibleProvidenceHandler.tick(skill, player);
    }

    public static void onPlayerLogin(
            PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Clears stale runtime state before anything else, so the Cor Leonis tick below starts
        // from a fresh owner state.
        clearTransientState(player);

        final var skill = getWitchKnight(player);
        if (skill != null) {
            // Makes sure the Witch Knight cooldown slots exist.
            WitchKnightCooldownHelper.ensureCooldownSlots(skill);
            // Runs one Cor Leonis tick right away instead of waiting for the first player tick.
            WitchKnightCorLeonisHandler.tick(skill, player);
        }
    }

    public static void onPlayerLogout(
            PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearTransientState(player);
        }
    }

    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearTransientState(player);
        }
    }

    /**
     * Only transient runtime state is removed here.
     */
    private static void clearTransientState(ServerPlayer player) {
        // Unlike skill loss, the return handler only drops transient data here instead of
        // resetting fully.
        WitchKnightSafePositionHandler.clear(player);
        WitchKnightReturnHandler.clearTransient(player);
        WitchKnightCorLeonisHandler.clearOwner(player, true);
        WitchKnightInvisibleProvidenceHandler.interrupt(player);
    }

    /**
     * Returns null when the player does not have the skill; every caller treats null as "no Witch
     * Knight".
     */
    private static ManasSkillInstance getWitchKnight(
            ServerPlayer player
    ) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill((ManasSkill) ModSkills.WITCH_KNIGHT.get())
                .orElse(null);
    }
}
