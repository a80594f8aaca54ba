/*
 * Adds extra damage to full-strength melee hits from players who hold the Vessel skill with
 * Divergent Fist active. An attack event records a per-player snapshot of target, dimension, tick
 * and swing strength. The damage event that follows consumes that snapshot and checks a cooldown
 * and a cost. It then rolls for a Black Flash, which deals extra physical and spiritual damage at
 * once, or it queues a weaker impact that the server tick applies eight ticks later. Black Flash
 * tier, its expiry and the last proc tick live in the skill instance's tag, while snapshots and
 * pending impacts sit in static collections that the player tick, death and logout handlers prune.
 */
package com.lanbetro.tensuralower.skill.vessel;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class VesselCombatHandler {
    /**
     * Delay between the triggering hit and a queued Divergent impact, measured in the game time of
     * the level where the hit happened.
     */
    private static final int DELAYED_IMPACT_TICKS = 8;
    /**
     * Cooldown after a proc, in ticks, checked against the last proc tick stored in the skill tag.
     */
    private static final int MINIMUM_PROC_INTERVAL_TICKS = 10;
    /**
     * How long a Black Flash keeps the raised tier before tickBlackFlashWindow clears the state.
     */
    private static final int BLACK_FLASH_WINDOW_TICKS = 300;
    private static final int BLACK_FLASH_SOUL_WOUND_TICKS = 100;
    private static final double DIVERGENT_PHYSICAL_MULTIPLIER = 0.5D;
    private static final double DIVERGENT_SPIRITUAL_MULTIPLIER = 1.0D;
    private static final double BLACK_FLASH_EXTRA_PHYSICAL_MULTIPLIER = 2.5D;
    private static final double BLACK_FLASH_SPIRITUAL_MULTIPLIER = 3.5D;
    private static final double NORMAL_SPIRITUAL_DAMAGE_RATIO = 0.25D;
    private static final double MASTERED_SPIRITUAL_DAMAGE_RATIO = 0.35D;
    private static final double BLACK_FLASH_MASTERY_REWARD = 15.0D;
    /**
     * Black Flash chance indexed by the stored tier: tier 0 starts at 2.5%, each success climbs
     * one step and each miss drops one. The mastered table is shorter, so a tier stored while
     * unmastered is clamped to its last index.
     */
    private static final double[] NORMAL_BLACK_FLASH_CHANCES = new double[] { 0.025D, 0.05D, 0.10D, 0.20D, 0.25D };
    private static final double[] MASTERED_BLACK_FLASH_CHANCES = new double[] { 0.05D, 0.10D, 0.20D, 0.35D };
    private static final String LAST_PROC_TICK_TAG = "VesselLastProcTick";
    private static final String BLACK_FLASH_TIER_TAG = "VesselBlackFlashTier";
    private static final String BLACK_FLASH_WINDOW_END_TAG = "VesselBlackFlashWindowEnd";
    /**
     * Latest swing per player, keyed by player UUID; an entry can only match damage within one
     * tick of the swing.
     */
    private static final Map<UUID, AttackSnapshot> ATTACK_SNAPSHOTS = new HashMap<>();
    /**
     * Queued Divergent impacts, drained by the server tick once their level reaches the due tick.
     */
    private static final List<DelayedImpact> DELAYED_IMPACTS = new ArrayList<>();

    private VesselCombatHandler() {
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        if (!(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        if (getVesselInstance(player).isEmpty()) {
            return;
        }
        // Only a swing with the attack cooldown essentially refilled (scale at least 0.99) is
        // marked full strength; a new swing overwrites the player's previous snapshot.
        double attackStrength = player.getAttackStrengthScale(0.5F);
        ATTACK_SNAPSHOTS.put(player.getUUID(), new AttackSnapshot(
                target.getUUID(),
                player.level().dimension(),
                player.level().getGameTime(),
                attackStrength >= 0.99D));
    }

    /**
     * Accepts only vanilla player-attack damage whose causing and direct entity are both the
     * player, matched to the snapshot's target and dimension, and dealt in the swing tick or the
     * next one; a gap of 2 ticks fails. Damage built by VesselDamageSources uses its own types, so
     * it never passes.
     */
    public static boolean isRecordedDirectMelee(ServerPlayer player, LivingEntity target, DamageSource source) {
        if (source == null || !source.is(DamageTypes.PLAYER_ATTACK) || source.getEntity() != player || source.getDirectEntity() != player) {
            return false;
        }

        AttackSnapshot snapshot = ATTACK_SNAPSHOTS.get(player.getUUID());
        if (snapshot == null
                || !snapshot.targetUuid().equals(target.getUUID())
                || !snapshot.dimension().equals(player.level().dimension())) {
            return false;
        }

        long currentTick = player.level().getGameTime();
        return currentTick - snapshot.attackTick() <= 1L;
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        Entity attackingEntity = event.getSource().getEntity();
        if (!(attackingEntity instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        // The snapshot is read before the check so that its strength flag is still available after
        // removal.
        AttackSnapshot snapshot = ATTACK_SNAPSHOTS.get(player.getUUID());
        if (!isRecordedDirectMelee(player, target, event.getSource())) {
            return;
        }

        // Consuming the snapshot before any extra damage is dealt means the nested damage events
        // from a Black Flash or a later impact find no snapshot, so one swing can proc only once.
        ATTACK_SNAPSHOTS.remove(player.getUUID());
        if (snapshot == null || !snapshot.fullStrength() || !target.isAlive()) {
            return;
        }

        // Damage reported by the event after the hit; it is the base for all the scaling below.
        float originalDamage = event.getNewDamage();
        if (originalDamage <= 0.0F) {
            return;
        }

        Optional<ManasSkillInstance> optionalVessel = getVesselInstance(player);
        if (optionalVessel.isEmpty()) {
            return;
        }

        ManasSkillInstance vessel = optionalVessel.get();
        if (!VesselActivationHandler.isDivergentFistActive(vessel)) {
            return;
        }

        long currentTick = player.level().getGameTime();
        // The cooldown tick is written before the cost is paid, so a hit whose cost fails still
        // starts the 10-tick wait.
        if (!reserveProcWindow(vessel, currentTick)) {
            return;
        }

        if (!VesselActivationHandler.tryPayImpactCost(vessel, player)) {
            return;
        }

        // A Black Flash lands within this damage event; otherwise the Divergent impact is queued,
        // so a hit at tick 100 resolves at tick 108.
        boolean blackFlash = rollBlackFlash(vessel, player, currentTick);
        if (blackFlash) {
            applyBlackFlash(vessel, player, target, originalDamage);
        } else {
            scheduleDivergentImpact(player, target, originalDamage, currentTick);
        }
    }

    /**
     * Each server-side player tick advances the other Vessel handlers, or cleans them up when the
     * skill is gone. It then drops any snapshot older than one tick so that a stale swing cannot
     * match a later damage event.
     */
    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        Optional<ManasSkillInstance> optionalVessel = getVesselInstance(player);
        if (optionalVessel.isPresent()) {
            VesselBattleProwessHandler.tick(player);
            VesselActivationHandler.tick(optionalVessel.get(), player);
        } else {
            VesselActivationHandler.cleanupMissingVessel(player);
        }

        AttackSnapshot snapshot = ATTACK_SNAPSHOTS.get(player.getUUID());
        if (snapshot != null && player.level().getGameTime() - snapshot.attackTick() > 1L) {
            ATTACK_SNAPSHOTS.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The due tick is compared with the impact's own level time, because dimensions can hold
        // different game times.
        // A copy is walked, because a hit that kills a player drops that player's own impacts.
        for (DelayedImpact impact : new ArrayList<>(DELAYED_IMPACTS)) {
            // An impact whose level no longer exists is dropped instead of being kept in the
            // queue.
            ServerLevel level = server.getLevel(impact.dimension());
            if (level == null) {
                DELAYED_IMPACTS.remove(impact);
                continue;
            }
            if (level.getGameTime() < impact.executeTick()) {
                continue;
            }

            // A due impact is removed before the checks, so one whose player or target is gone,
            // dead or in another level is discarded, not retried.
            DELAYED_IMPACTS.remove(impact);
            ServerPlayer player = server.getPlayerList().getPlayer(impact.playerUuid());
            Entity targetEntity = level.getEntity(impact.targetUuid());
            if (player == null || !(targetEntity instanceof LivingEntity target) || !player.isAlive()
                    || !target.isAlive() || player.level() != level) {
                continue;
            }
            applyDivergentImpact(player, target, impact.originalDamage());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ATTACK_SNAPSHOTS.remove(event.getEntity().getUUID());
    }

    /**
     * When a player dies, the activation handler is notified and that player's snapshot and
     * pending impacts are all dropped.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        getVesselInstance(player).ifPresent(instance -> VesselActivationHandler.onDeath(instance, player));
        ATTACK_SNAPSHOTS.remove(player.getUUID());
        DELAYED_IMPACTS.removeIf(impact -> impact.playerUuid().equals(player.getUUID()));
    }

    public static void tickBlackFlashWindow(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        long windowEnd = tag.getLong(BLACK_FLASH_WINDOW_END_TAG);
        // A window end of 0 means no window is open, so state is only cleared once a real end tick
        // has been reached.
        if (windowEnd > 0L && player.level().getGameTime() >= windowEnd) {
            resetBlackFlashState(instance);
        }
    }

    /**
     * Removes tier, window end and last proc tick together, so the proc cooldown resets along with
     * the Black Flash chance.
     */
    public static void resetBlackFlashState(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(BLACK_FLASH_TIER_TAG);
        tag.remove(BLACK_FLASH_WINDOW_END_TAG);
        tag.remove(LAST_PROC_TICK_TAG);
        instance.markDirty();
    }

    /**
     * Returns false when fewer than 10 ticks have passed since the stored proc: with a last proc
     * at 100, tick 109 fails and tick 110 records the new tick and succeeds. A missing tag always
     * succeeds.
     */
    private static boolean reserveProcWindow(ManasSkillInstance instance, long currentTick) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(LAST_PROC_TICK_TAG)) {
            long lastProcTick = tag.getLong(LAST_PROC_TICK_TAG);
            if (currentTick - lastProcTick < MINIMUM_PROC_INTERVAL_TICKS) {
                return false;
            }
        }

        tag.putLong(LAST_PROC_TICK_TAG, currentTick);
        instance.markDirty();
        return true;
    }

    /**
     * Rolls against the chance of the clamped tier. A success raises the tier one step, capped at
     * the table's last index, and restarts the 300-tick window; a miss lowers it one step, not
     * below 0. For example, unmastered tier 2 rolls 10%; a success moves to tier 3 (20%) and a
     * miss to tier 1 (5%).
     */
    private static boolean rollBlackFlash(ManasSkillInstance instance, ServerPlayer player, long currentTick) {
        double[] chances = instance.isMastered(player) ? MASTERED_BLACK_FLASH_CHANCES : NORMAL_BLACK_FLASH_CHANCES;
        CompoundTag tag = instance.getOrCreateTag();
        int currentTier = Math.max(0, Math.min(tag.getInt(BLACK_FLASH_TIER_TAG), chances.length - 1));
        boolean success = player.getRandom().nextDouble() < chances[currentTier];
        if (success) {
            int nextTier = Math.min(chances.length - 1, currentTier + 1);
            tag.putInt(BLACK_FLASH_TIER_TAG, nextTier);
            tag.putLong(BLACK_FLASH_WINDOW_END_TAG, currentTick + BLACK_FLASH_WINDOW_TICKS);
        } else if (currentTier > 0) {
            tag.putInt(BLACK_FLASH_TIER_TAG, currentTier - 1);
        }
        instance.markDirty();
        return success;
    }

    private static void scheduleDivergentImpact(ServerPlayer player, LivingEntity target, float originalDamage, long currentTick) {
        DELAYED_IMPACTS.add(new DelayedImpact(
                player.getUUID(),
                target.getUUID(),
                player.level().dimension(),
                currentTick + DELAYED_IMPACT_TICKS,
                originalDamage));
    }

    /**
     * Deals half the original damage as physical, plus spiritual damage scaled from the full
     * original, so an original of 8 gives 4 physical. If the skill was lost while the impact was
     * queued, the instance is null and the spiritual damage is 0.
     */
    private static void applyDivergentImpact(ServerPlayer player, LivingEntity target, float originalDamage) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        float physicalDamage = (float) Math.min(Float.MAX_VALUE, originalDamage * DIVERGENT_PHYSICAL_MULTIPLIER);
        float spiritualDamage = calculateProportionalSpiritualDamage(
                getVesselInstance(player).orElse(null),
                player,
                target,
                originalDamage * DIVERGENT_SPIRITUAL_MULTIPLIER);
        // Physical damage lands first, and spiritual damage only follows if the target survived
        // it.
        target.hurt(VesselDamageSources.divergentImpact(level, player), physicalDamage);
        if (target.isAlive()) {
            TensuraDamageHelper.directSpiritualHurt(target, player, spiritualDamage);
        }
        VesselVfxHandler.divergentImpact(player, target);
    }

    /**
     * Deals extra physical damage of 2.5 times the original, on top of the hit already applied,
     * and spiritual damage scaled from 3.5 times the original; an original of 8 gives 20 extra
     * physical. Unmastered users also gain mastery points.
     */
    private static void applyBlackFlash(ManasSkillInstance instance, ServerPlayer player, LivingEntity target, float originalDamage) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        float extraPhysicalDamage = (float) Math.min(Float.MAX_VALUE, originalDamage * BLACK_FLASH_EXTRA_PHYSICAL_MULTIPLIER);
        float spiritualDamage = calculateProportionalSpiritualDamage(
                instance,
                player,
                target,
                originalDamage * BLACK_FLASH_SPIRITUAL_MULTIPLIER);
        if (!instance.isMastered(player)) {
            instance.addMasteryPoint(player, BLACK_FLASH_MASTERY_REWARD);
        }
        target.hurt(VesselDamageSources.divergentImpact(level, player), extraPhysicalDamage);
        if (target.isAlive()) {
            TensuraDamageHelper.directSpiritualHurt(target, player, spiritualDamage);
        }
        VesselSoulWoundHandler.applySoulWound(target, BLACK_FLASH_SOUL_WOUND_TICKS);

        // rollBlackFlash has already updated the tier, so the message shows the chance for the
        // next hit as a percentage, for example 0.05 shown as 5.0.
        double nextChance = getCurrentBlackFlashChance(instance, player) * 100.0D;
        player.displayClientMessage(
                Component.translatable("tensura_lower.skill.vessel.black_flash", String.format("%.1f", nextChance))
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                true);
        VesselVfxHandler.blackFlash(player, target);
    }

    private static double getCurrentBlackFlashChance(ManasSkillInstance instance, ServerPlayer player) {
        double[] chances = instance.isMastered(player) ? MASTERED_BLACK_FLASH_CHANCES : NORMAL_BLACK_FLASH_CHANCES;
        int tier = Math.max(0, Math.min(instance.getOrCreateTag().getInt(BLACK_FLASH_TIER_TAG), chances.length - 1));
        return chances[tier];
    }

    /**
     * Spiritual damage is the target's maximum spiritual health, times the share of its maximum
     * health the reference would remove (capped at 1), times 0.25, or 0.35 when mastered. For
     * reference 10, max health 20 and max spiritual 100, unmastered gives 100 × 0.5 × 0.25 = 12.5;
     * a reference of 28 caps the share and gives 25. A null instance or any zero or negative input
     * yields 0.
     */
    public static float calculateProportionalSpiritualDamage(
            ManasSkillInstance instance,
            ServerPlayer player,
            LivingEntity target,
            double physicalDamageReference) {
        if (instance == null || physicalDamageReference <= 0.0D) {
            return 0.0F;
        }

        double maximumHealth = target.getMaxHealth();
        if (maximumHealth <= 0.0D) {
            return 0.0F;
        }

        double maximumSpiritualHealth = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maximumSpiritualHealth <= 0.0D) {
            return 0.0F;
        }

        double physicalDamageFraction = Math.min(physicalDamageReference / maximumHealth, 1.0D);
        double spiritualRatio = instance.isMastered(player)
                ? MASTERED_SPIRITUAL_DAMAGE_RATIO
                : NORMAL_SPIRITUAL_DAMAGE_RATIO;
        return (float) Math.min(Float.MAX_VALUE, maximumSpiritualHealth * physicalDamageFraction * spiritualRatio);
    }

    private static Optional<ManasSkillInstance> getVesselInstance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.VESSEL.get());
    }

    /**
     * Per-swing record; fullStrength decides whether the damage that follows can proc.
     */
    private record AttackSnapshot(UUID targetUuid, ResourceKey<Level> dimension, long attackTick, boolean fullStrength) {
    }

    /**
     * Holds UUIDs and a dimension rather than entity references, so the server tick resolves both
     * again and skips the impact if either is gone.
     */
    private record DelayedImpact(UUID playerUuid, UUID targetUuid, ResourceKey<Level> dimension, long executeTick, float originalDamage) {
    }
}
