/*
 * Lets a player holding the Shield Hero skill bind a weakened or much weaker, unnamed, nameable
 * non-player mob as a numbered slave. attemptApply runs its checks in order: cooldown, look
 * target, existing owner, nameability, EP and health limits, then magicules. It then stages
 * Tensura permanent ownership, names the mob through Tensura's naming routine, and finalizes
 * taming and the persistent crest tags; magicules, cooldown and the slave counter are committed
 * only after all of that succeeds. A server-side post-tick listener re-validates each crested
 * entity every 20 ticks, migrating legacy owner storage, repairing old binding versions, re-naming
 * crests that lost their name, and dropping crests that are no longer valid. Each crested entity
 * carries one tagged ItemDisplay passenger as a visible marker, and the marker discards itself
 * once its vehicle stops counting as crested.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display.ItemDisplay;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Registered on the event bus so onEntityTickPost receives every entity's post-tick event. All
 * members are static, and the private constructor prevents instances.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class SlaveCrestHandler {
    /**
     * Charged only after every binding phase has succeeded. The check allows 0.0001 of slack, so a
     * hero holding 2999.99995 passes and the subtraction is clamped to zero.
     */
    public static final double MAGICULE_COST = 3000.0D;
    /**
     * Passed to ShieldHeroCooldownHelper for mode index 1, the same index that attemptApply reads
     * before doing anything else.
     */
    public static final int COOLDOWN_SECONDS = 600;

    /**
     * The target's health must be strictly below this fraction of its maximum unless the EP bypass
     * applies. For example, with 20 max health the target must be under 2.0.
     */
    public static final double MAXIMUM_HEALTH_RATIO = 0.10D;
    /**
     * A target whose EP is strictly under this fraction of the hero's EP skips the health check. A
     * hero with 10000 EP can crest a full-health target with EP below 500.
     */
    public static final double HEALTH_BYPASS_EP_RATIO = 0.05D;
    /**
     * The target's EP may be at most this fraction of the hero's EP, plus 0.0001 of slack. With
     * hero EP 10000, a target with 1500 passes and one with 1500.1 is rejected.
     */
    public static final double MAXIMUM_EP_RATIO = 0.15D;

    /**
     * Lower bound for the look ray length. The player's entity interaction range is used when it
     * is larger.
     */
    private static final double MINIMUM_TARGETING_RANGE = 6.0D;
    /**
     * Each candidate's bounding box is grown by this much on every side before the ray is clipped
     * against it, which widens the hit area of small mobs.
     */
    private static final double TARGET_BOX_INFLATION = 0.35D;
    /**
     * Crest maintenance on a mob, and the item refresh on its marker, run only on ticks where that
     * entity's tickCount is a multiple of this value.
     */
    private static final int MAINTENANCE_INTERVAL_TICKS = 20;

    /**
     * Boolean kept in the mob's persistent data. Without a native owner it is not enough:
     * isCrested also requires SubordinateHelper to report some owner.
     */
    private static final String CREST_MARKER_TAG = "TensuraLowerShieldHeroSlaveCrest";
    /**
     * Registry id of the entity type at capture time. Maintenance checks this id, not the current
     * type, against the nameable tag, so a replacement entity is judged by the type that was
     * originally crested.
     */
    private static final String CREST_CAPTURED_ENTITY_TYPE_TAG = "TensuraLowerShieldHeroSlaveCrestCapturedType";
    /**
     * Kept in the player's persistent data. It holds the last committed slave number.
     */
    private static final String SLAVE_NUMBER_COUNTER_TAG = "TensuraLowerShieldHeroSlaveNumber";
    /**
     * Crests with a stored version below CURRENT_NATIVE_BINDING_VERSION have their owner storage
     * and taming re-applied by repairNativeBindingIfNeeded.
     */
    private static final String NATIVE_BINDING_VERSION_TAG = "TensuraLowerShieldHeroSlaveCrestNativeBindingVersion";
    /**
     * Raising this value sends every existing crest whose owner is online through the repair path
     * on its next maintenance pass.
     */
    private static final int CURRENT_NATIVE_BINDING_VERSION = 2;
    /**
     * A name is this prefix followed by the decimal number, for example "Slave #7".
     * isSlaveNameInUse builds names the same way, so both stay consistent only while this constant
     * is shared.
     */
    private static final String SLAVE_NAME_PREFIX = "Slave #";

    /* Legacy key holding a manually stored owner UUID. Tensura's native owner data is
     * authoritative now, but this legacy key is still migrated and removed when encountered. */
    private static final String LEGACY_CREST_OWNER_UUID_TAG = "TensuraLowerShieldHeroSlaveCrestOwner";
    /**
     * Scoreboard tag placed on the ItemDisplay passenger. isDisplayMarker relies on it alone to
     * tell crest markers apart from other displays riding the mob.
     */
    private static final String DISPLAY_MARKER_SCOREBOARD_TAG = "tensura_lower_slave_crest_marker";
    /**
     * Added to a quarter of the target's height to get the display's vertical translation. A mob
     * 2.0 tall gets 0.5 + 0.42 = 0.92.
     */
    private static final double MARKER_HEIGHT_OFFSET = 0.42D;
    /**
     * RGB colour given as floats, with particle scale 1.15. Used for the dust burst in
     * spawnApplicationEffects.
     */
    private static final DustParticleOptions CREST_DUST =
            new DustParticleOptions(new Vector3f(0.95F, 0.05F, 0.42F), 1.15F);

    private SlaveCrestHandler() {}

    /**
     * Each failed check sends an action-bar message and returns before any state is written. Once
     * ownership has been staged, any later failure undoes the staged owner on the original entity
     * and, when naming produced a different entity, on that entity too. Nothing is charged on
     * those paths.
     */
    public static void attemptApply(ManasSkillInstance instance, ServerPlayer player) {
        // Index 1 matches the applyModeCooldown call at the end, so a success blocks the next
        // attempt for COOLDOWN_SECONDS.
        int nativeCooldown = ShieldHeroCooldownHelper.getCooldown(instance, 1);
        if (nativeCooldown > 0) {
            message(player, "tensura_lower.skill.shield_hero.slave_crest.cooldown", nativeCooldown);
            return;
        }

        Optional<LivingEntity> optionalTarget = findLookTarget(player);
        if (optionalTarget.isEmpty()) {
            message(player, "tensura_lower.skill.shield_hero.slave_crest.no_target");
            return;
        }

        LivingEntity target = optionalTarget.get();
        // Players are turned away before any ownership or EP logic runs, so they never reach the
        // staging step.
        if (target instanceof Player) {
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.player_blocked");
            return;
        }

        if (!target.isAlive() || target.isSpectator() || !target.isPickable()) {
            message(player, "tensura_lower.skill.shield_hero.slave_crest.invalid_target");
            return;
        }

        // Any existing native owner blocks binding. The message differs only when that owner is
        // this player and the crest tag is also present.
        UUID currentOwner = SubordinateHelper.getSubordinateOwnerUUID(target);
        if (currentOwner != null) {
            if (currentOwner.equals(player.getUUID()) && isCrestedBy(target, player.getUUID())) {
                message(player,
                        "tensura_lower.skill.shield_hero.slave_crest.already_yours",
                        target.getDisplayName());
            } else {
                message(player,
                        "tensura_lower.skill.shield_hero.slave_crest.already_bound");
            }
            return;
        }

        // A crest tag without any native owner still blocks a new crest until maintenance clears
        // the tag on its next pass.
        if (hasCrestMarker(target)) {
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.already_bound");
            return;
        }

        // Rejects targets of a non-nameable type and targets that already have a name, a permanent
        // or temporary owner, or a summoner.
        if (!isNativeNameCompatible(target, player)) {
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.invalid_target");
            return;
        }

        // Worked example: hero EP 10000 and target EP 1200. The cap is 1500, so the EP check
        // passes. The bypass needs under 500, so the target's health must also be below 10%.
        double heroEp = getStableEp(player);
        double targetEp = getStableEp(target);
        double maximumAllowedTargetEp = heroEp * MAXIMUM_EP_RATIO;

        // A hero with zero EP is always rejected, because the cap would also be zero.
        if (heroEp <= 0.0D || targetEp > maximumAllowedTargetEp + 0.0001D) {
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.ep_too_high");
            return;
        }

        // A maximum health of zero or less gives a ratio of 1.0, so the health check fails unless
        // the EP bypass applies.
        double maximumHealth = Math.max(0.0D, target.getMaxHealth());
        double healthRatio = maximumHealth > 0.0D
                ? Math.max(0.0D, target.getHealth()) / maximumHealth
                : 1.0D;
        boolean bypassesHealthRequirement =
                targetEp < heroEp * HEALTH_BYPASS_EP_RATIO;

        // A ratio of exactly 0.10 fails, because the comparison is >=.
        if (!bypassesHealthRequirement && healthRatio >= MAXIMUM_HEALTH_RATIO) {
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.health_too_high");
            return;
        }

        IExistence heroExistence = TensuraStorages.getExistenceFrom(player);
        // sanitize maps NaN, infinite and negative magicule values to 0, so corrupt storage reads
        // as not enough.
        double currentMagicules = sanitize(heroExistence.getMagicule());
        if (currentMagicules + 0.0001D < MAGICULE_COST) {
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.not_enough_magicules",
                    (int) MAGICULE_COST);
            return;
        }

        // The number is chosen now but stored only after success, so a failed attempt hands out
        // the same number again next time.
        int slaveNumber = getNextSlaveNumber(player);
        String slaveName = SLAVE_NAME_PREFIX + slaveNumber;
        // Read before naming, because the naming step may leave a different entity, possibly of
        // another type, in the target's place.
        String capturedEntityType = getEntityTypeId(target.getType());

        /* Lock Tensura's native ownership first. Only then run the Endow naming pipeline,
         * which may replace the entity with another one. Finally, commit magicules
         * and cooldown if every phase has succeeded. */
        if (!stageNativeOwnership(target, player)) {
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.invalid_target");
            return;
        }

        // A null result means no entity carrying the slave name could be found. Only the
        // original's staged ownership exists at that point, so only it is cleared.
        LivingEntity namedTarget = applyEndowNaming(target, slaveName);
        if (namedTarget == null) {
            clearStagedNativeOwnership(target, player.getUUID());
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.invalid_target");
            return;
        }

        // clearStagedNativeOwnership acts only while the helper still reports this player as
        // owner, so these rollbacks cannot wipe a binding that belongs to someone else.
        if (!finalizeNativeCrest(namedTarget, player, capturedEntityType)) {
            clearStagedNativeOwnership(namedTarget, player.getUUID());
            if (namedTarget != target) {
                clearStagedNativeOwnership(target, player.getUUID());
            }
            message(player,
                    "tensura_lower.skill.shield_hero.slave_crest.invalid_target");
            return;
        }

        // The counter advances only here, after the crest has been fully written.
        commitSlaveNumber(player, slaveNumber);

        // Clamping at zero covers the 0.0001 slack in the magicule check above.
        heroExistence.setMagicule(Math.max(0.0D, currentMagicules - MAGICULE_COST));
        heroExistence.markDirty();
        ShieldHeroCooldownHelper.applyModeCooldown(instance, 1, COOLDOWN_SECONDS);
        player.swing(InteractionHand.MAIN_HAND, true);
        spawnApplicationEffects(player.serverLevel(), namedTarget);

        message(player,
                "tensura_lower.skill.shield_hero.slave_crest.success",
                Component.literal(slaveName));
    }

    /**
     * Requires a nameable type and a completely blank existence record, so a crest never
     * overwrites an existing Tensura name or binding.
     */
    private static boolean isNativeNameCompatible(LivingEntity target, ServerPlayer player) {
        if (!isNativeTypeNameable(target, player)) {
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        return existence.getName() == null
                && existence.getPermanentOwner() == null
                && existence.getTemporaryOwner() == null
                && existence.getSummoner() == null;
    }

    /**
     * The type must carry Tensura's NAMEABLE tag. Entities implementing INameEvolution must also
     * pass their own canBeNamed check for this player.
     */
    private static boolean isNativeTypeNameable(LivingEntity target, ServerPlayer player) {
        return target.isAlive()
                && target.getType().is(TensuraEntityTags.NAMEABLE)
                && (!(target instanceof INameEvolution evolution) || evolution.canBeNamed(player));
    }

    /**
     * Writes the player as permanent owner and clears the temporary owner and summoner. It then
     * reads the owner back through SubordinateHelper and reports success only if the helper
     * returns this player.
     */
    private static boolean stageNativeOwnership(LivingEntity target, ServerPlayer player) {
        UUID ownerUuid = player.getUUID();
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setPermanentOwner(ownerUuid);
        existence.setTemporaryOwner(null);
        existence.setSummoner(null);
        existence.markDirty();

        if (!ownerUuid.equals(SubordinateHelper.getSubordinateOwnerUUID(target))) {
            clearStagedNativeOwnership(target, ownerUuid);
            return false;
        }
        return true;
    }

    /**
     * Used after the first naming and after a maintenance re-naming. Ownership is staged again
     * because the named entity may be new. Then ISubordinate entities are tamed and ownership is
     * verified again. The crest tags, the legacy-key removal and the marker come last, so a
     * failure leaves no crest tag behind.
     */
    private static boolean finalizeNativeCrest(LivingEntity target, ServerPlayer player,
            String capturedEntityType) {
        UUID ownerUuid = player.getUUID();
        if (!stageNativeOwnership(target, player)) {
            return false;
        }

        if (target instanceof ISubordinate subordinate) {
            subordinate.tame(player);
        }

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.markDirty();

        // This second check covers the tame call: if the reported owner is no longer the player
        // after taming, the staged ownership is rolled back.
        if (!ownerUuid.equals(SubordinateHelper.getSubordinateOwnerUUID(target))) {
            clearStagedNativeOwnership(target, ownerUuid);
            return false;
        }

        CompoundTag data = target.getPersistentData();
        data.putBoolean(CREST_MARKER_TAG, true);
        data.putString(CREST_CAPTURED_ENTITY_TYPE_TAG, capturedEntityType);
        data.putInt(NATIVE_BINDING_VERSION_TAG, CURRENT_NATIVE_BINDING_VERSION);
        data.remove(LEGACY_CREST_OWNER_UUID_TAG);
        ensureMarker(target);
        return true;
    }

    /**
     * Names the target through Tensura's naming pipeline and resolves the entity that carries
     * the new name afterwards, which may differ from the original one.
     */
    @Nullable
    private static LivingEntity applyEndowNaming(LivingEntity target, String slaveName) {
        // The UUID and an 8-block inflated box are captured first, because the naming call may
        // leave a different entity in the target's place.
        UUID originalUuid = target.getUUID();
        AABB resolutionArea = target.getBoundingBox().inflate(8.0D);

        // The result is found afterwards by UUID or by name, not taken from this call.
        RequestNamingMenuPacket.name(target, null,
                RequestNamingMenuPacket.NamingType.HIGH, slaveName);

        LivingEntity namedTarget = resolveNamedTarget(target, originalUuid, resolutionArea, slaveName);
        if (namedTarget == null) {
            return null;
        }

        IExistence namedExistence = TensuraStorages.getExistenceFrom(namedTarget);
        // A resolved entity without any name means naming did not take, and the attempt is treated
        // as failed.
        if (namedExistence.getName() == null) {
            return null;
        }

        /* Keep Tensura's existence name and the vanilla nametag identical. */
        namedExistence.setName(slaveName);
        namedExistence.markDirty();
        namedTarget.setCustomName(Component.literal(slaveName));
        return namedTarget;
    }

    @Nullable
    private static LivingEntity resolveNamedTarget(LivingEntity originalTarget, UUID originalUuid,
            AABB resolutionArea, String slaveName) {
        // Off a server level there is no way to look entities up, so nothing is resolved.
        if (!(originalTarget.level() instanceof ServerLevel level)) {
            return null;
        }

        // First preference is the original entity: it is kept if it is still alive and carries
        // exactly the slave name.
        Entity currentEntity = level.getEntity(originalUuid);
        if (currentEntity instanceof LivingEntity living
                && living.isAlive()
                && slaveName.equals(TensuraStorages.getExistenceFrom(living).getName())) {
            return living;
        }

        // Entities owned by anyone other than the original target's owner are never taken as the
        // replacement.
        UUID expectedOwner = SubordinateHelper.getSubordinateOwnerUUID(originalTarget);
        // Any living entity in the box that carries the slave name counts. The first match in the
        // order returned by the level query wins.
        List<LivingEntity> evolvedCandidates = level.getEntitiesOfClass(
                LivingEntity.class,
                resolutionArea,
                living -> {
                    if (!slaveName.equals(TensuraStorages.getExistenceFrom(living).getName())) {
                        return false;
                    }
                    UUID candidateOwner = SubordinateHelper.getSubordinateOwnerUUID(living);
                    // Unowned candidates are accepted too, so a replacement entity that did not
                    // inherit ownership can still be found.
                    return candidateOwner == null || candidateOwner.equals(expectedOwner);
                });
        return evolvedCandidates.isEmpty() ? null : evolvedCandidates.getFirst();
    }

    /**
     * True for any native owner. Unlike isCrestedBy, this method does not check for a null entity.
     */
    public static boolean isCrested(LivingEntity entity) {
        return hasCrestMarker(entity) && SubordinateHelper.getSubordinateOwnerUUID(entity) != null;
    }

    /**
     * A null entity or a null owner gives false rather than an exception.
     */
    public static boolean isCrestedBy(LivingEntity entity, UUID ownerUuid) {
        if (entity == null || ownerUuid == null || !hasCrestMarker(entity)) {
            return false;
        }

        return ownerUuid.equals(SubordinateHelper.getSubordinateOwnerUUID(entity));
    }

    /**
     * Returns null for entities without the crest tag. Otherwise it returns the native owner,
     * which can itself be null until maintenance clears the stale tag.
     */
    @Nullable
    public static UUID getOwnerUuid(LivingEntity entity) {
        if (entity == null || !hasCrestMarker(entity)) {
            return null;
        }
        return SubordinateHelper.getSubordinateOwnerUUID(entity);
    }

    /**
     * Runs after every entity tick. Client-side ticks are skipped, and markers are handled first
     * so they never reach the crest logic below.
     */
    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }

        if (entity instanceof ItemDisplay marker && isDisplayMarker(marker)) {
            tickDisplayMarker(marker);
            return;
        }

        if (!(entity instanceof LivingEntity living) || !hasCrestMarker(living)) {
            return;
        }

        // Dead crested entities lose their marker passengers right away instead of waiting for the
        // interval.
        if (!living.isAlive()) {
            removeAttachedMarkers(living);
            return;
        }

        // Gated on each entity's own tickCount, so different crested mobs run maintenance on
        // different ticks.
        if (living.tickCount % MAINTENANCE_INTERVAL_TICKS == 0) {
            maintainCrest(living);
        }
    }

    /**
     * The order matters. The captured-type check comes first, and an invalid type drops the crest,
     * releasing the native owner when one is found. Legacy migration runs before the owner is
     * read, so an owner stored only as summoner or under the legacy key becomes the permanent
     * owner and is seen below.
     */
    private static void maintainCrest(LivingEntity target) {
        IExistence targetExistence = TensuraStorages.getExistenceFrom(target);

        if (!wasCapturedFromNativeNameableType(target)) {
            UUID invalidOwner = getAnyStoredOwnerUuid(target);
            // The crest is dropped in either branch. removeCrest also releases the native binding
            // when it still matches the found owner.
            if (invalidOwner != null) {
                removeCrest(target, invalidOwner);
            } else {
                clearLocalCrestData(target);
                removeAttachedMarkers(target);
            }
            return;
        }

        migrateLegacyBinding(target);
        ensureCapturedEntityTypeTag(target);

        UUID ownerUuid = SubordinateHelper.getSubordinateOwnerUUID(target);
        if (ownerUuid == null) {
            // Without any native owner there is nothing native to release, so only the local tags
            // and the markers go.
            clearLocalCrestData(target);
            removeAttachedMarkers(target);
            return;
        }

        if (target.level() instanceof ServerLevel level) {
            // The owner is checked only while online. An offline owner leaves the crest in place,
            // and the mob still gets its marker below.
            ServerPlayer onlineOwner = level.getServer().getPlayerList().getPlayer(ownerUuid);
            if (onlineOwner != null && !hasShieldHero(onlineOwner)) {
                removeCrest(target, ownerUuid);
                return;
            }

            // A crested mob that lost its Tensura name is re-named. If that succeeds, the mob was
            // finalized and marked during the migration, so maintenance stops. If it fails,
            // maintenance falls through to repair and the marker.
            if (onlineOwner != null && targetExistence.getName() == null) {
                if (!isNativeTypeNameable(target, onlineOwner)) {
                    removeCrest(target, ownerUuid);
                    return;
                }

                if (migrateMissingEndowName(target, onlineOwner)) {
                    return;
                }
            }

            if (onlineOwner != null) {
                repairNativeBindingIfNeeded(target, onlineOwner);
            }
        }

        // Runs on every pass that gets this far, so a lost or discarded marker is recreated within
        // one interval.
        ensureMarker(target);
    }

    /**
     * Unlike attemptApply, this charges no magicules or cooldown and rolls nothing back on
     * failure. The sit, wander and behaviour orders are captured before naming and restored on the
     * named entity, so those commands carry over to it.
     */
    private static boolean migrateMissingEndowName(LivingEntity target, ServerPlayer owner) {
        int slaveNumber = getNextSlaveNumber(owner);
        String slaveName = SLAVE_NAME_PREFIX + slaveNumber;
        // Uses the stored captured type, so the original type is kept even when naming yields a
        // different entity.
        String capturedEntityType = getCapturedEntityTypeId(target);
        SubordinateCommandState commandState = captureSubordinateCommandState(target);

        LivingEntity namedTarget = applyEndowNaming(target, slaveName);
        if (namedTarget == null) {
            return false;
        }

        if (!finalizeNativeCrest(namedTarget, owner, capturedEntityType)) {
            return false;
        }

        restoreSubordinateCommandState(namedTarget, commandState);
        commitSlaveNumber(owner, slaveNumber);
        ensureMarker(namedTarget);
        return true;
    }

    @Nullable
    private static SubordinateCommandState captureSubordinateCommandState(LivingEntity target) {
        if (target instanceof ISubordinate subordinate) {
            return new SubordinateCommandState(
                    subordinate.isOrderedToSit(),
                    subordinate.isInSittingPose(),
                    subordinate.isWandering(),
                    subordinate.getBehaviour(),
                    subordinate.getWanderPos());
        }
        return null;
    }

    private static void restoreSubordinateCommandState(LivingEntity target,
            @Nullable SubordinateCommandState state) {
        if (state == null || !(target instanceof ISubordinate subordinate)) {
            return;
        }

        subordinate.setBehaviour(state.behaviour());
        subordinate.setWandering(state.wandering());
        // The wander position is applied only when wandering is on and a position was captured.
        if (state.wandering() && state.wanderPosition() != null) {
            subordinate.setWanderPos(state.wanderPosition());
        }
        subordinate.setOrderedToSit(state.orderedToSit());
        subordinate.setInSittingPose(state.inSittingPose());
    }

    /**
     * Re-applies Tensura's permanent owner storage and taming for crests saved with an older
     * binding version. The marker is saved only after native ownership is verified.
     */
    private static void repairNativeBindingIfNeeded(LivingEntity target, ServerPlayer owner) {
        CompoundTag data = target.getPersistentData();
        // A missing key reads as 0, so crests saved without a version count as old and get
        // repaired.
        if (data.getInt(NATIVE_BINDING_VERSION_TAG) >= CURRENT_NATIVE_BINDING_VERSION) {
            return;
        }

        SubordinateCommandState commandState = captureSubordinateCommandState(target);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setPermanentOwner(owner.getUUID());
        existence.setTemporaryOwner(null);
        existence.setSummoner(null);

        if (target instanceof ISubordinate subordinate) {
            subordinate.tame(owner);
            // Command state is restored right after taming, on the same entity.
            restoreSubordinateCommandState(target, commandState);
        }

        existence.markDirty();
        // The version is raised only when the helper confirms the owner. Otherwise the repair runs
        // again on the next maintenance pass.
        if (owner.getUUID().equals(SubordinateHelper.getSubordinateOwnerUUID(target))) {
            data.putInt(NATIVE_BINDING_VERSION_TAG, CURRENT_NATIVE_BINDING_VERSION);
        }
    }

    /**
     * Moves an owner stored as native summoner or under the legacy key into the permanent owner
     * field, then deletes the legacy key.
     */
    private static void migrateLegacyBinding(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        IExistence existence = TensuraStorages.getExistenceFrom(target);

        UUID permanentOwner = existence.getPermanentOwner();
        // A native summoner is treated as the legacy owner here.
        UUID legacyOwner = existence.getSummoner();
        // UUIDs written with putUUID are stored as int arrays, so this is the only tag type that
        // getUUID can read back.
        boolean hasLegacyOwnerTag = data.contains(LEGACY_CREST_OWNER_UUID_TAG, Tag.TAG_INT_ARRAY);

        // The legacy key is read only when neither a permanent owner nor a summoner is set.
        if (permanentOwner == null && legacyOwner == null && hasLegacyOwnerTag) {
            try {
                legacyOwner = data.getUUID(LEGACY_CREST_OWNER_UUID_TAG);
            } catch (RuntimeException ignored) {
                // A malformed legacy value is treated as absent.
                legacyOwner = null;
            }
        }

        // Nothing to migrate and no key to delete.
        if (legacyOwner == null && !hasLegacyOwnerTag) {
            return;
        }

        if (permanentOwner == null && legacyOwner != null) {
            permanentOwner = legacyOwner;
            existence.setPermanentOwner(permanentOwner);
        }

        // The temporary owner and summoner are cleared whenever a permanent owner exists, whether
        // it was just migrated or already set.
        if (permanentOwner != null) {
            existence.setTemporaryOwner(null);
            existence.setSummoner(null);
            existence.markDirty();
        }

        // The key is deleted even when no owner could be recovered from it.
        data.remove(LEGACY_CREST_OWNER_UUID_TAG);
    }

    /**
     * Finds the next number after the stored counter that none of the player's living crested
     * slaves on the server is already named with.
     */
    private static int getNextSlaveNumber(ServerPlayer player) {
        // A missing counter reads as 0 and a negative one is clamped to 0, so a player's first
        // number is 1.
        int lastNumber = Math.max(0, player.getPersistentData().getInt(SLAVE_NUMBER_COUNTER_TAG));
        // At Integer.MAX_VALUE the count wraps to 1 instead of overflowing.
        int candidate = lastNumber == Integer.MAX_VALUE ? 1 : lastNumber + 1;

        // Example: counter 4, with living crested slaves #5 and #6 belonging to this player,
        // returns 7. Each candidate triggers a full entity scan in isSlaveNameInUse.
        while (isSlaveNameInUse(player, candidate)) {
            candidate = candidate == Integer.MAX_VALUE ? 1 : candidate + 1;
        }
        return candidate;
    }

    /**
     * Scans every loaded entity in every level. Only names on living entities crested by this
     * player count, so names held by unloaded slaves or by other players' slaves do not block a
     * number.
     */
    private static boolean isSlaveNameInUse(ServerPlayer player, int slaveNumber) {
        MinecraftServer server = player.getServer();
        // Without a server, no number is reported as taken.
        if (server == null) {
            return false;
        }

        UUID ownerUuid = player.getUUID();
        String requestedName = SLAVE_NAME_PREFIX + slaveNumber;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living)
                        || !living.isAlive()
                        || !isCrestedBy(living, ownerUuid)) {
                    continue;
                }

                String existingName = TensuraStorages.getExistenceFrom(living).getName();
                if (requestedName.equals(existingName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void commitSlaveNumber(ServerPlayer player, int slaveNumber) {
        // Stores the number itself, so the next pick starts one above it.
        player.getPersistentData().putInt(SLAVE_NUMBER_COUNTER_TAG, slaveNumber);
    }

    private static void ensureCapturedEntityTypeTag(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        // Fills in the tag for crests that lack it, using the entity's current type.
        if (!data.contains(CREST_CAPTURED_ENTITY_TYPE_TAG, Tag.TAG_STRING)) {
            data.putString(CREST_CAPTURED_ENTITY_TYPE_TAG, getEntityTypeId(target.getType()));
        }
    }

    private static String getCapturedEntityTypeId(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        // The current type is used whenever the tag is missing or is not a string.
        if (data.contains(CREST_CAPTURED_ENTITY_TYPE_TAG, Tag.TAG_STRING)) {
            return data.getString(CREST_CAPTURED_ENTITY_TYPE_TAG);
        }
        return getEntityTypeId(target.getType());
    }

    /**
     * An unparseable or unregistered id gives false, which makes maintainCrest remove the crest.
     */
    private static boolean wasCapturedFromNativeNameableType(LivingEntity target) {
        ResourceLocation entityTypeId = ResourceLocation.tryParse(getCapturedEntityTypeId(target));
        if (entityTypeId == null) {
            return false;
        }

        return BuiltInRegistries.ENTITY_TYPE.getOptional(entityTypeId)
                .map(type -> type.is(TensuraEntityTags.NAMEABLE))
                .orElse(false);
    }

    private static String getEntityTypeId(EntityType<?> entityType) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString();
    }

    @Nullable
    private static UUID getAnyStoredOwnerUuid(LivingEntity target) {
        // The native owner is preferred. The legacy key is the fallback, and a malformed legacy
        // value gives null.
        UUID nativeOwner = SubordinateHelper.getSubordinateOwnerUUID(target);
        if (nativeOwner != null) {
            return nativeOwner;
        }

        CompoundTag data = target.getPersistentData();
        if (data.contains(LEGACY_CREST_OWNER_UUID_TAG, Tag.TAG_INT_ARRAY)) {
            try {
                return data.getUUID(LEGACY_CREST_OWNER_UUID_TAG);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Does nothing unless the helper still reports expectedOwner. The ISubordinate owner is reset
     * only when that entity's own owner also matches.
     */
    private static void clearStagedNativeOwnership(LivingEntity target, UUID expectedOwner) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        UUID nativeOwner = SubordinateHelper.getSubordinateOwnerUUID(target);
        if (!expectedOwner.equals(nativeOwner)) {
            return;
        }

        existence.setPermanentOwner(null);
        existence.setTemporaryOwner(null);
        existence.setSummoner(null);
        if (target instanceof ISubordinate subordinate && expectedOwner.equals(subordinate.getOwnerUUID())) {
            subordinate.resetOwner(null);
        }
        existence.markDirty();
    }

    /**
     * The native release happens only when the owner still matches, and here the ISubordinate
     * owner is reset without its own check. The local tags and markers are removed in every case.
     */
    private static void removeCrest(LivingEntity target, UUID expectedOwner) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        UUID nativeOwner = SubordinateHelper.getSubordinateOwnerUUID(target);

        if (expectedOwner.equals(nativeOwner)) {
            existence.setPermanentOwner(null);
            existence.setTemporaryOwner(null);
            existence.setSummoner(null);
            if (target instanceof ISubordinate subordinate) {
                subordinate.resetOwner(null);
            }
            existence.markDirty();
        }

        clearLocalCrestData(target);
        removeAttachedMarkers(target);
    }

    /**
     * Removes all four crest keys. The native existence data is left untouched.
     */
    private static void clearLocalCrestData(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        data.remove(CREST_MARKER_TAG);
        data.remove(CREST_CAPTURED_ENTITY_TYPE_TAG);
        data.remove(NATIVE_BINDING_VERSION_TAG);
        data.remove(LEGACY_CREST_OWNER_UUID_TAG);
    }

    /**
     * Keeps the first tagged marker passenger and discards any extras, so at most one marker
     * remains. The loop iterates over a copy because discard changes the passenger list.
     */
    private static void ensureMarker(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive()) {
            return;
        }

        ItemDisplay keptMarker = null;
        for (Entity passenger : List.copyOf(target.getPassengers())) {
            if (passenger instanceof ItemDisplay marker && isDisplayMarker(marker)) {
                if (keptMarker == null) {
                    keptMarker = marker;
                } else {
                    marker.discard();
                }
            }
        }

        if (keptMarker != null) {
            return;
        }

        ItemDisplay marker = new ItemDisplay(EntityType.ITEM_DISPLAY, level);
        configureDisplayMarker(marker, target);
        marker.addTag(DISPLAY_MARKER_SCOREBOARD_TAG);
        marker.setPos(target.getX(), target.getY(), target.getZ());

        // If the marker cannot be added to the level or cannot mount the target, it is discarded
        // so no unattached marker is left.
        if (!level.addFreshEntity(marker) || !marker.startRiding(target, true)) {
            marker.discard();
        }
    }

    /**
     * Saves the marker's current NBT, overrides the display fields, and loads it back, so these
     * fields are set through the entity's own NBT reading. For example, a 1.8-tall target gets a
     * translation of 0.45 + 0.42 = 0.87.
     */
    private static void configureDisplayMarker(ItemDisplay marker, LivingEntity target) {
        CompoundTag displayData = new CompoundTag();
        marker.saveWithoutId(displayData);

        displayData.putString("billboard", "center");
        displayData.putString("item_display", "gui");
        displayData.putFloat("view_range", 1.0F);
        displayData.putFloat("shadow_radius", 0.0F);
        displayData.putFloat("shadow_strength", 0.0F);
        displayData.putFloat("width", 0.65F);
        displayData.putFloat("height", 0.65F);

        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        displayData.put("brightness", brightness);

        float verticalTranslation = (float) (target.getBbHeight() * 0.25D
                + MARKER_HEIGHT_OFFSET);
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0.0F, verticalTranslation, 0.0F));
        transformation.put("scale", floatList(0.62F, 0.62F, 0.62F));
        // (0, 0, 0, 1) is the identity quaternion, so the marker is not rotated.
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        displayData.put("transformation", transformation);

        marker.load(displayData);
        marker.setNoGravity(true);
        marker.setInvulnerable(true);
        marker.setSilent(true);
        // The item is set after load, so the loaded NBT cannot replace it.
        marker.getSlot(0).set(new ItemStack(ModItems.SLAVE_CREST_MARKER.get()));
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    /**
     * A marker discards itself when its vehicle is missing, dead, or no longer crested, meaning it
     * lacks the tag or a native owner. Otherwise its item is set again every 20 of the marker's
     * own ticks.
     */
    private static void tickDisplayMarker(ItemDisplay marker) {
        Entity vehicle = marker.getVehicle();
        if (!(vehicle instanceof LivingEntity target)
                || !target.isAlive()
                || !isCrested(target)) {
            marker.discard();
            return;
        }

        if (marker.tickCount % MAINTENANCE_INTERVAL_TICKS == 0) {
            marker.getSlot(0).set(new ItemStack(ModItems.SLAVE_CREST_MARKER.get()));
        }
    }

    private static void removeAttachedMarkers(LivingEntity target) {
        // Iterates over a copy because discard removes entries from the passenger list.
        for (Entity passenger : List.copyOf(target.getPassengers())) {
            if (passenger instanceof ItemDisplay marker && isDisplayMarker(marker)) {
                marker.discard();
            }
        }
    }

    private static boolean isDisplayMarker(ItemDisplay marker) {
        return marker.getTags().contains(DISPLAY_MARKER_SCOREBOARD_TAG);
    }

    private static boolean hasCrestMarker(LivingEntity entity) {
        // A missing key reads as false.
        return entity.getPersistentData().getBoolean(CREST_MARKER_TAG);
    }

    private static boolean hasShieldHero(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.SHIELD_HERO.get())
                .isPresent();
    }

    /**
     * Takes the larger of the existence EP and the sum of max aura and max magicules, each
     * sanitized first. Example: EP 800, aura 300 and magicules 600 give 900.
     */
    private static double getStableEp(LivingEntity entity) {
        double existenceEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        double capacityEp = sanitize(EnergyHelper.getMaxAura(entity))
                + sanitize(EnergyHelper.getMaxMagicule(entity));
        return Math.max(existenceEp, capacityEp);
    }

    private static double sanitize(double value) {
        // NaN, infinities, zero and negatives all become 0.
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    /**
     * Casts a ray from the eyes, shortened at the first block collider and ignoring fluids. It
     * then picks the nearest living entity whose inflated box the ray crosses. The search box
     * covers the player's box stretched along the ray and grown by 1.
     */
    private static Optional<LivingEntity> findLookTarget(ServerPlayer player) {
        double range = Math.max(
                MINIMUM_TARGETING_RANGE,
                player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 requestedEnd = start.add(look.scale(range));

        HitResult blockHit = player.level().clip(new ClipContext(
                start,
                requestedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS
                ? requestedEnd
                : blockHit.getLocation();

        AABB searchBox = player.getBoundingBox()
                .expandTowards(end.subtract(start))
                .inflate(1.0D);

        List<LivingEntity> candidates = player.level().getEntitiesOfClass(
                LivingEntity.class,
                searchBox,
                target -> target != player
                        && target.isAlive()
                        && !target.isSpectator()
                        && target.isPickable());

        LivingEntity bestTarget = null;
        // Starts at the full ray length squared plus slack, so only hits on the ray count. A
        // strictly closer hit is needed to replace the current best, so on ties the earlier
        // candidate stays.
        double bestDistanceSquared = start.distanceToSqr(end) + 0.0001D;

        for (LivingEntity candidate : candidates) {
            AABB targetBox = candidate.getBoundingBox().inflate(TARGET_BOX_INFLATION);
            Optional<Vec3> hit = targetBox.clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }

            double distanceSquared = start.distanceToSqr(hit.get());
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                bestTarget = candidate;
            }
        }

        return Optional.ofNullable(bestTarget);
    }

    private static void spawnApplicationEffects(ServerLevel level, LivingEntity target) {
        // Particles are centred at 62% of the target's height, with a spread that scales with its
        // size.
        double y = target.getY() + target.getBbHeight() * 0.62D;
        level.sendParticles(CREST_DUST, target.getX(), y, target.getZ(), 20,
                target.getBbWidth() * 0.42D, target.getBbHeight() * 0.30D,
                target.getBbWidth() * 0.42D, 0.015D);
        level.sendParticles(ParticleTypes.ENCHANT, target.getX(), y, target.getZ(), 28,
                target.getBbWidth() * 0.55D, target.getBbHeight() * 0.42D,
                target.getBbWidth() * 0.55D, 0.08D);
        level.playSound(null, target.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.72F);
    }

    private static void message(ServerPlayer player, String translationKey, Object... arguments) {
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(translationKey, arguments), true);
    }

    /**
     * wanderPosition may be null. Restore applies it only while wandering is on.
     */
    private record SubordinateCommandState(boolean orderedToSit, boolean inSittingPose,
            boolean wandering, int behaviour, BlockPos wanderPosition) {}
}
