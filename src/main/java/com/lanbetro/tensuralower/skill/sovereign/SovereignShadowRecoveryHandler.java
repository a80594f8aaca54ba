/*
 * Starts and finishes the recovery of a sovereign's deployed shadows. When a shadow dies on the
 * server, the handler finds its online owner, the owner's Sovereign skill and the stored record
 * for that entity. Only if the record is marked Deployed and its DeployedEntityUUID matches the
 * dead entity does it play a rank-scaled death effect and call
 * SovereignShadowStorage.beginRecovery with the current game time. Every 20 ticks of each server
 * player with the skill, finishRecoveryIfReady is called for each stored shadow key, and that
 * method decides whether a recovery is complete.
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
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowRecoveryHandler {
    /**
     * 20 player ticks, about once per second.
     */
    private static final int RECOVERY_CHECK_INTERVAL = 20;

    private SovereignShadowRecoveryHandler() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity shadow = event.getEntity();

        if (shadow.level().isClientSide()) {
            return;
        }

        if (!SovereignShadowEntityHelper.isShadow(shadow)) {
            return;
        }

        UUID ownerUuid = SovereignShadowEntityHelper.getOwnerUuid(shadow);
        if (ownerUuid == null) {
            return;
        }

        // The ServerLevel is needed for the server, player list and particle calls; client levels
        // were already rejected above.
        if (!(shadow.level() instanceof ServerLevel level)) {
            return;
        }

        // The owner must be online, so a shadow that dies while its owner is offline starts no
        // recovery here.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
        if (owner == null) {
            return;
        }

        Optional<ManasSkillInstance> optionalSovereign =
                SkillAPI.getSkillsFrom(owner).getSkill(ModSkills.SOVEREIGN.get());

        if (optionalSovereign.isEmpty()) {
            return;
        }

        ManasSkillInstance sovereignInstance = optionalSovereign.get();

        String shadowKey =
                SovereignShadowStorage.findShadowKeyForEntity(sovereignInstance, shadow);

        if (shadowKey == null) {
            return;
        }

        CompoundTag shadowRecord =
                SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

        // Shadows that are stored but not marked as deployed do not start recovery.
        if (shadowRecord == null || !shadowRecord.getBoolean("Deployed")) {
            return;
        }

        // A missing or unreadable UUID yields null, which the check below turns into an early
        // return.
        UUID currentDeployedUuid =
                getUuidSafely(shadowRecord, "DeployedEntityUUID");

        // Only the currently deployed copy of the shadow starts recovery
        if (currentDeployedUuid == null || !currentDeployedUuid.equals(shadow.getUUID())) {
            return;
        }

        // The effect plays before beginRecovery, and uses the rank stored in the record, not
        // anything on the entity.
        spawnDeathVisual(level, shadow, getRank(shadowRecord));

        SovereignShadowStorage.beginRecovery(
                sovereignInstance,
                owner,
                shadowKey,
                level.getGameTime()
        );
    }

    private static void spawnDeathVisual(
            ServerLevel level,
            LivingEntity shadow,
            ShadowRank rank
    ) {
        double x = shadow.getX();
        double y = shadow.getY() + shadow.getBbHeight() * 0.42;
        double z = shadow.getZ();

        // A switch expression over the enum with no default must cover every rank; adding a
        // ShadowRank value without a case here stops compilation.
        float scale = switch (rank) {
            case SOLDIER -> 1.0F;
            case KNIGHT -> 1.12F;
            case COMMANDER -> 1.30F;
            case GENERAL -> 1.55F;
        };

        // Example: a mob 0.6 wide gives 1.92, which is raised to the 2.2 floor; for GENERAL this
        // becomes 2.2 × 1.55 = 3.41.
        float waveScale = Math.max(2.2F, shadow.getBbWidth() * 3.2F) * scale;

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(0.62F, waveScale, 0.15F, false),
                x,
                y,
                z
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getPurpleWave(0.34F, waveScale * 0.76F, 0.10F, false),
                x,
                y,
                z
        );

        // Floors keep the particle spread visible for very small mobs.
        double width = Math.max(0.35D, shadow.getBbWidth() * 0.60D);
        double height = Math.max(0.30D, shadow.getBbHeight() * 0.42D);

        // SOLDIER gives 20 soul flames, 12 souls and 20 smoke; GENERAL gives round(31) = 31,
        // round(18.6) = 19 and 31. Since every scale is at least 1, the 12/8/12 floors are never
        // the deciding value for the current ranks.
        int soulFireCount = Math.max(12, Math.round(20.0F * scale));
        int soulCount = Math.max(8, Math.round(12.0F * scale));
        int smokeCount = Math.max(12, Math.round(20.0F * scale));

        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                x,
                y,
                z,
                soulFireCount,
                width,
                height,
                width,
                0.035D
        );

        level.sendParticles(
                ParticleTypes.SOUL,
                x,
                y,
                z,
                soulCount,
                width * 0.80D,
                height,
                width * 0.80D,
                0.028D
        );

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                x,
                shadow.getY() + shadow.getBbHeight() * 0.32D,
                z,
                smokeCount,
                width,
                height * 0.75D,
                width,
                0.035D
        );

        level.sendParticles(
                ParticleTypes.FLASH,
                x,
                y,
                z,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        // The pitch is random between 0.48 and 0.60, so repeated deaths do not sound the same.
        shadow.playSound(
                SoundEvents.SOUL_SAND_BREAK,
                1.8F,
                0.48F + shadow.getRandom().nextFloat() * 0.12F
        );
    }

    /**
     * Missing, blank or unknown rank names fall back to SOLDIER; uppercasing first lets lowercase
     * saved names match the enum constants.
     */
    private static ShadowRank getRank(CompoundTag shadowRecord) {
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

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Uses each player's own tickCount, so different players are checked on different ticks.
        if (player.tickCount % RECOVERY_CHECK_INTERVAL != 0) {
            return;
        }

        Optional<ManasSkillInstance> optionalSovereign =
                SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SOVEREIGN.get());

        if (optionalSovereign.isEmpty()) {
            return;
        }

        ManasSkillInstance sovereignInstance = optionalSovereign.get();
        long currentGameTime = player.serverLevel().getGameTime();

        // Called for every stored key, including shadows that are not recovering.
        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
            SovereignShadowStorage.finishRecoveryIfReady(
                    sovereignInstance,
                    player,
                    shadowKey,
                    currentGameTime
            );
        }
    }

    /**
     * Checks that the key exists first, and turns any runtime failure while reading it into null,
     * so a malformed value is treated like a missing one.
     */
    private static UUID getUuidSafely(CompoundTag tag, String key) {
        if (!tag.contains(key)) {
            return null;
        }

        try {
            return tag.getUUID(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
