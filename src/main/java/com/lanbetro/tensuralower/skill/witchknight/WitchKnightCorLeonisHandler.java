/*
 * Lets a player with the Witch Knight skill toggled on shield nearby recognized allies, redirect
 * part of their incoming damage onto themselves, and gain EP when a linked ally makes a kill. tick
 * and onToggleChanged rebuild a per-owner cache of linked ally UUIDs (LINKED_ALLIES) and push the
 * nearest entity ids to the client, resending only when the list changes (LAST_SYNCED). The damage
 * and death handlers read that cache, then recheck range and alliance live, because the cache can
 * be up to ten ticks stale. Both maps are static, keyed by owner UUID, and emptied through
 * clearOwner.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.network.WitchKnightCorLeonisPayload;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class WitchKnightCorLeonisHandler {
    private static final int LINK_REFRESH_INTERVAL_TICKS = 10;
    private static final int MAX_SYNCED_LINKS = 256;
    private static final double MINIMUM_MASTERY_DAMAGE_THRESHOLD = 20.0D;
    private static final double MASTERY_HEALTH_THRESHOLD_FRACTION = 0.25D;
    private static final String REWARDED_DEATH_TAG = "TensuraLowerWitchKnightCorLeonisRewardedV1";
    private static final String ABSORBED_DAMAGE_PROGRESS_TAG = "TensuraLowerWitchKnightCorLeonisDamageProgressV1";
    private static final Map<UUID, Set<UUID>> LINKED_ALLIES = new HashMap<>();
    private static final Map<UUID, List<Integer>> LAST_SYNCED = new HashMap<>();
    // Guards against re-entering the transfer when the owner is hurt by the redirected damage.
    private static final ThreadLocal<Boolean> TRANSFER_IN_PROGRESS =
            ThreadLocal.withInitial(() -> false);

    private WitchKnightCorLeonisHandler() {
    }

    /**
     * Any invalid state clears the owner's links and client display. Otherwise links refresh every
     * tenth tick, offset by entity id so owners spread out (tickCount 95 with id 5 gives 100,
     * which is 0 mod 10). A missing cache entry, as after clearOwner, forces a refresh at once.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer owner) {
        if (instance == null || owner == null || owner.level().isClientSide()
                || !owner.isAlive() || !instance.isToggled()) {
            clearOwner(owner, true);
            return;
        }
        if (Math.floorMod(owner.tickCount + owner.getId(), LINK_REFRESH_INTERVAL_TICKS) != 0
                && LINKED_ALLIES.containsKey(owner.getUUID())) {
            return;
        }
        refreshLinks(instance, owner);
    }

    public static void onToggleChanged(ManasSkillInstance instance, ServerPlayer owner,
                                       boolean enabled) {
        if (instance == null || owner == null) {
            return;
        }
        if (enabled) {
            refreshLinks(instance, owner);
        } else {
            clearOwner(owner, true);
        }
    }

    /**
     * Splits damage on an ally between the ally and the nearest protecting owner. Example: 10
     * incoming at fraction 0.3 sends 3 to the owner and leaves 7 on the ally. Math.min keeps a
     * fraction above 1 from moving more than the incoming amount. The ally's damage is reduced
     * only if owner.hurt accepts the hit, so invulnerability or a hurt cooldown on the owner
     * leaves the ally taking everything.
     */
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (event == null || Boolean.TRUE.equals(TRANSFER_IN_PROGRESS.get())
                || event.getEntity().level().isClientSide()) {
            return;
        }
        float incomingDamage = event.getNewDamage();
        if (!Float.isFinite(incomingDamage) || incomingDamage <= 0.0F) {
            return;
        }
        LivingEntity ally = event.getEntity();
        ServerPlayer owner = findProtectingOwner(ally);
        if (owner == null) {
            return;
        }
        ManasSkillInstance instance = getWitchKnight(owner);
        if (instance == null || !instance.isToggled()) {
            return;
        }
        double fraction = isMastered(instance, owner)
                ? UniqueSkillBalanceConfig.COR_LEONIS_MASTERED_TRANSFER_FRACTION.get()
                : UniqueSkillBalanceConfig.COR_LEONIS_NORMAL_TRANSFER_FRACTION.get();
        float transferred = (float) Math.min(incomingDamage, incomingDamage * fraction);
        if (!Float.isFinite(transferred) || transferred <= 0.0F) {
            return;
        }
        // The flag must be set before owner.hurt, since that call raises the owner's own damage
        // event, and the reset sits in finally so a throw cannot leave later transfers disabled.
        TRANSFER_IN_PROGRESS.set(true);
        boolean accepted;
        try {
            accepted = owner.hurt(event.getSource(), transferred);
        } finally {
            TRANSFER_IN_PROGRESS.set(false);
        }
        if (!accepted) {
            return;
        }
        event.setNewDamage(Math.max(0.0F, incomingDamage - transferred));
        awardAbsorbedDamageMastery(instance, owner, transferred);
    }

    /**
     * Gives EP to the Witch Knight owner whose link includes the killer. The persistent tag stops
     * a second payout for the same entity, and it is written only after the grant succeeds, so a
     * failed grant can still be retried by a later death event.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || event.isCanceled() || event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity defeated = event.getEntity();
        CompoundTag defeatedData = defeated.getPersistentData();
        if (defeatedData.getBoolean(REWARDED_DEATH_TAG)) {
            return;
        }
        LivingEntity killer = resolveResponsibleLivingAttacker(event.getSource());
        if (killer == null || killer == defeated) {
            return;
        }
        ServerPlayer owner = findRewardOwner(defeated, killer);
        if (owner == null) {
            return;
        }
        IExistence defeatedExistence = TensuraStorages.getExistenceFrom(defeated);
        if (defeatedExistence.isSkippingEPDrop()
                || defeated.getType().is(TensuraEntityTags.EP_DROP_EXCLUDED)
                || SubordinateHelper.isSubordinate(owner, defeated)) {
            return;
        }
        // Example: stable EP 1000 at a ratio of 0.1 yields 100 bonus EP.
        double bonusEp = getStableEp(defeated)
                * UniqueSkillBalanceConfig.COR_LEONIS_SHARED_TRIUMPH_EP_RATIO.get();
        if (!Double.isFinite(bonusEp) || bonusEp <= 0.0D) {
            return;
        }
        IExistence ownerExistence = TensuraStorages.getExistenceFrom(owner);
        if (!grantSafeBonusEp(owner, ownerExistence, bonusEp)) {
            return;
        }
        ownerExistence.markDirty();
        defeatedData.putBoolean(REWARDED_DEATH_TAG, true);
    }

    /**
     * The empty payload is sent only when a non-empty list had been synced, which spares a packet
     * to clients that were never shown links.
     */
    public static void clearOwner(ServerPlayer owner, boolean notifyClient) {
        if (owner == null) {
            return;
        }
        LINKED_ALLIES.remove(owner.getUUID());
        List<Integer> previous = LAST_SYNCED.remove(owner.getUUID());
        if (notifyClient && previous != null && !previous.isEmpty()) {
            PacketDistributor.sendToPlayer(owner,
                    new WitchKnightCorLeonisPayload(List.of()), new CustomPacketPayload[0]);
        }
    }

    /**
     * The AABB query is a cheap cube prefilter, and the distanceToSqr test trims it to a true
     * sphere. Every match goes into the UUID set, but only the 256 nearest ids are synced, which
     * is why the list is sorted by distance first.
     */
    private static void refreshLinks(ManasSkillInstance instance, ServerPlayer owner) {
        if (!(owner.level() instanceof ServerLevel level) || !instance.isToggled()) {
            clearOwner(owner, true);
            return;
        }
        double radius = getLinkRadius(instance, owner);
        double radiusSquared = radius * radius;
        AABB area = owner.getBoundingBox().inflate(radius);
        List<LivingEntity> linked = level.getEntitiesOfClass(LivingEntity.class, area,
                target -> target != owner
                        && target.isAlive()
                        && !target.isSpectator()
                        && target.distanceToSqr(owner) <= radiusSquared
                        && WitchKnightCombatHelper.isRecognizedAlly(owner, target));
        linked.sort(Comparator.comparingDouble(owner::distanceToSqr));
        Set<UUID> linkedUuids = new HashSet<>();
        List<Integer> linkedIds = new ArrayList<>();
        for (LivingEntity ally : linked) {
            linkedUuids.add(ally.getUUID());
            if (linkedIds.size() < MAX_SYNCED_LINKS) {
                linkedIds.add(ally.getId());
            }
        }
        // Re-sorting by id makes the synced list independent of distance order, so allies merely
        // moving around do not count as a change in sendIfChanged.
        linkedIds.sort(Integer::compareTo);
        LINKED_ALLIES.put(owner.getUUID(), Set.copyOf(linkedUuids));
        sendIfChanged(owner, linkedIds);
    }

    /**
     * A null previous entry never equals the snapshot, so the first list for an owner is always
     * sent.
     */
    private static void sendIfChanged(ServerPlayer owner, List<Integer> entityIds) {
        List<Integer> snapshot = List.copyOf(entityIds);
        List<Integer> previous = LAST_SYNCED.get(owner.getUUID());
        if (snapshot.equals(previous)) {
            return;
        }
        LAST_SYNCED.put(owner.getUUID(), snapshot);
        PacketDistributor.sendToPlayer(owner, new WitchKnightCorLeonisPayload(snapshot),
                new CustomPacketPayload[0]);
    }

    /**
     * Chooses the closest eligible owner whose cached links hold the ally and who still has them
     * in range and recognized, with the smaller UUID winning an exact distance tie. Owners in a
     * Witch Knight return transition are skipped.
     */
    @Nullable
    private static ServerPlayer findProtectingOwner(LivingEntity ally) {
        if (!(ally.level() instanceof ServerLevel level)) {
            return null;
        }
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer candidate : level.players()) {
            if (candidate == ally || !candidate.isAlive() || candidate.isSpectator()
                    || WitchKnightReturnHandler.isTransitionActive(candidate)) {
                continue;
            }
            ManasSkillInstance instance = getWitchKnight(candidate);
            if (instance == null || !instance.isToggled()) {
                continue;
            }
            Set<UUID> links = LINKED_ALLIES.get(candidate.getUUID());
            if (links == null || !links.contains(ally.getUUID())) {
                continue;
            }
            double radius = getLinkRadius(instance, candidate);
            double distance = candidate.distanceToSqr(ally);
            if (distance > radius * radius
                    || !WitchKnightCombatHelper.isRecognizedAlly(candidate, ally)) {
                continue;
            }
            if (distance < bestDistance || distance == bestDistance
                    && best != null && candidate.getUUID().compareTo(best.getUUID()) < 0) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Mirrors findProtectingOwner but matches against the killer. Because the killer is skipped as
     * a candidate, an owner is never rewarded for their own kills through this path.
     */
    @Nullable
    private static ServerPlayer findRewardOwner(LivingEntity defeated, LivingEntity killer) {
        if (!(defeated.level() instanceof ServerLevel level)) {
            return null;
        }
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer candidate : level.players()) {
            if (candidate == killer || !candidate.isAlive() || candidate.isSpectator()) {
                continue;
            }
            ManasSkillInstance instance = getWitchKnight(candidate);
            if (instance == null || !instance.isToggled()) {
                continue;
            }
            Set<UUID> links = LINKED_ALLIES.get(candidate.getUUID());
            if (links == null || !links.contains(killer.getUUID())) {
                continue;
            }
            double radius = getLinkRadius(instance, candidate);
            double distance = candidate.distanceToSqr(killer);
            if (distance > radius * radius
                    || !WitchKnightCombatHelper.isRecognizedAlly(candidate, killer)) {
                continue;
            }
            if (distance < bestDistance || distance == bestDistance
                    && best != null && candidate.getUUID().compareTo(best.getUUID()) < 0) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Absorbed damage accumulates in the skill tag until it reaches max(20, 25% of max health).
     * Example: max health 100 gives a threshold of 25, and progress 20 plus 8 absorbed awards 2
     * mastery points, carrying 3 forward. Each call awards at most once, even if progress is past
     * twice the threshold.
     */
    private static void awardAbsorbedDamageMastery(ManasSkillInstance instance,
                                                   ServerPlayer owner,
                                                   double transferredDamage) {
        if (!Double.isFinite(transferredDamage) || transferredDamage <= 0.0D) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        double progress = Math.max(0.0D, tag.getDouble(ABSORBED_DAMAGE_PROGRESS_TAG))
                + transferredDamage;
        double threshold = Math.max(MINIMUM_MASTERY_DAMAGE_THRESHOLD,
                owner.getMaxHealth() * MASTERY_HEALTH_THRESHOLD_FRACTION);
        if (progress >= threshold) {
            instance.addMasteryPoint(owner, 2.0D);
            progress -= threshold;
        }
        tag.putDouble(ABSORBED_DAMAGE_PROGRESS_TAG, Math.max(0.0D, progress));
        instance.markDirty();
    }

    /**
     * Splits the bonus evenly, raising the base maximum of aura and magicule and then current
     * values by the same half, clamped to the new maximum. Example: 100 bonus adds 50 to each cap
     * and up to 50 to each pool. It returns false without changes when either attribute is
     * missing.
     */
    private static boolean grantSafeBonusEp(ServerPlayer owner, IExistence existence,
                                            double bonusEp) {
        AttributeInstance maximumAura = owner.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance maximumMagicule = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximumAura == null || maximumMagicule == null) {
            return false;
        }
        double half = bonusEp / 2.0D;
        if (!Double.isFinite(half) || half <= 0.0D) {
            return false;
        }
        double currentAura = sanitize(existence.getAura());
        double currentMagicule = sanitize(existence.getMagicule());
        addToBaseCapacity(maximumAura, half);
        addToBaseCapacity(maximumMagicule, half);
        existence.setAura(Math.min(sanitize(maximumAura.getValue()), currentAura + half));
        existence.setMagicule(Math.min(sanitize(maximumMagicule.getValue()),
                currentMagicule + half));
        return true;
    }

    /**
     * A NaN or negative base counts as 0, and a non-finite total leaves the base untouched.
     */
    private static void addToBaseCapacity(AttributeInstance attribute, double increase) {
        double requested = sanitize(attribute.getBaseValue()) + increase;
        if (Double.isFinite(requested)) {
            attribute.setBaseValue(requested);
        }
    }

    /**
     * Takes the larger of stored EP and combined maximum aura plus magicule, so a value low in
     * either source still yields a usable reward base.
     */
    private static double getStableEp(LivingEntity entity) {
        double existenceEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        double capacityEp = sanitize(EnergyHelper.getMaxAura(entity))
                + sanitize(EnergyHelper.getMaxMagicule(entity));
        return Math.max(existenceEp, capacityEp);
    }

    /**
     * Credit goes first to the source's causing entity, then to a living direct entity, then to
     * the owner of a direct projectile, and otherwise to nobody.
     */
    @Nullable
    private static LivingEntity resolveResponsibleLivingAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity causing = source.getEntity();
        if (causing instanceof LivingEntity living) {
            return living;
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof LivingEntity directLiving) {
            return directLiving;
        }
        if (direct instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    @Nullable
    private static ManasSkillInstance getWitchKnight(ServerPlayer player) {
        return (ManasSkillInstance) SkillAPI.getSkillsFrom(player)
                .getSkill((ManasSkill) ModSkills.WITCH_KNIGHT.get())
                .orElse(null);
    }

    private static double getLinkRadius(ManasSkillInstance instance, ServerPlayer owner) {
        return isMastered(instance, owner)
                ? UniqueSkillBalanceConfig.COR_LEONIS_MASTERED_LINK_RADIUS.get()
                : UniqueSkillBalanceConfig.COR_LEONIS_NORMAL_LINK_RADIUS.get();
    }

    /**
     * Counts as mastered either through the skill API or once raw mastery reaches the skill's
     * maximum.
     */
    private static boolean isMastered(ManasSkillInstance instance, ServerPlayer owner) {
        return instance.isMastered(owner)
                || instance.getMastery() >= ((WitchKnightSkill) ModSkills.WITCH_KNIGHT.get())
                .getMaxMastery();
    }

    /**
     * Maps NaN, infinities, zero and negatives to 0.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }
}
