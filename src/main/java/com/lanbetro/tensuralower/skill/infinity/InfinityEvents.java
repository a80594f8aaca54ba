/*
 * Connects server-side game events to Infinity's state and technique handlers. Incoming damage to
 * a player is cancelled while Honored One is active, or when the barrier or a Six Eyes dodge
 * absorbs it. A death may be cancelled by Honored One; otherwise the killer, if they own Infinity,
 * gains EP capacity once per defeated entity. Login, logout, dimension changes and respawns
 * interrupt charges, reset or clean barrier state and resync Six Eyes. A separately registered
 * learning hook gives Infinity owners extra points toward other skills.
 */
package com.lanbetro.tensuralower.skill.infinity;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Event subscribers for Infinity.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class InfinityEvents {
    /**
     * Set in the defeated entity's persistent data once its reward is paid, so repeated death
     * events for the same entity pay nothing more.
     */
    private static final String PRODIGY_REWARDED_TAG = "TensuraLowerInfinityProdigyRewardedV1";

    /**
     * Static flag that makes registerLearningHook attach onSkillLearning at most once, however
     * often it is called.
     */
    private static boolean learningHookRegistered;

    private InfinityEvents() {
    }

    public static void registerLearningHook() {
        if (learningHookRegistered) {
            return;
        }
        learningHookRegistered = true;
        // This listener goes on Tensura's SKILL_LEARNING event, not the annotated bus, so it is
        // active only after this method has run.
        TensuraSkillEvents.SKILL_LEARNING.register(InfinityEvents::onSkillLearning);
    }

    private static EventResult onSkillLearning(ManasSkillInstance learningInstance,
                                               LivingEntity user,
                                               int mode,
                                               double requirement,
                                               Changeable<Double> points) {
        // No bonus on the client, for learning Infinity itself, or for a user who does not own
        // Infinity.
        if (user == null
                || user.level().isClientSide
                || learningInstance == null
                || learningInstance.getSkill() == ModSkills.INFINITY.get()
                || getInfinityInstance(user).isEmpty()) {
            return EventResult.pass();
        }

        Double current = points.get();
        // Adds a flat 3.0 points to each learning step, so 10 becomes 13; a null or non-finite
        // value is left alone. The result is always pass, so learning continues either way.
        if (current != null && Double.isFinite(current)) {
            points.set(current + 3.0);
        }
        return EventResult.pass();
    }

    /**
     * Runs at HIGHEST priority and returns early for an event that is already cancelled, carries
     * no damage, or targets anything but a server player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }

        // While Honored One is active, every damage type is cancelled except those tagged as
        // bypassing invulnerability.
        if (InfinityStateHandler.isHonoredOneActive(player) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
            return;
        }

        Optional<ManasSkillInstance> infinity = getInfinityInstance(player);
        if (infinity.isEmpty()) {
            return;
        }

        // The dodge is tried only when the barrier did not already absorb the hit, because the ||
        // stops at the first true result.
        if (InfinityStateHandler.handleBarrierDamage(infinity.get(), player, event.getSource())
                || InfinityStateHandler.trySixEyesDodge(infinity.get(), player, event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide) {
            return;
        }

        // Only a player who owns Infinity can escape death through Honored One; a cancelled death
        // returns before any Prodigy reward.
        if (event.getEntity() instanceof ServerPlayer player) {
            Optional<ManasSkillInstance> infinity = getInfinityInstance(player);
            if (infinity.isPresent() && InfinityStateHandler.tryHonoredOne(infinity.get(), player, event.getSource())) {
                event.setCanceled(true);
                return;
            }
        }

        // Runs for every non-cancelled server death, player or not; grantProdigyEp decides whether
        // anyone is paid.
        grantProdigyEp(event.getEntity(), event.getSource());
    }

    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        getInfinityInstance(player)
                .ifPresent(instance -> InfinityStateHandler.tickPhysicalBarrier(instance, player));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Cooldown slots are repaired before the Six Eyes sync.
        getInfinityInstance(player).ifPresent(instance -> {
            InfinityCooldownHelper.ensureCooldownSlots(instance);
            InfinityStateHandler.syncSixEyes(instance, player);
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        getInfinityInstance(player).ifPresent(instance -> {
            // Ends any charge and then cleans up Infinity state with false; onForgetSkill uses
            // true for the same cleanup.
            InfinityTechniqueHandler.interruptCharge(instance, player, true);
            InfinityStateHandler.cleanup(instance, player, false);
        });
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        getInfinityInstance(player).ifPresent(instance -> {
            InfinityTechniqueHandler.interruptCharge(instance, player, true);
            InfinityStateHandler.deactivateBarrier(instance, player);
            InfinityStateHandler.syncSixEyes(instance, player);
        });
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after conquering the End are skipped. resetForNewLife runs for every other
        // respawning server player, before the check for Infinity.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        InfinityStateHandler.resetForNewLife(player);
        getInfinityInstance(player).ifPresent(instance -> {
            InfinityTechniqueHandler.interruptCharge(instance, player, true);
            InfinityStateHandler.deactivateBarrier(instance, player);
            InfinityStateHandler.syncSixEyes(instance, player);
        });
    }

    /**
     * Pays the killer the configured share of the defeated entity's maximum EP, split evenly
     * between maximum aura and maximum magicule. For example, a max EP of 1000 and a ratio of 0.1
     * give a bonus of 100: 50 is added to each maximum, and current aura and magicule each rise by
     * 50, capped at the new maximum.
     */
    private static void grantProdigyEp(LivingEntity defeated, DamageSource source) {
        if (defeated.getPersistentData().getBoolean(PRODIGY_REWARDED_TAG)) {
            return;
        }

        ServerPlayer killer = resolveKiller(source);
        // A self-kill pays nothing, and neither does a kill by a player without Infinity.
        if (killer == null || killer == defeated || getInfinityInstance(killer).isEmpty()) {
            return;
        }

        double originalEp = sanitize(EnergyHelper.getMaxEP(defeated));
        double bonusEp = originalEp * UniqueSkillBalanceConfig.INFINITY_PRODIGY_EP_REWARD_RATIO.get();
        if (bonusEp <= 0.0) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(killer);
        AttributeInstance maximumAura = killer.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance maximumMagicule = killer.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximumAura == null || maximumMagicule == null) {
            return;
        }

        // The tag is written only after both attributes are found, so any earlier return leaves
        // the entity eligible for a later reward.
        defeated.getPersistentData().putBoolean(PRODIGY_REWARDED_TAG, true);
        double half = bonusEp / 2.0;
        double aura = sanitize(existence.getAura());
        double magicule = sanitize(existence.getMagicule());

        addCapacity(maximumAura, half);
        addCapacity(maximumMagicule, half);
        // Each cap is the attribute's full value after its base was raised, so the 50 added to
        // capacity in the example can be filled at once.
        existence.setAura(Math.min(maximumAura.getValue(), aura + half));
        existence.setMagicule(Math.min(maximumMagicule.getValue(), magicule + half));
        existence.markDirty();
    }

    private static Optional<ManasSkillInstance> getInfinityInstance(LivingEntity user) {
        return SkillAPI.getSkillsFrom(user).getSkill(ModSkills.INFINITY.get());
    }

    /**
     * Checks the attacking entity first, then the direct entity, then the owner of a projectile;
     * it returns null when none of them is a server player.
     */
    private static ServerPlayer resolveKiller(DamageSource source) {
        if (source == null) {
            return null;
        }
        if (source.getEntity() instanceof ServerPlayer player) {
            return player;
        }
        if (source.getDirectEntity() instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }
        if (source.getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }
        return null;
    }

    /**
     * The base value is sanitized before adding, and a non-finite sum leaves the attribute
     * unchanged.
     */
    private static void addCapacity(AttributeInstance attribute, double amount) {
        double updated = sanitize(attribute.getBaseValue()) + amount;
        if (Double.isFinite(updated)) {
            attribute.setBaseValue(updated);
        }
    }

    /**
     * NaN, infinities, zero and negatives all become 0.0; only finite positive values pass
     * through.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }
}
