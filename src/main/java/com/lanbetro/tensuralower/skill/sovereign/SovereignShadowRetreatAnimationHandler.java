/*
 * Runs a one-second sinking animation that takes a deployed shadow mob back under the ground for
 * its sovereign player. beginRetreat freezes the mob and stores its start position, start game
 * time and sink depth in the mob's persistent data; these tags are the only state shared with the
 * tick handler. On each post-tick of a player holding the SOVEREIGN skill, onPlayerTick walks that
 * player's stored shadow records, finds the matching retreating mob and lowers it along an eased
 * curve while emitting particles. Once 20 ticks have passed, finishRetreat plays the closing
 * effects, discards the mob and calls clearDeployed for its stored shadow key.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowRetreatAnimationHandler {
    /**
     * Length of the sink in game ticks, which is one second at 20 ticks per second; the same value
     * divides elapsed time into the progress fraction.
     */
    public static final int RETREAT_DURATION_TICKS = 20;
    /**
     * Sink depth relative to hitbox height, so a 1.95-block-tall mob sinks 2.4375 blocks and ends
     * fully below its start height.
     */
    private static final double SINK_HEIGHT_MULTIPLIER = 1.25D;

    /**
     * Persistent-data keys for an active retreat; all six are written together by beginRetreat and
     * removed together by clearRetreatTags.
     */
    private static final String RETREATING_TAG = "TensuraLowerShadowRetreating";
    private static final String RETREAT_START_TIME_TAG = "TensuraLowerShadowRetreatStart";
    private static final String RETREAT_START_X_TAG = "TensuraLowerShadowRetreatStartX";
    private static final String RETREAT_START_Y_TAG = "TensuraLowerShadowRetreatStartY";
    private static final String RETREAT_START_Z_TAG = "TensuraLowerShadowRetreatStartZ";
    private static final String RETREAT_SINK_DISTANCE_TAG = "TensuraLowerShadowRetreatSinkDistance";

    /**
     * Keys of the summon animation, which this class only removes, so a retreating mob never still
     * carries summon state.
     */
    private static final String SUMMONING_TAG = "TensuraLowerShadowSummoning";
    private static final String SUMMON_START_TIME_TAG = "TensuraLowerShadowSummonStart";
    private static final String SUMMON_FINAL_X_TAG = "TensuraLowerShadowSummonFinalX";
    private static final String SUMMON_FINAL_Y_TAG = "TensuraLowerShadowSummonFinalY";
    private static final String SUMMON_FINAL_Z_TAG = "TensuraLowerShadowSummonFinalZ";
    private static final String SUMMON_RISE_DISTANCE_TAG = "TensuraLowerShadowSummonRiseDistance";

    private SovereignShadowRetreatAnimationHandler() {
    }

    /**
     * Returns false only for a null player, a null mob or a dead mob; true means a retreat is
     * running, whether it just started or was already under way.
     */
    public static boolean beginRetreat(ServerPlayer sovereign, Mob shadow) {
        if (sovereign == null || shadow == null || !shadow.isAlive()) {
            return false;
        }

        // Already sinking: leave the running animation untouched.
        if (isRetreating(shadow)) {
            return true;
        }

        // The summon keys are cleared before the retreat tags are written, so a mob interrupted
        // mid-summon switches cleanly to sinking.
        clearSummonAnimationState(shadow);

        CompoundTag data = shadow.getPersistentData();
        // Game time is stored rather than the mob's tickCount, so updateRetreat measures elapsed
        // ticks from the same clock it reads on each player tick.
        long startTime = sovereign.serverLevel().getGameTime();
        double startX = shadow.getX();
        double startY = shadow.getY();
        double startZ = shadow.getZ();
        // Floored at 0.4 so a tiny hitbox still visibly sinks: a 0.3-block-tall mob gives 0.375,
        // which is raised to 0.4.
        double sinkDistance = Math.max(0.4D, shadow.getBbHeight() * SINK_HEIGHT_MULTIPLIER);

        data.putBoolean(RETREATING_TAG, true);
        data.putLong(RETREAT_START_TIME_TAG, startTime);
        data.putDouble(RETREAT_START_X_TAG, startX);
        data.putDouble(RETREAT_START_Y_TAG, startY);
        data.putDouble(RETREAT_START_Z_TAG, startZ);
        data.putDouble(RETREAT_SINK_DISTANCE_TAG, sinkDistance);

        // Targeting is cleared, pathing stopped, AI and collision disabled and the mob made
        // invulnerable, so it cannot move, fight or be killed while it sinks through the ground.
        shadow.setTarget(null);
        shadow.setAggressive(false);
        shadow.getNavigation().stop();
        shadow.setNoAi(true);
        shadow.noPhysics = true;
        shadow.setInvulnerable(true);
        shadow.setDeltaMovement(Vec3.ZERO);
        // Marks the mob as persistent so it cannot despawn before the animation finishes.
        shadow.setPersistenceRequired();

        // Raised 0.03 above the feet so the circle sits just over the ground rather than inside
        // it.
        spawnRetreatMagicCircle(sovereign, shadow, new Vec3(startX, startY + 0.03D, startZ));
        spawnRetreatStartVisual(sovereign.serverLevel(), shadow, startX, startY, startZ);
        return true;
    }

    public static boolean isRetreating(Entity entity) {
        // A missing tag reads as false, so a mob that never retreated reports false.
        return entity != null && entity.getPersistentData().getBoolean(RETREATING_TAG);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only the server-side player drives the animation; client ticks return here.
        if (!(event.getEntity() instanceof ServerPlayer sovereign)) return;

        Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(sovereign)
                .getSkill(ModSkills.SOVEREIGN.get());
        if (optionalSovereign.isEmpty()) return;

        ManasSkillInstance sovereignInstance = optionalSovereign.get();
        long currentGameTime = sovereign.serverLevel().getGameTime();

        // Non-deployed records, exchange anchors, records without a readable UUID, mobs that are
        // not loaded, mobs owned by someone else and mobs that are not retreating are all skipped.
        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
            CompoundTag shadowRecord = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
            if (shadowRecord == null || !shadowRecord.getBoolean("Deployed")) continue;
            if (SovereignShadowStorage.isExchangeAnchor(shadowRecord)) continue;

            UUID deployedUuid = getUuidSafely(shadowRecord, "DeployedEntityUUID");
            if (deployedUuid == null) continue;

            // The lookup covers only the sovereign's current level, so a retreating mob in another
            // level does not advance here.
            Entity entity = sovereign.serverLevel().getEntity(deployedUuid);
            if (!(entity instanceof Mob shadow)) continue;
            if (!SovereignShadowEntityHelper.isShadowOwnedBy(shadow, sovereign.getUUID())) continue;
            if (!isRetreating(shadow)) continue;

            updateRetreat(sovereignInstance, sovereign, shadowKey, shadow, currentGameTime);
        }
    }

    private static void updateRetreat(ManasSkillInstance sovereignInstance, ServerPlayer sovereign, String shadowKey,
                                      Mob shadow, long currentGameTime) {
        CompoundTag data = shadow.getPersistentData();
        long startTime = data.getLong(RETREAT_START_TIME_TAG);
        // Clamped at zero in case the stored start time is ahead of the current time; a missing
        // start tag reads as 0, which makes elapsed large and finishes the retreat at once.
        long elapsed = Math.max(0L, currentGameTime - startTime);

        double startX = data.getDouble(RETREAT_START_X_TAG);
        double startY = data.getDouble(RETREAT_START_Y_TAG);
        double startZ = data.getDouble(RETREAT_START_Z_TAG);
        // Uses the same 0.4 floor as beginRetreat, which also covers a missing distance tag that
        // reads as 0.
        double sinkDistance = Math.max(0.4D, data.getDouble(RETREAT_SINK_DISTANCE_TAG));

        // Checked before moving, so the last step goes to finishRetreat at the surface start
        // coordinates instead of placing the mob once more.
        if (elapsed >= RETREAT_DURATION_TICKS) {
            finishRetreat(sovereignInstance, sovereign, shadowKey, shadow, startX, startY, startZ);
            return;
        }

        double progress = elapsed / (double) RETREAT_DURATION_TICKS;
        progress = Math.max(0.0D, Math.min(1.0D, progress));
        // Smoothstep easing, slow at the start and the end: elapsed 5 gives progress 0.25 and
        // eased 0.15625, and elapsed 10 gives 0.5 and 0.5, so a 2.4375-block sink puts the mob
        // about 1.22 blocks down.
        double easedProgress = progress * progress * (3.0D - 2.0D * progress);
        double currentY = startY - sinkDistance * easedProgress;

        // X and Z are pinned to the start position and the frozen state is re-applied every tick,
        // so the mob sinks straight down for the whole animation.
        shadow.setPos(startX, currentY, startZ);
        shadow.setDeltaMovement(Vec3.ZERO);
        shadow.setTarget(null);
        shadow.setAggressive(false);
        shadow.getNavigation().stop();
        shadow.noPhysics = true;
        shadow.setInvulnerable(true);
        if (!shadow.isNoAi()) {
            shadow.setNoAi(true);
        }

        spawnRetreatingVisual(sovereign.serverLevel(), shadow, startY, elapsed);
    }

    private static void spawnRetreatStartVisual(ServerLevel level, Mob shadow, double x, double y, double z) {
        // Spread scales with hitbox width and is floored at 0.25: a 0.6-wide mob gives 0.252.
        double spread = Math.max(0.25D, shadow.getBbWidth() * 0.42D);

        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y + 0.15D, z,
                10, spread, 0.12D, spread, 0.012D);
        level.sendParticles(ParticleTypes.SOUL, x, y + shadow.getBbHeight() * 0.45D, z,
                7, spread * 0.75D, shadow.getBbHeight() * 0.25D, spread * 0.75D, 0.008D);
    }

    private static void spawnRetreatingVisual(ServerLevel level, Mob shadow, double surfaceY, long elapsed) {
        // Aura particles every other tick, ground particles every fourth tick.
        if (elapsed % 2L == 0L) {
            // Aura size follows the larger of the width and 0.55 times the height, times 2.15,
            // floored at 1.6: a 0.6 by 1.95 mob gives about 2.31.
            float scale = Math.max(1.6F, Math.max(shadow.getBbWidth(), shadow.getBbHeight() * 0.55F) * 2.15F);
            TensuraParticleHelper.addServerAuraParticles(shadow,
                    TensuraParticleUtils.getBlackAura(0.40F, scale, -0.22F), 2, 0.0D);
            TensuraParticleHelper.addServerAuraParticles(shadow,
                    TensuraParticleUtils.getPurpleAura(0.20F, scale * 0.90F, -0.16F), 1, 0.0D);

            double spread = Math.max(0.15D, shadow.getBbWidth() * 0.30D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, shadow.getX(), shadow.getY() + shadow.getBbHeight() * 0.30D,
                    shadow.getZ(), 2, spread, shadow.getBbHeight() * 0.15D, spread, 0.006D);
        }

        if (elapsed % 4L == 0L) {
            double groundSpread = Math.max(0.25D, shadow.getBbWidth() * 0.42D);
            // Ground effects use the recorded surface height rather than the sinking mob's Y, so
            // they stay at the hole while the body descends.
            level.sendParticles(ParticleTypes.LARGE_SMOKE, shadow.getX(), surfaceY + 0.04D, shadow.getZ(),
                    2, groundSpread, 0.03D, groundSpread, 0.004D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, shadow.getX(), surfaceY + 0.06D, shadow.getZ(),
                    2, groundSpread * 0.80D, 0.04D, groundSpread * 0.80D, 0.003D);
        }
    }

    private static void finishRetreat(ManasSkillInstance sovereignInstance, ServerPlayer sovereign, String shadowKey,
                                      Mob shadow, double surfaceX, double surfaceY, double surfaceZ) {
        ServerLevel level = sovereign.serverLevel();
        // Floored at 2.0: a 0.6-wide mob gives 1.68, which is raised to 2.0.
        float waveScale = Math.max(2.0F, shadow.getBbWidth() * 2.8F);

        TensuraParticleHelper.spawnServerParticles(level,
                TensuraParticleUtils.getBlackWave(0.34F, waveScale, 0.08F, false),
                surfaceX, surfaceY + 0.08D, surfaceZ);
        TensuraParticleHelper.spawnServerParticles(level,
                TensuraParticleUtils.getPurpleWave(0.16F, waveScale * 0.75F, 0.05F, false),
                surfaceX, surfaceY + 0.08D, surfaceZ);

        double spread = Math.max(0.25D, shadow.getBbWidth() * 0.45D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, surfaceX, surfaceY + 0.10D, surfaceZ,
                10, spread, 0.10D, spread, 0.010D);
        level.sendParticles(ParticleTypes.SOUL, surfaceX, surfaceY + 0.12D, surfaceZ,
                6, spread * 0.70D, 0.15D, spread * 0.70D, 0.008D);
        shadow.playSound(SoundEvents.SOUL_SAND_BREAK, 1.15F, 0.72F + shadow.getRandom().nextFloat() * 0.12F);

        // The effects and the sound read the mob's size and position first; the tags are then
        // cleared and the mob discarded, and only after that is clearDeployed called for its key.
        clearRetreatTags(shadow);
        shadow.discard();
        SovereignShadowStorage.clearDeployed(sovereignInstance, sovereign, shadowKey);
    }

    private static void spawnRetreatMagicCircle(ServerPlayer sovereign, Mob shadow, Vec3 position) {
        double suggestedScale = Math.max(shadow.getBbWidth() * 1.35D, shadow.getBbHeight() * 0.42D);
        // Clamped between 1.1 and 3.5: a 0.6 by 1.95 mob suggests about 0.82 and gets 1.1.
        float circleSize = (float) Math.max(1.1D, Math.min(3.5D, suggestedScale));

        // Zero cost: the circle is only a visual effect.
        Pair<Double, Double> zeroCost = Pair.of(0.0D, 0.0D);
        MagicCircle.castMagicCircle(circleSize, 20, position, MagicCircleVariant.NECROMANCY,
                sovereign, ModSkills.SOVEREIGN.get(), 1, zeroCost);
    }

    private static void clearSummonAnimationState(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        data.remove(SUMMONING_TAG);
        data.remove(SUMMON_START_TIME_TAG);
        data.remove(SUMMON_FINAL_X_TAG);
        data.remove(SUMMON_FINAL_Y_TAG);
        data.remove(SUMMON_FINAL_Z_TAG);
        data.remove(SUMMON_RISE_DISTANCE_TAG);
    }

    private static void clearRetreatTags(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        data.remove(RETREATING_TAG);
        data.remove(RETREAT_START_TIME_TAG);
        data.remove(RETREAT_START_X_TAG);
        data.remove(RETREAT_START_Y_TAG);
        data.remove(RETREAT_START_Z_TAG);
        data.remove(RETREAT_SINK_DISTANCE_TAG);
    }

    private static UUID getUuidSafely(CompoundTag tag, String key) {
        // A missing key and a malformed value that makes getUUID throw both yield null, which
        // onPlayerTick treats as a record to skip.
        if (tag == null || !tag.contains(key)) return null;
        try {
            return tag.getUUID(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
