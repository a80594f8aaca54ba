/*
 * Implements a prepared dodge for a skill: it leaves a decoy log where the player stood and
 * teleports the player behind whoever hit them. attemptPrepare checks the player, checks the
 * cooldown, takes the magicule cost, then stores an absolute expiry game time in the skill tag and
 * starts the cooldown. When tryTrigger runs with a damage source, it spends that preparation,
 * spawns the log, searches for free space behind the attacker and moves the player there. tick
 * expires old preparations and logs, and clear removes both. Two pieces of state are shared: the
 * prepared-until value in the skill tag, and the static ACTIVE_LOGS map, which holds one log per
 * player UUID.
 */
package com.lanbetro.tensuralower.skill.nindo;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server logic for the temporary substitution log. The log is an invisible, invulnerable
 * marker armor stand that is removed after a short time.
 */
public final class NindoSubstitutionHandler {
    /**
     * Log lifetime in game ticks, which is three seconds at the normal rate of 20 ticks per
     * second.
     */
    private static final int LOG_DURATION_TICKS = 60;
    /**
     * Skill-tag key holding an absolute game time; the skill counts as prepared while the current
     * time is below it.
     */
    private static final String PREPARED_UNTIL_TAG = "TensuraLowerNindoSubstitutionPreparedUntilV1";
    private static final String LOG_TAG = "TensuraLowerNindoSubstitutionLogV1";
    private static final String LOG_OWNER_TAG = "TensuraLowerNindoSubstitutionLogOwnerV1";

    /**
     * In-memory map from owner UUID to that owner's current log; spawnLog replaces the entry, and
     * removeLog and clear delete it.
     */
    private static final Map<UUID, LogMarker> ACTIVE_LOGS = new HashMap<>();

    private NindoSubstitutionHandler() {
    }

    /**
     * The cheap checks (already prepared, cooldown) run before tryPay, so a rejected attempt costs
     * no magicules.
     */
    public static void attemptPrepare(ManasSkillInstance skill, ServerPlayer player) {
        if (skill == null || player == null || !player.isAlive() || player.isSpectator()) {
            return;
        }

        if (isPrepared(skill, player)) {
            message(player, "tensura_lower.skill.nindo.substitution.already_prepared", ChatFormatting.GRAY);
            return;
        }

        // Slot 1 is the cooldown slot this ability reads here and writes further down.
        int cooldown = NindoCooldownHelper.getCooldown(skill, 1);
        if (cooldown > 0) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.nindo.substitution.cooldown", cooldown).withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!NindoEnergyHelper.tryPay(player, UniqueSkillBalanceConfig.NINDO_SUBSTITUTION_MAGICULE_COST.get())) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.nindo.substitution.not_enough_magicules",
                    Math.round(UniqueSkillBalanceConfig.NINDO_SUBSTITUTION_MAGICULE_COST.get())
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        // For example, at game time 1000 with 100 prepared ticks, 1100 is stored, and isPrepared
        // is true through time 1099.
        skill.getOrCreateTag().putLong(PREPARED_UNTIL_TAG, player.level().getGameTime() + UniqueSkillBalanceConfig.NINDO_SUBSTITUTION_PREPARED_TICKS.get());
        NindoCooldownHelper.applyCooldown(skill, 1, skill.isMastered(player)
                ? UniqueSkillBalanceConfig.NINDO_SUBSTITUTION_MASTERED_COOLDOWN_SECONDS.get()
                : UniqueSkillBalanceConfig.NINDO_SUBSTITUTION_NORMAL_COOLDOWN_SECONDS.get());
        skill.markDirty();

        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BAMBOO_WOOD_HIT, SoundSource.PLAYERS, 0.9F, 1.35F);
        }
        message(player, "tensura_lower.skill.nindo.substitution.prepared", ChatFormatting.GOLD);
    }

    /**
     * Returns false and keeps the preparation when the skill is not prepared or the hit has no
     * usable living attacker; otherwise it spends the preparation and returns true, even if no
     * destination is found.
     */
    public static boolean tryTrigger(ManasSkillInstance skill, ServerPlayer player, DamageSource source) {
        if (!isPrepared(skill, player)) {
            return false;
        }

        LivingEntity attacker = resolveDirectAttacker(source);
        // Hits the player causes to themselves never trigger the substitution.
        if (attacker == null || attacker == player) {
            return false;
        }

        // Consume the preparation as soon as the hit is validated, even if no safe position is found.
        skill.getOrCreateTag().remove(PREPARED_UNTIL_TAG);
        skill.markDirty();

        // Outside a ServerLevel, the preparation is still spent, but no log, smoke or teleport
        // happens.
        if (!(player.level() instanceof ServerLevel level)) {
            return true;
        }

        // Captured before the teleport so the log, smoke and sound stay at the spot that was hit.
        Vec3 originalPosition = player.position();
        spawnLog(level, player, originalPosition);
        spawnSmoke(level, originalPosition, player.getBbHeight());

        Vec3 destination = findSafePositionBehind(level, player, attacker);
        if (destination != null) {
            // The first move puts the player at the destination so faceAttacker computes angles
            // from there; the second teleport then applies those angles together with the
            // position.
            player.teleportTo(destination.x, destination.y, destination.z);
            faceAttacker(player, attacker);
            player.teleportTo(level, destination.x, destination.y, destination.z, player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
            // Flags the zeroed velocity so it is sent to the client.
            player.hurtMarked = true;
            spawnSmoke(level, destination, player.getBbHeight());
        }

        level.playSound(null, originalPosition.x, originalPosition.y, originalPosition.z, ModSounds.NINDO_SUBSTITUTION, SoundSource.PLAYERS, 1.0F, 1.0F);
        message(player, "tensura_lower.skill.nindo.substitution.triggered", ChatFormatting.YELLOW);
        return true;
    }

    public static boolean isPrepared(ManasSkillInstance skill, ServerPlayer player) {
        if (skill == null || player == null) {
            return false;
        }
        // getLong gives 0 when the key is missing, so a missing tag reads as not prepared.
        long until = skill.getOrCreateTag().getLong(PREPARED_UNTIL_TAG);
        return until > player.level().getGameTime();
    }

    public static void tick(ManasSkillInstance skill, ServerPlayer player) {
        if (skill == null || player == null) {
            return;
        }

        CompoundTag tag = skill.getOrCreateTag();
        long until = tag.getLong(PREPARED_UNTIL_TAG);
        // The until > 0 guard skips players who never prepared, so their tag is not dirtied every
        // tick.
        if (until > 0L && until <= player.level().getGameTime()) {
            tag.remove(PREPARED_UNTIL_TAG);
            skill.markDirty();
        }

        LogMarker marker = ACTIVE_LOGS.get(player.getUUID());
        // A log expires only when tick runs for its owner, so its removal depends on that call.
        if (marker != null && marker.expiresAt() <= player.level().getGameTime()) {
            removeLog(player, marker);
        }
    }

    public static void clear(ManasSkillInstance skill, @Nullable ServerPlayer player) {
        if (skill != null) {
            skill.getOrCreateTag().remove(PREPARED_UNTIL_TAG);
            skill.markDirty();
        }
        if (player != null) {
            LogMarker marker = ACTIVE_LOGS.remove(player.getUUID());
            if (marker != null) {
                removeLog(player, marker);
            }
        }
    }

    @Nullable
    private static LivingEntity resolveDirectAttacker(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof LivingEntity living) {
            return living;
        }
        if (direct instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    private static void spawnLog(ServerLevel level, ServerPlayer owner, Vec3 position) {
        // Only one log per owner is kept, so any earlier log is discarded before a new one is
        // spawned.
        LogMarker oldMarker = ACTIVE_LOGS.remove(owner.getUUID());
        if (oldMarker != null) {
            removeLog(owner, oldMarker);
        }

        ArmorStand log = new ArmorStand(EntityType.ARMOR_STAND, level);
        log.setInvisible(true);
        log.setInvulnerable(true);
        log.setNoGravity(true);
        CompoundTag markerData = new CompoundTag();
        // The Marker flag is set by saving the stand to NBT, adding the flag and loading it back.
        log.saveWithoutId(markerData);
        markerData.putBoolean("Marker", true);
        log.load(markerData);
        log.setNoBasePlate(true);
        log.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Blocks.STRIPPED_OAK_LOG));
        log.setYRot(owner.getYRot());
        // Lowered 0.15 blocks below the player's feet.
        log.setPos(position.x, position.y - 0.15D, position.z);
        log.getPersistentData().putBoolean(LOG_TAG, true);
        log.getPersistentData().putUUID(LOG_OWNER_TAG, owner.getUUID());
        // If the world refuses the entity, nothing is recorded, so there is no marker to clean up
        // later.
        if (!level.addFreshEntity(log)) {
            return;
        }

        // For example, a log spawned at game time 1000 expires at 1060.
        ACTIVE_LOGS.put(owner.getUUID(), new LogMarker(log.getUUID(), level.dimension(), level.getGameTime() + LOG_DURATION_TICKS));
    }

    @Nullable
    private static Vec3 findSafePositionBehind(ServerLevel level, ServerPlayer player, LivingEntity attacker) {
        // Uses the attacker's horizontal look direction. If the attacker looks straight up or
        // down, it falls back to the attacker-to-player direction, and finally to +Z.
        Vec3 forward = new Vec3(attacker.getViewVector(1.0F).x, 0.0D, attacker.getViewVector(1.0F).z);
        if (forward.lengthSqr() < 0.000001D) {
            forward = player.position().subtract(attacker.position());
            forward = new Vec3(forward.x, 0.0D, forward.z);
        }
        if (forward.lengthSqr() < 0.000001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.normalize();
        }

        // Directions are tried in order: straight behind, then rotated 35 degrees, then 70
        // degrees. With forward (0,0,1), distance 3 and the attacker at (10,64,10), angle 0 gives
        // (10,64,7), and 35 degrees rotates forward to about (-0.574,0,0.819), giving about
        // (11.72,64,7.54).
        double[] angles = new double[]{0.0D, 35.0D, -35.0D, 70.0D, -70.0D};
        for (double angleDegrees : angles) {
            double radians = Math.toRadians(angleDegrees);
            Vec3 variant = new Vec3(
                    forward.x * Math.cos(radians) - forward.z * Math.sin(radians),
                    0.0D,
                    forward.x * Math.sin(radians) + forward.z * Math.cos(radians)
            );
            Vec3 candidate = attacker.position().subtract(variant.scale(UniqueSkillBalanceConfig.NINDO_SUBSTITUTION_TELEPORT_DISTANCE.get()));
            Vec3 safe = findSafeVertical(level, player, candidate);
            if (safe != null) {
                return safe;
            }
        }
        return null;
    }

    @Nullable
    private static Vec3 findSafeVertical(ServerLevel level, ServerPlayer player, Vec3 requested) {
        // Tries the same height, one block up, one down, then two up. Each try shifts the player's
        // current bounding box to the candidate and checks it for collisions, ignoring the player.
        for (int offset : new int[]{0, 1, -1, 2}) {
            Vec3 candidate = requested.add(0.0D, offset, 0.0D);
            if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(candidate))) {
                continue;
            }
            AABB destinationBox = player.getBoundingBox().move(candidate.subtract(player.position()));
            if (level.noCollision(player, destinationBox)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Yaw is atan2(-dx, dz), so an attacker straight along +Z gives yaw 0. Pitch is negated, so an
     * attacker above the player gives a negative pitch, which means looking up.
     */
    private static void faceAttacker(ServerPlayer player, LivingEntity attacker) {
        Vec3 difference = attacker.getEyePosition().subtract(player.getEyePosition());
        double horizontal = Math.sqrt(difference.x * difference.x + difference.z * difference.z);
        player.setYRot((float) Math.toDegrees(Math.atan2(-difference.x, difference.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(difference.y, horizontal)));
        player.setYHeadRot(player.getYRot());
    }

    private static void spawnSmoke(ServerLevel level, Vec3 position, float height) {
        // Puffs are centred near half the entity's height, and the campfire smoke sits a little
        // lower and is more concentrated.
        level.sendParticles(ParticleTypes.POOF, position.x, position.y + height * 0.52D, position.z, 28, 0.55D, 0.78D, 0.55D, 0.07D);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, position.x, position.y + height * 0.42D, position.z, 9, 0.32D, 0.52D, 0.32D, 0.018D);
    }

    /**
     * Drops the map entry, then looks the stored UUID up only in the level of the stored
     * dimension. An entity is discarded only if it carries the log tag.
     */
    private static void removeLog(ServerPlayer owner, LogMarker marker) {
        ACTIVE_LOGS.remove(owner.getUUID());
        for (ServerLevel level : owner.server.getAllLevels()) {
            if (!level.dimension().equals(marker.dimension())) {
                continue;
            }
            Entity entity = level.getEntity(marker.entityUuid());
            if (entity != null && entity.getPersistentData().getBoolean(LOG_TAG)) {
                entity.discard();
            }
        }
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        // Passing true shows the text in the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    /**
     * Stores the log entity's UUID, its dimension and the absolute game time at which it expires.
     */
    private record LogMarker(UUID entityUuid, ResourceKey<Level> dimension, long expiresAt) {
    }
}
