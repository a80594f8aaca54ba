/*
 * Runs two server-side moves from one skill: an instant Rasengan that teleports the player along
 * their look and strikes the nearest valid enemy under the reticle, and a charged Rasen Shuriken
 * projectile that detonates into a pulsing damage area. Charge state and a per-tick stamp live in
 * the skill instance's tag. The in-flight projectile and the residual area live in static maps
 * keyed by the owner's UUID. tick must be called every game tick, both for the charge to launch
 * and for the area to pulse, and clearAll drops all of this state. During each area hit a
 * ThreadLocal exposes the damage source and amount, so damage-event listeners can recognise that
 * hit and cap it.
 */
package com.lanbetro.tensuralower.skill.nindo;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Resolves the behavior owned by the Ninjutsu Rasengan and the separate mastery-gated Rasen Shuriken.
 *
 * <p>A Rasengan cast resolves a lunge and, when a live target is under the reticle, a severance strike.
 * Rasen Shuriken charges from the same skill only after mastery and keeps its own charge, projectile,
 * cooldown, and residual-area state.</p>
 */
public final class NindoRasenganHandler {
    /**
     * Each candidate's bounding box grows by this many blocks on every side before the aim ray is
     * clipped against it, so aim slightly off a target's edge still counts as a hit.
     */
    private static final double TARGET_BOX_INFLATION = 0.35D;
    /**
     * Stored in the skill instance tag; clearCharge always removes this flag and the end tick
     * together.
     */
    private static final String CHARGING_TAG = "TensuraLowerNindoRasenShurikenChargingV1";
    private static final String CHARGE_END_TICK_TAG = "TensuraLowerNindoRasenShurikenChargeEndV1";
    /**
     * Game time of the last tick call that did work, compared in tick so that repeat calls within
     * one game tick return early.
     */
    private static final String LAST_HANDLER_TICK_TAG = "TensuraLowerNindoRasenganLastHandlerTickV1";
    /**
     * RGB components in the 0 to 1 range with a particle scale of 1.2, used for every trail, burst
     * and field particle.
     */
    private static final DustParticleOptions BLUE_CHAKRA =
            new DustParticleOptions(new Vector3f(0.18F, 0.7F, 1F), 1.2F);
    /**
     * Lighter, smaller dust layered over BLUE_CHAKRA in the charge and flight effects.
     */
    private static final DustParticleOptions PALE_CHAKRA =
            new DustParticleOptions(new Vector3f(0.78F, 0.94F, 1F), 1.0F);
    /** Keyed by player because each character may hold one residual field at a time. */
    private static final Map<UUID, RasenField> ACTIVE_FIELDS = new HashMap<>();
    /** Tracks each player's in-flight projectile so it can be discarded on cleanup. */
    private static final Map<UUID, UUID> ACTIVE_PROJECTILES = new HashMap<>();
    /** Damage source and cap of the Rasen Shuriken area hit currently being applied on this thread. */
    private static final ThreadLocal<RasenDamageContext> ACTIVE_RASEN_DAMAGE = new ThreadLocal<>();

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private NindoRasenganHandler() {
    }

    /** Executes one Rasengan cast: a lunge along the look direction and a strike on the target, if any. */
    public static void attemptRasengan(ManasSkillInstance instance, ServerPlayer player) {
        // The pattern binds level only for a server level, so a client-side call returns before
        // any cost or cooldown.
        if (instance == null || player == null || !player.isAlive() || player.isSpectator()
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Cooldown index 2 is also the index passed to applyCooldown at the end of this method, so
        // the two calls must agree.
        int cooldown = NindoCooldownHelper.getCooldown(instance, 2);
        if (cooldown > 0) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.nindo.rasengan.cooldown", cooldown).withStyle(ChatFormatting.RED), true);
            return;
        }
        // tryPay takes the cost before any target is searched, so a missed lunge still costs
        // magicules, while a failed payment returns with no cooldown applied.
        if (!NindoEnergyHelper.tryPay(player, UniqueSkillBalanceConfig.RASENGAN_MAGICULE_COST.get())) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.nindo.rasengan.not_enough_magicules",
                    Math.round(UniqueSkillBalanceConfig.RASENGAN_MAGICULE_COST.get())).withStyle(ChatFormatting.RED), true);
            return;
        }

        // The target is chosen from the pre-lunge eye position, and the trail is drawn from start
        // before the teleport changes player.position().
        Optional<LivingEntity> target = findLookTarget(player);
        Vec3 start = player.position();
        Vec3 destination = resolveLungeDestination(level, player, target.orElse(null));
        playRasenganTrail(level, player, start, destination);
        movePlayer(player, destination);

        // Stays false both when no target was found and when the target's hurt call rejected the
        // damage.
        boolean hit = false;
        if (target.isPresent()) {
            hit = strikeRasengan(instance, level, player, target.get());
        }

        int fullCooldown = instance.isMastered(player)
                ? UniqueSkillBalanceConfig.RASENGAN_MASTERED_COOLDOWN_SECONDS.get()
                : UniqueSkillBalanceConfig.RASENGAN_NORMAL_COOLDOWN_SECONDS.get();
        // A cast with no target gets half the cooldown, never below 1; for example a full cooldown
        // of 9 gives 9 / 2 = 4 on a miss, and a full cooldown of 1 gives max(1, 0) = 1.
        int appliedCooldown = target.isPresent() ? fullCooldown : Math.max(1, fullCooldown / 2);
        NindoCooldownHelper.applyCooldown(instance, 2, appliedCooldown);
        // Three outcomes: target and damage dealt shows hit, target but damage rejected shows
        // blocked, no target shows missed; the colour depends only on whether a target existed.
        message(player, target.isPresent()
                        ? (hit ? "tensura_lower.skill.nindo.rasengan.hit"
                        : "tensura_lower.skill.nindo.rasengan.blocked")
                        : "tensura_lower.skill.nindo.rasengan.missed",
                target.isPresent() ? ChatFormatting.AQUA : ChatFormatting.GRAY);
    }

    /**
     * Opens the mastery-gated charge. The projectile is launched by {@link #tick} once the charge
     * end tick is reached.
     */
    public static void beginRasenShuriken(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || !player.isAlive() || player.isSpectator()) {
            return;
        }
        if (!instance.isMastered(player)) {
            message(player, "tensura_lower.skill.nindo.rasen_shuriken.mastery_required", ChatFormatting.RED);
            return;
        }
        // Checked before the cooldown so that pressing again mid-charge only reports the ongoing
        // charge.
        if (isCharging(instance)) {
            message(player, "tensura_lower.skill.nindo.rasen_shuriken.already_charging", ChatFormatting.GRAY);
            return;
        }
        // Index 3 is the cooldown used for every Rasen Shuriken outcome, both interrupted and
        // launched.
        int cooldown = NindoCooldownHelper.getCooldown(instance, 3);
        if (cooldown > 0) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.nindo.rasen_shuriken.cooldown", cooldown).withStyle(ChatFormatting.RED), true);
            return;
        }
        // canPay only checks the balance; the cost is taken in launchRasenShuriken, so magicules
        // spent during the charge can still make the launch fail.
        if (!NindoEnergyHelper.canPay(player, UniqueSkillBalanceConfig.RASEN_SHURIKEN_MAGICULE_COST.get())) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.nindo.rasen_shuriken.not_enough_magicules",
                    Math.round(UniqueSkillBalanceConfig.RASEN_SHURIKEN_MAGICULE_COST.get()))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(CHARGING_TAG, true);
        // Example: a charge begun at game time 1000 with 40 charge ticks launches on the first
        // tick call at or after time 1040.
        tag.putLong(CHARGE_END_TICK_TAG, player.level().getGameTime()
                + UniqueSkillBalanceConfig.RASEN_SHURIKEN_CHARGE_TICKS.get());
        // Marks the instance changed after its tag has been edited.
        instance.markDirty();
        message(player, "tensura_lower.skill.nindo.rasen_shuriken.charging", ChatFormatting.AQUA);
    }

    /**
     * Advances the charge and the residual field. Runs at most once per game tick; repeated calls
     * in the same tick are ignored.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long gameTime = player.level().getGameTime();
        // Any later call with the same game time exits here, so calling tick from several hooks
        // cannot double the charge effects or the area pulses.
        if (tag.getLong(LAST_HANDLER_TICK_TAG) == gameTime) {
            return;
        }
        // Stamped before any work, so a call that re-enters during this tick also exits early.
        tag.putLong(LAST_HANDLER_TICK_TAG, gameTime);

        if (isCharging(instance)) {
            // Death, spectator mode or loss of mastery mid-charge cancels the charge with a
            // message and applies the interrupted cooldown.
            if (!player.isAlive() || player.isSpectator() || !instance.isMastered(player)) {
                interruptRasenShuriken(instance, player, true);
            } else {
                spawnChargeEffects(player);
                // launchRasenShuriken clears the charge on every path, so the next tick does not
                // launch a second time.
                if (gameTime >= tag.getLong(CHARGE_END_TICK_TAG)) {
                    launchRasenShuriken(instance, player);
                }
            }
        }
        // Runs even when nothing is charging, because a field outlives the charge that created it.
        tickRasenField(player);
    }

    public static boolean isCharging(ManasSkillInstance instance) {
        // A null instance reads as not charging, and reading creates the tag when it is absent.
        return instance != null && instance.getOrCreateTag().getBoolean(CHARGING_TAG);
    }

    /** True while Rasen Shuriken area damage is being applied with exactly this source. */
    public static boolean isApplyingRasenShurikenDamage(DamageSource source) {
        RasenDamageContext context = ACTIVE_RASEN_DAMAGE.get();
        // Compares by reference with the source object built in damageArea, so another severance
        // source from the same owner does not match.
        return context != null && context.source() == source;
    }

    /** Caps Rasen Shuriken area damage at the amount it was dealt with. */
    public static void capRasenShurikenDamage(LivingIncomingDamageEvent event) {
        RasenDamageContext context = ACTIVE_RASEN_DAMAGE.get();
        // Outside an area hit, or for any other source object, the event is left untouched.
        if (context == null || context.source() != event.getSource()) {
            return;
        }
        // Lowers only amounts above the dealt value; for example damage dealt as 8 and raised to
        // 12 by another listener comes back as 8, and 5 stays 5.
        event.setAmount(Math.min(event.getAmount(), context.maximumDamage()));
    }

    /** Cancels a pending Rasen Shuriken charge and applies the interrupted cooldown. */
    public static void interruptRasenShuriken(ManasSkillInstance instance, @Nullable ServerPlayer player,
                                              boolean notify) {
        // Returns when nothing is charging, so an interrupt cannot add the interrupted cooldown
        // twice.
        if (!isCharging(instance)) {
            return;
        }
        clearCharge(instance);
        NindoCooldownHelper.applyCooldown(instance, 3,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_INTERRUPTED_COOLDOWN_SECONDS.get());
        // The launch path passes false because it sends its own lost-magicules message.
        if (notify && player != null) {
            message(player, "tensura_lower.skill.nindo.rasen_shuriken.interrupted", ChatFormatting.RED);
        }
    }

    /** Removes every Rasengan state associated with one player. */
    public static void clearAll(ManasSkillInstance instance, @Nullable ServerPlayer player) {
        if (instance != null) {
            // The tick stamp is removed too, so a tick call later in the same game time does real
            // work again.
            clearCharge(instance);
            instance.getOrCreateTag().remove(LAST_HANDLER_TICK_TAG);
        }
        if (player != null) {
            // The field and the projectile are keyed by the player's UUID, so they can only be
            // dropped when a player is given.
            ACTIVE_FIELDS.remove(player.getUUID());
            removeActiveProjectile(player);
        }
    }

    private static void launchRasenShuriken(ManasSkillInstance instance, ServerPlayer player) {
        // A non-server level cannot spawn the projectile, so the charge ends as interrupted.
        if (!(player.level() instanceof ServerLevel level)) {
            interruptRasenShuriken(instance, player, true);
            return;
        }
        // When payment fails the charge is cancelled without its own message and the interrupted
        // cooldown still applies.
        if (!NindoEnergyHelper.tryPay(player, UniqueSkillBalanceConfig.RASEN_SHURIKEN_MAGICULE_COST.get())) {
            interruptRasenShuriken(instance, player, false);
            message(player, "tensura_lower.skill.nindo.rasen_shuriken.lost_magicules", ChatFormatting.RED);
            return;
        }
        // Cleared before spawning so that no later tick sees the charge and launches again.
        clearCharge(instance);

        Vec3 direction = normalizedLook(player);
        // Spawns 0.85 blocks ahead of the eyes and 0.18 below them, so the projectile starts just
        // in front of the player.
        Vec3 muzzle = player.getEyePosition().add(direction.scale(0.85D)).add(0.0D, -0.18D, 0.0D);
        RasenShurikenProjectile projectile = new RasenShurikenProjectile(level, player);
        projectile.setItem(new ItemStack(Items.NETHER_STAR));
        projectile.setPos(muzzle);
        // Zero inaccuracy makes the flight follow the look direction exactly, and the projectile
        // has no gravity, so it travels in a straight line.
        projectile.shoot(direction.x, direction.y, direction.z,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_PROJECTILE_SPEED.get().floatValue(), 0.0F);
        // Recorded only when the level accepts the entity; a newer launch by the same player
        // replaces the earlier entry.
        if (level.addFreshEntity(projectile)) {
            ACTIVE_PROJECTILES.put(player.getUUID(), projectile.getUUID());
        }
        level.sendParticles(BLUE_CHAKRA, muzzle.x, muzzle.y, muzzle.z, 32, 0.42D, 0.42D, 0.42D, 0.06D);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.TRIDENT_THUNDER,
                SoundSource.PLAYERS, 1.0F, 1.55F);
        // The full cooldown starts at launch, not at impact.
        NindoCooldownHelper.applyCooldown(instance, 3,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_COOLDOWN_SECONDS.get());
        message(player, "tensura_lower.skill.nindo.rasen_shuriken.launched", ChatFormatting.AQUA);
    }

    private static boolean strikeRasengan(ManasSkillInstance instance, ServerLevel level, ServerPlayer player,
                                          LivingEntity target) {
        double stableEp = NindoEnergyHelper.getStableEp(player);
        // Damage rises linearly with EP and is clamped between base and maximum. Example: EP 5000
        // with maximum EP 10000 gives strength 0.5; with base 10 and scaling 20 that is 20, cut to
        // 18 if the maximum damage is 18.
        double strength = Math.min(1D, stableEp / UniqueSkillBalanceConfig.RASENGAN_MAXIMUM_EP.get());
        double scaledDamage = UniqueSkillBalanceConfig.RASENGAN_BASE_DAMAGE.get()
                + UniqueSkillBalanceConfig.RASENGAN_SCALING_DAMAGE.get() * strength;
        float damage = (float) Math.min(UniqueSkillBalanceConfig.RASENGAN_MAXIMUM_DAMAGE.get(),
                Math.max(UniqueSkillBalanceConfig.RASENGAN_BASE_DAMAGE.get(), scaledDamage));
        // Invulnerability is cleared so that the strike lands even just after another hit, and it
        // is restored when hurt returns false so that a rejected strike leaves the old window in
        // place.
        int previousInvulnerableTime = target.invulnerableTime;
        target.invulnerableTime = 0;
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SEVERANCE, player);
        boolean damaged = target.hurt(source, damage);
        if (!damaged) {
            target.invulnerableTime = previousInvulnerableTime;
            return false;
        }

        // Knockback is horizontal, away from the player; when the two stand at the same X and Z,
        // +Z is used instead of normalizing a zero vector.
        Vec3 knockback = new Vec3(target.getX() - player.getX(), 0.0D, target.getZ() - player.getZ());
        if (knockback.lengthSqr() < 1.0E-6D) {
            knockback = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            knockback = knockback.normalize();
        }
        // 2.25 per horizontal unit plus a fixed 0.62 upward lift.
        target.push(knockback.x * 2.25D, 0.62D, knockback.z * 2.25D);
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.hurtMarked = true; // Sends the knockback to the player's client.
        }
        level.sendParticles(BLUE_CHAKRA, target.getX(), target.getY() + target.getBbHeight() * 0.5D,
                target.getZ(), 34, 0.55D, 0.55D, 0.55D, 0.09D);
        level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, target.getX(),
                target.getY() + target.getBbHeight() * 0.42D, target.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS, 0.9F, 1.6F);
        return true;
    }

    private static Optional<LivingEntity> findLookTarget(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 look = normalizedLook(player);
        Vec3 requestedEnd = start.add(look.scale(UniqueSkillBalanceConfig.RASENGAN_RANGE.get()));
        // The ray stops at the first block collider, with fluids ignored, so entities behind a
        // wall are never chosen.
        HitResult blockHit = player.level().clip(new ClipContext(start, requestedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? requestedEnd : blockHit.getLocation();
        // The player's box is swept along the ray and grown by one block as a broad search area;
        // the exact test is the clip of each candidate's inflated box against the ray segment
        // below.
        AABB searchBox = player.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0D);
        // Candidates whose inflated box the ray misses are dropped, and the one hit closest to the
        // eyes wins; no hit gives an empty Optional.
        return player.level().getEntitiesOfClass(LivingEntity.class, searchBox,
                        target -> isValidEnemy(player, target)).stream()
                .map(target -> new TargetHit(target, target.getBoundingBox().inflate(TARGET_BOX_INFLATION)
                        .clip(start, end)))
                .filter(hit -> hit.location().isPresent())
                .min(Comparator.comparingDouble(hit -> start.distanceToSqr(hit.location().get())))
                .map(TargetHit::target);
    }

    private static Vec3 resolveLungeDestination(ServerLevel level, ServerPlayer player, @Nullable LivingEntity target) {
        Vec3 direction = normalizedLook(player);
        Vec3 requested;
        if (target != null) {
            // Only the horizontal look is used, so the lunge stays level; looking straight up or
            // down falls back to +Z.
            Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
            if (horizontal.lengthSqr() < 1.0E-6D) {
                horizontal = new Vec3(0.0D, 0.0D, 1.0D);
            } else {
                horizontal = horizontal.normalize();
            }
            // Stop a short distance in front of the target.
            requested = target.position().subtract(horizontal.scale(1.15D));
        } else {
            Vec3 eye = player.getEyePosition();
            Vec3 end = eye.add(direction.scale(UniqueSkillBalanceConfig.RASENGAN_RANGE.get()));
            BlockHitResult blockHit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            // On a block hit the point is pulled back 0.55 blocks along the look so the player is
            // not placed inside the surface; the height stays at the player's feet.
            Vec3 limited = blockHit.getType() == HitResult.Type.MISS
                    ? end : blockHit.getLocation().subtract(direction.scale(0.55D));
            requested = new Vec3(limited.x, player.getY(), limited.z);
        }
        Vec3 safe = findSafeDestination(level, player, requested);
        // When no nearby spot is free the player stays in place, and the trail is then skipped
        // because its length is zero.
        return safe == null ? player.position() : safe;
    }

    private @Nullable static Vec3 findSafeDestination(ServerLevel level, ServerPlayer player, Vec3 requested) {
        // Offsets are tried in the order same height, one up, one down, then two up; the first
        // candidate that is inside the world border and has room for the player's box wins.
        for (int vertical : new int[] {0, 1, -1, 2}) {
            Vec3 candidate = requested.add(0.0D, vertical, 0.0D);
            if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(candidate))) {
                continue;
            }
            // Moving the current box by the offset keeps its size, so the collision test matches
            // the player's real hitbox at the candidate.
            AABB box = player.getBoundingBox().move(candidate.subtract(player.position()));
            if (level.noCollision(player, box)) {
                return candidate;
            }
        }
        return null;
    }

    private static void movePlayer(ServerPlayer player, Vec3 destination) {
        // Fall distance and velocity are reset so the teleport does not carry over fall damage or
        // momentum.
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(destination.x, destination.y, destination.z);
        // Marks the motion change so it is sent to the client.
        player.hasImpulse = true;
    }

    private static void playRasenganTrail(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end) {
        Vec3 travel = end.subtract(start);
        double distance = travel.length();
        if (distance <= 0.0001D) {
            return;
        }
        Vec3 direction = travel.normalize();
        // One burst every 0.45 blocks from the start; a 2-block lunge gives bursts at 0, 0.45,
        // 0.9, 1.35 and 1.8.
        for (double step = 0.0D; step <= distance; step += 0.45D) {
            Vec3 point = start.add(direction.scale(step));
            level.sendParticles(BLUE_CHAKRA, point.x, point.y + player.getBbHeight() * 0.48D, point.z,
                    3, 0.15D, 0.22D, 0.15D, 0.02D);
        }
    }

    private static void spawnChargeEffects(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 look = normalizedLook(player);
        // Centred 0.72 blocks ahead of the eyes and 0.34 below them, where the charging sphere is
        // drawn.
        Vec3 center = player.getEyePosition().add(look.scale(0.72D)).add(0.0D, -0.34D, 0.0D);
        level.sendParticles(BLUE_CHAKRA, center.x, center.y, center.z, 7, 0.30D, 0.30D, 0.30D, 0.04D);
        level.sendParticles(PALE_CHAKRA, center.x, center.y, center.z, 4, 0.24D, 0.24D, 0.24D, 0.025D);
    }

    private static void detonateRasenShuriken(ServerLevel level, ServerPlayer owner, Vec3 impact) {
        // Impact damage lands at once; the field then adds pulses, the first one interval after
        // impact.
        damageArea(level, owner, impact, UniqueSkillBalanceConfig.RASEN_SHURIKEN_IMPACT_DAMAGE.get().floatValue());
        // put replaces any field the owner already had, so each player keeps at most one.
        ACTIVE_FIELDS.put(owner.getUUID(), new RasenField(level.dimension(), impact,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_PULSES.get(),
                level.getGameTime() + UniqueSkillBalanceConfig.RASEN_SHURIKEN_PULSE_INTERVAL_TICKS.get()));
        level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, impact.x, impact.y, impact.z,
                4, 1.2D, 1.2D, 1.2D, 0.0D);
        level.sendParticles(BLUE_CHAKRA, impact.x, impact.y, impact.z, 180,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.65D,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.65D,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.65D, 0.12D);
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS, 1.8F, 1.4F);
    }

    private static void tickRasenField(ServerPlayer owner) {
        RasenField field = ACTIVE_FIELDS.get(owner.getUUID());
        if (field == null) {
            return;
        }
        // A dead owner, a change of dimension or a non-server level ends the field immediately,
        // and no further pulses follow.
        if (!(owner.level() instanceof ServerLevel level) || !field.dimension().equals(level.dimension()) || !owner.isAlive()) {
            ACTIVE_FIELDS.remove(owner.getUUID());
            return;
        }
        Vec3 center = field.center();
        level.sendParticles(BLUE_CHAKRA, center.x, center.y, center.z, 20,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.72D,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.72D,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.72D, 0.045D);

        long gameTime = level.getGameTime();
        // Particles show every tick, but damage only once the scheduled pulse tick is reached.
        if (gameTime < field.nextPulseTick()) {
            return;
        }
        damageArea(level, owner, center, UniqueSkillBalanceConfig.RASEN_SHURIKEN_PULSE_DAMAGE.get().floatValue());
        // Example: pulses 3, interval 20, impact at time 100 gives pulses at 120, 140 and 160,
        // after which the field is removed.
        int remaining = field.remainingPulses() - 1;
        if (remaining <= 0) {
            ACTIVE_FIELDS.remove(owner.getUUID());
        } else {
            // The record is rebuilt because its values cannot be changed; the next pulse is timed
            // from the actual pulse time.
            ACTIVE_FIELDS.put(owner.getUUID(), new RasenField(field.dimension(), center, remaining,
                    gameTime + UniqueSkillBalanceConfig.RASEN_SHURIKEN_PULSE_INTERVAL_TICKS.get()));
        }
    }

    private static int damageArea(ServerLevel level, ServerPlayer owner, Vec3 center, float damage) {
        // The cube is only a broad query; the filter then keeps entities whose box centre lies
        // within the radius. With radius 4, a centre 3 blocks away passes (9 <= 16), while one 5
        // away fails even if it is inside the cube.
        AABB area = new AABB(center, center).inflate(UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get());
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> isValidRasenShurikenTarget(owner, candidate)
                        && candidate.getBoundingBox().getCenter().distanceToSqr(center)
                        <= UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get()
                        * UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get());
        int damagedTargets = 0;
        for (LivingEntity target : targets) {
            int previousInvulnerableTime = target.invulnerableTime;
            // As in strikeRasengan, invulnerability is cleared for the hit and restored when hurt
            // rejects it.
            target.invulnerableTime = 0;
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(
                    level, TensuraDamageTypes.SEVERANCE, owner);
            // Set just before hurt and removed in finally, so listeners see the context only
            // during this hit, even if hurt throws.
            ACTIVE_RASEN_DAMAGE.set(new RasenDamageContext(source, damage));
            boolean damaged;
            try {
                damaged = target.hurt(source, damage);
            } finally {
                ACTIVE_RASEN_DAMAGE.remove();
            }
            if (!damaged) {
                target.invulnerableTime = previousInvulnerableTime;
                continue;
            }
            damagedTargets++;
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z,
                36, UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.72D,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.48D,
                UniqueSkillBalanceConfig.RASEN_SHURIKEN_RADIUS.get() * 0.72D, 0.04D);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_WIND_CHARGE_BURST,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        // Counts only the targets whose hurt call returned true.
        return damagedTargets;
    }

    private static boolean isValidEnemy(ServerPlayer owner, @Nullable LivingEntity target) {
        if (target == null || target == owner || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        // Alliance is checked in both directions, so either side's team rules can exclude a
        // target.
        if (owner.isAlliedTo(target) || target.isAlliedTo(owner)) {
            return false;
        }
        // Players are valid only when the owner may harm them.
        return !(target instanceof Player targetPlayer) || owner.canHarmPlayer(targetPlayer);
    }

    private static boolean isValidRasenShurikenTarget(ServerPlayer owner, @Nullable LivingEntity target) {
        // Players are never valid targets for the projectile or its area, whatever isValidEnemy
        // allows.
        return !(target instanceof Player) && isValidEnemy(owner, target);
    }

    private static Vec3 normalizedLook(ServerPlayer player) {
        Vec3 look = player.getViewVector(1.0F);
        // The view vector is used when it has length; otherwise the direction is rebuilt from yaw
        // and pitch, so yaw 0 and pitch 0 give (0, 0, 1).
        if (look.lengthSqr() > 1.0E-6D) {
            return look.normalize();
        }
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch)).normalize();
    }

    private static void removeActiveProjectile(ServerPlayer owner) {
        // The entry is removed first, so it is cleared even when no server is available for the
        // entity search.
        UUID projectileUuid = ACTIVE_PROJECTILES.remove(owner.getUUID());
        if (projectileUuid == null || owner.server == null) {
            return;
        }
        // Every loaded level is searched, since the projectile may be in another dimension from
        // its owner.
        for (ServerLevel level : owner.server.getAllLevels()) {
            Entity entity = level.getEntity(projectileUuid);
            if (entity instanceof RasenShurikenProjectile) {
                entity.discard();
            }
        }
    }

    private static void clearCharge(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // The per-tick stamp is kept; only clearAll removes it.
        tag.remove(CHARGING_TAG);
        tag.remove(CHARGE_END_TICK_TAG);
        instance.markDirty();
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        // The true flag shows the text above the hotbar rather than in chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    /**
     * location is empty when the aim ray misses the candidate's inflated box.
     */
    private record TargetHit(LivingEntity target, Optional<Vec3> location) {
    }

    /**
     * nextPulseTick is an absolute game time compared against the level's clock.
     */
    private record RasenField(ResourceKey<Level> dimension, Vec3 center, int remainingPulses, long nextPulseTick) {
    }

    private record RasenDamageContext(DamageSource source, float maximumDamage) {
    }

    /** Gravity-free snowball that detonates into the Rasen Shuriken field on impact. */
    private static final class RasenShurikenProjectile extends Snowball {
        private RasenShurikenProjectile(ServerLevel level, ServerPlayer owner) {
            super(level, owner);
            // No gravity keeps the flight straight along the launch direction.
            setNoGravity(true);
        }

        @Override
        public void tick() {
            // The superclass moves the projectile and checks for collisions, which reach onHit.
            super.tick();
            if (level().isClientSide()) {
                return;
            }
            Vec3 position = position();
            if (level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(BLUE_CHAKRA, position.x, position.y, position.z,
                        10, 0.48D, 0.48D, 0.48D, 0.035D);
                serverLevel.sendParticles(PALE_CHAKRA, position.x, position.y, position.z,
                        6, 0.35D, 0.35D, 0.35D, 0.02D);
            }
            // Past the flight limit it disappears without detonating; the two-argument remove
            // leaves alone an entry that already points to a newer projectile.
            if (tickCount >= UniqueSkillBalanceConfig.RASEN_SHURIKEN_MAX_FLIGHT_TICKS.get()) {
                if (getOwner() instanceof ServerPlayer owner) {
                    ACTIVE_PROJECTILES.remove(owner.getUUID(), getUUID());
                    message(owner, "tensura_lower.skill.nindo.rasen_shuriken.dissipated", ChatFormatting.GRAY);
                }
                discard();
            }
        }

        @Override
        protected boolean canHitEntity(Entity candidate) {
            // Only living non-players that count as enemies of the owner can be struck; with no
            // resolvable owner the projectile passes through entities but still hits blocks.
            return super.canHitEntity(candidate)
                    && candidate instanceof LivingEntity living
                    && getOwner() instanceof ServerPlayer owner
                    && isValidRasenShurikenTarget(owner, living);
        }

        @Override
        protected void onHit(HitResult result) {
            // The superclass onHit is not called, so this override alone decides the impact.
            if (!(level() instanceof ServerLevel level) || !(getOwner() instanceof ServerPlayer owner)) {
                return;
            }
            ACTIVE_PROJECTILES.remove(owner.getUUID(), getUUID());
            // Block and entity hits both detonate at the hit location.
            detonateRasenShuriken(level, owner, result.getLocation());
            discard();
        }
    }
}
