/*
 * Runs the Boost skill's Dragon Shot on the server as an attack that charges while held and fires
 * on release. beginDragonShot checks mastery, the Dragon Shot cooldown in slot 2 and an active
 * attack transfer, then sets a charging flag in the skill instance's tag. holdDragonShot runs on
 * each held tick to slow the caster, start the charge sound once and emit particles.
 * releaseDragonShot clears the flag and, if enough ticks were held and the Magicules are paid,
 * fires. Firing damages living entities within a radius of a straight segment, may destroy blocks
 * along it, spawns a beam entity with effects, then consumes the transfer and starts the cooldown.
 */
package com.lanbetro.tensuralower.skill.boost;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.entity.DragonShotBeamEntity;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class BoostCombatHandler {
    /**
     * Set while a charge is in progress. holdDragonShot and releaseDragonShot act only while it is
     * present, and cancelDragonShotCharge removes it.
     */
    private static final String CHARGING_TAG = "TensuraLowerBoostDragonShotChargingV2";
    /**
     * Marks that the charge sound has started, so it plays once per charge and
     * cancelDragonShotCharge knows it must send a stop packet.
     */
    private static final String CHARGE_SOUND_TAG = "TensuraLowerBoostDragonShotChargeSoundV3";

    /**
     * Bright red dust for the charge cloud and the muzzle burst; the second constructor argument
     * is the particle scale.
     */
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(1.00F, 0.01F, 0.02F), 1.65F);
    /**
     * Darker, larger red dust used only for the impact cloud at the beam's end.
     */
    private static final DustParticleOptions DARK_RED_DUST =
            new DustParticleOptions(new Vector3f(0.30F, 0.00F, 0.015F), 1.85F);
    /**
     * Smaller green dust drawn as an inner core at the charge point and at the muzzle.
     */
    private static final DustParticleOptions GREEN_CORE =
            new DustParticleOptions(new Vector3f(0.08F, 1.00F, 0.20F), 1.20F);

    private BoostCombatHandler() {
    }

    /**
     * Starts a charge only when the skill is mastered, cooldown slot 2 is free and an attack
     * transfer is active, and reports the first failing check on the action bar. ensure runs first
     * so that slot 2 exists before onCoolDown reads it.
     */
    public static void beginDragonShot(ManasSkillInstance instance, ServerPlayer player) {
        BoostCooldownHelper.ensure(instance);
        if (!instance.isMastered(player)) {
            message(player, "tensura_lower.skill.boost.dragon_shot.requires_mastery", ChatFormatting.RED);
            return;
        }
        if (instance.onCoolDown(2)) {
            message(player, "tensura_lower.skill.boost.cooldown", ChatFormatting.RED, instance.getCoolDown(2));
            return;
        }
        if (!BoostStateHandler.hasAttackTransfer(instance, player)) {
            message(player, "tensura_lower.skill.boost.dragon_shot.requires_transfer", ChatFormatting.RED);
            return;
        }

        // The sound flag is cleared before charging is set, so the charge sound plays again for
        // this new charge.
        instance.getOrCreateTag().remove(CHARGE_SOUND_TAG);
        instance.getOrCreateTag().putBoolean(CHARGING_TAG, true);
        markDirty(instance, player);
        message(player, "tensura_lower.skill.boost.dragon_shot.charging", ChatFormatting.DARK_RED);
    }

    /**
     * Returns true to keep charging. If any check fails mid-charge (flag gone, mastery lost,
     * transfer ended, cooldown started), it cancels the charge and returns false.
     */
    public static boolean holdDragonShot(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        if (!isCharging(instance) || !instance.isMastered(player)
                || !BoostStateHandler.hasAttackTransfer(instance, player)
                || instance.onCoolDown(2)) {
            cancelDragonShotCharge(instance, player);
            return false;
        }

        // Slow the caster's horizontal movement while charging.
        Vec3 motion = player.getDeltaMovement();
        // Keeps 18% of horizontal speed, so 0.5 blocks per tick becomes 0.09; vertical motion is
        // untouched, so jumping and falling work as usual.
        player.setDeltaMovement(motion.x * 0.18, motion.y, motion.z * 0.18);
        player.hasImpulse = true;
        // hurtMarked makes the server send the changed velocity to the client, which would
        // otherwise keep predicting the old motion.
        player.hurtMarked = true;

        // Play the charge sound once, starting from the second held tick.
        if (heldTicks >= 2 && !instance.getOrCreateTag().getBoolean(CHARGE_SOUND_TAG)) {
            // The flag is set before the sound plays, so later ticks skip this block until the
            // charge ends.
            instance.getOrCreateTag().putBoolean(CHARGE_SOUND_TAG, true);
            markDirty(instance, player);
            ModSounds.playFollowingPlayer(
                    player,
                    ModSounds.BOOST_DRAGON_SHOT_CHARGE,
                    1.35F,
                    1.0F
            );
        }

        // heldTicks & 3 is zero on every fourth tick (0, 4, 8, ...), so particles are sent once
        // per four ticks.
        if ((heldTicks & 3) == 0) {
            emitChargeParticles(player.serverLevel(), player, heldTicks);
        }
        return true;
    }

    /**
     * Fires only if a charge was in progress, the hold reached the configured tick count, the
     * earlier checks still pass and the Magicule cost is paid. On every other path it returns with
     * the charge already cleared.
     */
    public static void releaseDragonShot(
            ManasSkillInstance instance,
            ServerPlayer player,
            int heldTicks
    ) {
        // Read before cancelling, because cancelDragonShotCharge removes the flag this depends on.
        boolean wasCharging = isCharging(instance);
        // Cancelling first clears the flags and stops the sound on every return path below.
        cancelDragonShotCharge(instance, player);
        if (!wasCharging) {
            return;
        }

        // At least one tick is required, so a zero or negative config value cannot allow firing
        // without a hold.
        int requiredTicks = Math.max(
                1,
                UniqueSkillsConfig.BOOST_DRAGON_SHOT_CHARGE_TICKS.get()
        );
        if (heldTicks < requiredTicks) {
            message(player, "tensura_lower.skill.boost.dragon_shot.interrupted", ChatFormatting.GRAY);
            return;
        }
        // These checks repeat without a message because the state may have changed since the last
        // held tick.
        if (!instance.isMastered(player)
                || instance.onCoolDown(2)
                || !BoostStateHandler.hasAttackTransfer(instance, player)) {
            return;
        }
        // Payment comes after all other checks, so Magicules are spent only when the shot will
        // fire.
        if (!BoostEnergyHelper.tryPayPercent(
                player,
                UniqueSkillsConfig.BOOST_DRAGON_SHOT_MAGICULE_COST_PERCENT.get()
        )) {
            message(player, "tensura_lower.skill.boost.not_enough_magicules", ChatFormatting.RED);
            return;
        }

        // The levels and multiplier are read here because fireDragonShot clears the transfer after
        // using them.
        int transferredLevels = BoostStateHandler.getAttackTransferLevels(instance, player);
        double multiplier = BoostStateHandler.getDragonTransferMultiplier(instance, player);
        fireDragonShot(instance, player, transferredLevels, multiplier);
    }

    /**
     * Removes both flags if either is set, and stops the charge sound for a player owner if it had
     * started. Storage is marked changed only when something was removed; a null instance is
     * ignored.
     */
    public static void cancelDragonShotCharge(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null) {
            return;
        }
        boolean charging = instance.getOrCreateTag().getBoolean(CHARGING_TAG);
        boolean soundPlaying = instance.getOrCreateTag().getBoolean(CHARGE_SOUND_TAG);
        if (charging || soundPlaying) {
            instance.getOrCreateTag().remove(CHARGING_TAG);
            instance.getOrCreateTag().remove(CHARGE_SOUND_TAG);
            if (soundPlaying && owner instanceof ServerPlayer player) {
                stopChargeSound(player);
            }
            markDirty(instance, owner);
        }
    }

    /**
     * The stop packet goes to every player in the caster's level because the charge sound follows
     * the caster and nearby players may hear it. It targets the sound by id in the PLAYERS source.
     */
    private static void stopChargeSound(ServerPlayer chargingPlayer) {
        ClientboundStopSoundPacket packet = new ClientboundStopSoundPacket(
                ModSounds.BOOST_DRAGON_SHOT_CHARGE_ID,
                SoundSource.PLAYERS
        );
        for (ServerPlayer listener : chargingPlayer.serverLevel().players()) {
            listener.connection.send(packet);
        }
    }

    /**
     * Works out the beam segment and radius, damages entities along it, may remove blocks, then
     * plays effects and resets the skill state. The caller has already run every check and paid
     * the cost.
     */
    private static void fireDragonShot(
            ManasSkillInstance instance,
            ServerPlayer player,
            int transferredLevels,
            double multiplier
    ) {
        ServerLevel level = player.serverLevel();
        Vec3 direction = player.getLookAngle().normalize();
        // The cross product with world up gives a horizontal side vector. When looking straight up
        // or down it is near zero, so the X axis is used instead.
        Vec3 right = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.0001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }

        // Start the beam slightly ahead of, beside and below the player's eyes.
        Vec3 start = player.getEyePosition()
                .add(direction.scale(0.38D))
                .subtract(right.scale(0.34D))
                .add(0.0, -0.43D, 0.0);
        Vec3 desiredEnd = start.add(direction.scale(
                UniqueSkillsConfig.BOOST_DRAGON_SHOT_RANGE.get()
        ));
        boolean terrainDamage = canDamageTerrain(level);
        // With terrain damage on, the beam runs its full configured range through blocks;
        // otherwise it stops at the first solid block it hits.
        Vec3 end = terrainDamage ? desiredEnd : clippedEnd(level, player, start, desiredEnd);

        // The radius is the base plus a capped per-level bonus. With, say, a base of 1.5, 0.1 per
        // level and a 1.0 cap, 6 levels give 2.1 and 20 levels give 2.5.
        double radius = UniqueSkillsConfig.BOOST_DRAGON_SHOT_BASE_RADIUS.get()
                + Math.min(
                UniqueSkillsConfig.BOOST_DRAGON_SHOT_MAXIMUM_BONUS_RADIUS.get(),
                transferredLevels * UniqueSkillsConfig.BOOST_DRAGON_SHOT_RADIUS_PER_LEVEL.get()
        );

        // The inflated box is only a coarse search. The filter then keeps entities whose center is
        // within the radius of the segment, widened by half the entity's width so large mobs are
        // hit at their edges.
        AABB search = new AABB(start, end).inflate(radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(
                LivingEntity.class,
                search,
                candidate -> validTarget(player, candidate)
                        && distanceToSegment(
                        candidate.getBoundingBox().getCenter(),
                        start,
                        end
                ) <= radius + candidate.getBbWidth() * 0.5
        );

        // Attack damage is floored at 1, so the multiplier still adds damage when the attribute is
        // zero.
        double weaponDamage = Math.max(1.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        double configuredDamage = UniqueSkillsConfig.BOOST_DRAGON_SHOT_BASE_DAMAGE.get()
                + weaponDamage * multiplier;
        // Clamping keeps damage between 0 and Float.MAX_VALUE, so a negative config total deals
        // nothing and a huge double does not become infinity when cast.
        float damage = (float) Math.min(Float.MAX_VALUE, Math.max(0.0D, configuredDamage));
        int hits = 0;
        for (LivingEntity target : targets) {
            // Invulnerability frames are cleared so a recent hit cannot absorb the shot. If hurt
            // fails, the old value is restored and the target keeps its prior protection.
            int oldInvulnerableTime = target.invulnerableTime;
            target.invulnerableTime = 0;
            if (target.hurt(BoostDamageSources.dragonShot(level, player), damage)) {
                hits++;
            } else {
                target.invulnerableTime = oldInvulnerableTime;
            }
        }

        int blocksDestroyed = terrainDamage
                ? vaporizeBeamPath(level, player, start, end, radius)
                : 0;

        // Beam width is 58% of the radius, kept within 0.62 to 1.75: radius 2 gives 1.16 and
        // radius 4 gives 1.75.
        float visualWidth = (float) Math.clamp(radius * 0.58, 0.62D, 1.75D);
        level.addFreshEntity(DragonShotBeamEntity.create(
                level,
                start,
                end,
                visualWidth,
                18
        ));
        emitBeam(level, start, end, radius, transferredLevels);

        // Fire volume grows by 0.06 per transferred level up to 4.0, so 20 levels give 2.85.
        ModSounds.playFollowingPlayer(
                player,
                ModSounds.BOOST_DRAGON_SHOT_FIRE,
                Math.min(4.0F, 1.65F + transferredLevels * 0.06F),
                1.0F
        );
        // The null player lets every nearby client hear the explosion at the beam end, the caster
        // included. Its volume reaches the 4.0 cap at 32 levels.
        level.playSound(
                null,
                BlockPos.containing(end),
                (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                Math.min(4.0F, 1.50F + transferredLevels * 0.08F),
                0.72F
        );

        // The transfer and accumulated boost are spent only after their levels and multiplier were
        // used above.
        BoostStateHandler.clearAttackTransfer(instance, player);
        BoostStateHandler.clearAccumulated(instance, player);
        BoostCooldownHelper.apply(
                instance,
                2,
                UniqueSkillsConfig.BOOST_DRAGON_SHOT_COOLDOWN_SECONDS.get()
        );
        instance.addMasteryPoint(player, UniqueSkillsConfig.BOOST_DRAGON_SHOT_MASTERY_POINTS.get());
        markDirty(instance, player);

        message(player, "tensura_lower.skill.boost.dragon_shot.fired",
                ChatFormatting.DARK_RED, transferredLevels, hits, blocksDestroyed);
    }

    /**
     * Traces from start toward the desired end against block collision shapes, ignoring fluids.
     * Returns the hit point, or the desired end on a miss.
     */
    private static Vec3 clippedEnd(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 desiredEnd) {
        BlockHitResult blockHit = level.clip(new ClipContext(
                start,
                desiredEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        return blockHit.getType() == HitResult.Type.MISS ? desiredEnd : blockHit.getLocation();
    }

    /**
     * Excludes the caster, dead or spectating entities, armor stands and allies. Players are
     * further filtered by the caster's own permission to harm them.
     */
    private static boolean validTarget(ServerPlayer owner, LivingEntity target) {
        if (target == owner || !target.isAlive() || target.isSpectator()
                || target instanceof ArmorStand || owner.isAlliedTo(target)) {
            return false;
        }
        return !(target instanceof Player player) || owner.canHarmPlayer(player);
    }

    /**
     * Clamps the point's projection onto the line to the segment. For start (0,0,0), end (10,0,0)
     * and point (12,3,0), the projection is 1.2, clamped to 1, so the distance to (10,0,0) is
     * about 3.61. A near-zero segment falls back to the distance from start.
     */
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared <= 0.000001) {
            return point.distanceTo(start);
        }
        double projection = point.subtract(start).dot(segment) / lengthSquared;
        projection = Math.max(0.0, Math.min(1.0, projection));
        return point.distanceTo(start.add(segment.scale(projection)));
    }

    /**
     * Block damage needs the config switch, the mobGriefing game rule and a positive block limit.
     */
    private static boolean canDamageTerrain(ServerLevel level) {
        return UniqueSkillsConfig.BOOST_DRAGON_SHOT_BLOCK_DAMAGE.get()
                && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && UniqueSkillsConfig.BOOST_DRAGON_SHOT_MAX_BLOCKS.get() > 0;
    }

    /**
     * Walks the segment in steps of at most 0.75 blocks and removes breakable blocks in a sphere
     * of the beam radius around each sample. It stops once the block limit is reached and returns
     * the number removed.
     */
    private static int vaporizeBeamPath(
            ServerLevel level,
            ServerPlayer player,
            Vec3 start,
            Vec3 end,
            double radius
    ) {
        int limit = UniqueSkillsConfig.BOOST_DRAGON_SHOT_MAX_BLOCKS.get();
        // The ceiling of the radius bounds the cube scanned around each sample; the sphere test
        // below trims its corners.
        int blockRadius = Math.max(1, (int) Math.ceil(radius));
        double maxHardness = UniqueSkillsConfig.BOOST_DRAGON_SHOT_MAX_BREAK_HARDNESS.get();
        Vec3 delta = end.subtract(start);
        // A 30-block beam gives 40 samples, which check 41 points including both ends.
        int samples = Math.max(1, (int) Math.ceil(delta.length() / 0.75));
        Set<BlockPos> visited = new HashSet<>();
        int destroyed = 0;

        for (int index = 0; index <= samples && destroyed < limit; index++) {
            Vec3 point = start.add(delta.scale((double) index / samples));
            BlockPos center = BlockPos.containing(point);
            for (BlockPos cursor : BlockPos.betweenClosed(
                    center.offset(-blockRadius, -blockRadius, -blockRadius),
                    center.offset(blockRadius, blockRadius, blockRadius)
            )) {
                // Distance is measured between block positions, so a block is kept when its offset
                // from the sample's block is within the radius.
                if (destroyed >= limit || cursor.distSqr(center) > radius * radius) {
                    continue;
                }
                // betweenClosed reuses one mutable position, so a copy is needed before it is
                // stored in the visited set.
                BlockPos pos = cursor.immutable();
                // visited stops overlapping spheres from testing the same block twice. Positions
                // outside the world border, or ones the player may not modify, are skipped.
                if (!visited.add(pos)
                        || !level.getWorldBorder().isWithinBounds(pos)
                        || !level.mayInteract(player, pos)) {
                    continue;
                }

                BlockState state = level.getBlockState(pos);
                float hardness = state.getDestroySpeed(level, pos);
                // Air, blocks with block entities, wither-immune blocks, unbreakable blocks
                // (negative hardness) and blocks harder than the configured maximum are left in
                // place.
                if (state.isAir()
                        || level.getBlockEntity(pos) != null
                        || state.is(BlockTags.WITHER_IMMUNE)
                        || hardness < 0.0F
                        || hardness > maxHardness) {
                    continue;
                }
                // Blocks are destroyed without dropping items.
                if (level.destroyBlock(pos, false, player)) {
                    destroyed++;
                }
            }
        }
        return destroyed;
    }

    /**
     * Particle count and spread grow with charge progress, which is the held fraction of the
     * configured charge time, capped at 1.
     */
    private static void emitChargeParticles(ServerLevel level, ServerPlayer player, int heldTicks) {
        double progress = Math.clamp(
                (double) heldTicks / Math.max(1, UniqueSkillsConfig.BOOST_DRAGON_SHOT_CHARGE_TICKS.get()),
                0.0,
                1.0
        );
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.0001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        Vec3 chargePoint = player.getEyePosition()
                .add(look.scale(0.42D))
                .subtract(right.scale(0.32D))
                .add(0.0D, -0.50D, 0.0D);
        // The red count is 5 plus up to 10, so halfway through a charge gives 10 particles with a
        // spread of 0.24.
        level.sendParticles(RED_DUST,
                chargePoint.x, chargePoint.y, chargePoint.z,
                5 + (int) Math.round(progress * 10), 0.16 + progress * 0.16,
                0.16 + progress * 0.16, 0.16 + progress * 0.16, 0.025);
        level.sendParticles(GREEN_CORE,
                chargePoint.x, chargePoint.y, chargePoint.z,
                2 + (int) Math.round(progress * 4), 0.08, 0.08, 0.08, 0.010);
    }

    /**
     * Particle amounts grow with transferred levels up to fixed caps, and spreads grow with the
     * radius.
     */
    private static void emitBeam(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            double radius,
            int transferredLevels
    ) {
        // Dust burst at the muzzle, then dust, explosion and flash at the impact point.
        level.sendParticles(RED_DUST,
                start.x, start.y, start.z, 26 + Math.min(30, transferredLevels * 2),
                radius * 0.34, radius * 0.34, radius * 0.34, 0.080);
        level.sendParticles(GREEN_CORE,
                start.x, start.y, start.z, 8,
                radius * 0.12, radius * 0.12, radius * 0.12, 0.025);
        // With 12 levels, this gives 76 dark red particles and, by integer division, 3 explosion
        // emitters.
        level.sendParticles(DARK_RED_DUST,
                end.x, end.y, end.z, 40 + Math.min(50, transferredLevels * 3),
                radius * 0.65, radius * 0.65, radius * 0.65, 0.120);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                end.x, end.y, end.z, 1 + Math.min(3, transferredLevels / 5),
                radius * 0.35, radius * 0.35, radius * 0.35, 0.0);
        level.sendParticles(ParticleTypes.FLASH,
                end.x, end.y, end.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Null-safe read of the charging flag, for callers that need to know whether a Dragon Shot
     * charge is running.
     */
    public static boolean isCharging(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(CHARGING_TAG);
    }

    /**
     * Flags the instance as changed and, when an owner is given, that owner's whole skill storage
     * too.
     */
    private static void markDirty(ManasSkillInstance instance, LivingEntity owner) {
        instance.markDirty();
        if (owner != null) {
            SkillAPI.getSkillsFrom(owner).markDirty();
        }
    }

    private static void message(
            ServerPlayer player,
            String key,
            ChatFormatting color,
            Object... arguments
    ) {
        // The true argument shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable(key, arguments).withStyle(color), true);
    }
}
