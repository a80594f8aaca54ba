/*
 * Server-side combat logic for an anti-magic skill. Techniques spend a resource pool through
 * AntiMagicStateHandler and either act at once or write timing, direction and target data into the
 * skill instance's tag. Black Hurricane and Black Meteorite each have a cast method, which checks
 * the sword, cooldown and cost and then stores an end tick, and a tick method that must run every
 * tick afterwards to continue the effect and clear its keys. Sword actions spawn slash
 * projectiles, absorb or destroy hostile magic projectiles and effects, and hook into damage
 * events to scale melee and raise bypass levels. Other shared state sits in the persistent data of
 * the player and of targets: landing protection, the meteorite damage flag and per-attacker
 * interference cooldowns.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.entity.AntiMagicLightningEntity;
import com.lanbetro.tensuralower.entity.AntiMagicSlashEntity;
import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModEntities;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.joml.Vector3f;

/**
 * Anti-Magic technique combat layer: Black Hurricane, Black Meteorite, Demon Dweller charge,
 * demon sword slashes, Demon Destroyer, black-form spell erasure, and hostile spell parry.
 */
public final class AntiMagicCombatHandler
{
    /**
     * Marker written into a projectile's persistent data once it has been deflected, so a later
     * tryDeflect call from any player skips it.
     */
    private static final String META_REFLECTED = "TensuraLowerAntiMagicReflectedV1";
    /**
     * Instance-tag key holding the game tick at which the hurricane ends; an absent key reads as
     * 0, which tickBlackHurricane treats as inactive.
     */
    private static final String META_HURRICANE_END = "TensuraLowerBlackHurricaneEndV1";
    /**
     * Instance-tag key holding the end tick of the meteorite dash; 0 or absent means no dash is
     * running.
     */
    private static final String META_METEORITE_END = "TensuraLowerBlackMeteoriteEndV1";
    /**
     * The three components of the unit dash direction, rewritten every tick after re-aiming, so a
     * tick without a target keeps the last heading.
     */
    private static final String META_METEORITE_DIR_X = "TensuraLowerBlackMeteoriteDirectionXV1";
    private static final String META_METEORITE_DIR_Y = "TensuraLowerBlackMeteoriteDirectionYV1";
    private static final String META_METEORITE_DIR_Z = "TensuraLowerBlackMeteoriteDirectionZV1";
    /**
     * Damage fixed at cast time and read unchanged by impactBlackMeteorite, so attribute changes
     * during the dash do not affect it.
     */
    private static final String META_METEORITE_DAMAGE = "TensuraLowerBlackMeteoriteDamageV1";
    /**
     * Black form as it was at cast time; the tick reads this flag rather than the live form, so
     * speed and impact radius stay those of the cast.
     */
    private static final String META_METEORITE_BLACK_FORM = "TensuraLowerBlackMeteoriteFormV1";
    /**
     * Cast counter that stopBlackMeteorite does not remove, so each new cast can be made strictly
     * larger than the previous one.
     */
    private static final String META_METEORITE_CAST_ID = "TensuraLowerBlackMeteoriteCastIdV1";
    private static final String META_METEORITE_TARGET = "TensuraLowerBlackMeteoriteTargetV1";
    /**
     * Player persistent-data flag that is present only while the meteorite impact's hurt call
     * runs, letting scaleDemonSwordMeleeDamage recognise that hit and leave it unscaled.
     */
    private static final String META_METEORITE_ACTIVE_DAMAGE =
        "TensuraLowerBlackMeteoriteActiveDamageV1";
    /**
     * Player persistent-data key holding the game tick until which meteorite landing protection
     * may still be consumed.
     */
    private static final String META_METEORITE_SAFE_LANDING_END =
        "TensuraLowerBlackMeteoriteSafeLandingEndV1";
    /**
     * 200 ticks is ten seconds at the standard 20 ticks per second.
     */
    private static final int METEORITE_SAFE_LANDING_TICKS = 200;
    /**
     * Instance-tag key with the game tick from which the Destroyer anti-skill effect may be
     * applied again; one value shared across all targets.
     */
    private static final String META_DESTROYER_ANTI_SKILL_COOLDOWN =
        "TensuraLowerDestroyerAntiSkillCooldownEndV1";
    /**
     * The attacking player's UUID is appended to this prefix, giving each attacker a separate
     * cooldown stored on each target.
     */
    private static final String META_BLACK_FORM_INTERFERENCE_PREFIX =
        "TensuraLowerBlackFormSwordInterferenceReadyV1_";

    /**
     * Dust spawned by burst for every removal, cast and impact puff in this class.
     */
    private static final DustParticleOptions ANTI_MAGIC_DUST =
        new DustParticleOptions(new Vector3f(0.10F, 0.0F, 0.035F), 1.5F);

    /**
     * Hurricane palette: the large dust forms most of the storm, and the red dust accents every
     * fourth trail step and every fifth ring point.
     */
    private static final DustParticleOptions HURRICANE_BLACK_DUST =
        new DustParticleOptions(new Vector3f(0.022F, 0.018F, 0.030F), 2.65F);
    private static final DustParticleOptions HURRICANE_RED_DUST =
        new DustParticleOptions(new Vector3f(0.740F, 0.004F, 0.035F), 1.15F);

    /**
     * Holds only static methods and is never instantiated.
     */
    private AntiMagicCombatHandler()
    {
    }

    /**
     * Checks run in the order sword, cooldown slot 1, then cost, so failing either of the first
     * two spends nothing. A cast does an immediate sweep, stores the end tick that
     * tickBlackHurricane polls, starts the cooldown, and awards mastery based on how many
     * constructs the first sweep removed.
     */
    public static void castBlackHurricane(ManasSkillInstance instance, ServerPlayer player)
    {
        if(!isBoundDemonSwordInMainHand(player))
        {
            message(player, "tensura_lower.skill.anti_magic.hurricane.requires_sword");
            return;
        }
        if(instance.onCoolDown(1))
        {
            message(player, "tensura_lower.skill.anti_magic.cooldown");
            return;
        }

        // The configured base cost is adjusted by techniqueCost before trySpendAmp tries to deduct
        // it; if it fails, nothing has been changed yet.
        double cost = AntiMagicStateHandler.techniqueCost(player,
            UniqueSkillsConfig.BLACK_HURRICANE_AMP_COST.get());
        if(!AntiMagicStateHandler.trySpendAmp(player, cost))
        {
            message(player, "tensura_lower.skill.anti_magic.not_enough_amp");
            return;
        }

        boolean blackForm = AntiMagicStateHandler.isBlackFormActive(instance);
        // inflate extends the player's box by the radius on every side, so the swept area reaches
        // 6 or 7.5 blocks beyond the hitbox in each direction.
        double radius = blackForm ? 7.5D : 6.0D;
        AABB area = player.getBoundingBox().inflate(radius);
        int affected = removeMagicConstructs(player, area);
        instance.getOrCreateTag().putLong(META_HURRICANE_END, player.level().getGameTime()
            + UniqueSkillsConfig.BLACK_HURRICANE_DURATION_TICKS.get());
        AntiMagicCooldownHelper.apply(instance, 1,
            UniqueSkillsConfig.BLACK_HURRICANE_COOLDOWN_TICKS.get());
        // Mastery is one plus one per removed construct, capped at five: removing 2 gives 3
        // points, removing 10 gives 5.
        instance.addMasteryPoint(player, Math.min(5.0D, 1.0D + affected));
        player.swing(InteractionHand.MAIN_HAND, true);
        // Density 3 selects the full cast-time visuals; the per-tick rendering uses density 1.
        renderHurricane(player, radius, blackForm, 3);
        burst(player.serverLevel(), player.position().add(0.0D, 1.0D, 0.0D), 55);
        ModSounds.playFollowingPlayer(player, ModSounds.ANTI_MAGIC_BLACK_HURRICANE,
            blackForm ? 1.25F : 1.0F, blackForm ? 0.90F : 1.0F);
    }

    /**
     * Must be called every tick after a cast; each call sweeps once, and when the player dies or
     * the end tick passes it deletes the key and marks the instance dirty so the stopped state is
     * saved and synced.
     */
    public static void tickBlackHurricane(ManasSkillInstance instance, ServerPlayer player)
    {
        long endTick = instance.getOrCreateTag().getLong(META_HURRICANE_END);
        if(endTick <= 0L)
            return;
        long now = player.level().getGameTime();
        if(!player.isAlive() || now >= endTick)
        {
            instance.getOrCreateTag().remove(META_HURRICANE_END);
            instance.markDirty();
            return;
        }

        // Radius is recomputed from the live black form each tick, so toggling the form mid-storm
        // resizes the sweep immediately.
        double radius = AntiMagicStateHandler.isBlackFormActive(instance) ? 7.5D : 6.0D;
        boolean blackForm = AntiMagicStateHandler.isBlackFormActive(instance);
        int removed = removeMagicConstructs(player, player.getBoundingBox().inflate(radius));
        // Per-tick mastery equals the number removed, capped at three.
        if(removed > 0)
            instance.addMasteryPoint(player, Math.min(3.0D, removed));
        // The arm swing is replayed every other tick and only while a bound sword is in hand; the
        // sweep itself continues without a sword.
        if(player.tickCount % 2 == 0 && isBoundDemonSwordInMainHand(player))
            player.swing(InteractionHand.MAIN_HAND, true);
        renderHurricane(player, radius, blackForm, 1);
    }

    /**
     * Same gate order as the hurricane, using cooldown slot 2. After paying, the cast chooses a
     * target, decides direction, duration and damage, writes all dash state into the instance tag,
     * and launches the player; tickBlackMeteorite then steers the dash until impact, collision or
     * expiry.
     */
    public static void castBlackMeteorite(ManasSkillInstance instance, ServerPlayer player)
    {
        if(!isBoundDemonSwordInMainHand(player))
        {
            message(player, "tensura_lower.skill.anti_magic.meteorite.requires_sword");
            return;
        }
        if(instance.onCoolDown(2))
        {
            message(player, "tensura_lower.skill.anti_magic.cooldown");
            return;
        }

        double cost = AntiMagicStateHandler.techniqueCost(player,
            UniqueSkillsConfig.BLACK_METEORITE_AMP_COST.get());
        if(!AntiMagicStateHandler.trySpendAmp(player, cost))
        {
            message(player, "tensura_lower.skill.anti_magic.not_enough_amp");
            return;
        }

        boolean blackForm = AntiMagicStateHandler.isBlackFormActive(instance);
        double targetRange = UniqueSkillsConfig.BLACK_METEORITE_TARGET_RANGE.get();
        // Picks the valid hostile with the highest EP within the configured range; with none, the
        // dash follows the look direction.
        LivingEntity target = findHighestEpTarget(player, targetRange);
        Vec3 direction = target == null ? player.getLookAngle().normalize()
            : directionToTarget(player, target);
        // A zero direction, such as when the player's centre matches the target's aim point, falls
        // back to +Z so normalised math stays defined.
        if(direction.lengthSqr() < 1.0E-6D)
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        int baseDuration = UniqueSkillsConfig.BLACK_METEORITE_DURATION_TICKS.get();
        // Black form lengthens the dash by half, rounded up, and by at least one tick: a base of
        // 20 gives 30, a base of 1 gives 2, a base of 0 gives 1.
        int duration = blackForm
            ? Math.max(baseDuration + 1, (int) Math.ceil(baseDuration * 1.5D))
            : baseDuration;
        if(target != null)
        {
            double speed = UniqueSkillsConfig.BLACK_METEORITE_SPEED.get() * (blackForm ? 1.25D : 1.0D);
            // Estimated travel time is distance divided by speed, rounded up, plus 8 ticks of
            // margin; the speed floor of 0.1 avoids dividing by zero. For example, 30 blocks at
            // speed 2 gives 23 ticks, and the dash lasts at least that long. The extension is
            // capped at 100 ticks, but a longer configured duration is kept.
            int travelTicks = (int) Math.ceil(player.distanceTo(target) / Math.max(0.1D, speed)) + 8;
            duration = Math.max(duration, Math.min(100, travelTicks));
        }
        // Damage is attack × meteorite multiplier × black-form multiplier, with a floor of 2:
        // attack 10, multiplier 1.5 and black-form 1.2 give 18.
        double damage = Math.max(2.0D, player.getAttributeValue(Attributes.ATTACK_DAMAGE)
            * UniqueSkillsConfig.BLACK_METEORITE_DAMAGE_MULTIPLIER.get()
            * (blackForm ? UniqueSkillsConfig.BLACK_METEORITE_BLACK_FORM_DAMAGE_MULTIPLIER.get() : 1.0D));
        // Uses the game time, or one more than the last id when that is larger, so two casts in
        // the same tick still get distinct increasing ids (last 1000 at tick 1000 gives 1001).
        long castId = Math.max(player.level().getGameTime(),
            instance.getOrCreateTag().getLong(META_METEORITE_CAST_ID) + 1L);
        instance.getOrCreateTag().putLong(META_METEORITE_END, player.level().getGameTime() + duration);
        instance.getOrCreateTag().putDouble(META_METEORITE_DIR_X, direction.x);
        instance.getOrCreateTag().putDouble(META_METEORITE_DIR_Y, direction.y);
        instance.getOrCreateTag().putDouble(META_METEORITE_DIR_Z, direction.z);
        instance.getOrCreateTag().putDouble(META_METEORITE_DAMAGE, damage);
        instance.getOrCreateTag().putBoolean(META_METEORITE_BLACK_FORM, blackForm);
        instance.getOrCreateTag().putLong(META_METEORITE_CAST_ID, castId);
        // Clearing the old UUID when no target is found stops the tick from chasing a target left
        // over from an earlier cast.
        if(target == null)
            instance.getOrCreateTag().remove(META_METEORITE_TARGET);
        else
            instance.getOrCreateTag().putUUID(META_METEORITE_TARGET, target.getUUID());
        AntiMagicCooldownHelper.apply(instance, 2,
            UniqueSkillsConfig.BLACK_METEORITE_COOLDOWN_TICKS.get());
        instance.addMasteryPoint(player, blackForm ? 3.0D : 2.0D);
        player.swing(InteractionHand.MAIN_HAND, true);
        // Sets velocity on the cast tick itself, so movement begins before the first
        // tickBlackMeteorite call.
        applyMeteoriteVelocity(player, direction, blackForm);
        renderMeteoriteLightning(player, direction, blackForm, 8);
        burst(player.serverLevel(), player.position().add(0.0D, 1.0D, 0.0D), blackForm ? 65 : 40);
        ModSounds.playFollowingPlayer(player, SoundEvents.TRIDENT_RIPTIDE_3.value(),
            blackForm ? 1.35F : 1.0F, blackForm ? 0.48F : 0.62F);
    }

    /**
     * Each tick of a running dash validates the target, re-aims, sweeps the path ahead for
     * constructs and tests for impact; an impact, wall collision, death, expiry or losing the
     * sword ends the dash through stopBlackMeteorite.
     */
    public static void tickBlackMeteorite(ManasSkillInstance instance, ServerPlayer player)
    {
        long endTick = instance.getOrCreateTag().getLong(META_METEORITE_END);
        if(endTick <= 0L)
        {
            // With no dash running, this keeps expiring the landing protection once the player is
            // grounded or its window has passed.
            clearFinishedMeteoriteLandingProtection(player);
            return;
        }
        long now = player.level().getGameTime();
        if(!player.isAlive() || now >= endTick || !isBoundDemonSwordInMainHand(player))
        {
            stopBlackMeteorite(instance, player);
            return;
        }

        LivingEntity trackedTarget = getMeteoriteTarget(instance, player);
        double targetRange = UniqueSkillsConfig.BLACK_METEORITE_TARGET_RANGE.get();
        // Retargets when the stored entity is gone or unloaded, no longer qualifies, or is farther
        // than range + 12 (range 20 drops a target beyond 32 blocks); the comparison uses squared
        // distance.
        if(trackedTarget == null || !isMeteoriteTarget(player, trackedTarget)
            || player.distanceToSqr(trackedTarget) > Math.pow(targetRange + 12.0D, 2.0D))
        {
            trackedTarget = findHighestEpTarget(player, targetRange);
            if(trackedTarget == null)
                instance.getOrCreateTag().remove(META_METEORITE_TARGET);
            else
                instance.getOrCreateTag().putUUID(META_METEORITE_TARGET, trackedTarget.getUUID());
            instance.markDirty();
        }

        Vec3 storedDirection = new Vec3(instance.getOrCreateTag().getDouble(META_METEORITE_DIR_X),
            instance.getOrCreateTag().getDouble(META_METEORITE_DIR_Y),
            instance.getOrCreateTag().getDouble(META_METEORITE_DIR_Z));
        // A tracked target makes the dash home in on it every tick; without one, the dash
        // continues on the stored heading.
        Vec3 direction = trackedTarget == null ? storedDirection : directionToTarget(player, trackedTarget);
        // A zero direction here cannot be steered, so the dash ends rather than moving in an
        // undefined direction.
        if(direction.lengthSqr() < 1.0E-6D)
        {
            stopBlackMeteorite(instance, player);
            return;
        }
        // The normalised heading is stored back so later ticks without a target continue along the
        // most recent course.
        direction = direction.normalize();
        instance.getOrCreateTag().putDouble(META_METEORITE_DIR_X, direction.x);
        instance.getOrCreateTag().putDouble(META_METEORITE_DIR_Y, direction.y);
        instance.getOrCreateTag().putDouble(META_METEORITE_DIR_Z, direction.z);
        boolean blackForm = instance.getOrCreateTag().getBoolean(META_METEORITE_BLACK_FORM);
        double speed = UniqueSkillsConfig.BLACK_METEORITE_SPEED.get() * (blackForm ? 1.25D : 1.0D);
        double impactRadius = UniqueSkillsConfig.BLACK_METEORITE_IMPACT_RADIUS.get()
            * (blackForm ? 1.30D : 1.0D);
        // Sweeps from the player's mid-height through this tick's travel plus the impact radius,
        // so constructs and targets slightly ahead are caught before the player passes them.
        Vec3 start = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
        Vec3 end = start.add(direction.scale(speed + impactRadius));
        AABB swept = player.getBoundingBox().expandTowards(direction.scale(speed + impactRadius))
            .inflate(impactRadius);
        int removed = removeMagicConstructs(player, swept);

        // Without a tracked target, any valid target inside the swept box may be struck; the area
        // search has no distance cap.
        if(trackedTarget == null)
            trackedTarget = highestEpTargetInArea(player, swept);
        // A hit occurs if the segment crosses the target's box inflated by the impact radius, or
        // if the target's centre lies within impact radius plus target width of the start: radius
        // 2 and width 0.6 hit within 2.6 blocks.
        boolean reachedTarget = trackedTarget != null
            && (trackedTarget.getBoundingBox().inflate(impactRadius).clip(start, end).isPresent()
            || start.distanceTo(trackedTarget.getBoundingBox().getCenter())
                <= impactRadius + trackedTarget.getBbWidth());

        if(reachedTarget)
        {
            boolean damaged = impactBlackMeteorite(instance, player, trackedTarget,
                direction, blackForm);
            // Impact mastery is removed constructs plus 3 for dealing damage, capped at five.
            if(removed > 0 || damaged)
                instance.addMasteryPoint(player, Math.min(5.0D, removed + (damaged ? 3.0D : 0.0D)));
            stopBlackMeteorite(instance, player);
            return;
        }
        // Running into a wall ends the dash with impact visuals and sound but deals no damage.
        if(player.horizontalCollision)
        {
            renderMeteoriteImpact(player, start, blackForm);
            ModSounds.playAtEntity(player, ModSounds.ANTI_MAGIC_METEORITE_IMPACT,
                blackForm ? 1.35F : 1.05F, blackForm ? 0.82F : 0.94F);
            stopBlackMeteorite(instance, player);
            return;
        }
        // Velocity is set again every tick, which also re-arms landing protection for the whole
        // flight.
        applyMeteoriteVelocity(player, direction, blackForm);
        renderMeteoriteLightning(player, direction, blackForm, blackForm ? 4 : 2);
    }

    /**
     * Removes every dash key except the cast id, which later casts need to stay increasing.
     */
    private static void stopBlackMeteorite(ManasSkillInstance instance, ServerPlayer player)
    {
        instance.getOrCreateTag().remove(META_METEORITE_END);
        instance.getOrCreateTag().remove(META_METEORITE_DIR_X);
        instance.getOrCreateTag().remove(META_METEORITE_DIR_Y);
        instance.getOrCreateTag().remove(META_METEORITE_DIR_Z);
        instance.getOrCreateTag().remove(META_METEORITE_DAMAGE);
        instance.getOrCreateTag().remove(META_METEORITE_BLACK_FORM);
        instance.getOrCreateTag().remove(META_METEORITE_TARGET);
        instance.markDirty();
        // Keeping 42% of the velocity lets the player coast slightly after the dash; hasImpulse
        // and hurtMarked make the server send the new motion to the client.
        player.setDeltaMovement(player.getDeltaMovement().scale(0.42D));
        player.hasImpulse = true;
        player.hurtMarked = true;
        // Opens a fresh landing-protection window covering the fall after the dash.
        armMeteoriteLandingProtection(player);
    }

    /**
     * One-shot check that always removes the key once found and returns true only while the window
     * is still open; null players and missing keys return false.
     */
    public static boolean consumeMeteoriteLandingProtection(ServerPlayer player)
    {
        if(player == null || !player.getPersistentData().contains(META_METEORITE_SAFE_LANDING_END))
            return false;
        long expiry = player.getPersistentData().getLong(META_METEORITE_SAFE_LANDING_END);
        player.getPersistentData().remove(META_METEORITE_SAFE_LANDING_END);
        return player.level().getGameTime() <= expiry;
    }

    /**
     * Resetting fall distance here discards any fall built up before or during the dash, and the
     * expiry is renewed on every call.
     */
    private static void armMeteoriteLandingProtection(ServerPlayer player)
    {
        player.getPersistentData().putLong(META_METEORITE_SAFE_LANDING_END,
            player.level().getGameTime() + METEORITE_SAFE_LANDING_TICKS);
        player.resetFallDistance();
    }

    /**
     * The key is removed once the player is grounded or the window has passed; the contains check
     * avoids reading a missing key as tick 0.
     */
    private static void clearFinishedMeteoriteLandingProtection(ServerPlayer player)
    {
        if(!player.getPersistentData().contains(META_METEORITE_SAFE_LANDING_END))
            return;
        long expiry = player.getPersistentData().getLong(META_METEORITE_SAFE_LANDING_END);
        if(player.onGround() || player.level().getGameTime() > expiry)
            player.getPersistentData().remove(META_METEORITE_SAFE_LANDING_END);
    }

    /**
     * Uses a player-attack source with sword bypass levels. Around the hurt call it sets the
     * active-damage flag, inside try/finally so the flag is cleared even if hurt throws, and
     * zeroes the target's invulnerability frames so a recent hit cannot block the impact.
     */
    private static boolean impactBlackMeteorite(ManasSkillInstance instance, ServerPlayer player,
        LivingEntity target, Vec3 direction, boolean blackForm)
    {
        DamageSource source = configureSwordBypass(player.damageSources().playerAttack(player));
        player.getPersistentData().putBoolean(META_METEORITE_ACTIVE_DAMAGE, true);
        boolean damaged;
        int previousInvulnerableTime = target.invulnerableTime;
        try
        {
            target.invulnerableTime = 0;
            damaged = target.hurt(source,
                (float) instance.getOrCreateTag().getDouble(META_METEORITE_DAMAGE));
        }
        finally
        {
            player.getPersistentData().remove(META_METEORITE_ACTIVE_DAMAGE);
        }
        // Only a failed hit restores the old invulnerability time; a successful hit keeps whatever
        // hurt set.
        if(!damaged)
            target.invulnerableTime = previousInvulnerableTime;
        if(damaged)
        {
            applyBlackFormSwordInterference(instance, player, target, source);
            // Knockback follows the dash direction, stronger in black form, with at least 0.18 of
            // upward push so the target is lifted even on flat or downward dashes.
            target.push(direction.x * (blackForm ? 1.65D : 1.10D),
                Math.max(0.18D, direction.y * 0.65D),
                direction.z * (blackForm ? 1.65D : 1.10D));
        }
        // Visuals and sound play at the target's mid-height whether or not damage landed.
        Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        renderMeteoriteImpact(player, impact, blackForm);
        ModSounds.playAtEntity(target, ModSounds.ANTI_MAGIC_METEORITE_IMPACT,
            blackForm ? 1.55F : 1.20F, blackForm ? 0.78F : 0.92F);
        return damaged;
    }

    /**
     * Returns null when no UUID is stored, the entity is not loaded in this server level, or it is
     * not a LivingEntity.
     */
    private static LivingEntity getMeteoriteTarget(ManasSkillInstance instance, ServerPlayer player)
    {
        if(!instance.getOrCreateTag().hasUUID(META_METEORITE_TARGET))
            return null;
        Entity target = player.serverLevel().getEntity(
            instance.getOrCreateTag().getUUID(META_METEORITE_TARGET));
        return target instanceof LivingEntity living ? living : null;
    }

    /**
     * The box query finds candidates quickly, and the squared-range limit then drops those in the
     * box corners beyond the true range.
     */
    private static LivingEntity findHighestEpTarget(ServerPlayer player, double range)
    {
        return highestEpTargetInArea(player, player.getBoundingBox().inflate(range),
            range * range);
    }

    private static LivingEntity highestEpTargetInArea(ServerPlayer player, AABB area)
    {
        return highestEpTargetInArea(player, area, Double.POSITIVE_INFINITY);
    }

    /**
     * Negative EP is treated as 0. A candidate wins by having more than 0.0001 more EP; within
     * that tolerance the nearer one wins. For example, EP 50 at squared distance 10 loses to EP
     * 50.00005 at squared distance 4, but loses to EP 51 at any distance. Returns null if no
     * candidate passes the checks.
     */
    private static LivingEntity highestEpTargetInArea(ServerPlayer player, AABB area, double maximumDistanceSqr)
    {
        LivingEntity best = null;
        double bestEp = -1.0D;
        double bestDistance = Double.MAX_VALUE;
        for(LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, area,
            target -> isMeteoriteTarget(player, target)))
        {
            double ep = Math.max(0.0D, TensuraStorages.getExistenceFrom(candidate).getEP());
            double distance = player.distanceToSqr(candidate);
            if(distance > maximumDistanceSqr)
                continue;
            if(best == null || ep > bestEp + 0.0001D
                || (Math.abs(ep - bestEp) <= 0.0001D && distance < bestDistance))
            {
                best = candidate;
                bestEp = ep;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Excludes the caster, dead entities and allies. Other players count unless they are in
     * spectator or creative mode. Non-players count if they are enemies, in the monster category,
     * carry a hostile, monster or boss tag, or are a mob currently targeting this player.
     */
    private static boolean isMeteoriteTarget(ServerPlayer player, LivingEntity target)
    {
        if(target == player || !target.isAlive() || player.isAlliedTo(target))
            return false;
        if(target instanceof Player other)
            return !other.isSpectator() && !other.isCreative();
        EntityType<?> type = target.getType();
        return target instanceof Enemy
            || type.getCategory() == MobCategory.MONSTER
            || type.is(TensuraEntityTags.HOSTILE_MONSTER)
            || type.is(TensuraEntityTags.MONSTER)
            || type.is(Tags.EntityTypes.BOSSES)
            || (target instanceof Mob mob && mob.getTarget() == player);
    }

    /**
     * Aims from the player's mid-height to 52% of the target's height. When the points coincide,
     * normalize yields a zero vector, which callers check for.
     */
    private static Vec3 directionToTarget(ServerPlayer player, LivingEntity target)
    {
        Vec3 origin = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
        Vec3 destination = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);
        return destination.subtract(origin).normalize();
    }

    /**
     * Replaces rather than adds to the current motion, so gravity and movement input have no
     * effect during the dash.
     */
    private static void applyMeteoriteVelocity(ServerPlayer player, Vec3 direction, boolean blackForm)
    {
        double speed = UniqueSkillsConfig.BLACK_METEORITE_SPEED.get() * (blackForm ? 1.25D : 1.0D);
        player.setDeltaMovement(direction.scale(speed));
        player.hasImpulse = true;
        player.hurtMarked = true;
        armMeteoriteLandingProtection(player);
    }

    /**
     * Returns silently unless black form is active. The percent cost is taken before spawning, and
     * the item cooldown is applied only when the slash actually spawns. Damage is attack × divider
     * multiplier, with a floor of 1.
     */
    public static void fireBlackDivider(ServerPlayer player, ItemStack sword)
    {
        ManasSkillInstance instance = AntiMagicStateHandler.getAntiMagic(player).orElse(null);
        if(instance == null || !AntiMagicStateHandler.isBlackFormActive(instance))
            return;
        double cost = AntiMagicStateHandler.techniquePercentCost(player,
            UniqueSkillsConfig.BLACK_DIVIDER_COST_PERCENT.get());
        if(!AntiMagicStateHandler.trySpendAmp(player, cost))
        {
            message(player, "tensura_lower.skill.anti_magic.not_enough_amp");
            return;
        }
        float damage = (float) Math.max(1.0D, player.getAttributeValue(Attributes.ATTACK_DAMAGE)
            * UniqueSkillsConfig.BLACK_DIVIDER_DAMAGE_MULTIPLIER.get());
        if(!spawnSlash(player, instance, damage, 2.75F, 1.85F, 35))
            return;
        player.getCooldowns().addCooldown(sword.getItem(),
            UniqueSkillsConfig.BLACK_DIVIDER_COOLDOWN_TICKS.get());
    }

    /**
     * Runs on even ticks only. Hostile magic projectiles within 3 blocks are destroyed and their
     * damage plus secondary damage, at least 1 each, is added to the stored charge. The charge is
     * capped at 500: 490 plus 25 gives 500.
     */
    public static void absorbForDweller(ServerPlayer player, ManasSkillInstance instance)
    {
        if(player.tickCount % 2 != 0)
            return;
        AABB area = player.getBoundingBox().inflate(3.0D);
        double gained = 0.0D;
        for(TensuraFlyingProjectile projectile : player.level().getEntitiesOfClass(
            TensuraFlyingProjectile.class, area))
        {
            if(!isHostileMagicConstruct(player, projectile))
                continue;
            gained += Math.max(1.0D, projectile.getDamage() + projectile.getSecondaryDamage());
            burst(player.serverLevel(), projectile.position(), 8);
            projectile.discard();
        }
        if(gained <= 0.0D)
            return;
        double current = instance.getOrCreateTag().getDouble("TensuraLowerDwellerChargeV1");
        instance.getOrCreateTag().putDouble("TensuraLowerDwellerChargeV1",
            Math.min(500.0D, current + gained));
        instance.markDirty();
    }

    /**
     * Returns silently while the sword is on cooldown. A charged release costs nothing; an empty
     * one pays a percent cost and uses the empty-slash multiplier.
     */
    public static void releaseDemonDweller(ServerPlayer player, ItemStack sword)
    {
        ManasSkillInstance instance = AntiMagicStateHandler.getAntiMagic(player).orElse(null);
        if(instance == null || player.getCooldowns().isOnCooldown(sword.getItem()))
            return;

        double charge = Math.max(0.0D, instance.getOrCreateTag()
            .getDouble("TensuraLowerDwellerChargeV1"));
        if(charge <= 0.0D)
        {
            double cost = AntiMagicStateHandler.techniquePercentCost(player,
                UniqueSkillsConfig.DEMON_DWELLER_EMPTY_SLASH_COST_PERCENT.get());
            if(!AntiMagicStateHandler.trySpendAmp(player, cost))
            {
                message(player, "tensura_lower.skill.anti_magic.not_enough_amp");
                return;
            }
        }

        // Charged damage is attack plus the smaller of charge × ratio and attack × max multiplier:
        // attack 10, charge 200, ratio 0.1 and max 1.5 give 10 + min(20, 15) = 25.
        double attack = Math.max(1.0D, player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        float damage = (float) (charge > 0.0D
            ? attack + Math.min(charge * UniqueSkillsConfig.DEMON_DWELLER_CHARGE_DAMAGE_RATIO.get(),
                attack * UniqueSkillsConfig.DEMON_DWELLER_MAX_CHARGE_DAMAGE_MULTIPLIER.get())
            : attack * UniqueSkillsConfig.DEMON_DWELLER_EMPTY_SLASH_DAMAGE_MULTIPLIER.get());
        // Charge is reset and the cooldown started only after a successful spawn, so a failed
        // spawn keeps the charge.
        if(!spawnSlash(player, instance, damage, 2.0F, 2.35F, 28))
            return;

        instance.getOrCreateTag().putDouble("TensuraLowerDwellerChargeV1", 0.0D);
        instance.markDirty();
        player.getCooldowns().addCooldown(sword.getItem(),
            UniqueSkillsConfig.DEMON_DWELLER_COOLDOWN_TICKS.get());
    }

    /**
     * Targets the player when sneaking, or when nothing is targeted within 4 blocks. Affordability
     * is checked first without spending, the removal then runs, and the cost is deducted only when
     * something was removed, so finding no magic costs nothing.
     */
    public static void useDemonDestroyer(ServerPlayer player, ItemStack sword)
    {
        ManasSkillInstance instance = AntiMagicStateHandler.getAntiMagic(player).orElse(null);
        if(instance == null || !AntiMagicStateHandler.isDestroyerUnlocked(instance, player))
            return;

        LivingEntity target = player.isShiftKeyDown() ? player
            : ObjectSelectionHelper.getTargetingEntity(player, 4.0D, false, true);
        if(target == null)
            target = player;
        double cost = AntiMagicStateHandler.techniquePercentCost(player,
            UniqueSkillsConfig.DEMON_DESTROYER_COST_PERCENT.get());
        if(AntiMagicStateHandler.currentAmp(player) + 1.0E-6D < cost)
        {
            message(player, "tensura_lower.skill.anti_magic.not_enough_amp");
            return;
        }
        // Counts Magic-sourced effects removed from the target plus hostile magic projectiles
        // within 4 blocks of the target.
        int removed = removeMagicEffects(target) + removeMagicConstructs(player, target.getBoundingBox().inflate(4.0D));
        if(removed <= 0)
        {
            player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.anti_magic.destroyer.no_magic").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if(!AntiMagicStateHandler.trySpendAmp(player, cost))
        {
            message(player, "tensura_lower.skill.anti_magic.not_enough_amp");
            return;
        }
        player.getCooldowns().addCooldown(sword.getItem(), UniqueSkillsConfig.DEMON_DESTROYER_COOLDOWN_TICKS.get());
        burst(player.serverLevel(), target.position().add(0.0D, 1.0D, 0.0D), 35);
    }

    /**
     * Fires only for direct melee hits, where the source entity and direct entity are both the
     * owner, made with a bound Destroyer sword and the Destroyer unlocked. The magicule seal is
     * tried on every such hit before the cooldown check, so the cooldown gates only the anti-skill
     * effect.
     */
    public static void applyDestroyerAntiSkill(ManasSkillInstance instance, LivingEntity owner,
        LivingEntity target, DamageSource source)
    {
        if(!(owner instanceof ServerPlayer player) || instance == null || target == null
            || source == null || !target.isAlive())
            return;
        if(source.getEntity() != owner || source.getDirectEntity() != owner)
            return;
        if(!(owner.getMainHandItem().getItem() instanceof DemonSwordItem sword)
            || sword.getSwordType() != DemonSwordType.DESTROYER
            || !DemonSwordItem.isBoundTo(owner.getMainHandItem(), player)
            || !AntiMagicStateHandler.isDestroyerUnlocked(instance, player))
            return;

        DemonDestroyerMagiculeSealHandler.tryApply(player, target);

        long now = player.level().getGameTime();
        long readyAt = instance.getOrCreateTag().getLong(META_DESTROYER_ANTI_SKILL_COOLDOWN);
        if(now < readyAt)
            return;
        // Amplifier 0, not ambient, with particles and icon shown; the cooldown tick is then
        // stored on the instance, so it applies across all targets.
        target.addEffect(new MobEffectInstance(ModEffects.getReference(ModEffects.ANTI_SKILL),
            UniqueSkillsConfig.DEMON_DESTROYER_ANTI_SKILL_DURATION_TICKS.get(), 0,
            false, true, true));
        instance.getOrCreateTag().putLong(META_DESTROYER_ANTI_SKILL_COOLDOWN,
            now + UniqueSkillsConfig.DEMON_DESTROYER_ANTI_SKILL_COOLDOWN_TICKS.get());
        instance.markDirty();
        instance.addMasteryPoint(player, 2.0D);
        burst(player.serverLevel(), target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D), 24);
        player.level().playSound(null, target.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
            SoundSource.PLAYERS, 0.85F, 0.48F);
    }

    /**
     * Removes hostile magic projectiles of any kind within 3 blocks, paying a percent cost for
     * each one. When a payment fails, black form is switched off and the loop stops, but
     * projectiles already removed stay gone. Returns how many were removed.
     */
    public static int nullifyNearbyForBlackForm(ManasSkillInstance instance, ServerPlayer player)
    {
        if(!AntiMagicStateHandler.isBlackFormActive(instance))
            return 0;
        int removed = 0;
        AABB area = player.getBoundingBox().inflate(3.0D);
        for(TensuraProjectile projectile : player.level().getEntitiesOfClass(TensuraProjectile.class, area))
        {
            if(!isHostileMagicConstruct(player, projectile))
                continue;
            double cost = AntiMagicStateHandler.percentCost(player,
                UniqueSkillsConfig.BLACK_FORM_NULLIFICATION_COST_PERCENT.get());
            if(!AntiMagicStateHandler.trySpendAmp(player, cost))
            {
                AntiMagicStateHandler.deactivateBlackForm(instance, player, true);
                break;
            }
            burst(player.serverLevel(), projectile.position(), 8);
            projectile.discard();
            removed++;
        }
        return removed;
    }

    /**
     * Handles at most one projectile per call, returning true as soon as it deflects one.
     * Candidates must be hostile magic, not already reflected, and heading toward the player. The
     * projectile is sent back toward its former owner's eyes, or along the player's look when it
     * has no owner.
     */
    public static boolean tryDeflect(ServerPlayer player, ManasSkillInstance instance)
    {
        AABB area = player.getBoundingBox().inflate(3.0D);
        for(TensuraFlyingProjectile projectile : player.level().getEntitiesOfClass(
            TensuraFlyingProjectile.class, area))
        {
            if(!isHostileMagicConstruct(player, projectile)
                || projectile.getPersistentData().getBoolean(META_REFLECTED)
                || !isHeadingToward(player, projectile))
                continue;
            Entity formerOwner = projectile.getOwner();
            Vec3 direction = formerOwner == null ? player.getLookAngle()
                : formerOwner.getEyePosition().subtract(projectile.position());
            if(direction.lengthSqr() < 1.0E-6D)
                direction = player.getLookAngle();
            float rawDamage = Math.max(1.0F, projectile.getDamage() + projectile.getSecondaryDamage());
            // The reflected marker and the owner change happen together; once the player owns the
            // projectile, isHostileMagicConstruct rejects it for this player, and the marker
            // covers everyone else.
            projectile.getPersistentData().putBoolean(META_REFLECTED, true);
            projectile.setOwner(player);
            // Keeps the projectile's current speed, but at least 1, along the new heading.
            projectile.setDeltaMovement(direction.normalize().scale(
                Math.max(1.0D, projectile.getDeltaMovement().length())));
            projectile.updateRotation();
            // The parry still costs a quarter of the projectile's combined damage as magic damage:
            // 8 + 4 deals 3.
            player.hurt(player.damageSources().magic(), rawDamage * 0.25F);
            instance.addMasteryPoint(player, 2.0D);
            burst(player.serverLevel(), projectile.position(), 12);
            return true;
        }
        return false;
    }

    /**
     * Vanilla magic and indirect magic always count. Otherwise the source is cast to the Tensura
     * damage interface, and a source that does not implement it counts as non-magic. Battlewill
     * abilities are excluded first, even with a magicule cost; otherwise a Magic skill, a set
     * magic type or a positive magicule cost makes it magic.
     */
    public static boolean isMagicDamage(DamageSource source)
    {
        if(source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC))
            return true;
        try
        {
            TensuraDamageSource tensura = (TensuraDamageSource) source;
            ManasSkillInstance ability = tensura.tensura$getAbilityInstance();
            if(ability != null && ability.getSkill() instanceof Battlewill)
                return false;
            return (ability != null && ability.getSkill() instanceof Magic)
                || tensura.tensura$getMagicType() != null
                || tensura.tensura$getMagiculeCost() > 0.0D;
        }
        catch(ClassCastException ignored)
        {
            return false;
        }
    }

    /**
     * Applies only to a player's direct melee hit with a bound demon sword. Bypass levels are
     * raised even for the meteorite impact hit, which then skips scaling. Null, non-finite or
     * non-positive damage is left unchanged, and the product is capped at Float.MAX_VALUE so it
     * cannot become infinite.
     */
    public static void scaleDemonSwordMeleeDamage(ManasSkillInstance instance, LivingEntity owner,
        DamageSource source, Changeable<Float> damage)
    {
        if(instance == null || owner == null || source == null || damage == null
            || !(owner instanceof Player player))
            return;
        if(source.getEntity() != owner || source.getDirectEntity() != owner)
            return;
        if(!(owner.getMainHandItem().getItem() instanceof DemonSwordItem sword)
            || !DemonSwordItem.isBoundTo(owner.getMainHandItem(), player))
            return;

        configureSwordBypass(source);
        // Meteorite impact damage is already final and is not scaled again.
        if(owner.getPersistentData().getBoolean(META_METEORITE_ACTIVE_DAMAGE))
            return;
        Float current = damage.get();
        if(current == null || !Float.isFinite(current) || current <= 0.0F)
            return;
        double multiplier = getDemonSwordMeleeMultiplier(instance, owner, sword.getSwordType());
        damage.set((float) Math.min(Float.MAX_VALUE, current * multiplier));
    }

    /**
     * Mastery progress is mastery divided by the skill's maximum mastery, floored at 1, and
     * clamped to 0–1; the bonus scales linearly with it. Slayer swords add kill progress in the
     * same way. For example, mastery 50 of 100 with a 0.5 bonus gives 1.25, and slayer kills 5 of
     * 10 with a 0.4 bonus add 0.2 for 1.45. The result never drops below 1.
     */
    public static double getDemonSwordMeleeMultiplier(ManasSkillInstance instance, LivingEntity owner,
        DemonSwordType swordType)
    {
        if(instance == null || owner == null || swordType == null)
            return 1.0D;
        double masteryProgress = Math.min(1.0D, Math.max(0.0D, instance.getMastery()
            / Math.max(1.0D, ((AntiMagicSkill) ModSkills.ANTI_MAGIC.get()).getMaxMastery())));
        double multiplier = 1.0D + masteryProgress
            * UniqueSkillsConfig.DEMON_SWORD_MAX_MASTERY_DAMAGE_BONUS.get();
        if(swordType == DemonSwordType.SLAYER)
        {
            double killProgress = Math.min(1.0D,
                AntiMagicStateHandler.getSlayerKills(instance)
                    / Math.max(1.0D, UniqueSkillsConfig.ANTI_MAGIC_DWELLER_KILL_REQUIREMENT.get()));
            multiplier += killProgress * UniqueSkillsConfig.DEMON_SLAYER_MAX_KILL_DAMAGE_BONUS.get();
        }
        return Math.max(1.0D, multiplier);
    }

    /**
     * Modifies the given source in place and returns it. Levels are only raised, never lowered:
     * resistance bypass becomes at least 2 and barrier bypass at least 3, and dodge bypass is
     * turned on. Sources that are not Tensura sources are returned unchanged.
     */
    public static DamageSource configureSwordBypass(DamageSource source)
    {
        if(source == null)
            return null;
        try
        {
            TensuraDamageSource tensura = (TensuraDamageSource) source;
            tensura.tensura$setDodgeBypass();
            tensura.tensura$setResistanceBypassLevel(
                Math.max(2.0F, tensura.tensura$getResistanceBypassLevel()));
            tensura.tensura$setBarrierBypassLevel(
                Math.max(3.0F, tensura.tensura$getBarrierBypassLevel()));
        }
        catch(ClassCastException ignored) { /* not a Tensura damage source */ }
        return source;
    }

    /**
     * Applies magical interference to a living, non-allied target hit by this player's demon sword
     * or slash while black form is active. The cooldown is stored on the target under a
     * per-attacker key, so each attacker's cooldown is separate.
     */
    public static void applyBlackFormSwordInterference(ManasSkillInstance instance, ServerPlayer player,
        LivingEntity target, DamageSource source)
    {
        if(instance == null || player == null || target == null
            || !isDemonSwordAttack(player, source) || !target.isAlive()
            || target == player || player.isAlliedTo(target)
            || !AntiMagicStateHandler.isBlackFormActive(instance))
            return;

        String cooldownKey = META_BLACK_FORM_INTERFERENCE_PREFIX + player.getUUID();
        long now = player.level().getGameTime();
        // The effect is blocked while the stored tick is later than now, so it can be applied
        // again on the stored tick itself.
        if(target.getPersistentData().getLong(cooldownKey) > now)
            return;
        target.addEffect(new MobEffectInstance(ModEffects.getReference(ModEffects.MAGICAL_INTERFERENCE),
            UniqueSkillsConfig.MAGICAL_INTERFERENCE_DURATION_TICKS.get(), 0, false, true, true));
        target.getPersistentData().putLong(cooldownKey,
            now + UniqueSkillsConfig.BLACK_FORM_SWORD_INTERFERENCE_COOLDOWN_TICKS.get());
    }

    /**
     * A hit by the player's slash entity counts even when no sword is held; a direct hit counts
     * only with a bound demon sword in the main hand.
     */
    private static boolean isDemonSwordAttack(ServerPlayer player, DamageSource source)
    {
        if(source == null || source.getEntity() != player)
            return false;
        if(source.getDirectEntity() instanceof AntiMagicSlashEntity)
            return true;
        return source.getDirectEntity() == player
            && player.getMainHandItem().getItem() instanceof DemonSwordItem
            && DemonSwordItem.isBoundTo(player.getMainHandItem(), player);
    }

    /**
     * Dead projectiles and the player's own are ignored, and battlewill projectiles never count. A
     * projectile is magical if it comes from a Magic skill, is elemental or has an MP cost. It is
     * hostile unless its owner is a living ally, so ownerless projectiles and those with
     * non-living owners count.
     */
    public static boolean isHostileMagicConstruct(ServerPlayer player, TensuraProjectile projectile)
    {
        if(!projectile.isAlive() || projectile.getOwner() == player)
            return false;
        var sourceSkill = projectile.getSkill();
        if(sourceSkill != null && sourceSkill.getSkill() instanceof Battlewill)
            return false;
        boolean magical = (sourceSkill != null && sourceSkill.getSkill() instanceof Magic)
            || projectile.isElementalAttack() || projectile.getMpCost() > 0.0D;
        return magical && (!(projectile.getOwner() instanceof LivingEntity owner) || !player.isAlliedTo(owner));
    }

    /**
     * Destroys each hostile magic projectile in the box with a small puff and returns how many
     * were removed; all the sweeps in this class share it.
     */
    private static int removeMagicConstructs(ServerPlayer player, AABB area)
    {
        int removed = 0;
        for(TensuraProjectile projectile : player.level().getEntitiesOfClass(TensuraProjectile.class, area))
        {
            if(!isHostileMagicConstruct(player, projectile))
                continue;
            burst(player.serverLevel(), projectile.position(), 6);
            projectile.discard();
            removed++;
        }
        return removed;
    }

    /**
     * Iterates over a copy, because removing effects while walking the live collection could throw
     * a ConcurrentModificationException.
     */
    private static int removeMagicEffects(LivingEntity target)
    {
        Collection<MobEffectInstance> snapshot = new ArrayList<>(target.getActiveEffects());
        int removed = 0;
        for(MobEffectInstance effect : snapshot)
        {
            try
            {
                var source = ((TensuraMobEffectInstance) effect).tensura$getSourceAbility();
                // Only effects whose source ability is a Magic skill are removed, and the count
                // rises only when removeEffect reports success; effects that are not Tensura
                // effect instances are skipped.
                if(source != null && source.getSkill() instanceof Magic && target.removeEffect(effect.getEffect()))
                    removed++;
            }
            catch(ClassCastException ignored) { /* not a Tensura effect instance */ }
        }
        return removed;
    }

    /**
     * Creates a slash owned by the player that pierces entities and blocks, ignores
     * invulnerability frames and has no gravity. It starts 1.6 blocks ahead of the eyes, lowered
     * by half its height so it is centred on the look line. Returns the spawn result so callers
     * apply cooldowns only on success.
     */
    private static boolean spawnSlash(ServerPlayer player, ManasSkillInstance instance, float damage,
        float speed, float visualSize, int life)
    {
        AntiMagicSlashEntity projectile = new AntiMagicSlashEntity(
            ModEntities.ANTI_MAGIC_SLASH.get(), player.level());
        projectile.setOwner(player);
        projectile.setSkill(player, instance, (TensuraSkill) ModSkills.ANTI_MAGIC.get(), 0);
        projectile.setDamage(damage);
        projectile.setSpeed(speed);
        projectile.setLife(life);
        projectile.setSize(visualSize);
        projectile.setVisualSize(visualSize);
        projectile.setPiercingEntity(true);
        projectile.setPiercingBlock(true);
        projectile.setIgnoreInvulnerabilityOnHit(true);
        projectile.setVisible(true);
        projectile.setNoGravity(true);
        Vec3 look = player.getLookAngle().normalize();
        projectile.setPos(player.getEyePosition().add(look.scale(1.6D)).add(0.0D, -projectile.getBbHeight() * 0.5D, 0.0D));
        projectile.setDeltaMovement(look.scale(speed));
        projectile.updateRotation();
        boolean spawned = player.level().addFreshEntity(projectile);
        if(spawned)
            player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.4F, 0.45F);
        return spawned;
    }

    /**
     * Counts as incoming when the angle between the projectile's motion and the line to the
     * player's eyes is under about 81 degrees (dot product above 0.15); a still projectile, or one
     * already at the eyes, also counts.
     */
    private static boolean isHeadingToward(ServerPlayer player, TensuraFlyingProjectile projectile)
    {
        Vec3 movement = projectile.getDeltaMovement();
        Vec3 towardPlayer = player.getEyePosition().subtract(projectile.position());
        return movement.lengthSqr() < 1.0E-6D || towardPlayer.lengthSqr() < 1.0E-6D
            || movement.normalize().dot(towardPlayer.normalize()) > 0.15D;
    }

    /**
     * Spreads the given count over 0.55 blocks on each axis at a low speed.
     */
    private static void burst(ServerLevel level, Vec3 position, int count)
    {
        level.sendParticles(ANTI_MAGIC_DUST, position.x, position.y, position.z,
            count, 0.55D, 0.55D, 0.55D, 0.02D);
    }

    /**
     * Renders the storm as spiral arms of black and red dust, a widening dust spiral,
     * anti-magic lightning bolts and smoke. Particles are sent from the server so that
     * nearby clients see them.
     */
    private static void renderHurricane(ServerPlayer player, double maximumRadius, boolean blackForm,
        int density)
    {
        // Phase advances 1.42 radians per game tick, so the arms visibly rotate. Each arm's trail
        // radius runs from 0.65 to 0.65 + 0.92 × maximum radius (6.17 for radius 6). The angle
        // lags by up to 1.18 radians along the trail to curve it, and the height arcs to a 0.92
        // peak at mid-trail.
        ServerLevel level = player.serverLevel();
        double phase = player.level().getGameTime() * 1.42D;
        int trailSteps = density >= 3 ? (blackForm ? 16 : 12) : (blackForm ? 10 : 7);
        int trailArms = blackForm ? 5 : 3;
        for(int arm = 0; arm < trailArms; arm++)
        {
            double baseAngle = phase + (Math.PI * 2.0D * arm / trailArms);
            for(int step = 0; step < trailSteps; step++)
            {
                double progress = step / (double) Math.max(1, trailSteps - 1);
                double radius = 0.65D + progress * maximumRadius * 0.92D;
                double angle = baseAngle - progress * 1.18D;
                double y = player.getY() + 0.82D + Math.sin(progress * Math.PI) * 0.92D
                    + Math.sin(angle * 2.0D) * 0.12D;
                sendHurricaneParticle(level, step % 4 == 1 ? HURRICANE_RED_DUST : HURRICANE_BLACK_DUST,
                    player.getX() + Math.cos(angle) * radius, y,
                    player.getZ() + Math.sin(angle) * radius, step % 4 == 1 ? 0.018D : 0.006D);
            }
        }

        // The ring makes two full turns (4π) while its radius widens from 1.25 to the maximum and
        // it rises 1.75 blocks.
        int ringPoints = density >= 3 ? (blackForm ? 28 : 20) : (blackForm ? 18 : 12);
        for(int point = 0; point < ringPoints; point++)
        {
            double progress = point / (double) ringPoints;
            double angle = phase * 0.82D + progress * Math.PI * 4.0D;
            double radius = 1.25D + progress * (maximumRadius - 1.25D);
            double y = player.getY() + 0.35D + progress * 1.75D;
            sendHurricaneParticle(level, point % 5 == 0 ? HURRICANE_RED_DUST : HURRICANE_BLACK_DUST,
                player.getX() + Math.cos(angle) * radius, y,
                player.getZ() + Math.sin(angle) * radius, 0.012D);
        }

        // Full density always spawns bolts; per-tick rendering spawns them only every second tick
        // in black form, or every third tick otherwise.
        if(density >= 3 || player.tickCount % (blackForm ? 2 : 3) == 0)
        {
            int bolts = density >= 3 ? (blackForm ? 16 : 10) : (blackForm ? 7 : 4);
            for(int bolt = 0; bolt < bolts; bolt++)
            {
                double angle = phase + (Math.PI * 2.0D * bolt / bolts) + 0.42D;
                // Bolt length cycles in five steps from 0.62 of the radius up to 0.96 in black
                // form, or 0.88 otherwise.
                double length = maximumRadius
                    * (0.62D + (bolt % 5) * (blackForm ? 0.085D : 0.065D));
                spawnHurricaneLightning(level, player, angle, length,
                    bolt + player.tickCount * 31);
            }
        }

        // Full density sends five smoke particles at body height; per-tick rendering sends two.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, player.getX(), player.getY() + 0.9D,
            player.getZ(), density >= 3 ? 5 : 2, 0.48D, 0.68D, 0.48D, 0.025D);
    }

    /**
     * The bolt starts 1.18 blocks above the feet and reaches out horizontally; a seed-driven sine
     * adds up to 0.42 blocks of vertical jitter.
     */
    private static void spawnHurricaneLightning(ServerLevel level, ServerPlayer player,
        double angle, double length, int seed)
    {
        Vec3 start = player.position().add(0.0D, 1.18D, 0.0D);
        Vec3 endOffset = new Vec3(Math.cos(angle) * length, Math.sin(seed * 0.73D) * 0.42D,
            Math.sin(angle) * length);
        AntiMagicLightningEntity lightning = AntiMagicLightningEntity.create(
            level, start, endOffset, seed, 5);
        level.addFreshEntity(lightning);
    }

    /**
     * Bolts fan out around the given centre at heights that step with bolt index modulo 3, and the
     * fan rotates 0.21 radians per player tick; black form uses more, longer bolts.
     */
    public static void renderArmoryInvocation(ServerPlayer player, Vec3 center, boolean blackForm)
    {
        ServerLevel level = player.serverLevel();
        burst(level, center, blackForm ? 38 : 20);
        int bolts = blackForm ? 8 : 3;
        double radius = blackForm ? 2.35D : 1.45D;
        for(int bolt = 0; bolt < bolts; bolt++)
        {
            double angle = Math.PI * 2.0D * bolt / bolts + player.tickCount * 0.21D;
            Vec3 start = center.add(Math.cos(angle) * 0.18D, -0.35D + (bolt % 3) * 0.35D,
                Math.sin(angle) * 0.18D);
            Vec3 endOffset = new Vec3(Math.cos(angle) * radius, 0.55D + (bolt % 2) * 0.65D,
                Math.sin(angle) * radius);
            level.addFreshEntity(AntiMagicLightningEntity.create(level, start, endOffset,
                player.tickCount * 41 + bolt * 17, blackForm ? 8 : 5));
        }
    }

    /**
     * Builds a frame perpendicular to the dash: side is the direction crossed with world up,
     * falling back to +X when the dash is vertical, and up is side crossed with the direction.
     * Bolts sit in a ring around the body and trail backwards along the dash.
     */
    private static void renderMeteoriteLightning(ServerPlayer player, Vec3 direction,
        boolean blackForm, int bolts)
    {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.52D, 0.0D);
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if(side.lengthSqr() < 1.0E-6D)
            side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize();
        Vec3 up = side.cross(direction).normalize();
        for(int bolt = 0; bolt < bolts; bolt++)
        {
            double angle = Math.PI * 2.0D * bolt / Math.max(1, bolts) + player.tickCount * 0.77D;
            Vec3 radial = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 start = center.add(radial.scale(blackForm ? 0.95D : 0.62D))
                .add(direction.scale(0.65D));
            Vec3 endOffset = direction.scale(blackForm ? -3.40D : -2.30D)
                .add(radial.scale(blackForm ? 1.35D : 0.85D));
            level.addFreshEntity(AntiMagicLightningEntity.create(level, start, endOffset,
                player.tickCount * 73 + bolt * 29, blackForm ? 7 : 5));
        }
    }

    /**
     * Combines a dust burst, smoke and one flash with radial bolts whose vertical offsets cycle
     * from -0.76 to +0.76 blocks over five bolts.
     */
    private static void renderMeteoriteImpact(ServerPlayer player, Vec3 impact, boolean blackForm)
    {
        ServerLevel level = player.serverLevel();
        burst(level, impact, blackForm ? 85 : 52);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, impact.x, impact.y, impact.z,
            blackForm ? 18 : 10, 0.85D, 0.55D, 0.85D, 0.08D);
        level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z,
            1, 0.0D, 0.0D, 0.0D, 0.0D);
        int bolts = blackForm ? 14 : 9;
        double length = blackForm ? 3.80D : 2.60D;
        for(int bolt = 0; bolt < bolts; bolt++)
        {
            double angle = Math.PI * 2.0D * bolt / bolts;
            double vertical = ((bolt % 5) - 2) * 0.38D;
            Vec3 endOffset = new Vec3(Math.cos(angle) * length, vertical,
                Math.sin(angle) * length);
            level.addFreshEntity(AntiMagicLightningEntity.create(level, impact, endOffset,
                player.tickCount * 97 + bolt * 31, blackForm ? 9 : 6));
        }
    }

    /**
     * Sends a single particle with a small spread, so each call marks one point of the spiral.
     */
    private static void sendHurricaneParticle(ServerLevel level, DustParticleOptions particle,
        double x, double y, double z, double speed)
    {
        level.sendParticles(particle, x, y, z, 1, 0.045D, 0.055D, 0.045D, speed);
    }

    /**
     * The sword must be a DemonSwordItem and also bound to this player.
     */
    private static boolean isBoundDemonSwordInMainHand(ServerPlayer player)
    {
        ItemStack stack = player.getMainHandItem();
        return stack.getItem() instanceof DemonSwordItem && DemonSwordItem.isBoundTo(stack, player);
    }

    /**
     * The true flag shows the red text in the action bar instead of chat.
     */
    private static void message(ServerPlayer player, String key)
    {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }
}
