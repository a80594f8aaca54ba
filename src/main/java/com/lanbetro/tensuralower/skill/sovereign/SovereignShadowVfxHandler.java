/*
 * Draws server-side particle auras around a player's deployed shadows, with richer effects for
 * higher ranks. On every eighth tick of a server player, the handler reads the player's Sovereign
 * skill instance and walks the stored shadow records. It keeps only records marked Deployed and
 * not Recovering or ExchangeAnchor. Each kept DeployedEntityUUID is resolved in the player's
 * current level, and only a living entity owned by that player gets visuals. The record's Rank
 * string picks the routine that layers black and purple aura, soul fire, soul particles and, for
 * generals, a wave.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowVfxHandler {
    /**
     * Visuals run only on player ticks whose tickCount is a multiple of 8, so each deployed shadow
     * is redrawn about every 8 ticks, not every tick.
     */
    private static final int VFX_INTERVAL_TICKS = 8;
    /**
     * Compared against the shadow's own tickCount, not the player's.
     */
    private static final int GENERAL_PULSE_INTERVAL_TICKS = 40;

    private SovereignShadowVfxHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        // Client-side players and off-interval ticks return before any skill lookup.
        if (!(event.getEntity() instanceof ServerPlayer sovereign) || sovereign.tickCount % VFX_INTERVAL_TICKS != 0) {
            return;
        }

        Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(sovereign).getSkill(ModSkills.SOVEREIGN.get());
        if (optionalSovereign.isEmpty()) {
            return;
        }

        ManasSkillInstance sovereignInstance = optionalSovereign.get();
        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
            CompoundTag shadowRecord = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
            if (shadowRecord == null
                    || !shadowRecord.getBoolean("Deployed")
                    || shadowRecord.getBoolean("Recovering")
                    || shadowRecord.getBoolean("ExchangeAnchor")) {
                continue;
            }

            UUID deployedUuid = getUuidSafely(shadowRecord, "DeployedEntityUUID");
            if (deployedUuid == null) {
                continue;
            }

            // Only the player's current server level is searched, so a shadow that is in another
            // dimension or is not loaded there resolves to null and is skipped for this pass.
            Entity entity = sovereign.serverLevel().getEntity(deployedUuid);
            if (entity instanceof LivingEntity shadow
                    && SovereignShadowEntityHelper.isShadowOwnedBy(shadow, sovereign.getUUID())) {
                ShadowRank rank = getShadowRank(shadowRecord);
                spawnRankVisual(shadow, rank);
            }
        }
    }

    /**
     * Missing, blank or unrecognised Rank values all fall back to SOLDIER, so a damaged record
     * gets the lightest visual instead of throwing. The saved text is upper-cased first, so
     * "knight" maps to KNIGHT.
     */
    private static ShadowRank getShadowRank(final CompoundTag shadowRecord) {
        if (shadowRecord == null) {
            return ShadowRank.SOLDIER;
        }

        String savedRank = shadowRecord.getString("Rank");
        if (savedRank == null || savedRank.isBlank()) {
            return ShadowRank.SOLDIER;
        }

        try {
            return ShadowRank.valueOf(savedRank.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return ShadowRank.SOLDIER;
        }
    }

    /**
     * This switch statement has no default, so a rank without a case here spawns nothing.
     */
    private static void spawnRankVisual(final LivingEntity shadow, final ShadowRank rank) {
        switch (rank) {
            case SOLDIER -> spawnSoldierVisual(shadow);
            case KNIGHT -> spawnKnightVisual(shadow);
            case COMMANDER -> spawnCommanderVisual(shadow);
            case GENERAL -> spawnGeneralVisual(shadow);
        }
    }

    private static void spawnSoldierVisual(final LivingEntity shadow) {
        // Each higher rank passes a larger multiplier to getAuraScale (1.85, 2.05, 2.3, 2.6) and
        // larger aura and soul fire arguments.
        float scale = getAuraScale(shadow, 1.85F);
        TensuraParticleHelper.addServerAuraParticles(
                shadow,
                TensuraParticleUtils.getBlackAura(0.22F, scale, -0.16F),
                1,
                0.0
        );
        spawnSoulFire(shadow, 1, 0.18, 0.18, 0.003);
    }

    private static void spawnKnightVisual(final LivingEntity shadow) {
        float scale = getAuraScale(shadow, 2.05F);
        TensuraParticleHelper.addServerAuraParticles(
                shadow,
                TensuraParticleUtils.getBlackAura(0.28F, scale, -0.18F),
                2,
                0.0
        );
        TensuraParticleHelper.addServerAuraParticles(
                shadow,
                TensuraParticleUtils.getPurpleAura(0.12F, scale * 0.92F, -0.12F),
                1,
                0.0
        );
        spawnSoulFire(shadow, 2, 0.22, 0.24, 0.004);
    }

    private static void spawnCommanderVisual(final LivingEntity shadow) {
        float scale = getAuraScale(shadow, 2.3F);
        TensuraParticleHelper.addServerAuraParticles(
                shadow,
                TensuraParticleUtils.getBlackAura(0.34F, scale, -0.21F),
                2,
                0.0
        );
        TensuraParticleHelper.addServerAuraParticles(
                shadow,
                TensuraParticleUtils.getPurpleAura(0.2F, scale * 0.95F, -0.15F),
                1,
                0.0
        );
        spawnSoulFire(shadow, 3, 0.27, 0.34, 0.006);
        spawnSoulEnergy(shadow, 1);
    }

    private static void spawnGeneralVisual(final LivingEntity shadow) {
        float scale = getAuraScale(shadow, 2.6F);
        TensuraParticleHelper.addServerAuraParticles(
                shadow,
                TensuraParticleUtils.getBlackAura(0.42F, scale, -0.24F),
                3,
                0.0
        );
        TensuraParticleHelper.addServerAuraParticles(
                shadow,
                TensuraParticleUtils.getPurpleAura(0.3F, scale, -0.19F),
                2,
                0.0
        );
        spawnSoulFire(shadow, 4, 0.32, 0.42, 0.008);
        spawnSoulEnergy(shadow, 2);

        // The pulse depends on the shadow's tickCount but is only reached on the player's 8-tick
        // passes, so a wave appears only when both counters line up.
        if (shadow.tickCount % GENERAL_PULSE_INTERVAL_TICKS == 0) {
            spawnGeneralPulse(shadow);
        }
    }

    /**
     * Uses the larger of hitbox width and 55% of height, times the rank multiplier, with a floor
     * of 1.4. Example: width 0.6, height 1.8 gives max(0.6, 0.99) = 0.99; a soldier's 1.85 makes
     * 1.83. A 0.5 by 0.5 entity gives 0.925 and is raised to 1.4.
     */
    private static float getAuraScale(final LivingEntity shadow, final float rankMultiplier) {
        float physicalScale = Math.max(shadow.getBbWidth(), shadow.getBbHeight() * 0.55F);
        return Math.max(1.4F, physicalScale * rankMultiplier);
    }

    private static void spawnSoulFire(
            final LivingEntity shadow,
            final int count,
            final double horizontalScale,
            final double verticalScale,
            final double speed
    ) {
        // sendParticles is a ServerLevel method, so any other level draws nothing.
        if (!(shadow.level() instanceof ServerLevel level)) {
            return;
        }

        // Spread grows with the hitbox but has floors of 0.15 horizontally and 0.10 vertically.
        // Example: width 0.6 at the soldier's 0.18 gives 0.108, lifted to 0.15; height 1.8 at 0.18
        // gives 0.324.
        double width = Math.max(0.15, shadow.getBbWidth() * horizontalScale);
        double height = Math.max(0.10, shadow.getBbHeight() * verticalScale);
        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                shadow.getX(),
                shadow.getY() + shadow.getBbHeight() * 0.22,
                shadow.getZ(),
                count,
                width,
                height,
                width,
                speed
        );
    }

    private static void spawnSoulEnergy(final LivingEntity shadow, final int count) {
        if (!(shadow.level() instanceof ServerLevel level)) {
            return;
        }

        // Same floor pattern as soul fire, centred at 48% of height: a 1.8-tall entity gets
        // vertical spread 0.54 about 0.86 above its feet.
        double horizontalSpread = Math.max(0.12, shadow.getBbWidth() * 0.25);
        double verticalSpread = Math.max(0.15, shadow.getBbHeight() * 0.30);
        level.sendParticles(
                ParticleTypes.SOUL,
                shadow.getX(),
                shadow.getY() + shadow.getBbHeight() * 0.48,
                shadow.getZ(),
                count,
                horizontalSpread,
                verticalSpread,
                horizontalSpread,
                0.004
        );
    }

    private static void spawnGeneralPulse(final LivingEntity shadow) {
        if (!(shadow.level() instanceof ServerLevel level)) {
            return;
        }

        // Wave size is 3.2 times hitbox width with a 2.4 floor, so a 0.6-wide shadow gets 2.4
        // rather than 1.92. The purple wave uses 80% of that size.
        float waveScale = Math.max(2.4F, shadow.getBbWidth() * 3.2F);
        double y = shadow.getY() + shadow.getBbHeight() * 0.28;
        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(0.26F, waveScale, 0.07F, false),
                shadow.getX(),
                y,
                shadow.getZ()
        );
        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getPurpleWave(0.14F, waveScale * 0.8F, 0.05F, false),
                shadow.getX(),
                y,
                shadow.getZ()
        );
    }

    /**
     * Returns null instead of throwing when the tag is null, the key is absent or the UUID read
     * fails. One malformed record is then skipped without ending the loop over the other shadows.
     */
    private static UUID getUuidSafely(final CompoundTag tag, final String key) {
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
