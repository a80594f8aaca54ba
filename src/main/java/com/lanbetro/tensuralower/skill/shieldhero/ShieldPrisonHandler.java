/*
 * Runs a server-side skill that holds an aimed living entity at a fixed anchor point. attemptCast
 * checks the cast and writes the prison state into the target's persistent NBT. It then spends
 * magicules, spawns the shield entities and starts the cooldown. After each entity tick,
 * onEntityTickPost passes trapped entities to tickPrison, which releases the prison or pulls the
 * target back to its anchor. damagePrisonShield takes damage off the stored integrity. All state
 * lives in the target's NBT tags, which releasePrison removes together.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.entity.AirStrikeShieldEntity;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

/**
 * Shield Prison pins the aimed target near its anchor point, surrounded by AirStrikeShieldEntity shields,
 * until the prison expires, its integrity breaks, or the target escapes.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class ShieldPrisonHandler {
    /**
     * Taken once per successful cast. The 0.0001 tolerance in attemptCast lets a pool that equals
     * this cost, up to rounding, still pay it.
     */
    public static final double MAGICULE_COST = 2000.0;
    public static final int COOLDOWN_SECONDS = 120;
    /**
     * Counted in ticks at 20 per second, so a normal prison lasts 8 seconds and a resistant one 4;
     * the cast message divides by 20.
     */
    public static final int NORMAL_DURATION_TICKS = 160;
    public static final int RESISTANT_DURATION_TICKS = 80;
    /**
     * Length in blocks of the aiming ray in findLookTarget, before any block cuts it short.
     */
    public static final double TARGETING_RANGE = 25.0;

    /**
     * Sets how many shield entities are spawned and how many chain segments spawnChainEffects
     * draws each time.
     */
    private static final int SHIELD_COUNT = 4;
    private static final float SHIELD_VISUAL_SCALE = 1.65F;
    /**
     * Horizontal leash: enforceRestraint keeps the target within this distance of the anchor on
     * the X/Z plane.
     */
    private static final double INNER_RADIUS = 0.55;
    /**
     * A jump of at least this much within one tick, ending outside the inner radius, costs
     * integrity.
     */
    private static final double TELEPORT_STRAIN_DISTANCE = 1.75;
    /**
     * Being at least this far from the anchor ends the prison at once, whatever integrity is left.
     */
    private static final double TELEPORT_ESCAPE_DISTANCE = 3.5;
    /**
     * Bounds for calculateIntegrity, so even a caster with no EP gets 20 integrity.
     */
    private static final float MINIMUM_INTEGRITY = 20.0F;
    private static final float MAXIMUM_INTEGRITY = 400.0F;
    private static final double MASTERY_REWARD = 2.0;

    /**
     * All eleven tags are written together in attemptCast and removed together in clearPrisonData,
     * so a new tag must be added in both places.
     */
    private static final String ACTIVE_TAG = "ShieldHeroShieldPrisonActiveV24";
    private static final String OWNER_UUID_TAG = "ShieldHeroShieldPrisonOwnerV24";
    private static final String END_TICK_TAG = "ShieldHeroShieldPrisonEndTickV24";
    private static final String ANCHOR_X_TAG = "ShieldHeroShieldPrisonAnchorXV24";
    private static final String ANCHOR_Y_TAG = "ShieldHeroShieldPrisonAnchorYV24";
    private static final String ANCHOR_Z_TAG = "ShieldHeroShieldPrisonAnchorZV24";
    private static final String LAST_X_TAG = "ShieldHeroShieldPrisonLastXV24";
    private static final String LAST_Y_TAG = "ShieldHeroShieldPrisonLastYV24";
    private static final String LAST_Z_TAG = "ShieldHeroShieldPrisonLastZV24";
    private static final String INTEGRITY_TAG = "ShieldHeroShieldPrisonIntegrityV24";
    private static final String MAX_INTEGRITY_TAG = "ShieldHeroShieldPrisonMaxIntegrityV24";

    /**
     * RGB components from 0 to 1, then particle size; a dark grey for chains and a green for the
     * formation burst.
     */
    private static final DustParticleOptions CHAIN_DUST = new DustParticleOptions(new Vector3f(0.19F, 0.22F, 0.25F), 0.95F);
    private static final DustParticleOptions SEAL_DUST = new DustParticleOptions(new Vector3f(0.10F, 0.82F, 0.32F), 0.80F);

    private ShieldPrisonHandler() {
    }

    /**
     * Checks run in order, and each failure shows a red action-bar message and returns before
     * anything changes, so a rejected cast costs no magicules and starts no cooldown.
     */
    public static void attemptCast(ManasSkillInstance instance, ServerPlayer player) {
        int remainingCooldown = ShieldHeroCooldownHelper.getCooldown(instance, 3);
        if (remainingCooldown > 0) {
            message(player, "tensura_lower.skill.shield_hero.shield_prison.cooldown", remainingCooldown);
            return;
        }

        Optional<LivingEntity> aimedTarget = findLookTarget(player);
        if (aimedTarget.isEmpty()) {
            message(player, "tensura_lower.skill.shield_hero.shield_prison.no_target");
            return;
        }

        LivingEntity target = aimedTarget.get();
        // Rejects self, allies in either direction, and targets that carry this player's slave
        // crest.
        if (target == player
                || player.isAlliedTo(target)
                || target.isAlliedTo(player)
                || SlaveCrestHandler.isCrestedBy(target, player.getUUID())) {
            message(player, "tensura_lower.skill.shield_hero.shield_prison.invalid_target");
            return;
        }

        // Stops a second cast from overwriting an existing prison's anchor, owner and integrity.
        if (isPrisonActive(target)) {
            message(player, "tensura_lower.skill.shield_hero.shield_prison.already_trapped");
            return;
        }

        IExistence heroExistence = TensuraStorages.getExistenceFrom(player);
        // sanitize turns NaN, infinite or negative magicule values into 0, so a corrupt pool fails
        // the cost check.
        double availableMagicules = sanitize(heroExistence.getMagicule());
        // Example: 1999.99995 + 0.0001 is at least 2000, so the cast goes ahead.
        if (availableMagicules + 0.0001 < MAGICULE_COST) {
            message(player, "tensura_lower.skill.shield_hero.shield_prison.not_enough_magicules", (int) MAGICULE_COST);
            return;
        }

        ServerLevel level = player.serverLevel();
        // The anchor is the target's feet position at cast time. LAST_* starts equal to it, so the
        // first tick measures movement from the anchor.
        Vec3 anchor = target.position();
        float integrity = calculateIntegrity(player);
        int duration = isResistantTarget(target) ? RESISTANT_DURATION_TICKS : NORMAL_DURATION_TICKS;

        CompoundTag data = target.getPersistentData();
        data.putBoolean(ACTIVE_TAG, true);
        data.putUUID(OWNER_UUID_TAG, player.getUUID());
        // Absolute game time: cast at tick 1000 with 160 ticks gives 1160, and tickPrison expires
        // the prison once game time reaches 1160.
        data.putLong(END_TICK_TAG, level.getGameTime() + duration);
        data.putDouble(ANCHOR_X_TAG, anchor.x);
        data.putDouble(ANCHOR_Y_TAG, anchor.y);
        data.putDouble(ANCHOR_Z_TAG, anchor.z);
        data.putDouble(LAST_X_TAG, anchor.x);
        data.putDouble(LAST_Y_TAG, anchor.y);
        data.putDouble(LAST_Z_TAG, anchor.z);
        data.putFloat(INTEGRITY_TAG, integrity);
        // The maximum is kept separately because the teleport strain in tickPrison is half of it.
        data.putFloat(MAX_INTEGRITY_TAG, integrity);

        // Math.max keeps the pool from going below zero.
        heroExistence.setMagicule(Math.max(0.0, availableMagicules - MAGICULE_COST));
        heroExistence.markDirty();

        // Each shield receives its index (0 to 3), the count and the visual scale, along with the
        // caster and the target.
        for (int index = 0; index < SHIELD_COUNT; index++) {
            level.addFreshEntity(new AirStrikeShieldEntity(
                    level,
                    player,
                    target,
                    index,
                    SHIELD_COUNT,
                    SHIELD_VISUAL_SCALE
            ));
        }

        ShieldHeroCooldownHelper.applyModeCooldown(instance, 3, COOLDOWN_SECONDS);
        // Mastery points are only added while the skill is not yet mastered.
        if (!instance.isMastered(player)) {
            instance.addMasteryPoint(player, MASTERY_REWARD);
        }

        spawnFormationEffects(level, target, anchor);
        level.playSound(null, target.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.25F, 0.72F);
        // Shown on the action bar: whole seconds (8 or 4) and the integrity to one decimal place.
        player.displayClientMessage(
                Component.translatable(
                        "tensura_lower.skill.shield_hero.shield_prison.cast",
                        target.getDisplayName(),
                        duration / 20,
                        formatIntegrity(integrity)
                ).withStyle(ChatFormatting.DARK_GREEN),
                true
        );
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        // Skips the client side. Entities without the active tag cost only a tag lookup.
        if (!(event.getEntity() instanceof LivingEntity target) || target.level().isClientSide() || !isPrisonActive(target)) {
            return;
        }

        tickPrison(target);
    }

    public static boolean isPrisonActive(LivingEntity target) {
        return target != null && target.getPersistentData().getBoolean(ACTIVE_TAG);
    }

    /**
     * getOwnerUuid returns null for a missing or unreadable tag, so such prisons are never
     * reported as owned.
     */
    public static boolean isPrisonOwnedBy(LivingEntity target, UUID ownerUuid) {
        UUID storedOwner = getOwnerUuid(target);
        return isPrisonActive(target) && storedOwner != null && storedOwner.equals(ownerUuid);
    }

    /**
     * Returns true only when integrity absorbed the hit. It returns false and changes nothing for
     * an inactive prison, a null source, a NaN, infinite or non-positive amount, or damage with no
     * responsible entity.
     */
    public static boolean damagePrisonShield(LivingEntity target, DamageSource source, float amount) {
        if (!isPrisonActive(target) || source == null || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }

        Entity responsible = source.getEntity();
        // A projectile whose damage names no entity is credited to the projectile's owner.
        if (responsible == null && source.getDirectEntity() instanceof Projectile projectile) {
            responsible = projectile.getOwner();
        }
        if (responsible == null) {
            return false;
        }

        CompoundTag data = target.getPersistentData();
        // Example: 50 integrity minus 80 damage clamps to 0, which releases the prison as BROKEN
        // below.
        float remaining = Math.max(0.0F, data.getFloat(INTEGRITY_TAG) - amount);
        data.putFloat(INTEGRITY_TAG, remaining);

        if (target.level() instanceof ServerLevel level) {
            // Sparks appear at the attacker or projectile when there is one, otherwise at the
            // target's centre.
            Vec3 impact = source.getDirectEntity() != null
                    ? source.getDirectEntity().getBoundingBox().getCenter()
                    : target.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.CRIT, impact.x, impact.y, impact.z, 10, 0.25, 0.35, 0.25, 0.14);
            level.playSound(null, target.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9F, 0.82F);
        }

        if (remaining <= 0.0F) {
            releasePrison(target, ReleaseReason.BROKEN);
        }
        return true;
    }

    /**
     * The checks run in a fixed order: owner and target validity, expiry, integrity, escape
     * distance, strain, then restraint. Each release returns at once, so a cleared prison is never
     * enforced again.
     */
    private static void tickPrison(LivingEntity target) {
        ServerLevel level = (ServerLevel) target.level();
        CompoundTag data = target.getPersistentData();
        UUID ownerUuid = getOwnerUuid(target);
        // The owner must be online in this server's player list; otherwise owner is null and the
        // prison is cleaned up.
        ServerPlayer owner = ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(ownerUuid);
        // A dead target, an absent or dead owner, an owner in another dimension, or an owner
        // without the Shield Hero skill all lead to a silent CLEANUP release.
        if (!target.isAlive() || owner == null || !owner.isAlive() || owner.level() != target.level()
                || SkillAPI.getSkillsFrom(owner).getSkill(ModSkills.SHIELD_HERO.get()).isEmpty()) {
            releasePrison(target, ReleaseReason.CLEANUP);
            return;
        }

        if (level.getGameTime() >= data.getLong(END_TICK_TAG)) {
            releasePrison(target, ReleaseReason.EXPIRED);
            return;
        }

        // Catches zero integrity left in the tags without a release.
        if (data.getFloat(INTEGRITY_TAG) <= 0.0F) {
            releasePrison(target, ReleaseReason.BROKEN);
            return;
        }

        Vec3 anchor = getAnchor(data);
        Vec3 current = target.position();
        Vec3 previous = new Vec3(data.getDouble(LAST_X_TAG), data.getDouble(LAST_Y_TAG), data.getDouble(LAST_Z_TAG));
        // Movement is measured from the position stored after last tick's restraint. Walking input
        // stays small, while a jump of 1.75 or more counts as strain.
        double movedThisTick = current.distanceTo(previous);
        double distanceFromAnchor = current.distanceTo(anchor);

        if (distanceFromAnchor >= TELEPORT_ESCAPE_DISTANCE) {
            releasePrison(target, ReleaseReason.TELEPORTED);
            return;
        }

        // Jumps that land back inside the inner radius cost nothing. Strain is the larger of 40
        // and half the maximum: a max of 60 loses 40, a max of 400 loses 200 per jump, and 100 of
        // 100 drops to 50.
        if (movedThisTick >= TELEPORT_STRAIN_DISTANCE && distanceFromAnchor > INNER_RADIUS) {
            float currentIntegrity = data.getFloat(INTEGRITY_TAG);
            float strain = Math.max(40.0F, data.getFloat(MAX_INTEGRITY_TAG) * 0.50F);
            data.putFloat(INTEGRITY_TAG, Math.max(0.0F, currentIntegrity - strain));
            if (data.getFloat(INTEGRITY_TAG) <= 0.0F) {
                releasePrison(target, ReleaseReason.TELEPORTED);
                return;
            }
        }

        // The clamped position is stored as LAST_* so that the next tick measures only new
        // movement.
        enforceRestraint(target, anchor);
        Vec3 restrained = target.position();
        data.putDouble(LAST_X_TAG, restrained.x);
        data.putDouble(LAST_Y_TAG, restrained.y);
        data.putDouble(LAST_Z_TAG, restrained.z);

        // Chain particles are drawn on even tickCount values, which halves the particle traffic.
        if (target.tickCount % 2 == 0) {
            spawnChainEffects(level, target, anchor);
        }
    }

    /**
     * Clamps the horizontal offset to the inner radius and pins Y to the anchor height. Example:
     * an offset of (1.1, 0, 0) becomes (0.55, 0, 0); offsets already inside the radius are kept as
     * they are.
     */
    private static void enforceRestraint(LivingEntity target, Vec3 anchor) {
        Vec3 offset = target.position().subtract(anchor);
        Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
        Vec3 restrainedHorizontal = horizontal.lengthSqr() > INNER_RADIUS * INNER_RADIUS
                ? horizontal.normalize().scale(INNER_RADIUS)
                : horizontal;
        double restrainedX = anchor.x + restrainedHorizontal.x;
        double restrainedZ = anchor.z + restrainedHorizontal.z;
        if (target instanceof ServerPlayer serverPlayer) {
            // Players move on their own client, so the position is sent to that client as well.
            serverPlayer.connection.teleport(restrainedX, anchor.y, restrainedZ, serverPlayer.getYRot(), serverPlayer.getXRot());
        } else {
            target.setPos(restrainedX, anchor.y, restrainedZ);
        }
        // Zero velocity and fall distance stop momentum and fall damage from building up while
        // held in place. hurtMarked makes the server send the new motion to clients.
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        target.hurtMarked = true;
        // Stops the mob's current path so its pathing does not keep pulling against the clamp
        // every tick.
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    /**
     * Returns early if the prison is already released, so repeated calls are harmless. The owner
     * is looked up before clearPrisonData, because that removes the owner UUID.
     */
    private static void releasePrison(LivingEntity target, ReleaseReason reason) {
        if (!isPrisonActive(target)) {
            return;
        }

        UUID ownerUuid = getOwnerUuid(target);
        ServerPlayer owner = null;
        if (target.level() instanceof ServerLevel level && ownerUuid != null) {
            owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
        }

        clearPrisonData(target.getPersistentData());

        if (target.level() instanceof ServerLevel level) {
            Vec3 center = target.getBoundingBox().getCenter();
            // A BROKEN release shows crits and a lower-pitched chain break; every other reason
            // shows smoke at normal pitch.
            level.sendParticles(
                    reason == ReleaseReason.BROKEN ? ParticleTypes.CRIT : ParticleTypes.SMOKE,
                    center.x,
                    center.y,
                    center.z,
                    28,
                    0.90,
                    0.80,
                    0.90,
                    0.08
            );
            level.playSound(
                    null,
                    target.blockPosition(),
                    SoundEvents.CHAIN_BREAK,
                    SoundSource.PLAYERS,
                    1.10F,
                    reason == ReleaseReason.BROKEN ? 0.72F : 1.0F
            );
        }

        // CLEANUP releases are silent. The default branch covers EXPIRED.
        if (owner != null && reason != ReleaseReason.CLEANUP) {
            String key = switch (reason) {
                case BROKEN -> "tensura_lower.skill.shield_hero.shield_prison.broken";
                case TELEPORTED -> "tensura_lower.skill.shield_hero.shield_prison.teleported";
                default -> "tensura_lower.skill.shield_hero.shield_prison.expired";
            };
            owner.displayClientMessage(
                    Component.translatable(key, target.getDisplayName()).withStyle(ChatFormatting.GRAY),
                    true
            );
        }
    }

    /**
     * Integrity is 20 + sqrt(EP) × 0.18, clamped to the range 20 to 400. Example: 10000 EP gives
     * 20 + 100 × 0.18 = 38. The cap is reached at about 4.46 million EP.
     */
    private static float calculateIntegrity(ServerPlayer owner) {
        double stableEp = getStableEp(owner);
        double scaled = MINIMUM_INTEGRITY + Math.sqrt(Math.max(0.0, stableEp)) * 0.18;
        return (float) Math.max(MINIMUM_INTEGRITY, Math.min(MAXIMUM_INTEGRITY, scaled));
    }

    /**
     * Uses the larger of the current EP and the combined maximum aura and magicule, so a drained
     * caster still builds integrity from capacity.
     */
    private static double getStableEp(LivingEntity entity) {
        double existenceEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        double capacityEp = sanitize(EnergyHelper.getMaxAura(entity)) + sanitize(EnergyHelper.getMaxMagicule(entity));
        return Math.max(existenceEp, capacityEp);
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    /**
     * Players and entities with at least 200 max health get the shorter duration.
     */
    private static boolean isResistantTarget(LivingEntity target) {
        return target instanceof ServerPlayer || target.getMaxHealth() >= 200.0F;
    }

    /**
     * Casts a 25-block ray from the eyes. Solid collider blocks cut it short, while fluids are
     * ignored, so targets behind walls cannot be picked.
     */
    private static Optional<LivingEntity> findLookTarget(ServerPlayer player) {
        double range = TARGETING_RANGE;
        Vec3 start = player.getEyePosition();
        Vec3 requestedEnd = start.add(player.getViewVector(1.0F).scale(range));
        HitResult blockHit = player.level().clip(new ClipContext(
                start,
                requestedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? requestedEnd : blockHit.getLocation();
        // The search box sweeps the player's box along the ray and pads it by one block, so any
        // entity whose box the ray can touch is collected.
        AABB searchBox = player.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0);

        List<LivingEntity> candidates = player.level().getEntitiesOfClass(
                LivingEntity.class,
                searchBox,
                candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator() && candidate.isPickable()
        );

        LivingEntity bestTarget = null;
        // Starting at the squared ray length plus a small epsilon lets any hit on the segment
        // qualify. The nearest hit then wins.
        double bestDistanceSquared = start.distanceToSqr(end) + 0.0001;
        for (LivingEntity candidate : candidates) {
            // Each candidate's box is grown by 0.35 so that thin or small targets are easier to
            // aim at.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.35).clip(start, end);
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

    private static void spawnFormationEffects(ServerLevel level, LivingEntity target, Vec3 anchor) {
        // Burst centred at the target's mid-height above the anchor, with a vertical spread of at
        // least 0.6.
        Vec3 center = anchor.add(0.0, target.getBbHeight() * 0.50, 0.0);
        level.sendParticles(
                SEAL_DUST,
                center.x,
                center.y,
                center.z,
                42,
                1.10,
                Math.max(0.60, target.getBbHeight() * 0.45),
                1.10,
                0.015
        );
    }

    /**
     * Draws a ring of chains: corner i links to corner i+1, wrapping from the last back to the
     * first through the full-circle angle. Each corner also links to a point 0.58 × height above
     * the middle, which is 1.10 × height above the anchor.
     */
    private static void spawnChainEffects(ServerLevel level, LivingEntity target, Vec3 anchor) {
        double radius = getShieldRadius(target);
        double middleY = anchor.y + target.getBbHeight() * 0.52;
        Vec3 center = new Vec3(anchor.x, middleY, anchor.z);

        for (int index = 0; index < SHIELD_COUNT; index++) {
            double firstAngle = Math.PI * 2.0 * index / SHIELD_COUNT;
            double secondAngle = Math.PI * 2.0 * (index + 1) / SHIELD_COUNT;
            Vec3 first = center.add(Math.cos(firstAngle) * radius, 0.0, Math.sin(firstAngle) * radius);
            Vec3 second = center.add(Math.cos(secondAngle) * radius, 0.0, Math.sin(secondAngle) * radius);
            spawnParticleLine(level, CHAIN_DUST, first, second, 5);
            spawnParticleLine(level, CHAIN_DUST, first, center.add(0.0, target.getBbHeight() * 0.58, 0.0), 5);
        }
    }

    /**
     * Draws steps + 1 points including both ends; with 5 steps that is 6 particles at progress 0,
     * 0.2, and so on up to 1.
     */
    private static void spawnParticleLine(ServerLevel level, DustParticleOptions particle, Vec3 start, Vec3 end, int steps) {
        for (int index = 0; index <= steps; index++) {
            double progress = index / (double) steps;
            Vec3 point = start.lerp(end, progress);
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.015, 0.015, 0.015, 0.0);
        }
    }

    /**
     * Half the target's width plus 0.85, and at least 1.15: a width of 0.6 gives 1.15 and a width
     * of 1.4 gives 1.55.
     */
    public static double getShieldRadius(LivingEntity target) {
        return Math.max(1.15, target.getBbWidth() * 0.5 + 0.85);
    }

    private static Vec3 getAnchor(CompoundTag data) {
        return new Vec3(data.getDouble(ANCHOR_X_TAG), data.getDouble(ANCHOR_Y_TAG), data.getDouble(ANCHOR_Z_TAG));
    }

    /**
     * Returns null when the tag is absent or cannot be read as a UUID, and callers treat null as
     * no owner.
     */
    private static UUID getOwnerUuid(LivingEntity target) {
        if (target == null || !target.getPersistentData().contains(OWNER_UUID_TAG)) {
            return null;
        }
        try {
            return target.getPersistentData().getUUID(OWNER_UUID_TAG);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void clearPrisonData(CompoundTag data) {
        data.remove(ACTIVE_TAG);
        data.remove(OWNER_UUID_TAG);
        data.remove(END_TICK_TAG);
        data.remove(ANCHOR_X_TAG);
        data.remove(ANCHOR_Y_TAG);
        data.remove(ANCHOR_Z_TAG);
        data.remove(LAST_X_TAG);
        data.remove(LAST_Y_TAG);
        data.remove(LAST_Z_TAG);
        data.remove(INTEGRITY_TAG);
        data.remove(MAX_INTEGRITY_TAG);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, so 38 is always shown as "38.0".
     */
    private static String formatIntegrity(float integrity) {
        return String.format(Locale.ROOT, "%.1f", integrity);
    }

    /**
     * Failure messages appear in red on the action bar rather than in chat.
     */
    private static void message(ServerPlayer player, String translationKey, Object... arguments) {
        player.displayClientMessage(Component.translatable(translationKey, arguments).withStyle(ChatFormatting.RED), true);
    }

    /**
     * The reason chooses the release particles, the sound pitch and the owner's message; CLEANUP
     * sends no message.
     */
    private enum ReleaseReason {
        EXPIRED,
        BROKEN,
        TELEPORTED,
        CLEANUP
    }
}
