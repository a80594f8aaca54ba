/*
 * Runs three smash attacks for a skill on the server: a single-target strike along the look ray, a
 * forward cone that hits entities and turns projectiles back, and a multi-tick leap that ends in
 * an area slam. Each entry method checks its requirements in a fixed order (form, cooldown,
 * magicules) and only then applies damage, knockback, effects, cooldown and mastery. The leap
 * keeps its progress in the skill instance's NBT tag, so tickUnitedStatesSmash must be called
 * every tick to drive ascent, descent, impact and the later aftershock pulses. Cripple status is
 * stored on the target as an expiry game tick, which isCrippled reads back.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SymbolOfPeaceSmashHandler {
    /**
     * Damage values here are before SymbolOfPeaceStateHandler's multiplier, and the mastered value
     * replaces the base value outright. DELAWARE_RANGE is the length in blocks of the look ray
     * used to pick the target.
     */
    public static final double DELAWARE_BASE_DAMAGE = 100.0;
    public static final double DELAWARE_MASTERED_DAMAGE = 150.0;
    public static final double DELAWARE_MAGICULE_COST = 4_000.0;
    public static final int DELAWARE_COOLDOWN_SECONDS = 30;
    public static final double DELAWARE_RANGE = 8.0;

    /**
     * TEXAS_RANGE is how far forward the cone reaches. TEXAS_MAX_HALF_WIDTH is both its lateral
     * reach at the far end and the vertical limit for targets.
     */
    public static final double TEXAS_BASE_DAMAGE = 70.0;
    public static final double TEXAS_MASTERED_DAMAGE = 100.0;
    public static final double TEXAS_MAGICULE_COST = 9_000.0;
    public static final int TEXAS_COOLDOWN_SECONDS = 45;
    public static final double TEXAS_RANGE = 14.0;
    public static final double TEXAS_MAX_HALF_WIDTH = 4.0;

    /**
     * Damage rises linearly from the base to the maximum as EP approaches
     * UNITED_STATES_FULL_POWER_EP. For example, 500,000 EP gives a ratio of 0.5, so damage is 50 +
     * 250 × 0.5 = 175, or 50 + 350 × 0.5 = 225 with Plus Ultra.
     */
    public static final double UNITED_STATES_BASE_DAMAGE = 50.0;
    public static final double UNITED_STATES_MAX_DAMAGE = 300.0;
    public static final double UNITED_STATES_PLUS_ULTRA_MAX_DAMAGE = 400.0;
    public static final double UNITED_STATES_MAGICULE_COST = 20_000.0;
    public static final double UNITED_STATES_FULL_POWER_EP = 1_000_000.0;
    /**
     * The cooldown is in seconds, while the form cost and cripple duration are in game ticks (20
     * per second), so 1,200 ticks is one minute of form time.
     */
    public static final int UNITED_STATES_COOLDOWN_SECONDS = 1_200;
    public static final int UNITED_STATES_FORM_COST_TICKS = 1_200;
    public static final int UNITED_STATES_CRIPPLE_DURATION_TICKS = 600;
    public static final double UNITED_STATES_RANGE = 24.0;
    public static final double UNITED_STATES_VERTICAL_RANGE = 12.0;
    /**
     * Ascent lasts 10 ticks, and the whole sequence is abandoned after 160 ticks. Speeds are
     * vertical velocities in blocks per tick, and the probe values size the ground check under the
     * feet.
     */
    private static final int UNITED_STATES_ASCENT_TICKS = 10;
    private static final int UNITED_STATES_SEQUENCE_TIMEOUT_TICKS = 160;
    private static final int UNITED_STATES_AFTERSHOCK_TICKS = 24;
    private static final double UNITED_STATES_ASCENT_SPEED = 0.95;
    private static final double UNITED_STATES_DESCENT_SPEED = -7.50;
    private static final double UNITED_STATES_GROUND_PROBE_DEPTH = 0.12;
    private static final double UNITED_STATES_GROUND_PROBE_INSET = 0.06;

    /**
     * This is the default cripple length for applyCripple without a duration: 200 ticks, or 10
     * seconds.
     */
    public static final int CRIPPLE_DURATION_TICKS = 200;
    public static final double CRIPPLE_PHYSICAL_MULTIPLIER = 1.25;

    /**
     * Horizontal values scale the normalized direction away from the player, and vertical values
     * are added straight to upward velocity by applyKnockback.
     */
    private static final double DELAWARE_HORIZONTAL_KNOCKBACK = 2.25;
    private static final double DELAWARE_VERTICAL_KNOCKBACK = 0.65;
    private static final double TEXAS_HORIZONTAL_KNOCKBACK = 1.70;
    private static final double TEXAS_VERTICAL_KNOCKBACK = 0.30;
    private static final double UNITED_STATES_HORIZONTAL_KNOCKBACK = 3.35;
    private static final double UNITED_STATES_VERTICAL_KNOCKBACK = 1.05;
    private static final double BASIC_M1_KNOCKBACK = 0.55;
    /**
     * Each candidate's box is widened by this much before the look ray is clipped against it, so
     * rays that narrowly miss still select a target.
     */
    private static final double TARGET_BOX_INFLATION = 0.45;

    /**
     * The cripple key lives in the target's persistent data, while every other key lives in the
     * skill instance's tag. Renaming any of these strings leaves values saved under the old name
     * unread.
     */
    private static final String CRIPPLE_UNTIL_TAG = "TensuraLowerSymbolOfPeaceCrippleUntilV31";
    private static final String UNITED_STATES_ACTIVE_TAG = "SymbolOfPeaceUnitedStatesActiveV40";
    private static final String UNITED_STATES_STARTED_TICK_TAG = "SymbolOfPeaceUnitedStatesStartedTickV40";
    private static final String UNITED_STATES_PLUS_ULTRA_TAG = "SymbolOfPeaceUnitedStatesPlusUltraV40";
    private static final String UNITED_STATES_DAMAGE_TAG = "SymbolOfPeaceUnitedStatesDamageV40";
    private static final String UNITED_STATES_AFTERSHOCK_STARTED_TAG = "SymbolOfPeaceUnitedStatesAftershockStartedV40";
    private static final String UNITED_STATES_AFTERSHOCK_X_TAG = "SymbolOfPeaceUnitedStatesAftershockXV40";
    private static final String UNITED_STATES_AFTERSHOCK_Y_TAG = "SymbolOfPeaceUnitedStatesAftershockYV40";
    private static final String UNITED_STATES_AFTERSHOCK_Z_TAG = "SymbolOfPeaceUnitedStatesAftershockZV40";
    private static final String UNITED_STATES_AFTERSHOCK_PLUS_ULTRA_TAG = "SymbolOfPeaceUnitedStatesAftershockPlusUltraV40";

    /**
     * Static-only holder; it is never instantiated.
     */
    private SymbolOfPeaceSmashHandler() {
    }

    /**
     * Magicules are taken only after a target is found, so a miss costs nothing. If hurt then
     * rejects the damage, the cost is already spent, but no cooldown or mastery is applied.
     */
    public static void attemptDelawareSmash(ManasSkillInstance instance, ServerPlayer player) {
        if (!requireHeroicForm(instance, player)) {
            return;
        }

        int cooldown = SymbolOfPeaceCooldownHelper.getCooldown(instance, 2);
        if (cooldown > 0) {
            cooldownMessage(player, "tensura_lower.skill.symbol_of_peace.delaware.cooldown", cooldown);
            return;
        }

        Optional<LivingEntity> optionalTarget = findLookTarget(player);
        if (optionalTarget.isEmpty()) {
            message(player, "tensura_lower.skill.symbol_of_peace.delaware.no_target", ChatFormatting.GRAY);
            return;
        }

        LivingEntity target = optionalTarget.get();
        if (!tryPayMagicules(player, DELAWARE_MAGICULE_COST)) {
            notEnoughMagicules(player, "tensura_lower.skill.symbol_of_peace.delaware.not_enough_magicules", DELAWARE_MAGICULE_COST);
            return;
        }

        ServerLevel level = player.serverLevel();
        double baseDamage = instance.isMastered(player) ? DELAWARE_MASTERED_DAMAGE : DELAWARE_BASE_DAMAGE;
        // Clamping before the float cast keeps a huge multiplier from producing float infinity.
        // For example, mastered damage of 150 with a multiplier of 2.0 gives 300.
        float finalDamage = (float) Math.min(Float.MAX_VALUE, baseDamage * SymbolOfPeaceStateHandler.getDamageMultiplier(instance));
        // hurt returns false when the target refuses the damage, and every follow-up effect below
        // depends on it returning true.
        boolean damaged = target.hurt(SymbolOfPeaceDamageSources.delawareSmash(level, player), finalDamage);
        if (!damaged) {
            message(player, "tensura_lower.skill.symbol_of_peace.delaware.blocked", ChatFormatting.GRAY);
            return;
        }

        applyCripple(target, player);
        applyKnockback(player, target, DELAWARE_HORIZONTAL_KNOCKBACK, DELAWARE_VERTICAL_KNOCKBACK);
        SymbolOfPeaceVfxHandler.playDelaware(level, player, target);
        // Terrain damage is centred on the target's position as it is now. push only changes
        // velocity, so the target has not moved yet.
        SymbolOfPeaceTerrainHandler.damageDelawareImpact(level, player, target.position());
        SymbolOfPeaceCooldownHelper.applyModeCooldown(instance, 2, DELAWARE_COOLDOWN_SECONDS);
        // This adds 3 mastery points per landed hit; addMastery ignores it once the skill is
        // mastered.
        addMastery(instance, player, 3.0);
        SymbolOfPeaceStateHandler.markCombat(instance, player);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.symbol_of_peace.delaware.hit",
                target.getDisplayName()
        ).withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * No target is required: the cost is paid and the cooldown applied even when the cone hits
     * nothing and no projectile is deflected.
     */
    public static void releaseTexasSmash(ManasSkillInstance instance, ServerPlayer player) {
        if (!requireHeroicForm(instance, player)) {
            return;
        }

        int cooldown = SymbolOfPeaceCooldownHelper.getCooldown(instance, 3);
        if (cooldown > 0) {
            cooldownMessage(player, "tensura_lower.skill.symbol_of_peace.texas.cooldown", cooldown);
            return;
        }

        if (!tryPayMagicules(player, TEXAS_MAGICULE_COST)) {
            notEnoughMagicules(player, "tensura_lower.skill.symbol_of_peace.texas.not_enough_magicules", TEXAS_MAGICULE_COST);
            return;
        }

        ServerLevel level = player.serverLevel();
        double baseDamage = instance.isMastered(player) ? TEXAS_MASTERED_DAMAGE : TEXAS_BASE_DAMAGE;
        float finalDamage = (float) Math.min(Float.MAX_VALUE, baseDamage * SymbolOfPeaceStateHandler.getDamageMultiplier(instance));
        // Only targets whose hurt call succeeded are counted. The count drives mastery gain and
        // the result message.
        int hitCount = 0;

        for (LivingEntity target : findTargetsInTexasCone(player)) {
            boolean damaged = target.hurt(SymbolOfPeaceDamageSources.texasSmash(level, player), finalDamage);
            if (!damaged) {
                continue;
            }

            hitCount++;
            applyKnockback(player, target, TEXAS_HORIZONTAL_KNOCKBACK, TEXAS_VERTICAL_KNOCKBACK);
        }

        // Projectile deflection runs after the entity hits and is counted separately.
        int deflectedProjectiles = deflectProjectiles(player);
        SymbolOfPeaceVfxHandler.playTexas(level, player);
        SymbolOfPeaceTerrainHandler.damageTexasPath(level, player);
        SymbolOfPeaceCooldownHelper.applyModeCooldown(instance, 3, TEXAS_COOLDOWN_SECONDS);
        SymbolOfPeaceStateHandler.markCombat(instance, player);
        if (hitCount > 0) {
            // Gives 2 points for one hit plus 1 per extra hit, capped at 5. So 1 hit gives 2, 3
            // hits give 4, and 5 or more give 5.
            double mastery = Math.min(5.0, 2.0 + Math.max(0, hitCount - 1));
            addMastery(instance, player, mastery);
        }
        player.swing(InteractionHand.MAIN_HAND, true);
        player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.symbol_of_peace.texas.released",
                hitCount,
                deflectedProjectiles
        ).withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Unlike the other smashes, mastery is checked first, before form. A second call while a
     * sequence is in progress is refused before cooldown or cost are looked at.
     */
    public static void beginUnitedStatesSmash(ManasSkillInstance instance, ServerPlayer player) {
        if (!instance.isMastered(player)) {
            message(player, "tensura_lower.skill.symbol_of_peace.mastery_required", ChatFormatting.RED);
            return;
        }

        if (!requireHeroicForm(instance, player)) {
            return;
        }

        if (isUnitedStatesSmashActive(instance)) {
            message(player, "tensura_lower.skill.symbol_of_peace.united_states.active", ChatFormatting.GOLD);
            return;
        }

        int cooldown = SymbolOfPeaceCooldownHelper.getCooldown(instance, 4);
        if (cooldown > 0) {
            cooldownMessage(player, "tensura_lower.skill.symbol_of_peace.united_states.cooldown", cooldown);
            return;
        }

        if (!tryPayMagicules(player, UNITED_STATES_MAGICULE_COST)) {
            notEnoughMagicules(player, "tensura_lower.skill.symbol_of_peace.united_states.not_enough_magicules", UNITED_STATES_MAGICULE_COST);
            return;
        }

        // The Plus Ultra state and the damage are fixed at launch and stored in the tag. Later EP
        // or state changes do not alter the impact.
        boolean plusUltra = SymbolOfPeaceStateHandler.isPlusUltraActive(instance);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(UNITED_STATES_ACTIVE_TAG, true);
        // The start tick is the reference point for every phase that tickUnitedStatesSmash derives
        // from elapsed time.
        tag.putLong(UNITED_STATES_STARTED_TICK_TAG, player.level().getGameTime());
        tag.putBoolean(UNITED_STATES_PLUS_ULTRA_TAG, plusUltra);
        tag.putDouble(UNITED_STATES_DAMAGE_TAG, calculateUnitedStatesDamage(player, plusUltra));
        instance.markDirty();

        // Launches the player straight up at 1.15. hurtMarked makes the server send the new
        // velocity to the client, and resetting fallDistance avoids building fall damage.
        player.setDeltaMovement(0.0, 1.15, 0.0);
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0F;

        SymbolOfPeaceStateHandler.grantSuperLeapFallProtection(instance, player);
        // The cooldown starts at launch, so a sequence that is later interrupted or cancelled
        // still leaves the mode cooling down.
        SymbolOfPeaceCooldownHelper.applyModeCooldown(instance, 4, UNITED_STATES_COOLDOWN_SECONDS);
        SymbolOfPeaceStateHandler.markCombat(instance, player);
        SymbolOfPeaceVfxHandler.playUnitedStatesLaunch(player, plusUltra);
        player.serverLevel().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS,
                2.2F,
                plusUltra ? 0.62F : 0.72F
        );
        player.displayClientMessage(Component.translatable("tensura_lower.skill.symbol_of_peace.united_states.started").withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Aftershocks are ticked before the active check because they run after the sequence flags are
     * cleared at impact.
     */
    public static void tickUnitedStatesSmash(ManasSkillInstance instance, ServerPlayer player) {
        tickUnitedStatesAftershocks(instance, player);

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(UNITED_STATES_ACTIVE_TAG)) {
            return;
        }

        long elapsed = player.level().getGameTime() - tag.getLong(UNITED_STATES_STARTED_TICK_TAG);
        boolean plusUltra = tag.getBoolean(UNITED_STATES_PLUS_ULTRA_TAG);

        // An elapsed time below zero or above 160 ticks ends the sequence with an interrupted
        // message. No impact happens in that case.
        if (elapsed < 0 || elapsed > UNITED_STATES_SEQUENCE_TIMEOUT_TICKS) {
            clearUnitedStatesSequence(instance);
            message(player, "tensura_lower.skill.symbol_of_peace.united_states.interrupted", ChatFormatting.RED);
            return;
        }

        // For elapsed ticks 0 through 10, vertical velocity is forced to 0.95 every tick, which
        // holds the player in a steady climb.
        if (elapsed <= UNITED_STATES_ASCENT_TICKS) {
            player.setDeltaMovement(0.0, UNITED_STATES_ASCENT_SPEED, 0.0);
            player.hasImpulse = true;
            player.hurtMarked = true;
            player.fallDistance = 0.0F;
            SymbolOfPeaceVfxHandler.tickUnitedStatesCharge(player, (int) elapsed, plusUltra, false);
            return;
        }

        // Descent speed is at least 7.5 blocks per tick downward. Taking the min keeps any faster
        // downward speed the player already has.
        if (!hasReachedUnitedStatesImpactSurface(player)) {
            player.setDeltaMovement(0.0, Math.min(UNITED_STATES_DESCENT_SPEED, player.getDeltaMovement().y), 0.0);
            player.hasImpulse = true;
            player.hurtMarked = true;
            player.fallDistance = 0.0F;
            SymbolOfPeaceVfxHandler.tickUnitedStatesCharge(player, (int) elapsed, plusUltra, true);
            return;
        }

        // Velocity is zeroed before the impact so the player does not keep sliding or falling
        // while the effects run.
        player.setDeltaMovement(Vec3.ZERO);
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0F;
        executeUnitedStatesImpact(instance, player, plusUltra);
    }

    /**
     * This is true when the player is on the ground or when the thin probe below the feet overlaps
     * any collision shape.
     */
    private static boolean hasReachedUnitedStatesImpactSurface(ServerPlayer player) {
        if (player.onGround()) {
            return true;
        }

        // Thin box just under the feet, so a fast descent still detects the ground it is about to hit
        AABB bounds = player.getBoundingBox();
        // The probe is inset 0.06 on each side so walls touching the player's sides do not count
        // as ground. It spans from 0.12 below the feet to 0.04 above them.
        AABB feetProbe = new AABB(
                bounds.minX + UNITED_STATES_GROUND_PROBE_INSET,
                bounds.minY - UNITED_STATES_GROUND_PROBE_DEPTH,
                bounds.minZ + UNITED_STATES_GROUND_PROBE_INSET,
                bounds.maxX - UNITED_STATES_GROUND_PROBE_INSET,
                bounds.minY + 0.04,
                bounds.maxZ - UNITED_STATES_GROUND_PROBE_INSET
        );
        return !player.level().noCollision(player, feetProbe);
    }

    /**
     * A missing key reads as false, so an instance that never launched reports inactive.
     */
    public static boolean isUnitedStatesSmashActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(UNITED_STATES_ACTIVE_TAG);
    }

    /**
     * This stops both the flight sequence and any pending aftershock pulses. Clearing only the
     * sequence would leave aftershocks running.
     */
    public static void cancelUnitedStatesSmash(ManasSkillInstance instance) {
        clearUnitedStatesSequence(instance);
        clearUnitedStatesAftershocks(instance);
    }

    /**
     * Damage is read back from the tag and floored at zero. A missing key reads as 0, which would
     * make the slam deal no damage.
     */
    private static void executeUnitedStatesImpact(ManasSkillInstance instance, ServerPlayer player, boolean plusUltra) {
        CompoundTag tag = instance.getOrCreateTag();
        float damage = (float) Math.max(0.0, tag.getDouble(UNITED_STATES_DAMAGE_TAG));
        ServerLevel level = player.serverLevel();
        // The severance fraction is 0.3, or 0.4 with Plus Ultra. It is passed to
        // SymbolOfPeaceSeveranceHandler and shown to the player as a percentage (30 or 40).
        double severance = plusUltra ? 0.4 : 0.3;
        int hitCount = 0;

        for (LivingEntity target : findTargetsInUnitedStatesArea(player)) {
            boolean damaged = target.hurt(SymbolOfPeaceDamageSources.unitedStatesSmash(level, player), damage);
            if (!damaged) {
                continue;
            }

            hitCount++;
            // Cripple, severance and knockback are applied only to targets that survived the hit.
            if (target.isAlive()) {
                applyCripple(target, player, UNITED_STATES_CRIPPLE_DURATION_TICKS);
                SymbolOfPeaceSeveranceHandler.apply(target, player, severance);
                applyKnockback(player, target, UNITED_STATES_HORIZONTAL_KNOCKBACK, UNITED_STATES_VERTICAL_KNOCKBACK);
            }
        }

        SymbolOfPeaceVfxHandler.playUnitedStatesSmash(level, player, plusUltra);
        SymbolOfPeaceTerrainHandler.damageUnitedStatesImpact(level, player);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 4.0F, plusUltra ? 0.42F : 0.50F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.2F, plusUltra ? 0.65F : 0.78F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 2.4F, 0.55F);
        // Aftershocks are started before the sequence is cleared. They use separate keys, so
        // clearUnitedStatesSequence does not erase them.
        startUnitedStatesAftershocks(instance, player, plusUltra);

        clearUnitedStatesSequence(instance);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.symbol_of_peace.united_states.released",
                hitCount,
                Math.round(damage),
                Math.round(severance * 100.0)
        ).withStyle(ChatFormatting.GOLD), true);
        // This removes 1,200 ticks of form duration as the last step, after the result message has
        // been sent.
        SymbolOfPeaceStateHandler.consumeVisibleFormDuration(instance, player, UNITED_STATES_FORM_COST_TICKS);
    }

    /**
     * Records the impact tick, position and Plus Ultra state, so the pulses stay centred on the
     * impact point even if the player moves.
     */
    private static void startUnitedStatesAftershocks(ManasSkillInstance instance, ServerPlayer player, boolean plusUltra) {
        Vec3 impact = player.position();
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(UNITED_STATES_AFTERSHOCK_STARTED_TAG, player.level().getGameTime());
        tag.putDouble(UNITED_STATES_AFTERSHOCK_X_TAG, impact.x);
        tag.putDouble(UNITED_STATES_AFTERSHOCK_Y_TAG, impact.y);
        tag.putDouble(UNITED_STATES_AFTERSHOCK_Z_TAG, impact.z);
        tag.putBoolean(UNITED_STATES_AFTERSHOCK_PLUS_ULTRA_TAG, plusUltra);
        instance.markDirty();
    }

    /**
     * A pulse fires on every third tick for 24 ticks, with its radius growing as 2 + elapsed,
     * capped at 24. The aftershock tick runs before the impact inside the same call, so the first
     * pulse is at elapsed 3 (radius 5), and the last is at elapsed 24 (26, capped to 24).
     */
    private static void tickUnitedStatesAftershocks(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(UNITED_STATES_AFTERSHOCK_STARTED_TAG)) {
            return;
        }

        long elapsed = player.level().getGameTime() - tag.getLong(UNITED_STATES_AFTERSHOCK_STARTED_TAG);
        // Once the window has passed, or if the clock reads earlier than the start, the aftershock
        // keys are removed and nothing more is played.
        if (elapsed < 0 || elapsed > UNITED_STATES_AFTERSHOCK_TICKS) {
            clearUnitedStatesAftershocks(instance);
            return;
        }

        if (elapsed % 3L != 0L) {
            return;
        }

        Vec3 center = new Vec3(
                tag.getDouble(UNITED_STATES_AFTERSHOCK_X_TAG),
                tag.getDouble(UNITED_STATES_AFTERSHOCK_Y_TAG),
                tag.getDouble(UNITED_STATES_AFTERSHOCK_Z_TAG)
        );
        double radius = Math.min(UNITED_STATES_RANGE, 2.0 + elapsed);
        SymbolOfPeaceVfxHandler.playUnitedStatesAftershock(
                player.serverLevel(),
                center,
                radius,
                tag.getBoolean(UNITED_STATES_AFTERSHOCK_PLUS_ULTRA_TAG)
        );
    }

    /**
     * Removes the launch state only; aftershock keys are left for tickUnitedStatesAftershocks.
     */
    private static void clearUnitedStatesSequence(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(UNITED_STATES_ACTIVE_TAG);
        tag.remove(UNITED_STATES_STARTED_TICK_TAG);
        tag.remove(UNITED_STATES_PLUS_ULTRA_TAG);
        tag.remove(UNITED_STATES_DAMAGE_TAG);
        instance.markDirty();
    }

    private static void clearUnitedStatesAftershocks(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(UNITED_STATES_AFTERSHOCK_STARTED_TAG);
        tag.remove(UNITED_STATES_AFTERSHOCK_X_TAG);
        tag.remove(UNITED_STATES_AFTERSHOCK_Y_TAG);
        tag.remove(UNITED_STATES_AFTERSHOCK_Z_TAG);
        tag.remove(UNITED_STATES_AFTERSHOCK_PLUS_ULTRA_TAG);
        instance.markDirty();
    }

    /**
     * Uses the 200-tick default duration.
     */
    public static void applyCripple(LivingEntity target, ServerPlayer source) {
        applyCripple(target, source, CRIPPLE_DURATION_TICKS);
    }

    /**
     * The stored expiry is the later of the existing expiry and now plus the duration, so a
     * shorter cripple never shortens a longer one. For example, at tick 400 with expiry 500 and a
     * duration of 200, expiry becomes 600. Durations below 1 are raised to 1.
     */
    public static void applyCripple(LivingEntity target, ServerPlayer source, int durationTicks) {
        long currentTick = target.level().getGameTime();
        long until = Math.max(target.getPersistentData().getLong(CRIPPLE_UNTIL_TAG), currentTick + Math.max(1, durationTicks));
        target.getPersistentData().putLong(CRIPPLE_UNTIL_TAG, until);

        if (target instanceof ServerPlayer targetPlayer) {
            // The remaining time is shown rounded up to whole seconds: 200 ticks left shows 10,
            // and 201 ticks shows 11.
            targetPlayer.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.symbol_of_peace.crippled",
                    source.getDisplayName(),
                    (int) Math.ceil((until - currentTick) / 20.0)
            ).withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Knockback strength scales with the damage multiplier, so a multiplier of 2.0 gives 1.1. The
     * x and z arguments point from the target toward the player, and the vanilla knockback moves
     * the target opposite that, away from the player.
     */
    public static void applyBasicMeleeKnockback(ManasSkillInstance instance, ServerPlayer player, LivingEntity target) {
        double strength = BASIC_M1_KNOCKBACK * SymbolOfPeaceStateHandler.getDamageMultiplier(instance);
        target.knockback(strength, player.getX() - target.getX(), player.getZ() - target.getZ());
    }

    /**
     * Expired entries are removed lazily on read. A missing key reads as 0, which counts as not
     * crippled and removes nothing.
     */
    public static boolean isCrippled(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        long until = data.getLong(CRIPPLE_UNTIL_TAG);
        if (until <= target.level().getGameTime()) {
            if (until > 0L) {
                data.remove(CRIPPLE_UNTIL_TAG);
            }
            return false;
        }

        return true;
    }

    /**
     * This sends the player the requires-form message itself, so callers only need to return when
     * it yields false.
     */
    private static boolean requireHeroicForm(ManasSkillInstance instance, ServerPlayer player) {
        if (SymbolOfPeaceStateHandler.isHeroicFormActive(instance)) {
            return true;
        }

        message(player, "tensura_lower.skill.symbol_of_peace.smash.requires_form", ChatFormatting.RED);
        return false;
    }

    /**
     * The ray starts at the eyes and is cut at the first block collider (fluids are ignored), so
     * targets behind walls cannot be picked. Candidates come from the swept box inflated by 1.
     * Each candidate's inflated box is clipped against the ray, and the one whose hit point is
     * nearest the eyes wins.
     */
    private static Optional<LivingEntity> findLookTarget(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 requestedEnd = start.add(look.scale(DELAWARE_RANGE));
        HitResult blockHit = player.level().clip(new ClipContext(start, requestedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? requestedEnd : blockHit.getLocation();
        AABB searchBox = player.getBoundingBox()
                .expandTowards(end.subtract(start))
                .inflate(1.0);

        return player.level().getEntitiesOfClass(
                        LivingEntity.class,
                        searchBox,
                        target -> isValidEnemy(player, target)
                ).stream()
                .map(target -> new TargetHit(target, target.getBoundingBox().inflate(TARGET_BOX_INFLATION).clip(start, end)))
                .filter(hit -> hit.location().isPresent())
                .min(Comparator.comparingDouble(hit -> start.distanceToSqr(hit.location().get())))
                .map(TargetHit::target);
    }

    private static List<LivingEntity> findTargetsInTexasCone(ServerPlayer player) {
        Vec3 origin = player.getEyePosition();
        // Only the horizontal look direction counts. Looking straight up or down leaves almost no
        // length, so the cone falls back to the +Z direction.
        Vec3 forward = horizontal(player.getViewVector(1.0F));
        if (forward.lengthSqr() < 0.0001) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            forward = forward.normalize();
        }
        // This is the horizontal vector perpendicular to forward, used to measure sideways
        // distance from the cone's axis.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);

        // This box is only a coarse prefilter covering the cone's reach; the predicate below does
        // the exact shape test.
        AABB area = player.getBoundingBox()
                .expandTowards(forward.scale(TEXAS_RANGE))
                .inflate(TEXAS_MAX_HALF_WIDTH, TEXAS_MAX_HALF_WIDTH, TEXAS_MAX_HALF_WIDTH);

        Vec3 finalForward = forward;
        return player.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> {
                    if (!isValidEnemy(player, target) || !player.hasLineOfSight(target)) {
                        return false;
                    }

                    Vec3 offset = target.getBoundingBox().getCenter().subtract(origin);
                    double forwardDistance = horizontal(offset).dot(finalForward);
                    // Forward distance is the horizontal projection of eye-to-centre on forward.
                    // Anything behind the player or past 14 blocks is excluded.
                    if (forwardDistance < 0.0 || forwardDistance > TEXAS_RANGE) {
                        return false;
                    }

                    // The cone widens linearly with distance, but never below a minimum half width
                    double allowedHalfWidth = Math.max(1.25, TEXAS_MAX_HALF_WIDTH * (forwardDistance / TEXAS_RANGE));
                    double lateralDistance = Math.abs(horizontal(offset).dot(right));
                    // Vertically, the target's box centre must lie within 4 blocks of eye height.
                    return lateralDistance <= allowedHalfWidth && Math.abs(offset.y) <= TEXAS_MAX_HALF_WIDTH;
                }
        );
    }

    /**
     * The area is a cylinder of radius 24 around the player's feet, extending 12 blocks up and
     * down to each target's box centre. Unlike the cone, no line of sight is required.
     */
    private static List<LivingEntity> findTargetsInUnitedStatesArea(ServerPlayer player) {
        Vec3 center = player.position();
        AABB area = player.getBoundingBox().inflate(UNITED_STATES_RANGE, UNITED_STATES_VERTICAL_RANGE, UNITED_STATES_RANGE);
        return player.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> {
                    if (!isValidEnemy(player, target)) {
                        return false;
                    }

                    Vec3 offset = target.getBoundingBox().getCenter().subtract(center);
                    return horizontal(offset).lengthSqr() <= UNITED_STATES_RANGE * UNITED_STATES_RANGE
                            && Math.abs(offset.y) <= UNITED_STATES_VERTICAL_RANGE;
                }
        );
    }

    /**
     * The EP ratio is capped at 1, so EP beyond 1,000,000 adds nothing. With zero EP the damage is
     * the 50 base.
     */
    private static double calculateUnitedStatesDamage(ServerPlayer player, boolean plusUltra) {
        double ratio = Math.min(1.0, getStableEp(player) / UNITED_STATES_FULL_POWER_EP);
        double maximum = plusUltra ? UNITED_STATES_PLUS_ULTRA_MAX_DAMAGE : UNITED_STATES_MAX_DAMAGE;
        return UNITED_STATES_BASE_DAMAGE + (maximum - UNITED_STATES_BASE_DAMAGE) * ratio;
    }

    /**
     * Takes the larger of existence EP and the sum of max aura and max magicule. Each value is
     * sanitized first, so NaN, infinite or negative values count as 0.
     */
    private static double getStableEp(LivingEntity entity) {
        double existenceEp = sanitizeEp(TensuraStorages.getExistenceFrom(entity).getEP());
        double capacityEp = sanitizeEp(EnergyHelper.getMaxAura(entity)) + sanitizeEp(EnergyHelper.getMaxMagicule(entity));
        return Math.max(existenceEp, capacityEp);
    }

    private static double sanitizeEp(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    private static boolean tryPayMagicules(ServerPlayer player, double cost) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double storedMagicules = existence.getMagicule();
        // A stored value that is not finite, or is negative, is treated as an empty pool. The 1e-6
        // tolerance lets a balance a rounding hair under the cost still pay: 3999.9999999 covers
        // 4000 and leaves 0.
        double currentMagicules = !Double.isFinite(storedMagicules) ? 0.0 : Math.max(0.0, storedMagicules);
        if (currentMagicules + 1.0e-6 < cost) {
            return false;
        }

        existence.setMagicule(Math.max(0.0, currentMagicules - cost));
        existence.markDirty();
        return true;
    }

    /**
     * The cost is rounded to a whole number for display.
     */
    private static void notEnoughMagicules(ServerPlayer player, String key, double cost) {
        player.displayClientMessage(Component.translatable(key, Math.round(cost)).withStyle(ChatFormatting.RED), true);
    }

    /**
     * Uses the same cone shape as findTargetsInTexasCone, with three differences: it measures from
     * the projectile's position, skips line of sight, and returns 0 instead of falling back when
     * the look is vertical.
     */
    private static int deflectProjectiles(ServerPlayer player) {
        Vec3 origin = player.getEyePosition();
        Vec3 forward = horizontal(player.getViewVector(1.0F));
        if (forward.lengthSqr() < 0.0001) {
            return 0;
        }

        forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        AABB area = player.getBoundingBox()
                .expandTowards(forward.scale(TEXAS_RANGE))
                .inflate(TEXAS_MAX_HALF_WIDTH, TEXAS_MAX_HALF_WIDTH, TEXAS_MAX_HALF_WIDTH);

        int deflected = 0;
        for (Projectile projectile : player.level().getEntitiesOfClass(Projectile.class, area, Entity::isAlive)) {
            Entity owner = projectile.getOwner();
            // Projectiles owned by the player or an ally are skipped. Ownerless projectiles are
            // deflected.
            if (owner == player || owner != null && player.isAlliedTo(owner)) {
                continue;
            }

            Vec3 offset = projectile.position().subtract(origin);
            double forwardDistance = horizontal(offset).dot(forward);
            if (forwardDistance < 0.0 || forwardDistance > TEXAS_RANGE) {
                continue;
            }

            double allowedHalfWidth = Math.max(1.25, TEXAS_MAX_HALF_WIDTH * (forwardDistance / TEXAS_RANGE));
            double lateralDistance = Math.abs(horizontal(offset).dot(right));
            if (lateralDistance > allowedHalfWidth || Math.abs(offset.y) > TEXAS_MAX_HALF_WIDTH) {
                continue;
            }

            // Reverse and speed up the projectile; nearly still ones are pushed straight forward instead
            Vec3 reflected = projectile.getDeltaMovement().scale(-1.15);
            if (reflected.lengthSqr() < 0.04) {
                reflected = forward.scale(1.4);
            } else {
                reflected = reflected.add(forward.scale(0.35));
            }

            // Ownership passes to the player, so the projectile now counts as the player's.
            projectile.setOwner(player);
            projectile.setDeltaMovement(reflected);
            deflected++;
        }

        return deflected;
    }

    /**
     * Alliance is checked in both directions, so a one-sided alliance still protects the target.
     */
    private static boolean isValidEnemy(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.isAlive()
                && !target.isSpectator()
                && target.isPickable()
                && !player.isAlliedTo(target)
                && !target.isAlliedTo(player);
    }

    /**
     * Pushes the target horizontally away from the player. If the two overlap, the player's
     * horizontal look direction is used instead. If that is also near zero, normalize yields zero
     * and only the vertical push applies. push adds to velocity, and hurtMarked makes it sync.
     */
    private static void applyKnockback(ServerPlayer player, LivingEntity target, double horizontalStrength, double verticalStrength) {
        Vec3 direction = horizontal(target.position().subtract(player.position()));
        if (direction.lengthSqr() < 0.0001) {
            direction = horizontal(player.getLookAngle());
        }
        direction = direction.normalize();
        target.push(direction.x * horizontalStrength, verticalStrength, direction.z * horizontalStrength);
        target.hurtMarked = true;
    }

    /**
     * Drops the vertical component. It is used for the cone distances, cylinder radius and
     * knockback direction.
     */
    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0.0, vector.z);
    }

    /**
     * Mastery is added only while the skill is unmastered and the amount is positive.
     */
    private static void addMastery(ManasSkillInstance instance, ServerPlayer player, double amount) {
        if (!instance.isMastered(player) && amount > 0.0) {
            instance.addMasteryPoint(player, amount);
        }
    }

    private static void cooldownMessage(ServerPlayer player, String key, int cooldown) {
        player.displayClientMessage(Component.translatable(key, cooldown).withStyle(ChatFormatting.RED), true);
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    /**
     * Pairs a candidate with the point where the look ray enters its inflated box, if it does.
     * This lets findLookTarget sort by distance and still return the entity.
     */
    private record TargetHit(LivingEntity target, Optional<Vec3> location) {
    }
}
