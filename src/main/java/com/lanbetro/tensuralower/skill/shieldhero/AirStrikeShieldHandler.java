/*
 * Runs the server-side logic for a chargeable shield skill. A stock of charges lives in the skill
 * instance's tag and refills over time at a magicule cost. Charges are spent in two ways: by
 * launching a shield projectile, or by a ring of eight orbiting shields that block hits,
 * projectiles and approaching hostile entities while the player raises the cardinal shield. The
 * charge flow is startCharging, then holdCharge, then releaseCharge, linked by the charging flag
 * and the remembered held ticks. tick, interceptIncomingDamage and tickPhysicalOrbitBarrier all
 * read and write that same tag state. The orbit shields and the single charging preview are not
 * stored; each call finds them with a bounding-box search around the player.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.entity.AirStrikeShieldEntity;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowEntityHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Only static members and a private constructor. State is kept in three places: the
 * ManasSkillInstance tag, each mob's persistent data, and the AirStrikeShieldEntity instances in
 * the world.
 */
public final class AirStrikeShieldHandler {
    /**
     * Stock caps: 12 normally and 20 once the skill is mastered. getMaximumCharges picks between
     * the two on every read, so the cap follows mastery.
     */
    private static final int BASE_MAX_CHARGES = 12;
    private static final int MASTERED_MAX_CHARGES = 20;
    /**
     * Earlier caps, read only by migrateCapacityState to decide whether an old stock counted as
     * full.
     */
    private static final int LEGACY_BASE_MAX_CHARGES = 5;
    private static final int LEGACY_MASTERED_MAX_CHARGES = 10;
    /**
     * Stored in the tag after migration. Any stored value below this one triggers migration on the
     * next initialize call.
     */
    private static final int CAPACITY_STATE_VERSION = 2;

    /**
     * Ticks between regenerated charges. At 20 game ticks per second, that is 12 seconds normally
     * and 8 seconds when mastered.
     */
    private static final int BASE_REGEN_TICKS = 240;
    private static final int MASTERED_REGEN_TICKS = 160;
    /**
     * Magicules paid per regenerated charge. If the player can't pay, regeneration retries 20
     * ticks later instead of skipping.
     */
    private static final double REGEN_MAGICULE_COST = 500.0D;

    /**
     * hasMagicules checks this cost when charging starts, but tryPayMagicules only deducts it at
     * launch. Magicules spent in between can still cancel the launch.
     */
    private static final double LAUNCH_MAGICULE_COST = 600.0D;
    /**
     * Damage per tier. Under 20 held ticks gives TAP at 25, 20 to 39 ticks gives MEDIUM at 40, and
     * 40 or more gives FULL at 55.
     */
    private static final float TAP_LAUNCH_DAMAGE = 25.0F;
    private static final float MEDIUM_LAUNCH_DAMAGE = 40.0F;
    private static final float FULL_LAUNCH_DAMAGE = 55.0F;
    private static final int MEDIUM_CHARGE_TICKS = 20;
    private static final int FULL_CHARGE_TICKS = 40;
    /**
     * Flight range in blocks. The hit radius runs from 1.85 to 2.45, interpolated by charge
     * progress in getChargeHitRadius.
     */
    private static final double LAUNCH_RANGE = 20.0D;
    private static final double LAUNCH_RADIUS = 1.85D;
    private static final double FULL_LAUNCH_RADIUS = 2.45D;
    private static final float TAP_VISUAL_SCALE = 1.0F;
    private static final float FULL_VISUAL_SCALE = 1.6F;
    /**
     * The ring always holds eight entities, each drawn at 2.4 times the tap scale.
     */
    private static final int ORBIT_SHIELD_COUNT = 8;
    private static final float ORBIT_VISUAL_SCALE = TAP_VISUAL_SCALE * 2.4F;
    /**
     * Base ring radius in blocks. Entities are kept out at this radius plus half their width plus
     * ORBIT_PUSH_MARGIN.
     */
    private static final double ORBIT_DEFENSE_RADIUS = 3.7D;
    private static final double ORBIT_PUSH_MARGIN = 0.22D;
    /**
     * Extra slack beyond the required distance within which an entity counts as touching the
     * barrier: it can attack it and its inward motion is cancelled.
     */
    private static final double ORBIT_CONTACT_MARGIN = 0.28D;
    /**
     * Minimum ticks between two barrier attacks by the same mob. Each attack costs one charge.
     */
    private static final int ORBIT_BARRIER_ATTACK_INTERVAL_TICKS = 20;
    /**
     * The activation push can fire at most once every 400 ticks (20 seconds), however often the
     * shield is raised and lowered.
     */
    private static final int ORBIT_PUSH_COOLDOWN_TICKS = 20 * 20;
    /**
     * Outward speed, minimum upward speed and extra placement distance applied by the activation
     * push.
     */
    private static final double ORBIT_INITIAL_PUSH_STRENGTH = 1.65D;
    private static final double ORBIT_INITIAL_PUSH_VERTICAL = 0.34D;
    private static final double ORBIT_INITIAL_PUSH_CLEARANCE = 0.45D;
    private static final double ORBIT_BARRIER_APPROACH_SPEED = 1.05D;
    /**
     * Diverted mobs that are not yet at the barrier recompute their path about every 5 ticks.
     * Their id is mixed in so they don't all recompute on the same tick.
     */
    private static final int ORBIT_PATH_REFRESH_INTERVAL_TICKS = 5;
    /**
     * Added to 52% of the player's height to set the vertical centre used for impact particles on
     * the ring.
     */
    private static final double ORBIT_IMPACT_VERTICAL_LIFT = 1.02D;
    /**
     * Vertical inflation of the mob and push search boxes. Entities more than 1.25 blocks above or
     * below the player's box are ignored.
     */
    private static final double ORBIT_VERTICAL_MARGIN = 1.25D;
    /**
     * Projectiles are looked for out to 3.7 + 1.75 = 5.45 blocks, but are only removed inside the
     * ring radius.
     */
    private static final double ORBIT_PROJECTILE_SEARCH_MARGIN = 1.75D;
    /**
     * Horizontal search radius for barrier mobs and for finding the skill's own shield entities.
     * releaseDivertedMobs doubles it to 24.
     */
    private static final double ORBIT_SEARCH_RADIUS = 12.0D;
    /**
     * Stocks lost when the charging barrier breaks. consumeCharges caps the loss at whatever
     * remains, so a player with 2 stocks loses 2.
     */
    private static final int CHARGING_BARRIER_BREAK_STOCK_COST = 3;
    private static final double HORIZONTAL_KNOCKBACK = 1.85D;
    private static final double VERTICAL_KNOCKBACK = 0.32D;

    private static final double DEFENSIVE_MASTERY_REWARD = 1.0D;
    private static final double LAUNCH_MASTERY_REWARD = 1.0D;

    /**
     * Tag keys in the skill instance's tag.
     */
    private static final String INITIALIZED_TAG = "ShieldHeroAirStrikeInitialized";
    private static final String CHARGES_TAG = "ShieldHeroAirStrikeCharges";
    private static final String NEXT_REGEN_TICK_TAG = "ShieldHeroAirStrikeNextRegenTick";
    private static final String CHARGING_TAG = "ShieldHeroAirStrikeCharging";
    private static final String CHARGE_STAGE_TAG = "ShieldHeroAirStrikeChargeStage";
    private static final String CHARGE_HELD_TICKS_TAG = "ShieldHeroAirStrikeChargeHeldTicks";
    private static final String CAPACITY_STATE_VERSION_TAG = "ShieldHeroAirStrikeCapacityVersion";
    private static final String ORBIT_BARRIER_ACTIVE_TAG = "ShieldHeroAirStrikeBarrierActive";
    private static final String NEXT_ORBIT_PUSH_TICK_TAG = "ShieldHeroAirStrikeNextPushTick";
    /**
     * These two keys are written to mob persistent data, not to the skill tag. They mark which
     * player a mob is diverted to and when it may next hit the barrier.
     */
    private static final String DIVERTED_BARRIER_OWNER_TAG = "ShieldHeroAirStrikeBarrierOwner";
    private static final String NEXT_BARRIER_ATTACK_TICK_TAG = "ShieldHeroAirStrikeNextBarrierAttackTick";
    /**
     * Bright green dust, shared by every particle effect in this class.
     */
    private static final DustParticleOptions GREEN_DUST =
            new DustParticleOptions(new Vector3f(0.15F, 1.0F, 0.35F), 1.0F);

    private AirStrikeShieldHandler() {
    }

    /**
     * Safe to call repeatedly. The first call fills the stock to the current maximum and stamps
     * the capacity version. Later calls only migrate old state and bring the stored count within 0
     * to the current maximum.
     */
    public static void initialize(final ManasSkillInstance instance, final ServerPlayer player) {
        if (instance.getOrCreateTag().getBoolean(INITIALIZED_TAG)) {
            migrateCapacityState(instance, player);
            clampCharges(instance, player);
            return;
        }

        instance.getOrCreateTag().putBoolean(INITIALIZED_TAG, true);
        instance.getOrCreateTag().putInt(CHARGES_TAG, getMaximumCharges(instance, player));
        // Zero means no regeneration is scheduled. tickRegeneration and consumeCharges both treat
        // a value of zero or less as unscheduled.
        instance.getOrCreateTag().putLong(NEXT_REGEN_TICK_TAG, 0L);
        instance.getOrCreateTag().putInt(CAPACITY_STATE_VERSION_TAG, CAPACITY_STATE_VERSION);
        instance.markDirty();
    }

    /**
     * The order matters. initialize must run first so every later read sees set-up tags.
     * Regeneration comes before the shield sync so a charge gained this tick already enables the
     * ring.
     */
    public static void tick(final ManasSkillInstance instance, final ServerPlayer player) {
        initialize(instance, player);
        tickRegeneration(instance, player);
        synchronizeOrbitingShields(instance, player);

        if (isCharging(instance)) {
            // Rescales the preview from the held ticks stored by holdCharge, so the preview keeps
            // its size even on ticks when holdCharge isn't called.
            synchronizeChargingPreview(instance, player,
                    instance.getOrCreateTag().getInt(CHARGE_HELD_TICKS_TAG));
            // If the barrier broke, the charge is already cancelled and the charge display is
            // skipped this tick.
            if (processBrokenChargingBarrier(instance, player)) {
                return;
            }
        } else {
            // Outside charging, any preview left behind by an interrupted charge is discarded
            // every tick.
            removeChargingPreviews(player);
        }

        if (!ShieldHeroPassiveHandler.isRaisingCardinalShield(player)) {
            return;
        }

        if (isCharging(instance)) {
            return;
        }

        // While the shield is raised and not charging, the charge count is refreshed on the action
        // bar every 10 player ticks.
        if (player.tickCount % 10 == 0) {
            displayCharges(instance, player);
        }
    }

    /**
     * Always returns true and only ever changes the damage by setting it to zero. While charging,
     * the charging preview absorbs the hit. Otherwise, with the orbit active, one charge is spent
     * to cancel the hit. Any other case leaves the damage unchanged.
     */
    public static boolean interceptIncomingDamage(
            final ManasSkillInstance instance,
            final LivingEntity entity,
            final DamageSource source,
            final Changeable<Float> damage
    ) {
        // Damage taken by non-players, damage on the client side, self-inflicted damage, damage
        // from allies and damage with no responsible entity all pass through untouched.
        if (!(entity instanceof final ServerPlayer player) || entity.level().isClientSide() || !isValidIncomingAttack(player, source)) {
            return true;
        }

        final Float incomingDamage = damage.get();
        if (incomingDamage == null || incomingDamage <= 0.0F) {
            return true;
        }

        // While charging, isOrbitDefenseActive is false, so only the charging barrier can block.
        // If there is no preview, or the preview refuses the attack, full damage goes through.
        if (isCharging(instance)) {
            final AirStrikeShieldEntity barrier = getChargingBarrier(player);
            if (barrier == null || !barrier.canInterceptAttack(player, source)) {
                return true;
            }

            final Entity directEntity = source.getDirectEntity();
            // The direct entity, such as an arrow, is preferred over its shooter, so the barrier
            // records what actually touched it.
            final Entity attackEntity = directEntity != null ? directEntity : source.getEntity();
            final boolean accepted = barrier.absorbBarrierAttack(attackEntity);
            // Damage is zeroed whether or not absorbBarrierAttack accepted the hit. Only the break
            // check below depends on acceptance.
            damage.set(0.0F);
            if (directEntity instanceof final Projectile projectile) {
                projectile.discard();
            }
            // Breaking is handled right away, so stocks are lost and the charge cancelled in the
            // same tick as the hit that broke it.
            if (accepted && barrier.isChargingBarrierBroken()) {
                processBrokenChargingBarrier(instance, player);
            }
            return true;
        }

        if (!isOrbitDefenseActive(instance, player)) {
            return true;
        }

        // Gets the impact point before the charge is spent. One blocked hit costs exactly one
        // charge.
        final Vec3 impactPosition = consumeInterceptingOrbitingShield(player, source);
        consumeCharge(instance, player);
        // Resyncs the ring because a stock that just reached zero must switch the shields to
        // disabled.
        synchronizeOrbitingShields(instance, player);
        damage.set(0.0F);
        if (!instance.isMastered(player)) {
            instance.addMasteryPoint(player, DEFENSIVE_MASTERY_REWARD);
        }
        defensiveImpactVfx(player, true, impactPosition);
        displayCharges(instance, player);
        return true;
    }

    /**
     * Any earlier charge state and preview are cleared before the checks, so a failed start never
     * leaves a half-set charge behind. Charging needs sneaking, at least one charge and enough
     * magicules, and nothing is paid yet.
     */
    public static void startCharging(final ManasSkillInstance instance, final ServerPlayer player) {
        clearChargeState(instance);
        removeChargingPreviews(player);

        if (!player.isShiftKeyDown()) {
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.shield_hero.air_strike.crouch")
                            .withStyle(ChatFormatting.GRAY),
                    true
            );
            return;
        }

        if (getCharges(instance, player) <= 0) {
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.shield_hero.air_strike.no_charges")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        if (!hasMagicules(player, LAUNCH_MAGICULE_COST)) {
            player.displayClientMessage(
                    Component.translatable(
                            "tensura_lower.skill.shield_hero.air_strike.not_enough_magicules",
                            (int) LAUNCH_MAGICULE_COST
                    ).withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        // The stage starts at TAP's ordinal, 0, and the held ticks at zero. holdCharge raises both
        // from here.
        instance.getOrCreateTag().putBoolean(CHARGING_TAG, true);
        instance.getOrCreateTag().putInt(CHARGE_STAGE_TAG, ChargeTier.TAP.ordinal());
        instance.getOrCreateTag().putInt(CHARGE_HELD_TICKS_TAG, 0);
        instance.markDirty();
        // Resyncs the ring so the orbit shields turn disabled while charging, because enabled
        // requires not charging.
        synchronizeOrbitingShields(instance, player);
        synchronizeChargingPreview(instance, player, 0);
        announceChargeTier(player, ChargeTier.TAP);
        chargePulse(player, ChargeTier.TAP);
    }

    /**
     * Returns false when no charge is active or the barrier just broke, telling the caller to stop
     * holding. Otherwise it records progress, updates the preview and reports a tier change with a
     * pulse.
     */
    public static boolean holdCharge(
            final ManasSkillInstance instance,
            final ServerPlayer player,
            final int heldTicks
    ) {
        if (!isCharging(instance)) {
            return false;
        }
        if (processBrokenChargingBarrier(instance, player)) {
            return false;
        }

        // The larger of the given ticks and the stored ticks is used, so a lower count never drops
        // the tier. Example: stored 25, passed 10, gives 25, which is MEDIUM.
        final int rememberedHeldTicks = Math.max(
                heldTicks,
                instance.getOrCreateTag().getInt(CHARGE_HELD_TICKS_TAG)
        );
        final ChargeTier tier = ChargeTier.fromHeldTicks(rememberedHeldTicks);
        instance.getOrCreateTag().putInt(CHARGE_HELD_TICKS_TAG, rememberedHeldTicks);
        synchronizeChargingPreview(instance, player, rememberedHeldTicks);
        final int previousStage = instance.getOrCreateTag().getInt(CHARGE_STAGE_TAG);
        if (previousStage != tier.ordinal()) {
            instance.getOrCreateTag().putInt(CHARGE_STAGE_TAG, tier.ordinal());
            instance.markDirty();
            announceChargeTier(player, tier);
            chargePulse(player, tier);
        } else if (heldTicks % 5 == 0) {
            announceChargeTier(player, tier);
        }
        return true;
    }

    /**
     * The broken-barrier check comes first so a barrier that broke just before release still costs
     * its stocks and launches nothing.
     */
    public static void releaseCharge(
            final ManasSkillInstance instance,
            final ServerPlayer player,
            final int heldTicks
    ) {
        if (processBrokenChargingBarrier(instance, player)) {
            return;
        }

        if (!isCharging(instance)) {
            clearChargeState(instance);
            removeChargingPreviews(player);
            return;
        }

        // The max with the stored ticks keeps the tier reached while holding, even if the release
        // reports fewer ticks.
        final int effectiveHeldTicks = Math.max(
                heldTicks,
                instance.getOrCreateTag().getInt(CHARGE_HELD_TICKS_TAG)
        );
        final ChargeTier tier = ChargeTier.fromHeldTicks(effectiveHeldTicks);
        // Charge state is cleared before launch, so the shield sync inside launch already sees the
        // player as not charging and re-enables the ring.
        clearChargeState(instance);
        launch(instance, player, tier, effectiveHeldTicks);
    }

    /**
     * Launches one shield projectile in the look direction. The stock and magicules are re-checked
     * here because hits or other skills may have drained them during the charge. Every failure
     * path discards the preview so no stray preview stays in the world.
     */
    private static void launch(
            final ManasSkillInstance instance,
            final ServerPlayer player,
            final ChargeTier tier,
            final int heldTicks
    ) {
        if (getCharges(instance, player) <= 0) {
            removeChargingPreviews(player);
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.shield_hero.air_strike.no_charges")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        if (!(player.level() instanceof final ServerLevel level)) {
            removeChargingPreviews(player);
            return;
        }

        // The magicule cost is only deducted here. startCharging merely checked it.
        if (!tryPayMagicules(player, LAUNCH_MAGICULE_COST)) {
            removeChargingPreviews(player);
            player.displayClientMessage(
                    Component.translatable(
                            "tensura_lower.skill.shield_hero.air_strike.not_enough_magicules",
                            (int) LAUNCH_MAGICULE_COST
                    ).withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        // The charge is spent before the ring is resynced, so when the stock hits zero the ring
        // shows as disabled right away.
        consumeCharge(instance, player);
        synchronizeOrbitingShields(instance, player);
        final Vec3 start = player.getEyePosition();
        final Vec3 direction = player.getViewVector(1.0F).normalize();
        // Both size and hit radius grow with held ticks, not with tier. Example: 20 ticks gives
        // progress 0.5, scale 1.3 and radius 1.85 + 0.6 × 0.5 = 2.15.
        final float visualScale = getChargeVisualScale(heldTicks);
        final double hitRadius = getChargeHitRadius(heldTicks);
        // Spawns 1.35 blocks ahead of the eyes, pushed further for larger shields. At full scale
        // 1.6 that is 1.35 + 0.6 × 0.55 = 1.68 blocks.
        final Vec3 spawnPosition = start.add(direction.scale(1.35D + Math.max(0.0F, visualScale - 1.0F) * 0.55D));
        // The existing preview becomes the projectile through configureFlight, so the visible
        // charged shield flies off. A new entity is made only when no preview is found.
        AirStrikeShieldEntity projectile = takeChargingPreview(level, player);

        if (projectile == null) {
            projectile = new AirStrikeShieldEntity(
                    level,
                    player,
                    spawnPosition,
                    direction,
                    LAUNCH_RANGE,
                    hitRadius,
                    tier.damage(),
                    HORIZONTAL_KNOCKBACK,
                    VERTICAL_KNOCKBACK,
                    visualScale
            );
            level.addFreshEntity(projectile);
        } else {
            projectile.configureFlight(
                    player,
                    spawnPosition,
                    direction,
                    LAUNCH_RANGE,
                    hitRadius,
                    tier.damage(),
                    HORIZONTAL_KNOCKBACK,
                    VERTICAL_KNOCKBACK,
                    visualScale
            );
        }

        if (!instance.isMastered(player)) {
            instance.addMasteryPoint(player, LAUNCH_MASTERY_REWARD);
        }

        launchStartVfx(level, player, spawnPosition, tier, visualScale);
        player.swing(InteractionHand.OFF_HAND, true);
        displayCharges(instance, player);
    }

    /**
     * Clamps the stored count to 0 through the current maximum on every read. An out-of-range tag
     * value is never reported or spent beyond those bounds.
     */
    public static int getCharges(final ManasSkillInstance instance, final LivingEntity entity) {
        return Math.max(0, Math.min(
                getMaximumCharges(instance, entity),
                instance.getOrCreateTag().getInt(CHARGES_TAG)
        ));
    }

    public static int getMaximumCharges(final ManasSkillInstance instance, final LivingEntity entity) {
        return instance.isMastered(entity) ? MASTERED_MAX_CHARGES : BASE_MAX_CHARGES;
    }

    /**
     * Adds at most one charge per due time. When full, the schedule resets to zero, so the next
     * spend starts a fresh interval. Example: a spend at game time 1000 schedules 1240 normally.
     * At 1240, 500 magicules are paid, a charge is added and 1480 is scheduled.
     */
    private static void tickRegeneration(final ManasSkillInstance instance, final ServerPlayer player) {
        final int charges = getCharges(instance, player);
        final int maximum = getMaximumCharges(instance, player);
        final long currentTick = player.level().getGameTime();

        if (charges >= maximum) {
            instance.getOrCreateTag().putLong(NEXT_REGEN_TICK_TAG, 0L);
            return;
        }

        final long nextRegenTick = instance.getOrCreateTag().getLong(NEXT_REGEN_TICK_TAG);
        // The first tick below maximum with nothing pending only schedules. No charge is added on
        // that tick.
        if (nextRegenTick <= 0L) {
            scheduleNextRegeneration(instance, player, currentTick);
            return;
        }

        if (currentTick < nextRegenTick) {
            return;
        }

        // Without enough magicules, the attempt is retried 20 ticks later and the full interval
        // does not restart.
        if (!tryPayMagicules(player, REGEN_MAGICULE_COST)) {
            instance.getOrCreateTag().putLong(NEXT_REGEN_TICK_TAG, currentTick + 20L);
            instance.markDirty();
            return;
        }

        instance.getOrCreateTag().putInt(CHARGES_TAG, Math.min(maximum, charges + 1));
        scheduleNextRegeneration(instance, player, currentTick);
        instance.markDirty();
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS,
                0.45F,
                1.6F
        );
    }

    private static void scheduleNextRegeneration(
            final ManasSkillInstance instance,
            final LivingEntity entity,
            final long currentTick
    ) {
        // Mastery is checked at scheduling time. A mastery change only affects the next interval,
        // not one already pending.
        final int interval = instance.isMastered(entity) ? MASTERED_REGEN_TICKS : BASE_REGEN_TICKS;
        instance.getOrCreateTag().putLong(NEXT_REGEN_TICK_TAG, currentTick + interval);
        instance.markDirty();
    }

    private static void consumeCharge(final ManasSkillInstance instance, final LivingEntity entity) {
        consumeCharges(instance, entity, 1);
    }

    /**
     * Returns how many charges were actually removed: at most the current stock, and zero for a
     * zero or negative amount. Example: 2 stocks and a cost of 3 removes 2.
     */
    private static int consumeCharges(final ManasSkillInstance instance, final LivingEntity entity, final int amount) {
        final int current = getCharges(instance, entity);
        final int consumed = Math.min(current, Math.max(0, amount));
        if (consumed <= 0) {
            return 0;
        }

        instance.getOrCreateTag().putInt(CHARGES_TAG, Math.max(0, current - consumed));
        // Schedules regeneration only if none is pending, so repeated spending does not push back
        // a running timer.
        if (instance.getOrCreateTag().getLong(NEXT_REGEN_TICK_TAG) <= 0L) {
            scheduleNextRegeneration(instance, entity, entity.level().getGameTime());
        }
        instance.markDirty();
        return consumed;
    }

    /**
     * Unlike getCharges, this reads the raw tag and writes the clamped value back, so the stored
     * count itself is corrected.
     */
    private static void clampCharges(final ManasSkillInstance instance, final LivingEntity entity) {
        final int current = instance.getOrCreateTag().getInt(CHARGES_TAG);
        final int clamped = Math.max(0, Math.min(getMaximumCharges(instance, entity), current));
        if (current != clamped) {
            instance.getOrCreateTag().putInt(CHARGES_TAG, clamped);
            instance.markDirty();
        }
    }

    // Older saved states used a smaller cap; a full old stock is raised to the current maximum.
    private static void migrateCapacityState(final ManasSkillInstance instance, final LivingEntity entity) {
        // A tag without a version reads as 0 and counts as old. Example: unmastered with 5 stored,
        // at the old cap, becomes 12. With 3 stored it stays 3. The version stamp below makes this
        // run only once.
        final int storedVersion = instance.getOrCreateTag().getInt(CAPACITY_STATE_VERSION_TAG);
        if (storedVersion >= CAPACITY_STATE_VERSION) {
            return;
        }

        final int currentCharges = instance.getOrCreateTag().getInt(CHARGES_TAG);
        final int legacyMaximum = instance.isMastered(entity)
                ? LEGACY_MASTERED_MAX_CHARGES
                : LEGACY_BASE_MAX_CHARGES;
        if (currentCharges >= legacyMaximum) {
            instance.getOrCreateTag().putInt(
                    CHARGES_TAG,
                    getMaximumCharges(instance, entity)
            );
        }
        instance.getOrCreateTag().putInt(CAPACITY_STATE_VERSION_TAG, CAPACITY_STATE_VERSION);
        instance.markDirty();
    }

    /**
     * Decides whether an incoming hit may be blocked. Hits with no responsible entity, such as
     * environmental damage, are rejected, as are hits from the player or from anything
     * isSubordinateTo accepts. A living attacker hitting directly counts. Other hits count when a
     * direct entity exists.
     */
    private static boolean isValidIncomingAttack(final ServerPlayer player, final DamageSource source) {
        if (source == null) {
            return false;
        }

        final Entity causingEntity = source.getEntity();
        final Entity directEntity = source.getDirectEntity();
        final Entity responsibleEntity = resolveResponsibleEntity(causingEntity, directEntity);

        if (responsibleEntity == null || responsibleEntity == player || isSubordinateTo(player, responsibleEntity)) {
            return false;
        }

        if (directEntity == causingEntity && causingEntity instanceof LivingEntity) {
            return true;
        }

        if (directEntity instanceof final Projectile projectile) {
            final Entity owner = projectile.getOwner();
            // An ownerless projectile has a null owner and a null causing entity, which compare
            // equal, so it counts as a valid attack.
            return owner == causingEntity || owner instanceof LivingEntity;
        }

        return directEntity != null;
    }

    /**
     * Picks who is responsible for the damage: the causing entity first, then the owner of a
     * projectile, then the direct entity itself.
     */
    @Nullable
    private static Entity resolveResponsibleEntity(
            @Nullable final Entity causingEntity,
            @Nullable final Entity directEntity
    ) {
        if (causingEntity != null) {
            return causingEntity;
        }

        if (directEntity instanceof final Projectile projectile && projectile.getOwner() != null) {
            return projectile.getOwner();
        }

        return directEntity;
    }

    /**
     * Returns true for the player themself, for null, for allies in either direction, for tamed
     * animals the player owns, for entities carrying the player's slave crest, and for shadows the
     * player owns. The barrier, push and interception all skip entities that pass this test.
     */
    public static boolean isSubordinateTo(final ServerPlayer owner, final Entity candidate) {
        if (candidate == null || candidate == owner) {
            return true;
        }

        if (candidate.isAlliedTo(owner) || owner.isAlliedTo(candidate)) {
            return true;
        }

        if (candidate instanceof final TamableAnimal tamable && tamable.isOwnedBy(owner)) {
            return true;
        }

        if (candidate instanceof final LivingEntity living
                && SlaveCrestHandler.isCrestedBy(living, owner.getUUID())) {
            return true;
        }

        return SovereignShadowEntityHelper.isShadowOwnedBy(candidate, owner.getUUID());
    }

    /**
     * The ring defends only when not charging, with stock left and the cardinal shield raised.
     * Each of the three conditions is checked on every call.
     */
    private static boolean isOrbitDefenseActive(final ManasSkillInstance instance, final ServerPlayer player) {
        return !isCharging(instance)
                && getCharges(instance, player) > 0
                && ShieldHeroPassiveHandler.isRaisingCardinalShield(player);
    }

    /**
     * Public entry point. It does nothing on the client or for players without the Shield Hero
     * skill.
     */
    public static void tickPhysicalOrbitBarrier(final ServerPlayer player) {
        if (!(player.level() instanceof final ServerLevel level)) {
            return;
        }

        SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.SHIELD_HERO.get())
                .ifPresent(instance -> tickPhysicalOrbitBarrier(instance, level, player));
    }

    /**
     * Reacts to changes in activation using the stored active flag. On deactivation, diverted mobs
     * are released once. On activation, the push fires if its cooldown has passed. A missing push
     * tick reads as 0, so the first activation always pushes.
     */
    private static void tickPhysicalOrbitBarrier(
            final ManasSkillInstance instance,
            final ServerLevel level,
            final ServerPlayer player
    ) {
        final boolean active = isOrbitDefenseActive(instance, player);
        final boolean wasActive = instance.getOrCreateTag().getBoolean(ORBIT_BARRIER_ACTIVE_TAG);

        if (!active) {
            if (wasActive) {
                instance.getOrCreateTag().putBoolean(ORBIT_BARRIER_ACTIVE_TAG, false);
                instance.markDirty();
                releaseDivertedMobs(level, player);
            }
            return;
        }

        if (!wasActive) {
            instance.getOrCreateTag().putBoolean(ORBIT_BARRIER_ACTIVE_TAG, true);
            final long gameTime = level.getGameTime();
            final long nextPushTick = instance.getOrCreateTag().getLong(NEXT_ORBIT_PUSH_TICK_TAG);
            if (gameTime >= nextPushTick) {
                applyInitialOrbitPush(level, player);
                instance.getOrCreateTag().putLong(
                        NEXT_ORBIT_PUSH_TICK_TAG,
                        gameTime + ORBIT_PUSH_COOLDOWN_TICKS
                );
            }
            instance.markDirty();
        }

        enforcePhysicalOrbitBarrier(instance, level, player);
        // Charges may run out during barrier enforcement, which is why the stock is checked again
        // before intercepting projectiles.
        if (getCharges(instance, player) > 0) {
            interceptProjectilesAtOrbitPerimeter(instance, level, player);
        }

        // Barrier attacks or interceptions may have used the last charge this tick. The flag is
        // cleared here so the next active tick counts as a fresh activation.
        if (getCharges(instance, player) <= 0) {
            instance.getOrCreateTag().putBoolean(ORBIT_BARRIER_ACTIVE_TAG, false);
            instance.markDirty();
            synchronizeOrbitingShields(instance, player);
            releaseDivertedMobs(level, player);
        }
    }

    /**
     * Searches 5.2 blocks out but only moves entities already inside their required distance. Each
     * is moved to that distance plus 0.45 and given outward speed. Example: width 0.6 gives a
     * required distance of 3.7 + 0.3 + 0.22 = 4.22, and the entity is placed at 4.67.
     */
    private static void applyInitialOrbitPush(final ServerLevel level, final ServerPlayer player) {
        final double activationRadius = 5.2D;
        final AABB pushArea = player.getBoundingBox().inflate(
                activationRadius,
                ORBIT_VERTICAL_MARGIN,
                activationRadius
        );
        final List<LivingEntity> candidates = level.getEntitiesOfClass(
                LivingEntity.class,
                pushArea,
                candidate -> candidate.isAlive()
                        && !candidate.isSpectator()
                        && !isSubordinateTo(player, candidate)
        );

        for (final LivingEntity candidate : candidates) {
            final double requiredDistance = getRequiredOrbitDistance(candidate);
            final double horizontalDistance = getHorizontalDistance(player, candidate);
            if (horizontalDistance > requiredDistance) {
                continue;
            }

            final Vec3 outward = getOutwardDirection(player, candidate);
            candidate.setPos(
                    player.getX() + outward.x * (requiredDistance + ORBIT_INITIAL_PUSH_CLEARANCE),
                    candidate.getY(),
                    player.getZ() + outward.z * (requiredDistance + ORBIT_INITIAL_PUSH_CLEARANCE)
            );
            final Vec3 existingMovement = candidate.getDeltaMovement();
            // Upward speed is raised to at least 0.34 but never lowered. Horizontal push is added
            // to the existing motion.
            candidate.setDeltaMovement(
                    existingMovement.x + outward.x * ORBIT_INITIAL_PUSH_STRENGTH,
                    Math.max(existingMovement.y, ORBIT_INITIAL_PUSH_VERTICAL),
                    existingMovement.z + outward.z * ORBIT_INITIAL_PUSH_STRENGTH
            );
            // Setting hurtMarked makes the server send the changed motion to clients.
            candidate.hurtMarked = true;
        }
    }

    /**
     * Each tick, every non-subordinate living entity within 12 blocks is kept outside the ring.
     * Mobs targeting the player are diverted to attack the ring instead. Each barrier attack costs
     * one charge, and the loop stops as soon as the stock is empty, leaving the remaining entities
     * unprocessed this tick.
     */
    private static void enforcePhysicalOrbitBarrier(
            final ManasSkillInstance instance,
            final ServerLevel level,
            final ServerPlayer player
    ) {
        final AABB searchArea = player.getBoundingBox().inflate(
                ORBIT_SEARCH_RADIUS,
                ORBIT_VERTICAL_MARGIN,
                ORBIT_SEARCH_RADIUS
        );
        final List<LivingEntity> nearbyEntities = level.getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                candidate -> candidate.isAlive()
                        && !candidate.isSpectator()
                        && !isSubordinateTo(player, candidate)
        );

        int barrierHits = 0;
        for (final LivingEntity candidate : nearbyEntities) {
            if (getCharges(instance, player) <= 0) {
                break;
            }

            double horizontalDistance = getHorizontalDistance(player, candidate);
            final double requiredDistance = getRequiredOrbitDistance(candidate);
            final Vec3 outward = getOutwardDirection(player, candidate);
            boolean penetrated = horizontalDistance < requiredDistance;
            if (penetrated) {
                // An entity found inside is snapped to the boundary and then treated as exactly at
                // the required distance. That makes it count as at the barrier for the rest of
                // this pass.
                placeOutsideOrbitBarrier(player, candidate, outward, requiredDistance);
                horizontalDistance = requiredDistance;
            }

            final Vec3 existingMovement = candidate.getDeltaMovement();
            // The velocity is projected onto the outward direction, and a negative value means
            // moving inward. Example: outward (1, 0, 0) with velocity (-0.3, 0, 0.1) gives -0.3.
            // The inward part is then removed, leaving (0, 0, 0.1).
            final double inwardSpeed = existingMovement.x * outward.x
                    + existingMovement.z * outward.z;
            final boolean atBarrier =
                    horizontalDistance <= requiredDistance + ORBIT_CONTACT_MARGIN;
            // Catches entities fast enough to cross the ring in one tick. Example: at 4.6 blocks
            // with required 4.22 and inward speed -0.5, the entity is not at the barrier (4.6 >
            // 4.5), but 4.1 ≤ 4.22 is true.
            final boolean wouldEnterNextTick = horizontalDistance + Math.min(0.0D, inwardSpeed)
                    <= requiredDistance;

            if ((atBarrier || wouldEnterNextTick) && inwardSpeed < 0.0D) {
                candidate.setDeltaMovement(
                        existingMovement.x - outward.x * inwardSpeed,
                        existingMovement.y,
                        existingMovement.z - outward.z * inwardSpeed
                );
                candidate.hurtMarked = true;
            }

            if (!(candidate instanceof final Mob mob)) {
                continue;
            }

            final boolean targetingPlayer = mob.getTarget() == player;
            // Mobs diverted earlier stay diverted through their stored tag, even after they have
            // lost the player as target.
            boolean diverted = isDivertedToBarrier(mob, player);
            if (targetingPlayer) {
                divertMobToBarrier(mob, player);
                diverted = true;
            }
            if (!diverted) {
                continue;
            }

            // A diverted mob that picked the player as target again loses that target every tick.
            if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
            mob.setAggressive(false);
            final Vec3 boundaryPoint = new Vec3(
                    player.getX() + outward.x * requiredDistance,
                    mob.getY(),
                    player.getZ() + outward.z * requiredDistance
            );

            if (!atBarrier) {
                // Path requests are limited to finished navigations or one tick in five per mob,
                // so pathing is not redone every tick.
                if (mob.getNavigation().isDone()
                        || Math.floorMod(mob.tickCount + mob.getId(), ORBIT_PATH_REFRESH_INTERVAL_TICKS) == 0) {
                    mob.getNavigation().moveTo(
                            boundaryPoint.x,
                            boundaryPoint.y,
                            boundaryPoint.z,
                            ORBIT_BARRIER_APPROACH_SPEED
                    );
                }
                continue;
            }

            mob.getNavigation().stop();
            final long gameTime = level.getGameTime();
            // A mob that has never attacked reads 0 here and may attack at once.
            final long nextAttackTick = mob.getPersistentData().getLong(NEXT_BARRIER_ATTACK_TICK_TAG);
            if (gameTime < nextAttackTick) {
                continue;
            }

            mob.swing(InteractionHand.MAIN_HAND);
            mob.getPersistentData().putLong(
                    NEXT_BARRIER_ATTACK_TICK_TAG,
                    gameTime + ORBIT_BARRIER_ATTACK_INTERVAL_TICKS
            );
            // The mob's swing is what spends the charge. No damage is dealt to the player.
            consumeCharge(instance, player);
            barrierHits++;

            if (!instance.isMastered(player)) {
                instance.addMasteryPoint(player, DEFENSIVE_MASTERY_REWARD);
            }
            defensiveImpactVfx(
                    player,
                    true,
                    getOrbitBoundaryPoint(player, candidate.position())
            );
        }

        // The ring and charge display are refreshed once per tick, and only if at least one
        // barrier hit happened.
        if (barrierHits > 0) {
            synchronizeOrbitingShields(instance, player);
            displayCharges(instance, player);
        }
    }

    /**
     * Ring radius plus half the entity's width plus margin, so wide entities stop further out.
     * Example: width 1.4 gives 3.7 + 0.7 + 0.22 = 4.62.
     */
    private static double getRequiredOrbitDistance(final LivingEntity candidate) {
        return ORBIT_DEFENSE_RADIUS + candidate.getBbWidth() * 0.5D + ORBIT_PUSH_MARGIN;
    }

    private static double getHorizontalDistance(final ServerPlayer player, final LivingEntity candidate) {
        final double deltaX = candidate.getX() - player.getX();
        final double deltaZ = candidate.getZ() - player.getZ();
        return Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
    }

    /**
     * Unit horizontal vector from player to entity. For an entity standing on the player's axis,
     * it falls back to the player's horizontal look, and then to +X if the player looks straight
     * up or down.
     */
    private static Vec3 getOutwardDirection(final ServerPlayer player, final LivingEntity candidate) {
        final double deltaX = candidate.getX() - player.getX();
        final double deltaZ = candidate.getZ() - player.getZ();
        final double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        if (horizontalDistance > 1.0E-6D) {
            return new Vec3(deltaX / horizontalDistance, 0.0D, deltaZ / horizontalDistance);
        }

        final Vec3 look = player.getLookAngle();
        final Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
        return horizontalLook.lengthSqr() > 1.0E-8D
                ? horizontalLook.normalize()
                : new Vec3(1.0D, 0.0D, 0.0D);
    }

    /**
     * Only X and Z are changed. The entity keeps its height.
     */
    private static void placeOutsideOrbitBarrier(
            final ServerPlayer player,
            final LivingEntity candidate,
            final Vec3 outward,
            final double requiredDistance
    ) {
        candidate.setPos(
                player.getX() + outward.x * requiredDistance,
                candidate.getY(),
                player.getZ() + outward.z * requiredDistance
        );
        candidate.hurtMarked = true;
    }

    /**
     * Stores the player's UUID as a string in the mob's persistent data, so the diversion lasts
     * between ticks and releaseDivertedMobs can find the mob again.
     */
    private static void divertMobToBarrier(final Mob mob, final ServerPlayer player) {
        mob.getPersistentData().putString(
                DIVERTED_BARRIER_OWNER_TAG,
                player.getUUID().toString()
        );
        mob.setTarget(null);
        mob.setAggressive(false);
    }

    /**
     * True only when the stored string equals this player's UUID string. A mob diverted by another
     * player does not match.
     */
    private static boolean isDivertedToBarrier(final Mob mob, final ServerPlayer player) {
        return player.getUUID().toString().equals(
                mob.getPersistentData().getString(DIVERTED_BARRIER_OWNER_TAG)
        );
    }

    /**
     * Uses double the search radius (24 horizontal, 2.5 vertical) to reach mobs that moved away.
     * It clears both mob tags, then points each mob back at the player and makes it aggressive
     * again.
     */
    private static void releaseDivertedMobs(final ServerLevel level, final ServerPlayer player) {
        final AABB searchArea = player.getBoundingBox().inflate(
                ORBIT_SEARCH_RADIUS * 2.0D,
                ORBIT_VERTICAL_MARGIN * 2.0D,
                ORBIT_SEARCH_RADIUS * 2.0D
        );
        final List<Mob> divertedMobs = level.getEntitiesOfClass(
                Mob.class,
                searchArea,
                mob -> mob.isAlive() && isDivertedToBarrier(mob, player)
        );
        for (final Mob mob : divertedMobs) {
            mob.getPersistentData().remove(DIVERTED_BARRIER_OWNER_TAG);
            mob.getPersistentData().remove(NEXT_BARRIER_ATTACK_TICK_TAG);
            mob.setTarget(player);
            mob.setAggressive(true);
        }
    }

    /**
     * Projectiles are handled nearest first so the closest threats use up the remaining charges.
     * Only projectiles inside 3.7 blocks plus half their width that are moving toward the player
     * are removed; the wider search of 5.45 blocks just finds candidates.
     */
    private static void interceptProjectilesAtOrbitPerimeter(
            final ManasSkillInstance instance,
            final ServerLevel level,
            final ServerPlayer player
    ) {
        final double searchRadius = ORBIT_DEFENSE_RADIUS + ORBIT_PROJECTILE_SEARCH_MARGIN;
        final AABB searchArea = player.getBoundingBox().inflate(
                searchRadius,
                ORBIT_VERTICAL_MARGIN,
                searchRadius
        );
        final List<Projectile> projectiles = new ArrayList<>(level.getEntitiesOfClass(
                Projectile.class,
                searchArea,
                projectile -> !projectile.isRemoved()
                        && !isSubordinateProjectile(player, projectile)
        ));
        projectiles.sort(Comparator.comparingDouble(projectile -> projectile.distanceToSqr(player)));

        int interceptions = 0;
        for (final Projectile projectile : projectiles) {
            if (getCharges(instance, player) <= 0) {
                break;
            }

            final double deltaX = projectile.getX() - player.getX();
            final double deltaZ = projectile.getZ() - player.getZ();
            // The limit is checked horizontally only. The vertical limit comes from the ±1.25
            // inflation of the search box.
            final double allowedDistance = ORBIT_DEFENSE_RADIUS + projectile.getBbWidth() * 0.5D;
            if (deltaX * deltaX + deltaZ * deltaZ > allowedDistance * allowedDistance) {
                continue;
            }

            // Resting or departing projectiles pose no threat and cost no charge.
            final Vec3 toPlayer = player.getBoundingBox().getCenter().subtract(projectile.position());
            if (projectile.getDeltaMovement().dot(toPlayer) <= 0.0D) {
                continue;
            }

            // The impact point is computed before discard, while the projectile's position is
            // still valid.
            final Vec3 impactPosition = getOrbitBoundaryPoint(player, projectile.position());
            projectile.discard();
            consumeCharge(instance, player);
            interceptions++;

            if (!instance.isMastered(player)) {
                instance.addMasteryPoint(player, DEFENSIVE_MASTERY_REWARD);
            }
            defensiveImpactVfx(player, true, impactPosition);
        }

        // The ring and display are refreshed only if something was intercepted this tick.
        if (interceptions <= 0) {
            return;
        }

        synchronizeOrbitingShields(instance, player);
        displayCharges(instance, player);
    }

    /**
     * Projectiles fired by the player or a subordinate are ignored. Ownerless projectiles are not
     * subordinate, so the ring intercepts them.
     */
    private static boolean isSubordinateProjectile(
            final ServerPlayer player,
            final Projectile projectile
    ) {
        final Entity owner = projectile.getOwner();
        return owner == player || (owner != null && isSubordinateTo(player, owner));
    }

    /**
     * Returns the point on the ring facing an attack position. Its height is the player's feet
     * plus 52% of height plus 1.02. Example: height 1.8 gives 0.936 + 1.02 = 1.956. The point lies
     * 3.7 blocks horizontally toward the attack.
     */
    private static Vec3 getOrbitBoundaryPoint(final ServerPlayer player, final Vec3 attackPosition) {
        final Vec3 center = player.position().add(
                0.0D,
                player.getBbHeight() * 0.52D + ORBIT_IMPACT_VERTICAL_LIFT,
                0.0D
        );
        Vec3 horizontal = new Vec3(
                attackPosition.x - center.x,
                0.0D,
                attackPosition.z - center.z
        );
        // An attack from directly above or below has no horizontal direction, so the look
        // direction, then +X, stands in.
        if (horizontal.lengthSqr() <= 1.0E-8D) {
            final Vec3 look = player.getLookAngle();
            horizontal = new Vec3(look.x, 0.0D, look.z);
        }
        if (horizontal.lengthSqr() <= 1.0E-8D) {
            horizontal = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return center.add(horizontal.normalize().scale(ORBIT_DEFENSE_RADIUS));
    }

    /**
     * Pays the full cost or nothing. Negative magicules count as 0. A tolerance of 1e-6 lets a
     * balance just under the cost due to rounding still pay, and the result is floored at 0.
     */
    private static boolean tryPayMagicules(final LivingEntity entity, final double cost) {
        final IExistence existence = TensuraStorages.getExistenceFrom(entity);
        final double currentMagicules = Math.max(0.0D, existence.getMagicule());
        if (currentMagicules + 1.0E-6D < cost) {
            return false;
        }

        existence.setMagicule(Math.max(0.0D, currentMagicules - cost));
        existence.markDirty();
        return true;
    }

    /**
     * The same affordability test as tryPayMagicules, without deducting anything.
     */
    private static boolean hasMagicules(final LivingEntity entity, final double cost) {
        final double currentMagicules = Math.max(0.0D, TensuraStorages.getExistenceFrom(entity).getMagicule());
        return currentMagicules + 1.0E-6D >= cost;
    }

    private static boolean isCharging(final ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(CHARGING_TAG);
    }

    /**
     * Removes all three charge keys. After this, isCharging reads false and the stored held ticks
     * read as 0.
     */
    private static void clearChargeState(final ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(CHARGING_TAG);
        instance.getOrCreateTag().remove(CHARGE_STAGE_TAG);
        instance.getOrCreateTag().remove(CHARGE_HELD_TICKS_TAG);
        instance.markDirty();
    }

    /**
     * Keeps exactly eight orbit entities, even with no stock. Zero stock or charging only sets
     * them disabled. They are sorted by entity id so removal and index assignment stay stable
     * between ticks. Extras are dropped from the end and missing slots are filled with new
     * entities.
     */
    private static void synchronizeOrbitingShields(
            final ManasSkillInstance instance,
            final ServerPlayer player
    ) {
        if (!(player.level() instanceof final ServerLevel level)) {
            return;
        }

        final int desiredCount = ORBIT_SHIELD_COUNT;
        final boolean enabled = getCharges(instance, player) > 0 && !isCharging(instance);
        final boolean blocking = enabled && ShieldHeroPassiveHandler.isRaisingCardinalShield(player);
        final List<AirStrikeShieldEntity> shields = new ArrayList<>(findOrbitingShields(level, player));
        shields.sort(Comparator.comparingInt(Entity::getId));

        while (shields.size() > desiredCount) {
            final AirStrikeShieldEntity removed = shields.remove(shields.size() - 1);
            removed.discard();
        }
        while (shields.size() < desiredCount) {
            final AirStrikeShieldEntity shield = new AirStrikeShieldEntity(
                    level,
                    player,
                    shields.size(),
                    desiredCount,
                    ORBIT_VISUAL_SCALE,
                    blocking,
                    enabled
            );
            level.addFreshEntity(shield);
            shields.add(shield);
        }

        // Every shield is reconfigured each call, so index spacing and the enabled and blocking
        // flags follow the current state.
        for (int index = 0; index < shields.size(); index++) {
            shields.get(index).configureOrbit(
                    index,
                    desiredCount,
                    ORBIT_VISUAL_SCALE,
                    blocking,
                    enabled
            );
        }
    }

    private static void removeOrbitingShields(final ServerPlayer player) {
        if (!(player.level() instanceof final ServerLevel level)) {
            return;
        }

        for (final AirStrikeShieldEntity shield : findOrbitingShields(level, player)) {
            shield.discard();
        }
    }

    /**
     * Only finds shields within 12 blocks of the player's box whose isOrbitingFor matches this
     * player.
     */
    private static List<AirStrikeShieldEntity> findOrbitingShields(
            final ServerLevel level,
            final ServerPlayer player
    ) {
        return level.getEntitiesOfClass(
                AirStrikeShieldEntity.class,
                player.getBoundingBox().inflate(ORBIT_SEARCH_RADIUS),
                shield -> shield.isOrbitingFor(player)
        );
    }

    /**
     * Keeps a single preview: the one with the lowest entity id is kept and others are discarded.
     * One is created if none exists, and it is rescaled from held ticks. It does nothing while not
     * charging.
     */
    private static void synchronizeChargingPreview(
            final ManasSkillInstance instance,
            final ServerPlayer player,
            final int heldTicks
    ) {
        if (!isCharging(instance) || !(player.level() instanceof final ServerLevel level)) {
            return;
        }

        final List<AirStrikeShieldEntity> previews = new ArrayList<>(
                findChargingPreviews(level, player)
        );
        previews.sort(Comparator.comparingInt(Entity::getId));
        AirStrikeShieldEntity preview = previews.isEmpty() ? null : previews.remove(0);
        for (final AirStrikeShieldEntity duplicate : previews) {
            duplicate.discard();
        }

        final float visualScale = getChargeVisualScale(heldTicks);
        if (preview == null) {
            preview = new AirStrikeShieldEntity(level, player, visualScale);
            level.addFreshEntity(preview);
        } else {
            preview.configureChargingPreview(player, visualScale);
        }
    }

    private static List<AirStrikeShieldEntity> findChargingPreviews(
            final ServerLevel level,
            final ServerPlayer player
    ) {
        return level.getEntitiesOfClass(
                AirStrikeShieldEntity.class,
                player.getBoundingBox().inflate(ORBIT_SEARCH_RADIUS),
                shield -> shield.isChargingPreviewFor(player)
        );
    }

    /**
     * Returns the lowest-id preview, the same one synchronizeChargingPreview and
     * takeChargingPreview keep, or null if none is found.
     */
    @Nullable
    private static AirStrikeShieldEntity getChargingBarrier(final ServerPlayer player) {
        if (!(player.level() instanceof final ServerLevel level)) {
            return null;
        }

        return findChargingPreviews(level, player).stream()
                .min(Comparator.comparingInt(Entity::getId))
                .orElse(null);
    }

    /**
     * Returns true only if a charge was active and its barrier reports broken. It then removes up
     * to 3 stocks, cancels the charge and discards the preview. The orbit resync re-enables the
     * ring. The message shows the count actually removed, such as "2 STOCKS LOST" when only 2
     * remained.
     */
    private static boolean processBrokenChargingBarrier(
            final ManasSkillInstance instance,
            final ServerPlayer player
    ) {
        if (!isCharging(instance)) {
            return false;
        }

        final AirStrikeShieldEntity barrier = getChargingBarrier(player);
        if (barrier == null || !barrier.isChargingBarrierBroken()) {
            return false;
        }

        final int consumed = consumeCharges(
                instance,
                player,
                CHARGING_BARRIER_BREAK_STOCK_COST
        );
        // The position is read before removeChargingPreviews discards the barrier entity.
        final Vec3 breakPosition = barrier.position();
        clearChargeState(instance);
        removeChargingPreviews(player);
        synchronizeOrbitingShields(instance, player);
        chargingBarrierBreakVfx(player, breakPosition);
        player.displayClientMessage(
                Component.literal(
                                "AIR STRIKE SHIELD BROKEN — "
                                        + consumed
                                        + " STOCKS LOST"
                        )
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                true
        );
        displayCharges(instance, player);
        return true;
    }

    /**
     * Like getChargingBarrier, but also discards every other preview, so exactly one can become
     * the launched projectile.
     */
    @Nullable
    private static AirStrikeShieldEntity takeChargingPreview(
            final ServerLevel level,
            final ServerPlayer player
    ) {
        final List<AirStrikeShieldEntity> previews = new ArrayList<>(findChargingPreviews(level, player));
        previews.sort(Comparator.comparingInt(Entity::getId));
        if (previews.isEmpty()) {
            return null;
        }

        final AirStrikeShieldEntity selected = previews.remove(0);
        for (final AirStrikeShieldEntity duplicate : previews) {
            duplicate.discard();
        }
        return selected;
    }

    private static void removeChargingPreviews(final ServerPlayer player) {
        if (!(player.level() instanceof final ServerLevel level)) {
            return;
        }
        for (final AirStrikeShieldEntity preview : findChargingPreviews(level, player)) {
            preview.discard();
        }
    }

    /**
     * Clamped to 0 through 40 ticks and divided by 40. Example: 10 ticks gives 0.25, and 60 ticks
     * gives 1.0.
     */
    private static float getChargeProgress(final int heldTicks) {
        final int clampedHeldTicks = Math.max(0, Math.min(FULL_CHARGE_TICKS, heldTicks));
        return clampedHeldTicks / (float) FULL_CHARGE_TICKS;
    }

    /**
     * Linear from 1.0 to 1.6. Example: progress 0.25 gives 1.15.
     */
    private static float getChargeVisualScale(final int heldTicks) {
        final float progress = getChargeProgress(heldTicks);
        return TAP_VISUAL_SCALE + (FULL_VISUAL_SCALE - TAP_VISUAL_SCALE) * progress;
    }

    /**
     * Linear from 1.85 to 2.45. Example: progress 0.25 gives 2.0.
     */
    private static double getChargeHitRadius(final int heldTicks) {
        final float progress = getChargeProgress(heldTicks);
        return LAUNCH_RADIUS + (FULL_LAUNCH_RADIUS - LAUNCH_RADIUS) * progress;
    }

    // Picks the orbiting shield facing the attacker and returns its position as the impact point.
    private static Vec3 consumeInterceptingOrbitingShield(
            final ServerPlayer player,
            final DamageSource source
    ) {
        // Chest height, at 55% of the player's height. It is returned when no shields are found
        // and is the origin for measuring the attacker's direction.
        final Vec3 fallback = player.position().add(0.0D, player.getBbHeight() * 0.55D, 0.0D);
        if (!(player.level() instanceof final ServerLevel level)) {
            return fallback;
        }

        final List<AirStrikeShieldEntity> shields = findOrbitingShields(level, player);

        if (shields.isEmpty()) {
            return fallback;
        }

        final Entity attacker = source.getDirectEntity() != null
                ? source.getDirectEntity()
                : source.getEntity();

        AirStrikeShieldEntity selected;
        if (attacker == null) {
            // With no attacker, or an attacker straight above, the first shield in search order is
            // used.
            selected = shields.get(0);
        } else {
            final Vec3 attackDirection = attacker.getBoundingBox().getCenter().subtract(fallback);
            final Vec3 horizontalDirection = new Vec3(
                    attackDirection.x,
                    0.0D,
                    attackDirection.z
            );
            if (horizontalDirection.lengthSqr() <= 1.0E-8D) {
                selected = shields.get(0);
            } else {
                // The shield nearest a point 2.5 blocks toward the attacker is taken as the one
                // facing the attack.
                final Vec3 targetPoint = fallback.add(horizontalDirection.normalize().scale(2.5D));
                selected = shields.stream()
                        .min(Comparator.comparingDouble(shield ->
                                shield.position().distanceToSqr(targetPoint)))
                        .orElse(shields.get(0));
            }
        }

        final Vec3 impactPosition = selected.position();
        return impactPosition;
    }

    /**
     * Shows "current / maximum" charges in green on the action bar, both values clamped as
     * getCharges and getMaximumCharges return them.
     */
    private static void displayCharges(final ManasSkillInstance instance, final ServerPlayer player) {
        player.displayClientMessage(
                Component.translatable(
                                "tensura_lower.skill.shield_hero.air_strike.charges",
                                getCharges(instance, player),
                                getMaximumCharges(instance, player)
                        )
                        .withStyle(ChatFormatting.GREEN),
                true
        );
    }

    /**
     * Green dust plus sparks at the impact point. completelyNegated picks 42 or 64 dust particles
     * and a block sound at a higher pitch or a break sound at a lower pitch.
     */
    private static void defensiveImpactVfx(
            final ServerPlayer player,
            final boolean completelyNegated,
            final Vec3 impactPosition
    ) {

        if (!(player.level() instanceof final ServerLevel level)) {
            return;
        }

        level.sendParticles(
                GREEN_DUST,
                impactPosition.x,
                impactPosition.y,
                impactPosition.z,
                completelyNegated ? 42 : 64,
                0.45D,
                0.65D,
                0.45D,
                0.03D
        );

        level.sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                impactPosition.x,
                impactPosition.y,
                impactPosition.z,
                18,
                0.40D,
                0.55D,
                0.40D,
                0.12D
        );

        level.playSound(
                null,
                impactPosition.x,
                impactPosition.y,
                impactPosition.z,
                completelyNegated ? SoundEvents.SHIELD_BLOCK : SoundEvents.SHIELD_BREAK,
                SoundSource.PLAYERS,
                1.0F,
                completelyNegated ? 1.25F : 0.80F
        );
    }

    /**
     * A larger burst than a normal impact (90 dust and 44 sparks), with a low shield-break sound
     * at the barrier's last position.
     */
    private static void chargingBarrierBreakVfx(
            final ServerPlayer player,
            final Vec3 breakPosition
    ) {
        if (!(player.level() instanceof final ServerLevel level)) {
            return;
        }

        level.sendParticles(
                GREEN_DUST,
                breakPosition.x,
                breakPosition.y,
                breakPosition.z,
                90,
                0.85D,
                1.0D,
                0.85D,
                0.07D
        );
        level.sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                breakPosition.x,
                breakPosition.y,
                breakPosition.z,
                44,
                0.80D,
                0.95D,
                0.80D,
                0.20D
        );
        level.playSound(
                null,
                breakPosition.x,
                breakPosition.y,
                breakPosition.z,
                SoundEvents.SHIELD_BREAK,
                SoundSource.PLAYERS,
                1.35F,
                0.72F
        );
    }

    private static void launchStartVfx(
            final ServerLevel level,
            final ServerPlayer player,
            final Vec3 start,
            final ChargeTier tier,
            final float visualScale
    ) {
        // Particles scale with tier and size. Dust count is 18 + 8 × ordinal, giving 18, 26 and
        // 34, and the spread is 0.30 × visual scale. The throw sound pitch rises 0.12 per tier,
        // from 0.75 to 0.99.
        final double spread = 0.30D * visualScale;
        level.sendParticles(
                GREEN_DUST,
                start.x,
                start.y,
                start.z,
                18 + tier.ordinal() * 8,
                spread,
                spread * 1.4D,
                spread,
                0.025D
        );
        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.TRIDENT_THROW,
                SoundSource.PLAYERS,
                0.9F,
                0.75F + tier.ordinal() * 0.12F
        );
    }

    /**
     * Action-bar text coloured green, yellow or gold by tier, showing the tier's damage as a whole
     * number.
     */
    private static void announceChargeTier(final ServerPlayer player, final ChargeTier tier) {
        final ChatFormatting color = switch (tier) {
            case TAP -> ChatFormatting.GREEN;
            case MEDIUM -> ChatFormatting.YELLOW;
            case FULL -> ChatFormatting.GOLD;
        };
        player.displayClientMessage(
                Component.literal("AIR STRIKE SHIELD — " + (int) tier.damage() + " DAMAGE")
                        .withStyle(color, ChatFormatting.BOLD),
                true
        );
    }

    /**
     * Particles appear 0.7 blocks ahead of the eyes. Count and spread grow by tier (10, 18, 26
     * particles), and the chime pitch rises from 1.0 to 1.5.
     */
    private static void chargePulse(final ServerPlayer player, final ChargeTier tier) {
        if (!(player.level() instanceof final ServerLevel level)) {
            return;
        }

        final Vec3 center = player.getEyePosition().add(player.getViewVector(1.0F).scale(0.7D));
        level.sendParticles(
                GREEN_DUST,
                center.x,
                center.y,
                center.z,
                10 + tier.ordinal() * 8,
                0.18D + tier.ordinal() * 0.08D,
                0.25D + tier.ordinal() * 0.08D,
                0.18D + tier.ordinal() * 0.08D,
                0.015D
        );
        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS,
                0.45F,
                1.0F + tier.ordinal() * 0.25F
        );
    }

    /**
     * The ordinals are stored in the tag as the charge stage and scale the effect counts, so
     * reordering the constants changes both the saved meaning and the effects.
     */
    private enum ChargeTier {
        TAP(TAP_LAUNCH_DAMAGE),
        MEDIUM(MEDIUM_LAUNCH_DAMAGE),
        FULL(FULL_LAUNCH_DAMAGE);

        private final float damage;

        ChargeTier(final float damage) {
            this.damage = damage;
        }

        private float damage() {
            return damage;
        }

        /**
         * Thresholds are inclusive. Example: 19 gives TAP, 20 gives MEDIUM, 39 gives MEDIUM and 40
         * gives FULL. Negative ticks give TAP.
         */
        private static ChargeTier fromHeldTicks(final int heldTicks) {
            if (heldTicks >= FULL_CHARGE_TICKS) {
                return FULL;
            }
            if (heldTicks >= MEDIUM_CHARGE_TICKS) {
                return MEDIUM;
            }
            return TAP;
        }
    }
}
