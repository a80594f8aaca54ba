/*
 * Runs the server-side behaviour of an Infinity skill: a barrier that holds back nearby entities,
 * a Six Eyes toggle with a dodge chance, an Honored One revival usable once per life, and a
 * once-a-second heal. Barrier state lives in the skill instance's tag: the active flag, the last
 * hold heartbeat, the next upkeep time and the mastery award times. Honored One state lives in the
 * player's persistent data, and each frozen entity keeps its own saved motion in its persistent
 * data. An unmastered barrier is pressed once and then needs holdBarrier at least every 3 ticks,
 * or tick and tickPhysicalBarrier shut it off; a mastered barrier toggles on each press. Each
 * upkeep interval charges a share of maximum magicules, and turning the barrier off hands frozen
 * entities back their saved velocity and gravity.
 */
package com.lanbetro.tensuralower.skill.infinity;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.entity.SpatialTechniqueEntity;
import com.lanbetro.tensuralower.network.InfinitySensePayload;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class InfinityStateHandler {
    /**
     * Old storage key for the Six Eyes switch; migrateLegacySixEyesToggle copies its value into
     * the instance's toggled flag and then deletes it.
     */
    private static final String LEGACY_SIX_EYES_TAG = "TensuraLowerInfinitySixEyesV1";
    private static final String BARRIER_ACTIVE_TAG = "TensuraLowerInfinityBarrierActiveV1";
    /**
     * Game time of the last hold; an unmastered barrier ends once more than 3 ticks pass without
     * holdBarrier or pressBarrier refreshing it.
     */
    private static final String BARRIER_HELD_HEARTBEAT_TAG = "TensuraLowerInfinityBarrierHeldHeartbeatV1";
    /**
     * Game time at which the next magicule upkeep is due; written on activation and after each
     * payment, removed on deactivation.
     */
    private static final String NEXT_UPKEEP_TAG = "TensuraLowerInfinityNextUpkeepV1";
    /**
     * Game time of the last barrier mastery point, limiting those awards to one per 100 ticks.
     */
    private static final String LAST_BARRIER_MASTERY_TAG = "TensuraLowerInfinityLastBarrierMasteryV1";
    /**
     * Game time of the last dodge mastery point, limiting those awards to one per 100 ticks.
     */
    private static final String LAST_DODGE_MASTERY_TAG = "TensuraLowerInfinityLastDodgeMasteryV1";
    /**
     * Marks an entity frozen or slowed by the barrier. Non-projectile moving entities get this key
     * and the four below too, so releaseStoppedProjectiles restores both kinds.
     */
    private static final String PROJECTILE_STOPPED_TAG = "TensuraLowerInfinityStoppedProjectileV1";
    private static final String PROJECTILE_OLD_NO_GRAVITY_TAG = "TensuraLowerInfinityProjectileOldNoGravityV1";
    private static final String PROJECTILE_OLD_X_MOTION_TAG = "TensuraLowerInfinityProjectileOldXMotionV1";
    private static final String PROJECTILE_OLD_Y_MOTION_TAG = "TensuraLowerInfinityProjectileOldYMotionV1";
    private static final String PROJECTILE_OLD_Z_MOTION_TAG = "TensuraLowerInfinityProjectileOldZMotionV1";
    /**
     * Set when Honored One fires and cleared only by resetForNewLife, which makes the revival once
     * per life.
     */
    public static final String HONORED_SPENT_LIFE_TAG = "TensuraLowerInfinityHonoredSpentLifeV1";
    /**
     * Game time at which Honored One ends. A missing key reads as 0, which tickHonoredOne and
     * isHonoredOneActive both treat as inactive.
     */
    private static final String HONORED_ACTIVE_UNTIL_TAG = "TensuraLowerInfinityHonoredActiveUntilV1";
    private static final String HONORED_OLD_NO_GRAVITY_TAG = "TensuraLowerInfinityHonoredOldNoGravityV1";

    /**
     * The hard-stop boundary sits this far past the configured radius. requiredCenterDistance
     * places entities at exactly radius plus padding, and the inside tests use the same sum with
     * <=, so an entity set on the boundary still counts as inside on the next tick.
     */
    private static final double HARD_STOP_PADDING = 0.08D;

    // Per-tick approach limit inside the heavy-slow zone: it eases from the outer
    // value at the zone's edge down to the inner value at the hard-stop boundary.
    private static final double OUTER_MAX_APPROACH_PER_TICK = 0.095D;
    /**
     * Worked value at the middle of the zone: with slowProgress 0.5 the limit is 0.006 + 0.089 *
     * 0.25 = 0.02825 blocks per tick.
     */
    private static final double INNER_MAX_APPROACH_PER_TICK = 0.006D;

    /**
     * Colours are RGB fractions, followed by particle scale. The pale dust marks every third or
     * fourth point of each ring.
     */
    private static final DustParticleOptions BLUE_DUST = new DustParticleOptions(new Vector3f(0.15F, 0.65F, 1.0F), 1.0F);
    private static final DustParticleOptions PALE_BLUE_DUST = new DustParticleOptions(new Vector3f(0.72F, 0.92F, 1.0F), 0.72F);

    private InfinityStateHandler() {
    }

    /**
     * The instance's own toggled flag is the Six Eyes state; a null instance reads as disabled.
     */
    public static boolean isSixEyesEnabled(ManasSkillInstance instance) {
        return instance != null && instance.isToggled();
    }

    /**
     * Runs only when the legacy key exists. It moves that value into the toggled flag, removes the
     * key so later calls skip the move, and marks the instance dirty so the change is saved.
     */
    private static void migrateLegacySixEyesToggle(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(LEGACY_SIX_EYES_TAG)) {
            return;
        }

        instance.setToggled(tag.getBoolean(LEGACY_SIX_EYES_TAG));
        tag.remove(LEGACY_SIX_EYES_TAG);
        instance.markDirty();
    }

    /**
     * Sets the flag only when it differs, then always sends the client state and an action-bar
     * message, so repeating the same value still resyncs.
     */
    public static void onSixEyesToggleChanged(ManasSkillInstance instance, ServerPlayer player, boolean enabled) {
        if (instance == null || player == null) {
            return;
        }

        if (instance.isToggled() != enabled) {
            instance.setToggled(enabled);
        }
        syncSixEyes(instance, player);
        message(player, enabled
                ? "tensura_lower.skill.infinity.six_eyes.enabled"
                : "tensura_lower.skill.infinity.six_eyes.disabled",
                enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY);
    }

    /**
     * Migrates before reading so the payload carries the migrated value and not a stale default.
     */
    public static void syncSixEyes(ManasSkillInstance instance, ServerPlayer player) {
        migrateLegacySixEyesToggle(instance);
        PacketDistributor.sendToPlayer(player, new InfinitySensePayload(isSixEyesEnabled(instance)));
    }

    /**
     * A missing key reads as false, so a fresh instance starts with the barrier off.
     */
    public static boolean isBarrierActive(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(BARRIER_ACTIVE_TAG);
    }

    /**
     * Cooldown slot 0 belongs to the barrier; handleBarrierDamage sets it when a severance hit
     * breaks the barrier. The cooldown check comes first, so a cooling barrier can neither turn on
     * nor, when mastered, be toggled off.
     */
    public static void pressBarrier(ManasSkillInstance instance, ServerPlayer player) {
        if (InfinityCooldownHelper.getCooldown(instance, 0) > 0) {
            message(player, "tensura_lower.skill.infinity.barrier.cooldown", ChatFormatting.RED);
            return;
        }

        // Mastered barriers toggle and never use the heartbeat; unmastered ones fall through to
        // the press-and-hold path below.
        if (instance.isMastered(player)) {
            if (isBarrierActive(instance)) {
                deactivateBarrier(instance, player);
                message(player, "tensura_lower.skill.infinity.barrier.disabled", ChatFormatting.GRAY);
            } else {
                activateBarrier(instance, player);
            }
            return;
        }

        activateBarrier(instance, player);
        // The first heartbeat is stamped here so the 3-tick check in tick does not shut the
        // barrier off before the first holdBarrier arrives.
        instance.getOrCreateTag().putLong(BARRIER_HELD_HEARTBEAT_TAG, player.level().getGameTime());
        instance.markDirty();
    }

    /**
     * Returns true only when it refreshed the heartbeat. Mastered barriers and inactive barriers
     * return false and change nothing.
     */
    public static boolean holdBarrier(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.isMastered(player)) {
            return false;
        }
        if (!isBarrierActive(instance)) {
            return false;
        }

        instance.getOrCreateTag().putLong(BARRIER_HELD_HEARTBEAT_TAG, player.level().getGameTime());
        instance.markDirty();
        return true;
    }

    /**
     * Releasing the key ends only an unmastered barrier; a mastered one stays on until pressed
     * again or ended some other way.
     */
    public static void releaseBarrier(ManasSkillInstance instance, ServerPlayer player) {
        if (!instance.isMastered(player)) {
            deactivateBarrier(instance, player);
        }
    }

    /**
     * The first upkeep is scheduled one full interval after activation, so turning the barrier on
     * costs nothing straight away. The mastered interval is used when the player has mastered the
     * skill.
     */
    private static void activateBarrier(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(BARRIER_ACTIVE_TAG, true);
        tag.putLong(NEXT_UPKEEP_TAG, player.level().getGameTime()
                + (instance.isMastered(player)
                ? UniqueSkillBalanceConfig.INFINITY_MASTERED_UPKEEP_INTERVAL_TICKS.get()
                : UniqueSkillBalanceConfig.INFINITY_NORMAL_UPKEEP_INTERVAL_TICKS.get()));
        instance.markDirty();
        message(player, "tensura_lower.skill.infinity.barrier.enabled", ChatFormatting.AQUA);
    }

    /**
     * Accepts any living user, but frozen entities are released only for a server player and only
     * when the barrier was actually on. Calling it on an inactive barrier clears the tags without
     * touching the world.
     */
    public static void deactivateBarrier(ManasSkillInstance instance, LivingEntity user) {
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        boolean wasActive = tag.getBoolean(BARRIER_ACTIVE_TAG);
        tag.putBoolean(BARRIER_ACTIVE_TAG, false);
        tag.remove(BARRIER_HELD_HEARTBEAT_TAG);
        tag.remove(NEXT_UPKEEP_TAG);
        instance.markDirty();

        if (wasActive && user instanceof ServerPlayer player) {
            releaseStoppedProjectiles(player);
        }
    }

    /**
     * Honored One and the heal run before the barrier check, so they tick whether or not the
     * barrier is up.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        tickHonoredOne(player);
        tickReverseCursedTechnique(player);

        if (!isBarrierActive(instance)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        // Example: with the last hold at game time 100, tick 103 passes (3 is not more than 3) but
        // tick 104 gives 4 and ends the barrier.
        if (!instance.isMastered(player) && now - tag.getLong(BARRIER_HELD_HEARTBEAT_TAG) > 3) {
            deactivateBarrier(instance, player);
            return;
        }

        if (now >= tag.getLong(NEXT_UPKEEP_TAG)) {
            // Cost is a share of maximum, not current, magicules. For example 10000 max at a ratio
            // of 0.01 costs 100 per interval. Non-finite or negative maximums count as 0, which
            // makes the cost 0.
            double cost = sanitize(EnergyHelper.getMaxMagicule(player)) * (instance.isMastered(player)
                    ? UniqueSkillBalanceConfig.INFINITY_MASTERED_UPKEEP_RATIO.get()
                    : UniqueSkillBalanceConfig.INFINITY_NORMAL_UPKEEP_RATIO.get());
            if (!payRawMagicules(player, cost)) {
                deactivateBarrier(instance, player);
                message(player, "tensura_lower.skill.infinity.barrier.exhausted", ChatFormatting.RED);
                return;
            }

            // The next charge is scheduled from now, not from the old due time, so a late tick
            // does not trigger catch-up payments.
            tag.putLong(NEXT_UPKEEP_TAG, now + (instance.isMastered(player)
                    ? UniqueSkillBalanceConfig.INFINITY_MASTERED_UPKEEP_INTERVAL_TICKS.get()
                    : UniqueSkillBalanceConfig.INFINITY_NORMAL_UPKEEP_INTERVAL_TICKS.get()));
            instance.markDirty();
        }
    }

    /**
     * Repeats the heartbeat check from tick, so whichever of the two runs first ends an unheld
     * barrier. It runs on the server only, and only for a living player.
     */
    public static void tickPhysicalBarrier(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide() || !player.isAlive() || !isBarrierActive(instance)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        if (!instance.isMastered(player) && now - tag.getLong(BARRIER_HELD_HEARTBEAT_TAG) > 3) {
            deactivateBarrier(instance, player);
            return;
        }

        boolean restrained = restrainNearbyEntities(instance, player);
        emitBarrierVisuals(player, restrained);

        // Mastery is awarded only on ticks where something was actually held back, at most one
        // point per 100 ticks.
        if (restrained && now - tag.getLong(LAST_BARRIER_MASTERY_TAG) >= 100L) {
            instance.addMasteryPoint(player, 1.0D);
            tag.putLong(LAST_BARRIER_MASTERY_TAG, now);
            instance.markDirty();
        }
    }

    /**
     * Makes three passes over the inflated player box: living entities, projectiles, then other
     * moving entities. Returns true when any of them was moved or slowed, which drives the denser
     * visuals and the mastery award.
     */
    private static boolean restrainNearbyEntities(ManasSkillInstance instance, ServerPlayer player) {
        AABB playerBox = player.getBoundingBox();
        AABB area = playerBox.inflate(UniqueSkillBalanceConfig.INFINITY_BARRIER_RADIUS.get());
        boolean affected = false;
        Vec3 center = playerBox.getCenter();

        // The filter drops the owner, the owner's vehicle, dead entities, armor stands and
        // anything whose maximum EP is at least 1.2 times the owner's. Allies are not filtered out
        // here.
        List<LivingEntity> livingTargets = player.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> isBarrierSubject(player, target) && !hasOverwhelmingEp(player, target));

        for (LivingEntity target : livingTargets) {
            AABB targetBox = target.getBoundingBox();
            Vec3 targetCenter = targetBox.getCenter();
            // Living targets are pushed only horizontally. When the two centers coincide, the
            // player's horizontal look direction serves as outward.
            Vec3 outward = horizontalOutwardDirection(player, target);
            double centerDistance = horizontalDistance(center, targetCenter);
            // Example: player and zombie boxes are both 0.6 wide, so each projects 0.3 along the x
            // axis. With centers 2.0 apart on that axis the clearance is 2.0 - 0.3 - 0.3 = 1.4.
            double clearance = physicalClearance(playerBox, targetBox, centerDistance, outward);

            // Distance is measured between the hitbox surfaces, not the entity
            // centers, so large and small entities meet the barrier alike.
            if (clearance > UniqueSkillBalanceConfig.INFINITY_BARRIER_RADIUS.get()) {
                continue;
            }

            Vec3 motion = target.getDeltaMovement();
            double radialSpeed = horizontalRadialSpeed(motion, outward);
            boolean targetAffected = false;
            // A mob targeting the owner gets the heavy-slow treatment even while it is not moving
            // inward, which keeps pathing mobs from creeping in sideways.
            boolean pursuingUser = target instanceof Mob mob && mob.getTarget() == player;

            if (clearance <= UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get() + HARD_STOP_PADDING) {
                // Hard stop: place the target back on the boundary, measured from
                // the box edges, and cancel its inward velocity.
                double requiredDistance = requiredCenterDistance(playerBox, targetBox, outward);
                Vec3 stopCenter = new Vec3(
                        center.x + outward.x * requiredDistance,
                        targetCenter.y,
                        center.z + outward.z * requiredDistance);
                moveEntityCenter(target, targetCenter, stopCenter);

                // Only an inward radial component is removed, so sideways and vertical motion
                // survive. Velocity that already points outward is kept as it is.
                Vec3 tangential = radialSpeed < 0.0D
                        ? new Vec3(motion.x - outward.x * radialSpeed,
                        motion.y,
                        motion.z - outward.z * radialSpeed)
                        : motion;
                // A small 0.018 outward nudge on top keeps the target leaning off the boundary and
                // not resting exactly on it.
                target.setDeltaMovement(tangential.x + outward.x * 0.018D,
                        tangential.y,
                        tangential.z + outward.z * 0.018D);
                // Stopping navigation keeps a mob chasing the owner from steering back into the
                // boundary on the next tick.
                if (target instanceof Mob mob && mob.getTarget() == player) {
                    mob.getNavigation().stop();
                }
                targetAffected = true;
                affected = true;
            } else if (clearance <= UniqueSkillBalanceConfig.INFINITY_HEAVY_SLOW_RADIUS.get()
                    && (radialSpeed < 0.0D || pursuingUser)) {
                // slowProgress is 0 at the hard-stop radius and 1 at the heavy-slow radius.
                // Squaring it makes the per-tick limit fall off sharply near the inner edge.
                double slowProgress = clamp01((clearance - UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get())
                        / (UniqueSkillBalanceConfig.INFINITY_HEAVY_SLOW_RADIUS.get()
                        - UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get()));
                double maxApproachPerTick = INNER_MAX_APPROACH_PER_TICK + (
                        OUTER_MAX_APPROACH_PER_TICK - INNER_MAX_APPROACH_PER_TICK)
                        * slowProgress * slowProgress;

                // NaN comes back when the previous center sat on the owner's center, and the
                // isFinite test then skips the correction.
                double previousClearance = previousHorizontalPhysicalClearance(target, playerBox, center);
                // Caps how far the target moved inward since last tick. Example: previous
                // clearance 1.0, current 0.9, limit 0.028 gives an excess of 0.072, so the target
                // is moved 0.072 back outward.
                if (Double.isFinite(previousClearance) && previousClearance > clearance) {
                    double attemptedApproach = previousClearance - clearance;
                    double excessApproach = attemptedApproach - maxApproachPerTick;
                    if (excessApproach > 0.0D) {
                        Vec3 currentCenter = target.getBoundingBox().getCenter();
                        Vec3 correctedCenter = new Vec3(
                                currentCenter.x + outward.x * excessApproach,
                                currentCenter.y,
                                currentCenter.z + outward.z * excessApproach);
                        moveEntityCenter(target, currentCenter, correctedCenter);
                        // The box and clearance are re-read after the move so the navigation check
                        // below uses the corrected gap.
                        targetBox = target.getBoundingBox();
                        targetCenter = targetBox.getCenter();
                        clearance = physicalClearance(playerBox, targetBox,
                                horizontalDistance(center, targetCenter), outward);
                    }
                }

                // Caps inward velocity for the next tick. Example: radial speed -0.2 with a limit
                // of 0.03 gets an outward push of 0.17, leaving -0.03. Motion already within the
                // limit gets no push.
                Vec3 currentMotion = target.getDeltaMovement();
                double currentRadialSpeed = horizontalRadialSpeed(currentMotion, outward);
                double maximumInwardVelocity = -maxApproachPerTick;
                if (currentRadialSpeed < maximumInwardVelocity) {
                    double cancellingImpulse = maximumInwardVelocity - currentRadialSpeed;
                    target.push(outward.x * cancellingImpulse, 0.0D, outward.z * cancellingImpulse);
                }

                // Navigation stops only in the innermost part of the slow zone, and only for mobs
                // targeting the owner.
                if (clearance <= UniqueSkillBalanceConfig.INFINITY_NAVIGATION_STOP_RADIUS.get()
                        && target instanceof Mob mob
                        && mob.getTarget() == player) {
                    mob.getNavigation().stop();
                }
                targetAffected = true;
                affected = true;
            } else if (clearance <= UniqueSkillBalanceConfig.INFINITY_BARRIER_RADIUS.get() && radialSpeed < 0.0D) {
                target.setDeltaMovement(motion.x - outward.x * radialSpeed * 0.18D,
                        motion.y,
                        motion.z - outward.z * radialSpeed * 0.18D);
                targetAffected = true;
                affected = true;
            }

            // Only touched entities are marked, so their changed motion is synced
            // to clients without flagging untouched crowds.
            if (targetAffected) {
                // hurtMarked is set only on entities this loop changed.
                target.hurtMarked = true;
            }
        }

        // Projectiles owned by the owner, by an ally or by an overwhelmingly stronger living owner
        // are filtered out here.
        List<Projectile> projectiles = player.level().getEntitiesOfClass(
                Projectile.class,
                area,
                projectile -> isBarrierProjectile(player, projectile));

        for (Projectile projectile : projectiles) {
            AABB projectileBox = projectile.getBoundingBox();
            Vec3 projectileCenter = projectileBox.getCenter();
            // Unlike living targets, projectiles use the full 3D offset, so the boundary acts as a
            // sphere and holds back shots from above and below.
            Vec3 offset = projectileCenter.subtract(center);
            double centerDistance = offset.length();
            // The distance floor keeps the clearance finite when the centers coincide.
            if (centerDistance < 0.0001D) {
                centerDistance = 0.0001D;
            }
            Vec3 outward = offset.lengthSqr() < 1.0E-8D ? safeHorizontalDirection(player) : offset.normalize();
            double clearance = physicalClearance(playerBox, projectileBox, centerDistance, outward);

            // Inbound projectiles slow down as they approach and are frozen once
            // they reach the boundary.
            if (clearance > UniqueSkillBalanceConfig.INFINITY_BARRIER_RADIUS.get()) {
                continue;
            }

            Vec3 motion = projectile.getDeltaMovement();
            // A fast projectile can jump past the boundary in one tick without ever being seen
            // moving inward near it. crossedBoundary catches such a projectile by checking whether
            // it was outside the boundary last tick.
            boolean alreadyInside = clearance <= UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get() + HARD_STOP_PADDING;
            boolean movingInward = motion.dot(outward) < 0.0D;
            boolean crossedBoundary = alreadyInside && crossedHardStopLastTick(projectile, playerBox, center);
            // Projectiles moving outward are left alone unless they just crossed in, so shots
            // leaving the area fly on.
            if (!movingInward && !crossedBoundary) {
                continue;
            }

            CompoundTag data = projectile.getPersistentData();
            // Motion is saved only on the first contact. Later ticks scale the velocity down or
            // set it to zero, and saving again would overwrite the value that release restores.
            if (!data.getBoolean(PROJECTILE_STOPPED_TAG)) {
                data.putBoolean(PROJECTILE_STOPPED_TAG, true);
                data.putBoolean(PROJECTILE_OLD_NO_GRAVITY_TAG, projectile.isNoGravity());
                saveOriginalMotion(data, motion);
            }

            // Freezes the projectile if it is inside, or close enough to reach the boundary this
            // tick, using at least 0.20 as the reach. Example: speed 1.5 with a hard-stop radius
            // of 1.0 freezes anything within 1.0 + 0.08 + 1.5 = 2.58 of clearance.
            if (alreadyInside || clearance <= UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get()
                    + HARD_STOP_PADDING + Math.max(0.20D, motion.length())) {
                // Already inside, or fast enough to cross the boundary this tick:
                // move the whole box onto the surface and freeze it there.
                double requiredDistance = requiredCenterDistance(playerBox, projectileBox, outward);
                // The whole box is placed on the surface along the 3D outward direction. Gravity
                // is turned off so the frozen projectile hangs there until release.
                Vec3 stopCenter = center.add(outward.scale(requiredDistance));
                moveEntityCenter(projectile, projectileCenter, stopCenter);
                projectile.setDeltaMovement(Vec3.ZERO);
                projectile.setNoGravity(true);
            } else {
                // Slowdown is applied every tick, so it compounds. At progress 0.5 the factor is
                // 0.015 + 0.3 * 0.25 = 0.09, and at the outer edge it is 0.315.
                double progress = clamp01((clearance - UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get())
                        / (UniqueSkillBalanceConfig.INFINITY_BARRIER_RADIUS.get()
                        - UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get()));
                double speedFactor = 0.015D + 0.300D * progress * progress;
                projectile.setDeltaMovement(motion.scale(speedFactor));
            }
            projectile.hurtMarked = true;
            affected = true;
        }

        // Other moving entities that are neither living nor projectiles (such as
        // technique entities) are stopped as well, unless their owner is the user,
        // an ally, or overwhelmingly stronger.
        List<Entity> movingSkillEntities = player.level().getEntities(
                player,
                area,
                entity -> isUnclassifiedMovingThreat(player, entity));
        // Same freeze-or-slow logic as for projectiles, including the shared stopped and
        // saved-motion keys, so releaseStoppedProjectiles restores these entities too.
        for (Entity entity : movingSkillEntities) {
            AABB entityBox = entity.getBoundingBox();
            Vec3 entityCenter = entityBox.getCenter();
            Vec3 offset = entityCenter.subtract(center);
            double centerDistance = offset.length();
            if (centerDistance < 0.0001D) {
                centerDistance = 0.0001D;
            }
            Vec3 outward = offset.lengthSqr() < 1.0E-8D ? safeHorizontalDirection(player) : offset.normalize();
            double clearance = physicalClearance(playerBox, entityBox, centerDistance, outward);
            if (clearance > UniqueSkillBalanceConfig.INFINITY_BARRIER_RADIUS.get()) {
                continue;
            }

            Vec3 motion = entity.getDeltaMovement();
            boolean alreadyInside = clearance <= UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get() + HARD_STOP_PADDING;
            boolean movingInward = motion.dot(outward) < 0.0D;
            boolean crossedBoundary = alreadyInside && crossedHardStopLastTick(entity, playerBox, center);
            if (!movingInward && !crossedBoundary) {
                continue;
            }

            CompoundTag data = entity.getPersistentData();
            if (!data.getBoolean(PROJECTILE_STOPPED_TAG)) {
                data.putBoolean(PROJECTILE_STOPPED_TAG, true);
                data.putBoolean(PROJECTILE_OLD_NO_GRAVITY_TAG, entity.isNoGravity());
                saveOriginalMotion(data, motion);
            }

            if (alreadyInside || clearance <= UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get()
                    + HARD_STOP_PADDING + Math.max(0.20D, motion.length())) {
                double requiredDistance = requiredCenterDistance(playerBox, entityBox, outward);
                Vec3 stopCenter = center.add(outward.scale(requiredDistance));
                moveEntityCenter(entity, entityCenter, stopCenter);
                entity.setDeltaMovement(Vec3.ZERO);
                entity.setNoGravity(true);
            } else {
                double progress = clamp01((clearance - UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get())
                        / (UniqueSkillBalanceConfig.INFINITY_BARRIER_RADIUS.get()
                        - UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get()));
                double speedFactor = 0.015D + 0.300D * progress * progress;
                entity.setDeltaMovement(motion.scale(speedFactor));
            }
            entity.hurtMarked = true;
            affected = true;
        }
        return affected;
    }

    /**
     * Returns the clearance from last tick's horizontal position, rebuilt from xo/yo/zo.
     */
    private static double previousHorizontalPhysicalClearance(LivingEntity target, AABB ownerBox, Vec3 ownerCenter) {
        // xo/yo/zo are the previous position; shifting the current box by the
        // movement since then gives the previous box.
        Vec3 currentPosition = target.position();
        Vec3 previousPosition = new Vec3(target.xo, target.yo, target.zo);
        Vec3 rewind = previousPosition.subtract(currentPosition);
        AABB previousBox = target.getBoundingBox().move(rewind);
        Vec3 previousCenter = previousBox.getCenter();
        double previousDistance = horizontalDistance(ownerCenter, previousCenter);
        if (previousDistance < 0.0001D) {
            return Double.NaN;
        }
        Vec3 previousOutward = horizontalOutwardDirection(ownerCenter, previousCenter);
        return physicalClearance(ownerBox, previousBox, previousDistance, previousOutward);
    }

    /**
     * Distance ignores Y, matching the horizontal-only pushes applied to living targets.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = second.x - first.x;
        double dz = second.z - first.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static Vec3 horizontalOutwardDirection(ServerPlayer player, LivingEntity target) {
        return horizontalOutwardDirection(player.getBoundingBox().getCenter(), target.getBoundingBox().getCenter(), player);
    }

    private static Vec3 horizontalOutwardDirection(Vec3 from, Vec3 to) {
        return horizontalOutwardDirection(from, to, null);
    }

    /**
     * When the centers are under 1e-6 apart horizontally, the player's look direction is used if a
     * player is given, otherwise +X. The result always has zero Y and unit length.
     */
    private static Vec3 horizontalOutwardDirection(Vec3 from, Vec3 to, ServerPlayer fallbackPlayer) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length > 1.0E-6D) {
            return new Vec3(dx / length, 0.0D, dz / length);
        }
        if (fallbackPlayer != null) {
            return safeHorizontalDirection(fallbackPlayer);
        }
        return new Vec3(1.0D, 0.0D, 0.0D);
    }

    /**
     * Signed speed along the outward direction: negative means approaching the owner, positive
     * means moving away.
     */
    private static double horizontalRadialSpeed(Vec3 motion, Vec3 outward) {
        return motion.x * outward.x + motion.z * outward.z;
    }

    /**
     * Rebuilds last tick's center by adding the current position-to-center offset to xo/yo/zo. The
     * distance comes from last tick's position and the box size from the current box. Returns true
     * only when that older clearance lay outside the hard-stop boundary.
     */
    private static boolean crossedHardStopLastTick(Entity entity, AABB ownerBox, Vec3 ownerCenter) {
        AABB currentBox = entity.getBoundingBox();
        Vec3 currentCenter = currentBox.getCenter();
        Vec3 entityAnchorOffset = currentCenter.subtract(entity.position());
        Vec3 previousCenter = new Vec3(entity.xo, entity.yo, entity.zo).add(entityAnchorOffset);
        Vec3 previousOffset = previousCenter.subtract(ownerCenter);
        double previousDistance = previousOffset.length();
        if (previousDistance < 0.0001D) {
            return false;
        }
        Vec3 previousOutward = previousOffset.scale(1.0D / previousDistance);
        double previousClearance = physicalClearance(ownerBox, currentBox, previousDistance, previousOutward);
        return previousClearance > UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get() + HARD_STOP_PADDING;
    }

    /**
     * Gap between the two boxes along the outward direction: center distance minus the extent each
     * box reaches toward the other. The result can be negative once the boxes overlap.
     */
    private static double physicalClearance(AABB ownerBox, AABB threatBox, double centerDistance, Vec3 outward) {
        return centerDistance
                - projectedHalfExtent(ownerBox, outward)
                - projectedHalfExtent(threatBox, outward);
    }

    /**
     * Inverse of physicalClearance: the center distance at which the clearance equals exactly the
     * hard-stop radius plus padding.
     */
    private static double requiredCenterDistance(AABB ownerBox, AABB threatBox, Vec3 outward) {
        return UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get()
                + HARD_STOP_PADDING
                + projectedHalfExtent(ownerBox, outward)
                + projectedHalfExtent(threatBox, outward);
    }

    /**
     * Half of a box's width as seen along the direction. Example: direction (0.6, 0, 0.8) on a 0.6
     * x 1.8 x 0.6 box gives 0.6 * 0.3 + 0.8 * 0.3 = 0.42.
     */
    private static double projectedHalfExtent(AABB box, Vec3 direction) {
        double halfX = (box.maxX - box.minX) * 0.5D;
        double halfY = (box.maxY - box.minY) * 0.5D;
        double halfZ = (box.maxZ - box.minZ) * 0.5D;
        return Math.abs(direction.x) * halfX
                + Math.abs(direction.y) * halfY
                + Math.abs(direction.z) * halfZ;
    }

    /**
     * setPos takes the entity's anchor position, not its box center, so the move applies the
     * difference between the two centers.
     */
    private static void moveEntityCenter(Entity entity, Vec3 currentCenter, Vec3 desiredCenter) {
        Vec3 correction = desiredCenter.subtract(currentCenter);
        entity.setPos(entity.getX() + correction.x,
                entity.getY() + correction.y,
                entity.getZ() + correction.z);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static void emitBarrierVisuals(ServerPlayer player, boolean intercepted) {
        // Particles are sent only on even game ticks, halving the packet load.
        if (!(player.level() instanceof ServerLevel level) || !player.isAlive() || level.getGameTime() % 2L != 0L) {
            return;
        }

        // The rings center at 52% of the player's height, and their radius sits just outside the
        // hard-stop boundary.
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.52D, 0.0D);
        double radius = UniqueSkillBalanceConfig.INFINITY_HARD_STOP_RADIUS.get() + HARD_STOP_PADDING + 0.08D;
        double rotation = level.getGameTime() * 0.16D;
        // Interception adds points to each ring and more burst particles below, so blocking
        // something is visible.
        int points = intercepted ? 24 : 18;
        double planeX = Math.cos(rotation * 0.61D);
        double planeZ = Math.sin(rotation * 0.61D);
        double diagonal = Math.sqrt(0.5D);

        // Three rings in rotating planes outline the barrier sphere.
        for (int index = 0; index < points; index++) {
            // Every ring shares one rotating angle. The first lies flat with a small vertical
            // wobble, the second is vertical in a plane spun about Y by planeX/planeZ, and the
            // third is tilted by the 45-degree diagonal factor.
            double angle = rotation + Math.PI * 2.0D * index / points;
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);
            double horizontalX = cosine * radius;
            double horizontalZ = sine * radius;
            double verticalY = sine * radius;

            level.sendParticles(index % 3 == 0 ? PALE_BLUE_DUST : BLUE_DUST,
                    center.x + horizontalX,
                    center.y + 0.18D * Math.sin(angle * 2.0D),
                    center.z + horizontalZ,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(index % 3 == 0 ? PALE_BLUE_DUST : BLUE_DUST,
                    center.x + planeX * cosine * radius,
                    center.y + verticalY,
                    center.z + planeZ * cosine * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(index % 4 == 0 ? PALE_BLUE_DUST : BLUE_DUST,
                    center.x + (-planeZ * cosine + planeX * diagonal * sine) * radius,
                    center.y + diagonal * sine * radius,
                    center.z + (planeX * cosine + planeZ * diagonal * sine) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        // The END_ROD and ENCHANT bursts spread over about two thirds of the radius, keeping them
        // inside the rings.
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                intercepted ? 10 : 3, radius * 0.72D, radius * 0.72D, radius * 0.72D, 0.01D);
        level.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z,
                intercepted ? 8 : 3, radius * 0.66D, radius * 0.66D, radius * 0.66D, 0.02D);
    }

    /**
     * Returns true only for an external attack while the barrier is up and the attacker is not
     * overwhelmingly stronger. A severance hit breaks the barrier, starts the slot-0 cooldown and
     * returns false. What the caller does with true is decided outside this method.
     */
    public static boolean handleBarrierDamage(ManasSkillInstance instance, ServerPlayer player, DamageSource source) {
        if (!isBarrierActive(instance) || source == null) {
            return false;
        }

        LivingEntity attacker = resolveResponsibleAttacker(source);
        if (attacker != null && hasOverwhelmingEp(player, attacker)) {
            return false;
        }

        if (TensuraDamageHelper.isSeveranceDamage(source, player, true)) {
            deactivateBarrier(instance, player);
            InfinityCooldownHelper.applyCooldown(instance, 0,
                    UniqueSkillBalanceConfig.INFINITY_BARRIER_BREAK_COOLDOWN_SECONDS.get());
            message(player, "tensura_lower.skill.infinity.barrier.broken", ChatFormatting.DARK_PURPLE);
            return false;
        }

        return isExternalAttack(player, source);
    }

    /**
     * Dodging works only with Six Eyes on and the barrier off, and only against external attacks.
     */
    public static boolean trySixEyesDodge(ManasSkillInstance instance, ServerPlayer player, DamageSource source) {
        if (!isSixEyesEnabled(instance) || isBarrierActive(instance) || !isExternalAttack(player, source)) {
            return false;
        }

        int denominator = instance.isMastered(player)
                ? UniqueSkillBalanceConfig.INFINITY_MASTERED_DODGE_DENOMINATOR.get()
                : UniqueSkillBalanceConfig.INFINITY_NORMAL_DODGE_DENOMINATOR.get();
        // The chance is 1 in denominator, for example 1 in 4 is 25%. nextInt needs a positive
        // bound.
        if (player.getRandom().nextInt(denominator) != 0) {
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        // The dodge still happens while mastery is cooling down; only the mastery point waits for
        // the 100-tick gap.
        if (now - tag.getLong(LAST_DODGE_MASTERY_TAG) >= 100L) {
            instance.addMasteryPoint(player, 1.0D);
            tag.putLong(LAST_DODGE_MASTERY_TAG, now);
            instance.markDirty();
        }
        player.level().broadcastEntityEvent(player, (byte) 35);
        message(player, "tensura_lower.skill.infinity.six_eyes.dodged", ChatFormatting.AQUA);
        return true;
    }

    /**
     * Fires once per life and never for damage tagged as bypassing invulnerability. Marks the life
     * spent, records the end time and saves the current no-gravity flag for finishHonoredOne.
     */
    public static boolean tryHonoredOne(ManasSkillInstance instance, ServerPlayer player, DamageSource source) {
        CompoundTag playerData = player.getPersistentData();
        if (playerData.getBoolean(HONORED_SPENT_LIFE_TAG) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }

        playerData.putBoolean(HONORED_SPENT_LIFE_TAG, true);
        playerData.putLong(HONORED_ACTIVE_UNTIL_TAG,
                player.level().getGameTime() + UniqueSkillBalanceConfig.INFINITY_HONORED_DURATION_TICKS.get());
        playerData.putBoolean(HONORED_OLD_NO_GRAVITY_TAG, player.isNoGravity());

        // Restores full health and fills magicules to maximum. The whole duration is applied as
        // invulnerability frames.
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(Math.max(0.0D, EnergyHelper.getMaxMagicule(player)));
        existence.markDirty();
        player.invulnerableTime = UniqueSkillBalanceConfig.INFINITY_HONORED_DURATION_TICKS.get();
        player.hurtTime = 0;

        // Lift the player off the ground; tickHonoredOne keeps them hovering
        // until the effect ends.
        player.setNoGravity(true);
        player.setDeltaMovement(0.0D, 0.055D, 0.0D);
        player.hurtMarked = true;

        // Ten mastery points per revival, against one for a blocked hit or a dodge.
        instance.addMasteryPoint(player, 10.0D);
        ModSounds.playFollowingPlayer(player, ModSounds.INFINITY_HONORED_ONE, 1.0F, 1.0F);
        message(player, "tensura_lower.skill.infinity.honored_one.triggered", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    /**
     * Active while the stored end time lies ahead; a missing key reads 0 and gives false.
     */
    public static boolean isHonoredOneActive(ServerPlayer player) {
        return player.getPersistentData().getLong(HONORED_ACTIVE_UNTIL_TAG) > player.level().getGameTime();
    }

    /**
     * Each tick while active it keeps gravity off, damps horizontal motion to 35%, lifts the
     * player at 0.045, clears fall distance and keeps at least 10 invulnerability ticks.
     */
    private static void tickHonoredOne(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long end = data.getLong(HONORED_ACTIVE_UNTIL_TAG);
        if (end <= 0L) {
            return;
        }

        long now = player.level().getGameTime();
        // On expiry the effect is ended here, which also restores the saved gravity flag.
        if (now >= end) {
            finishHonoredOne(player);
            return;
        }

        player.setNoGravity(true);
        player.setDeltaMovement(player.getDeltaMovement().x * 0.35D, 0.045D, player.getDeltaMovement().z * 0.35D);
        player.fallDistance = 0.0F;
        player.invulnerableTime = Math.max(player.invulnerableTime, 10);
        player.hurtMarked = true;
        if (player.level() instanceof ServerLevel level && now % 2L == 0L) {
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0D, player.getZ(),
                    4, 0.7D, 0.9D, 0.7D, 0.01D);
        }
    }

    /**
     * Returns early when no effect is recorded, so calling it while inactive leaves gravity
     * untouched. The spent-life flag stays set, so the revival cannot fire again this life.
     */
    public static void finishHonoredOne(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(HONORED_ACTIVE_UNTIL_TAG)) {
            return;
        }

        boolean oldNoGravity = data.getBoolean(HONORED_OLD_NO_GRAVITY_TAG);
        data.remove(HONORED_ACTIVE_UNTIL_TAG);
        data.remove(HONORED_OLD_NO_GRAVITY_TAG);
        player.setNoGravity(oldNoGravity);
        player.fallDistance = 0.0F;
    }

    private static void tickReverseCursedTechnique(ServerPlayer player) {
        // Runs once every 20 of the player's own ticks, and only while below max health.
        if (player.tickCount % 20 != 0 || player.getHealth() >= player.getMaxHealth()) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Healing requires at least 1 magicule; this method reads the amount and does not change
        // it.
        if (sanitize(existence.getMagicule()) < 1.0D) {
            return;
        }

        player.heal(UniqueSkillBalanceConfig.INFINITY_REVERSE_CURSED_HEAL_PER_SECOND.get().floatValue());
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 0.8D,
                    player.getZ(), 3, 0.35D, 0.55D, 0.35D, 0.0D);
        }
    }

    /**
     * For a new life: ends any running effect and clears the spent flag so Honored One can fire
     * again.
     */
    public static void resetForNewLife(ServerPlayer player) {
        finishHonoredOne(player);
        player.getPersistentData().remove(HONORED_SPENT_LIFE_TAG);
    }

    /**
     * Turns off the barrier and Honored One; notifyClient also tells the client Six Eyes is off.
     */
    public static void cleanup(ManasSkillInstance instance, ServerPlayer player, boolean notifyClient) {
        deactivateBarrier(instance, player);
        finishHonoredOne(player);
        if (notifyClient) {
            PacketDistributor.sendToPlayer(player, new InfinitySensePayload(false));
        }
    }

    private static void releaseStoppedProjectiles(ServerPlayer player) {
        // Searches 4 blocks beyond the barrier radius to pick up frozen entities that were pushed
        // or drifted out. It matches any entity carrying the stopped marker, not only projectiles.
        List<Entity> projectiles = player.level().getEntitiesOfClass(
                Entity.class,
                player.getBoundingBox().inflate(UniqueSkillBalanceConfig.INFINITY_BARRIER_RADIUS.get() + 4.0D),
                entity -> entity.getPersistentData().getBoolean(PROJECTILE_STOPPED_TAG));

        for (Entity projectile : projectiles) {
            CompoundTag data = projectile.getPersistentData();
            // Restores the gravity flag and the velocity saved on first contact, then removes
            // every marker so the entity can be caught fresh later.
            projectile.setNoGravity(data.getBoolean(PROJECTILE_OLD_NO_GRAVITY_TAG));
            projectile.setDeltaMovement(
                    data.getDouble(PROJECTILE_OLD_X_MOTION_TAG),
                    data.getDouble(PROJECTILE_OLD_Y_MOTION_TAG),
                    data.getDouble(PROJECTILE_OLD_Z_MOTION_TAG));
            data.remove(PROJECTILE_STOPPED_TAG);
            data.remove(PROJECTILE_OLD_NO_GRAVITY_TAG);
            data.remove(PROJECTILE_OLD_X_MOTION_TAG);
            data.remove(PROJECTILE_OLD_Y_MOTION_TAG);
            data.remove(PROJECTILE_OLD_Z_MOTION_TAG);
        }
    }

    private static void saveOriginalMotion(CompoundTag data, Vec3 motion) {
        data.putDouble(PROJECTILE_OLD_X_MOTION_TAG, motion.x);
        data.putDouble(PROJECTILE_OLD_Y_MOTION_TAG, motion.y);
        data.putDouble(PROJECTILE_OLD_Z_MOTION_TAG, motion.z);
    }

    /**
     * Excludes the owner, the owner's vehicle, dead entities and armor stands. Allies stay subject
     * to the barrier.
     */
    private static boolean isBarrierSubject(ServerPlayer owner, LivingEntity target) {
        return target != owner && target != owner.getVehicle() && target.isAlive() && !(target instanceof ArmorStand);
    }

    /**
     * Accepts only moving entities that are neither living, projectiles, items, experience orbs
     * nor effect clouds, and not the owner's vehicle. Motion with a squared length of 1e-6 or less
     * counts as still.
     */
    private static boolean isUnclassifiedMovingThreat(ServerPlayer owner, Entity entity) {
        if (entity == null || !entity.isAlive() || entity instanceof LivingEntity
                || entity instanceof Projectile || entity instanceof ItemEntity
                || entity instanceof ExperienceOrb || entity instanceof AreaEffectCloud
                || entity == owner.getVehicle()
                || entity.getDeltaMovement().lengthSqr() <= 1.0E-6D) {
            return false;
        }

        // A spatial technique is let through when its owner is an online player who is the user,
        // an ally or overwhelmingly stronger. If the owner cannot be found online, the technique
        // is still treated as a threat.
        if (entity instanceof SpatialTechniqueEntity spatial
                && spatial.getOwnerUuid() != null
                && owner.level() instanceof ServerLevel level) {
            ServerPlayer techniqueOwner = level.getServer().getPlayerList().getPlayer(spatial.getOwnerUuid());
            if (techniqueOwner != null
                    && (techniqueOwner == owner
                    || owner.isAlliedTo(techniqueOwner)
                    || hasOverwhelmingEp(owner, techniqueOwner))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flattens the look vector. When looking nearly straight up or down it falls back to +X.
     */
    private static Vec3 safeHorizontalDirection(ServerPlayer player) {
        Vec3 look = player.getViewVector(1.0F);
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        return horizontal.lengthSqr() > 1.0E-4D ? horizontal.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
    }

    /**
     * Stricter than isBarrierSubject: this check also rejects allies of the owner.
     */
    public static boolean isValidHostile(ServerPlayer owner, LivingEntity target) {
        return target != owner && target.isAlive() && !(target instanceof ArmorStand) && !owner.isAlliedTo(target);
    }

    /**
     * Projectiles without an owner count as hostile.
     */
    private static boolean isBarrierProjectile(ServerPlayer player, Projectile projectile) {
        Entity owner = projectile.getOwner();
        return owner != player
                && (owner == null || !player.isAlliedTo(owner))
                && !(owner instanceof LivingEntity living && hasOverwhelmingEp(player, living));
    }

    /**
     * Self-inflicted damage and damage from allies never counts. Damage with no entity counts
     * unless its message id is on the environmental list.
     */
    private static boolean isExternalAttack(ServerPlayer player, DamageSource source) {
        if (source == null) {
            return false;
        }
        Entity causing = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (causing == player || direct == player) {
            return false;
        }

        // Damage without a responsible entity counts as external unless it is a
        // known environmental damage type.
        Entity responsible = causing != null ? causing : direct;
        if (responsible != null) {
            return !player.isAlliedTo(responsible);
        }
        return !isEnvironmentalDamage(source.getMsgId());
    }

    /**
     * Compares against the message ids of common vanilla damage types; any id not listed,
     * including modded ones, is treated as an attack.
     */
    private static boolean isEnvironmentalDamage(String messageId) {
        return switch (messageId) {
            case "inFire", "lightningBolt", "onFire", "lava", "hotFloor", "inWall", "cramming", "drown",
                    "starve", "cactus", "fall", "flyIntoWall", "outOfWorld", "genericKill",
                    "magic", "wither", "dragonBreath", "dryout", "sweetBerryBush", "freeze",
                    "stalagmite", "outsideBorder" -> true;
            default -> false;
        };
    }

    /**
     * Checks the causing entity first, then the direct entity, then the owner of a projectile that
     * hit directly.
     */
    private static LivingEntity resolveResponsibleAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }
        if (source.getEntity() instanceof LivingEntity living) {
            return living;
        }
        if (source.getDirectEntity() instanceof LivingEntity living) {
            return living;
        }
        if (source.getDirectEntity() instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    /**
     * Example: an owner with 1000 max EP is overwhelmed by anything at 1200 or more. With an owner
     * EP of 0, every target counts as overwhelming.
     */
    private static boolean hasOverwhelmingEp(LivingEntity owner, LivingEntity other) {
        double ownerEp = sanitize(EnergyHelper.getMaxEP(owner));
        double otherEp = sanitize(EnergyHelper.getMaxEP(other));
        return otherEp >= ownerEp * 1.2D;
    }

    /**
     * Fails on a NaN, infinite or negative cost, or when current magicules fall short by more than
     * 1e-6. Example: 99.9999995 pays a cost of 100 and is clamped to 0.
     */
    private static boolean payRawMagicules(ServerPlayer player, double cost) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double current = sanitize(existence.getMagicule());
        if (!Double.isFinite(cost) || cost < 0.0D || current + 1.0E-6D < cost) {
            return false;
        }
        existence.setMagicule(Math.max(0.0D, current - cost));
        existence.markDirty();
        return true;
    }

    /**
     * Maps NaN, infinities and values of zero or below to 0, so later comparisons and products
     * stay finite.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        // The true flag sends the text to the action bar, not to chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }
}
