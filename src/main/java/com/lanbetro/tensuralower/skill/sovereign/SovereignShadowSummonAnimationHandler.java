/*
 * Animates newly deployed shadow mobs rising out of the ground over a fixed number of ticks, then
 * hands them back to normal behaviour. beginSummon stores the target position, start time and rise
 * distance in the mob's persistent data, turns off its AI and collision, and moves it below the
 * target; isSummoning reads that flag. On each server tick of a player holding the Sovereign
 * skill, the handler walks the skill's stored shadow records and resolves each deployed,
 * non-anchor record to a live mob owned by that player that is still flagged. It then either moves
 * that mob up a step or, once the duration has passed, finishes it. A shadow only advances while
 * its owner is ticking in the same level as the mob.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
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
public final class SovereignShadowSummonAnimationHandler {

    /**
     * Length of the rise in game ticks, which is two seconds at the standard 20 ticks per second.
     */
    public static final int SUMMON_DURATION_TICKS = 40;

    /**
     * The rise distance is the mob's height times this value, so a mob 2.0 blocks tall starts 3.0
     * blocks below its final Y.
     */
    private static final double UNDERGROUND_HEIGHT_MULTIPLIER = 1.5D;

    /**
     * beginSummon writes all six keys together and clearSummoningTags removes them together, so
     * any new key must be added to both methods.
     */
    private static final String SUMMONING_TAG = "TensuraLowerShadowSummoning";

    private static final String SUMMON_START_TIME_TAG = "TensuraLowerShadowSummonStart";

    private static final String SUMMON_FINAL_X_TAG = "TensuraLowerShadowSummonFinalX";

    private static final String SUMMON_FINAL_Y_TAG = "TensuraLowerShadowSummonFinalY";

    private static final String SUMMON_FINAL_Z_TAG = "TensuraLowerShadowSummonFinalZ";

    private static final String SUMMON_RISE_DISTANCE_TAG = "TensuraLowerShadowSummonRiseDistance";

    private SovereignShadowSummonAnimationHandler() {
    }

    /**
     * currentGameTime must come from the same game clock that onPlayerTick later reads from the
     * owner's level, because elapsed time is the difference between the two. A null mob or null
     * position does nothing.
     */
    public static void beginSummon(Mob shadow, Vec3 finalPosition, long currentGameTime) {
        if (shadow == null || finalPosition == null) {
            return;
        }

        // The 0.25 floor keeps tiny mobs visibly rising: a height of 0.1 gives 0.15, which is
        // raised to 0.25.
        double riseDistance = Math.max(0.25D, shadow.getBbHeight() * UNDERGROUND_HEIGHT_MULTIPLIER);

        CompoundTag data = shadow.getPersistentData();
        data.putBoolean(SUMMONING_TAG, true);
        data.putLong(SUMMON_START_TIME_TAG, currentGameTime);
        data.putDouble(SUMMON_FINAL_X_TAG, finalPosition.x);
        data.putDouble(SUMMON_FINAL_Y_TAG, finalPosition.y);
        data.putDouble(SUMMON_FINAL_Z_TAG, finalPosition.z);
        data.putDouble(SUMMON_RISE_DISTANCE_TAG, riseDistance);

        // With AI, physics and navigation off and no target, the mob can sit inside the ground
        // without being pushed out or attacking. setPersistenceRequired stops it despawning
        // partway through the rise.
        shadow.setNoAi(true);
        shadow.noPhysics = true;
        shadow.setTarget(null);
        shadow.setAggressive(false);
        shadow.getNavigation().stop();
        shadow.setPersistenceRequired();
        shadow.setDeltaMovement(Vec3.ZERO);

        // Start below the final position; the shadow rises out of the ground.
        shadow.moveTo(
                finalPosition.x,
                finalPosition.y - riseDistance,
                finalPosition.z,
                shadow.getYRot(),
                shadow.getXRot()
        );
    }

    /**
     * Reads only the flag, so a null entity or one without the tag counts as not summoning.
     */
    public static boolean isSummoning(Entity entity) {
        return entity != null
                && entity.getPersistentData().getBoolean(SUMMONING_TAG);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player ticks are ignored, so only the server moves mobs and sends particles.
        if (!(event.getEntity() instanceof ServerPlayer sovereign)) {
            return;
        }

        Optional<ManasSkillInstance> optionalSovereign =
                SkillAPI.getSkillsFrom(sovereign)
                        .getSkill(ModSkills.SOVEREIGN.get());

        if (optionalSovereign.isEmpty()) {
            return;
        }

        ManasSkillInstance sovereignInstance = optionalSovereign.get();
        long currentGameTime = sovereign.serverLevel().getGameTime();

        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
            CompoundTag shadowRecord =
                    SovereignShadowStorage.getStoredShadow(
                            sovereignInstance,
                            shadowKey
                    );

            // Records that are missing or not deployed have no mob to animate.
            if (shadowRecord == null
                    || !shadowRecord.getBoolean("Deployed")) {
                continue;
            }

            // Exchange anchors are skipped here because no rising mob is animated for them.
            if (SovereignShadowStorage.isExchangeAnchor(shadowRecord)) {
                continue;
            }

            UUID deployedUuid =
                    getUuidSafely(
                            shadowRecord,
                            "DeployedEntityUUID"
                    );

            if (deployedUuid == null) {
                continue;
            }

            // The lookup only searches the player's current level, so a shadow in another level
            // stays frozen underground until its owner is back in that level.
            Entity entity = sovereign.serverLevel().getEntity(deployedUuid);

            // The ownership check keeps a record from animating a mob that belongs to someone
            // else, and the isSummoning check skips shadows that have already finished.
            if (!(entity instanceof Mob shadow)
                    || !SovereignShadowEntityHelper.isShadowOwnedBy(
                    shadow,
                    sovereign.getUUID()
            )
                    || !isSummoning(shadow)) {
                continue;
            }

            updateSummoningShadow(sovereign.serverLevel(), shadow, currentGameTime);
        }
    }

    /**
     * Position is a linear interpolation from below ground up to the final Y, recomputed each tick
     * from the stored start time rather than moved step by step.
     */
    private static void updateSummoningShadow(ServerLevel level, Mob shadow, long currentGameTime) {
        CompoundTag data = shadow.getPersistentData();

        long startTime = data.getLong(SUMMON_START_TIME_TAG);
        double finalX = data.getDouble(SUMMON_FINAL_X_TAG);
        double finalY = data.getDouble(SUMMON_FINAL_Y_TAG);
        double finalZ = data.getDouble(SUMMON_FINAL_Z_TAG);
        double riseDistance = Math.max(
                0.25D,
                data.getDouble(SUMMON_RISE_DISTANCE_TAG)
        );

        // Clamped at zero, so a start time later than the current time holds the mob at the bottom
        // instead of below it.
        long elapsedTicks = Math.max(0L, currentGameTime - startTime);

        if (elapsedTicks >= SUMMON_DURATION_TICKS) {
            finishSummon(level, shadow, finalX, finalY, finalZ);
            return;
        }

        // Example: after 10 of 40 ticks the progress is 0.25; with finalY 64 and a rise distance
        // of 3.0, startY is 61 and currentY is 61.75.
        double progress = elapsedTicks / (double) SUMMON_DURATION_TICKS;
        progress = Math.max(0.0D, Math.min(1.0D, progress));

        double startY = finalY - riseDistance;
        double currentY = startY + (riseDistance * progress);

        // Position, motion, physics and AI are applied again every tick, so anything that changed
        // them mid-rise is overridden until the summon finishes.
        shadow.setPos(finalX, currentY, finalZ);
        shadow.setDeltaMovement(Vec3.ZERO);
        shadow.noPhysics = true;

        if (!shadow.isNoAi()) {
            shadow.setNoAi(true);
        }

        shadow.setTarget(null);
        shadow.setAggressive(false);
        shadow.getNavigation().stop();

        spawnRisingVisual(level, shadow, finalY, elapsedTicks);
    }

    /**
     * groundY is the final Y, which marks the surface the mob emerges through.
     */
    private static void spawnRisingVisual(
            ServerLevel level,
            Mob shadow,
            double groundY,
            long elapsedTicks
    ) {
        // On even ticks the aura and flames follow the body; on every fourth tick smoke and flames
        // mark the ground at groundY, so the hole stays at the surface while the body rises.
        if (elapsedTicks % 2L == 0L) {
            // Example: width 0.6 and height 1.95 give max(0.6, 1.0725) * 2 = 2.145, which is above
            // the 1.6 floor.
            float auraScale = Math.max(
                    1.6F,
                    Math.max(shadow.getBbWidth(), shadow.getBbHeight() * 0.55F) * 2.0F
            );

            TensuraParticleHelper.addServerAuraParticles(
                    shadow,
                    TensuraParticleUtils.getBlackAura(
                            0.34F,
                            auraScale,
                            -0.18F
                    ),
                    2,
                    0.0D
            );

            // In sendParticles the arguments after the position are the count, the spread on each
            // axis and the speed; the floors keep narrow mobs from collapsing the cloud to a
            // point.
            double horizontalSpread = Math.max(0.15D, shadow.getBbWidth() * 0.30D);
            double verticalSpread = Math.max(0.10D, shadow.getBbHeight() * 0.18D);

            level.sendParticles(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    shadow.getX(),
                    shadow.getY() + shadow.getBbHeight() * 0.25D,
                    shadow.getZ(),
                    2,
                    horizontalSpread,
                    verticalSpread,
                    horizontalSpread,
                    0.008D
            );

            level.sendParticles(
                    ParticleTypes.SOUL,
                    shadow.getX(),
                    shadow.getY() + shadow.getBbHeight() * 0.45D,
                    shadow.getZ(),
                    1,
                    horizontalSpread * 0.75D,
                    verticalSpread,
                    horizontalSpread * 0.75D,
                    0.004D
            );
        }

        if (elapsedTicks % 4L == 0L) {
            double spread = Math.max(0.25D, shadow.getBbWidth() * 0.40D);

            level.sendParticles(
                    ParticleTypes.LARGE_SMOKE,
                    shadow.getX(),
                    groundY + 0.05D,
                    shadow.getZ(),
                    2,
                    spread,
                    0.05D,
                    spread,
                    0.008D
            );

            level.sendParticles(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    shadow.getX(),
                    groundY + 0.08D,
                    shadow.getZ(),
                    2,
                    spread * 0.80D,
                    0.04D,
                    spread * 0.80D,
                    0.004D
            );
        }
    }

    /**
     * Called once, because it clears the summoning flag and later ticks skip the mob. The position
     * and AI are restored before that, so the mob is released at its exact final spot.
     */
    private static void finishSummon(
            ServerLevel level,
            Mob shadow,
            double finalX,
            double finalY,
            double finalZ
    ) {
        shadow.setPos(finalX, finalY, finalZ);
        shadow.setDeltaMovement(Vec3.ZERO);
        shadow.noPhysics = false;

        shadow.setNoAi(false);
        shadow.setTarget(null);
        shadow.setAggressive(false);

        shadow.setPersistenceRequired();
        shadow.getNavigation().stop();

        clearSummoningTags(shadow);

        // The pitch is randomised between 0.78 and 0.96 so repeated summons don't sound identical.
        shadow.playSound(
                SoundEvents.SOUL_SAND_BREAK,
                1.5F,
                0.78F + shadow.getRandom().nextFloat() * 0.18F
        );

        // Burst sizes scale with the mob but have floors, for example width max(0.30, 0.6 * 0.55 =
        // 0.33) = 0.33.
        double width = Math.max(0.30D, shadow.getBbWidth() * 0.55D);
        double height = Math.max(0.25D, shadow.getBbHeight() * 0.35D);

        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                finalX,
                finalY + shadow.getBbHeight() * 0.35D,
                finalZ,
                14,
                width,
                height,
                width,
                0.025D
        );

        level.sendParticles(
                ParticleTypes.SOUL,
                finalX,
                finalY + shadow.getBbHeight() * 0.50D,
                finalZ,
                8,
                width * 0.75D,
                height,
                width * 0.75D,
                0.016D
        );

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                finalX,
                finalY + 0.15D,
                finalZ,
                10,
                width,
                0.15D,
                width,
                0.018D
        );

        level.sendParticles(
                ParticleTypes.FLASH,
                finalX,
                finalY + shadow.getBbHeight() * 0.5D,
                finalZ,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );
    }

    private static void clearSummoningTags(Entity entity) {
        CompoundTag data = entity.getPersistentData();

        data.remove(SUMMONING_TAG);
        data.remove(SUMMON_START_TIME_TAG);
        data.remove(SUMMON_FINAL_X_TAG);
        data.remove(SUMMON_FINAL_Y_TAG);
        data.remove(SUMMON_FINAL_Z_TAG);
        data.remove(SUMMON_RISE_DISTANCE_TAG);
    }

    /**
     * Returns null for a missing key or a value getUUID rejects, so a malformed record is skipped
     * instead of breaking the tick loop.
     */
    private static UUID getUuidSafely(CompoundTag tag, String key) {
        if (tag == null || !tag.contains(key)) {
            return null;
        }

        try {
            return tag.getUUID(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
