/*
 * Gives the Witch Knight skill a return that undoes a lethal hit. tryReturn spends a natural stock
 * or, once none remain, requires a magicule reserve; it then restores health, magicules and aura
 * and starts a short transition. tickTransition must then run each server tick to keep the player
 * stabilized and, at the snap tick, teleport them to a remembered safe position. Per-life counters
 * live in the player's persistent NBT under one compound, while transitions exist only in an
 * in-memory map keyed by UUID. tickStockRecovery refunds spent stocks over time, and the reset
 * methods wipe both kinds of state.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.network.WitchKnightReturnVisualPayload;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;
import com.lanbetro.tensuralower.skill.malevolent.BindingVowHandler;
import com.lanbetro.tensuralower.skill.malevolent.MalevolentSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class WitchKnightReturnHandler {
    /**
     * Compound key in the player's persistent data that holds every per-life counter and the
     * mastery cooldown map.
     */
    private static final String LIFE_STATE_TAG = "TensuraLowerWitchKnightLifeV2";
    private static final String INITIALIZED_TAG = "Initialized";
    private static final String NATURAL_STOCKS_USED_TAG = "NaturalStocksUsed";
    private static final String RETURNS_THIS_LIFE_TAG = "ReturnsThisLife";
    private static final String STOCK_RECOVERY_PROGRESS_TICKS_TAG = "StockRecoveryProgressTicks";
    private static final String RETURN_MASTERY_COOLDOWNS_TAG = "ReturnMasteryCooldowns";
    /**
     * The transition lasts 24 ticks and the teleport happens 10 ticks in; both values are also
     * sent to the client in the visual payload.
     */
    private static final int RETURN_VISUAL_DURATION_TICKS = 24;
    private static final int RETURN_SNAP_TICK = 10;
    /**
     * Active transitions keyed by player UUID; this map is not saved with the player.
     */
    private static final Map<UUID, PendingReturn> PENDING_RETURNS = new HashMap<>();

    private WitchKnightReturnHandler() {
    }

    /**
     * Returns true when the death is undone. A natural return is used while stocks used is below
     * the configured maximum. Otherwise an emergency return needs current magicules of at least
     * threshold times the capped maximum, e.g. 500 of 1000 with threshold 0.5, where the 0.000001
     * tolerance absorbs rounding. A player already in a transition is refused.
     */
    public static boolean tryReturn(ManasSkillInstance instance, ServerPlayer player, DamageSource source) {
        if (instance == null || player == null || source == null || player.level().isClientSide() || isTransitionActive(player)) {
            return false;
        }
        CompoundTag life = ensureLifeState(player);
        boolean mastered = isMastered(instance, player);
        int maximumNaturalStocks = mastered
                ? UniqueSkillBalanceConfig.RETURN_MASTERED_NATURAL_STOCKS.get()
                : UniqueSkillBalanceConfig.RETURN_NORMAL_NATURAL_STOCKS.get();
        int usedNaturalStocks = Math.max(0, life.getInt(NATURAL_STOCKS_USED_TAG));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double validMagiculeMaximum = getValidMagiculeMaximum(player);
        double currentMagicules = sanitize(existence.getMagicule());
        boolean naturalReturn = usedNaturalStocks < maximumNaturalStocks;
        if (!naturalReturn) {
            double threshold = mastered
                    ? UniqueSkillBalanceConfig.RETURN_MASTERED_EMERGENCY_THRESHOLD.get()
                    : UniqueSkillBalanceConfig.RETURN_NORMAL_EMERGENCY_THRESHOLD.get();
            // A zero or invalid maximum always fails here, so emergency returns require a positive
            // magicule cap.
            if (validMagiculeMaximum <= 0.0 || currentMagicules + 0.000001D < validMagiculeMaximum * threshold) {
                return false;
            }
        }
        ModSounds.playFollowingPlayer(player, ModSounds.WITCH_KNIGHT_RETURN_BY_DEATH, 3.0F, 1.0F);
        if (naturalReturn) {
            life.putInt(NATURAL_STOCKS_USED_TAG, usedNaturalStocks + 1);
        }
        life.putInt(RETURNS_THIS_LIFE_TAG, Math.max(0, life.getInt(RETURNS_THIS_LIFE_TAG)) + 1);
        // Runs before the tag is written back on the next line, so any cooldown entry it adds is
        // saved together with the counters.
        awardLegitimateReturnMastery(instance, player, source, life);
        player.getPersistentData().put(LIFE_STATE_TAG, life);
        double healthAndAuraFraction = mastered
                ? UniqueSkillBalanceConfig.RETURN_MASTERED_RESTORE_FRACTION.get()
                : UniqueSkillBalanceConfig.RETURN_NORMAL_RESTORE_FRACTION.get();
        // Natural returns refill magicules at the health and aura fraction; emergency returns use
        // their own magicule fraction.
        double magiculeFraction = naturalReturn
                ? healthAndAuraFraction
                : (mastered
                ? UniqueSkillBalanceConfig.RETURN_MASTERED_EMERGENCY_MAGICULE_FRACTION.get()
                : UniqueSkillBalanceConfig.RETURN_NORMAL_EMERGENCY_MAGICULE_FRACTION.get());
        restoreResources(player, existence, healthAndAuraFraction, magiculeFraction);
        stabilize(player);
        long now = player.level().getGameTime();
        // Example: a return at game tick 1000 snaps at 1010 and the transition ends at 1024.
        PENDING_RETURNS.put(player.getUUID(), new PendingReturn(now + RETURN_SNAP_TICK, now + RETURN_VISUAL_DURATION_TICKS));
        PacketDistributor.sendToPlayer(player, new WitchKnightReturnVisualPayload(RETURN_VISUAL_DURATION_TICKS, RETURN_SNAP_TICK));
        int returnsThisLife = Math.max(0, life.getInt(RETURNS_THIS_LIFE_TAG));
        WitchKnightTraumaHandler.applyAfterReturn(player, mastered, returnsThisLife);
        if (naturalReturn) {
            int remaining = Math.max(0, maximumNaturalStocks - life.getInt(NATURAL_STOCKS_USED_TAG));
            player.displayClientMessage(Component.translatable("tensura_lower.skill.witch_knight.return.stock", remaining).withStyle(ChatFormatting.DARK_PURPLE), true);
        } else {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.witch_knight.return.emergency").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
        return true;
    }

    /**
     * Returns true while the transition is still running. Stabilization runs on every call. The
     * snap runs once, whether or not a snapshot could be restored, and is followed by another
     * stabilize at the new position. At the end tick the entry is removed, so in the example above
     * the calls from tick 1000 to 1023 return true.
     */
    public static boolean tickTransition(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return false;
        }
        PendingReturn pending = PENDING_RETURNS.get(player.getUUID());
        if (pending == null) {
            return false;
        }
        long now = player.level().getGameTime();
        stabilize(player);
        if (!pending.snapped && now >= pending.snapTick) {
            WitchKnightSafePositionHandler.restoreBestSnapshot(player);
            pending.snapped = true;
            stabilize(player);
        }
        if (now >= pending.endTick) {
            PENDING_RETURNS.remove(player.getUUID());
            return false;
        }
        return true;
    }

    public static boolean isTransitionActive(ServerPlayer player) {
        return player != null && PENDING_RETURNS.containsKey(player.getUUID());
    }

    public static void clearTransient(ServerPlayer player) {
        if (player != null) {
            PENDING_RETURNS.remove(player.getUUID());
        }
    }

    public static int getReturnsThisLife(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        return Math.max(0, ensureLifeState(player).getInt(RETURNS_THIS_LIFE_TAG));
    }

    /**
     * Clamped at zero, so a used count above the maximum now in force shows 0 rather than a
     * negative number.
     */
    public static int getNaturalStocksRemaining(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null) {
            return 0;
        }
        int used = Math.max(0, ensureLifeState(player).getInt(NATURAL_STOCKS_USED_TAG));
        int maximum = isMastered(instance, player)
                ? UniqueSkillBalanceConfig.RETURN_MASTERED_NATURAL_STOCKS.get()
                : UniqueSkillBalanceConfig.RETURN_NORMAL_NATURAL_STOCKS.get();
        return Math.max(0, maximum - used);
    }

    /**
     * Each call adds one tick of progress, and reaching the interval refunds one stock. With an
     * interval of 1200, progress 1199 becomes 1200, used drops from 2 to 1 and 0 is carried. A
     * surplus, such as 301 after the interval shrinks from 1200 to 600 with 900 stored, carries
     * toward the next stock.
     */
    public static void tickStockRecovery(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide() || !player.isAlive()) {
            return;
        }
        CompoundTag life = ensureLifeState(player);
        boolean mastered = isMastered(instance, player);
        int maximumNaturalStocks = mastered
                ? UniqueSkillBalanceConfig.RETURN_MASTERED_NATURAL_STOCKS.get()
                : UniqueSkillBalanceConfig.RETURN_NORMAL_NATURAL_STOCKS.get();
        int storedUsedNaturalStocks = life.getInt(NATURAL_STOCKS_USED_TAG);
        int usedNaturalStocks = Math.max(0, storedUsedNaturalStocks);
        // With nothing to refund, stray negative or leftover values are normalized, and the tag is
        // rewritten only if something changed.
        if (usedNaturalStocks <= 0) {
            int storedProgress = life.getInt(STOCK_RECOVERY_PROGRESS_TICKS_TAG);
            if (storedUsedNaturalStocks != 0 || storedProgress != 0) {
                life.putInt(NATURAL_STOCKS_USED_TAG, 0);
                life.putInt(STOCK_RECOVERY_PROGRESS_TICKS_TAG, 0);
                player.getPersistentData().put(LIFE_STATE_TAG, life);
            }
            return;
        }
        int recoveryInterval = mastered
                ? UniqueSkillBalanceConfig.RETURN_MASTERED_STOCK_RECOVERY_TICKS.get()
                : UniqueSkillBalanceConfig.RETURN_NORMAL_STOCK_RECOVERY_TICKS.get();
        int recoveryProgress = Math.max(0, life.getInt(STOCK_RECOVERY_PROGRESS_TICKS_TAG)) + 1;
        if (recoveryProgress < recoveryInterval) {
            life.putInt(STOCK_RECOVERY_PROGRESS_TICKS_TAG, recoveryProgress);
            player.getPersistentData().put(LIFE_STATE_TAG, life);
            return;
        }
        usedNaturalStocks--;
        life.putInt(NATURAL_STOCKS_USED_TAG, usedNaturalStocks);
        life.putInt(STOCK_RECOVERY_PROGRESS_TICKS_TAG, usedNaturalStocks > 0 ? recoveryProgress - recoveryInterval : 0);
        player.getPersistentData().put(LIFE_STATE_TAG, life);
        int remaining = Math.max(0, maximumNaturalStocks - usedNaturalStocks);
        player.displayClientMessage(Component.translatable("tensura_lower.skill.witch_knight.return.recovered", remaining, maximumNaturalStocks)
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Clears the transition, the per-life counters, the safe-position history and the trauma
     * state.
     */
    public static void resetForNewLife(ServerPlayer player) {
        if (player != null) {
            clearTransient(player);
            player.getPersistentData().remove(LIFE_STATE_TAG);
            WitchKnightSafePositionHandler.clear(player);
            WitchKnightTraumaHandler.resetForNewLife(player);
        }
    }

    /**
     * Same as resetForNewLife except that the safe-position history is kept.
     */
    public static void resetForSkillLoss(ServerPlayer player) {
        if (player != null) {
            clearTransient(player);
            player.getPersistentData().remove(LIFE_STATE_TAG);
            WitchKnightTraumaHandler.resetForNewLife(player);
        }
    }

    /**
     * Adds 3 mastery points when the killer is a valid enemy, at most once per attacker per
     * configured cooldown. With a 1200-tick cooldown, a second return caused by the same attacker
     * 800 ticks later earns nothing. Cooldowns are stored by attacker UUID inside the life tag, so
     * they are wiped with it.
     */
    private static void awardLegitimateReturnMastery(ManasSkillInstance instance, ServerPlayer player, DamageSource source, CompoundTag life) {
        LivingEntity attacker = resolveResponsibleLivingAttacker(source);
        if (attacker == null || !WitchKnightCombatHelper.isValidEnemy(player, attacker)) {
            return;
        }
        CompoundTag cooldowns = life.getCompound(RETURN_MASTERY_COOLDOWNS_TAG);
        String key = attacker.getUUID().toString();
        long now = player.level().getGameTime();
        if (cooldowns.contains(key) && now - cooldowns.getLong(key) < UniqueSkillBalanceConfig.RETURN_MASTERY_COOLDOWN_TICKS.get()) {
            return;
        }
        cooldowns.putLong(key, now);
        // getCompound returns a new empty tag when the key is absent, so it must be put back for a
        // first entry to persist.
        life.put(RETURN_MASTERY_COOLDOWNS_TAG, cooldowns);
        instance.addMasteryPoint(player, 3.0D);
    }

    /**
     * Prefers the entity credited with the damage, then the living owner of a projectile, then a
     * living direct entity; environmental damage yields null and earns no mastery.
     */
    private static @Nullable LivingEntity resolveResponsibleLivingAttacker(DamageSource source) {
        Entity causing = source.getEntity();
        if (causing instanceof LivingEntity living) {
            return living;
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        if (direct instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    /**
     * The Initialized flag tells a fresh tag apart from one whose counters are legitimately zero;
     * a missing compound comes back empty, gets its defaults and is stored.
     */
    private static CompoundTag ensureLifeState(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        CompoundTag life = persistentData.getCompound(LIFE_STATE_TAG);
        if (!life.getBoolean(INITIALIZED_TAG)) {
            life.putBoolean(INITIALIZED_TAG, true);
            life.putInt(NATURAL_STOCKS_USED_TAG, 0);
            life.putInt(RETURNS_THIS_LIFE_TAG, 0);
            life.putInt(STOCK_RECOVERY_PROGRESS_TICKS_TAG, 0);
            persistentData.put(LIFE_STATE_TAG, life);
        }
        return life;
    }

    private static void restoreResources(ServerPlayer player, IExistence existence, double healthAndAuraFraction, double magiculeFraction) {
        double validHealthMaximum = getValidHealthMaximum(player);
        double validMagiculeMaximum = getValidMagiculeMaximum(player);
        double validAuraMaximum = sanitize(EnergyHelper.getMaxAura(player));
        // Health is floored at 1 so the player is alive afterwards; a 20-health maximum at
        // fraction 0.5 gives 10.
        player.setHealth((float) Math.max(1.0D, validHealthMaximum * healthAndAuraFraction));
        existence.setMagicule(Math.max(0.0D, validMagiculeMaximum * magiculeFraction));
        existence.setAura(Math.max(0.0D, validAuraMaximum * healthAndAuraFraction));
        existence.markDirty();
    }

    /**
     * While the vitality vow is active, the usable maximum is capped at 70 percent, or at 80
     * percent once the malevolent skill is mastered or at maximum mastery; a 40-health player at
     * the lower cap counts as 28.
     */
    private static double getValidHealthMaximum(ServerPlayer player) {
        double trueMaximum = sanitize(player.getMaxHealth());
        if (!BindingVowHandler.isVitalityActive(player)) {
            return trueMaximum;
        }
        ManasSkillInstance malevolent = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ModSkills.MALEVOLENT.get()).orElse(null);
        double capFraction = malevolent != null && (malevolent.isMastered(player) || malevolent.getMastery() >= ((MalevolentSkill) ModSkills.MALEVOLENT.get()).getMaxMastery())
                ? 0.80D
                : 0.70D;
        return trueMaximum * capFraction;
    }

    private static double getValidMagiculeMaximum(ServerPlayer player) {
        // Sanitized both before and after the binding-vow cap, so a non-finite or negative result
        // from either step becomes 0.
        double trueMaximum = sanitize(EnergyHelper.getMaxMagicule(player));
        return sanitize(BindingVowHandler.getMagiculeCap(player, trueMaximum));
    }

    /**
     * Counts as mastered either when the instance reports it or when its mastery has reached the
     * skill's maximum.
     */
    private static boolean isMastered(ManasSkillInstance instance, ServerPlayer player) {
        return instance.isMastered(player) || instance.getMastery() >= ((WitchKnightSkill) ModSkills.WITCH_KNIGHT.get()).getMaxMastery();
    }

    private static void stabilize(ServerPlayer player) {
        // Only raises invulnerability and never shortens a longer window that is already running.
        player.invulnerableTime = Math.max(player.invulnerableTime, UniqueSkillBalanceConfig.RETURN_INVULNERABILITY_TICKS.get());
        player.hurtTime = 0;
        player.resetFallDistance();
        player.setDeltaMovement(0.0D, 0.0D, 0.0D);
        // Marks the zeroed motion so that it is pushed to the client.
        player.hurtMarked = true;
        player.hasImpulse = true;
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    /**
     * Schedule for one transition; snapped is its only mutable field and makes sure the teleport
     * happens once.
     */
    private static final class PendingReturn {
        private final long snapTick;
        private final long endTick;
        private boolean snapped;

        private PendingReturn(long snapTick, long endTick) {
            this.snapTick = snapTick;
            this.endTick = endTick;
        }
    }
}
