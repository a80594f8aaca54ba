/*
 * Turns stored shadow records, kept per skill instance in SovereignShadowStorage as compound tags,
 * back into live entities near a player, and sends deployed shadows back. Before a summon,
 * recovery is settled and the code skips exchange anchors and shadows whose deployed entity is
 * still loaded and owned by the player. The entity is then rebuilt from its saved data, or from
 * its type id alone if that fails. It gets a fresh UUID, full health, a free spot around the
 * player and shadow ownership marks. Only after the level accepts it is it recorded as deployed
 * and shown with a magic circle, particles and a chat message.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class SovereignSummonHandler {
    /**
     * Summon spots lie on a ring between these two distances from the player, in blocks. The
     * radius is picked uniformly in this range: a random value of 0.5 gives 2.75 + 0.5 × 3.75 =
     * 4.625.
     */
    private static final double MINIMUM_SUMMON_RADIUS = 2.75D;
    private static final double MAXIMUM_SUMMON_RADIUS = 6.50D;
    /**
     * Number of random ring spots tried before falling back to a point in front of the player.
     */
    private static final int SUMMON_POSITION_ATTEMPTS = 16;
    private static final int SUMMON_MAGIC_CIRCLE_LIFE = 40;

    private SovereignSummonHandler() {
    }

    /**
     * Tries stored shadows in the order getStoredShadowKeys returns them and stops at the first
     * successful summon. The no-shadow text is sent both when nothing is stored and when every key
     * fails.
     */
    public static void summonFirstAvailableShadow(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        List<String> shadowKeys = SovereignShadowStorage.getStoredShadowKeys(sovereignInstance);
        if (shadowKeys.isEmpty()) {
            sendNoShadowMessage(player);
            return;
        }

        for (String shadowKey : shadowKeys) {
            if (summonShadowByKey(sovereignInstance, player, shadowKey)) {
                return;
            }
        }

        sendNoShadowMessage(player);
    }

    /**
     * This method sends no message of its own for blank keys, unfinished recovery, missing
     * records, exchange anchors or shadows already out. The failure text only comes from inside
     * summonShadow.
     */
    public static boolean summonShadowByKey(ManasSkillInstance sovereignInstance, ServerPlayer player, String shadowKey) {
        if (shadowKey == null || shadowKey.isBlank()) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        // The record is read only after recovery is settled against the current game time; a false
        // result blocks the summon.
        if (!SovereignShadowStorage.finishRecoveryIfReady(sovereignInstance, player, shadowKey, level.getGameTime())) {
            return false;
        }

        CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
        if (shadow == null) {
            return false;
        }

        if (SovereignShadowStorage.isExchangeAnchor(shadow)) {
            return false;
        }

        // A deployed shadow blocks a new summon only while its entity is loaded in this level and
        // owned by this player. Otherwise the deployed mark is treated as stale and cleared.
        if (shadow.getBoolean("Deployed")) {
            UUID deployedUuid = getUuidSafely(shadow, "DeployedEntityUUID");
            if (deployedUuid != null) {
                Entity deployedEntity = level.getEntity(deployedUuid);
                if (deployedEntity != null && SovereignShadowEntityHelper.isShadowOwnedBy(deployedEntity, player.getUUID())) {
                    return false;
                }
            }

            SovereignShadowStorage.clearDeployed(sovereignInstance, player, shadowKey);
            // Re-read after clearDeployed so summonShadow works on the updated record rather than
            // the old tag.
            shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
            if (shadow == null) {
                return false;
            }
        }

        return summonShadow(sovereignInstance, player, shadowKey, shadow);
    }

    /**
     * Returns true once the shadow no longer counts as deployed, or the result of beginRetreat for
     * mobs. Returns false for blank keys, records not marked deployed, or an entity owned by
     * someone else.
     */
    public static boolean retreatShadowByKey(ManasSkillInstance sovereignInstance, ServerPlayer player, String shadowKey) {
        if (shadowKey == null || shadowKey.isBlank()) {
            return false;
        }

        CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
        if (shadow == null || !shadow.getBoolean("Deployed")) {
            return false;
        }

        if (SovereignShadowStorage.isExchangeAnchor(shadow)) {
            return SovereignShadowExchangeHandler.returnExchangeAnchorToStorage(sovereignInstance, player, shadowKey);
        }

        UUID deployedUuid = getUuidSafely(shadow, "DeployedEntityUUID");
        // Without a readable UUID there is no entity to look up, so only the deployed mark is
        // cleared.
        if (deployedUuid == null) {
            SovereignShadowStorage.clearDeployed(sovereignInstance, player, shadowKey);
            return true;
        }

        ServerLevel level = player.serverLevel();
        Entity entity = level.getEntity(deployedUuid);
        // level.getEntity only finds entities loaded in this level, so any other case is treated
        // as gone and just the record is cleared.
        if (entity == null) {
            SovereignShadowStorage.clearDeployed(sovereignInstance, player, shadowKey);
            return true;
        }

        if (!SovereignShadowEntityHelper.isShadowOwnedBy(entity, player.getUUID())) {
            return false;
        }

        // Mobs leave through the retreat animation handler; this method does not clear their
        // deployed mark itself.
        if (entity instanceof Mob mob) {
            return SovereignShadowRetreatAnimationHandler.beginRetreat(player, mob);
        }

        // Non-mob entities are removed at once and their record cleared.
        entity.discard();
        SovereignShadowStorage.clearDeployed(sovereignInstance, player, shadowKey);
        return true;
    }

    private static boolean summonShadow(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player,
            String shadowKey,
            CompoundTag shadow
    ) {
        String entityTypeId = shadow.getString("EntityType");
        if (entityTypeId == null || entityTypeId.isBlank()) {
            sendFailureMessage(player);
            return false;
        }

        ServerLevel level = player.serverLevel();
        Entity entity = reconstructShadowEntity(shadow, entityTypeId, level);
        if (entity == null) {
            sendFailureMessage(player);
            return false;
        }

        // The UUID is replaced before adding, so the ID that markDeployed records is this new one
        // rather than any UUID held in the saved data.
        entity.setUUID(UUID.randomUUID());

        // The position search moves the entity as a side effect. Non-mobs are moved to the final
        // spot again below, and mobs are handed that spot.
        Vec3 summonPosition = findRandomSummonPosition(level, player, entity);
        if (entity instanceof LivingEntity living) {
            living.setHealth(living.getMaxHealth());
            living.clearFire();
        }

        // Mobs drop their target, are kept from despawning, and are placed by the summon animation
        // using the chosen spot and current game time instead of moveTo.
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.setAggressive(false);
            mob.setPersistenceRequired();
            SovereignShadowSummonAnimationHandler.beginSummon(mob, summonPosition, level.getGameTime());
        } else {
            entity.moveTo(summonPosition.x, summonPosition.y, summonPosition.z, player.getYRot(), 0.0F);
        }

        UUID shadowId = getShadowId(shadow, shadowKey);
        SovereignShadowEntityHelper.markAsShadow(entity, player.getUUID(), shadowId);

        // If the level refuses the entity, nothing is stored as deployed, so the shadow stays
        // summonable.
        boolean added = level.addFreshEntity(entity);
        if (!added) {
            sendFailureMessage(player);
            return false;
        }

        SovereignShadowStorage.markDeployed(sovereignInstance, player, shadowKey, entity.getUUID());

        spawnSummonMagicCircle(player, entity, summonPosition);
        spawnSummonStartVisual(level, entity, summonPosition);

        // Falls back to the rebuilt entity's display name when no name was stored.
        String entityName = shadow.getString("EntityName");
        if (entityName == null || entityName.isBlank()) {
            entityName = entity.getDisplayName().getString();
        }

        player.displayClientMessage(
                Component.translatable("tensura_lower.skill.sovereign.summon.success", entityName)
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                false
        );

        return true;
    }

    private static void spawnSummonMagicCircle(ServerPlayer player, Entity entity, Vec3 summonPosition) {
        // Circle size follows the entity's box, clamped to 1.15–3.50. A mob 0.6 wide and 1.8 tall
        // gives max(0.87, 0.81) = 0.87, which is raised to 1.15; a mob 2.0 wide gives 2.9.
        double suggestedScale = Math.max(entity.getBbWidth() * 1.45D, entity.getBbHeight() * 0.45D);
        float circleSize = (float) Math.max(1.15D, Math.min(3.50D, suggestedScale));
        Pair<Double, Double> zeroCost = Pair.of(0.0D, 0.0D);

        MagicCircle.castMagicCircle(
                circleSize,
                SUMMON_MAGIC_CIRCLE_LIFE,
                summonPosition,
                MagicCircleVariant.NECROMANCY,
                player,
                ModSkills.SOVEREIGN.get(),
                1,
                zeroCost
        );
    }

    /**
     * Each try uses a uniform angle and ring radius, lifted 0.10 above the player's feet, and
     * moves the entity there. The first spot where noCollision reports the box free is returned.
     */
    private static Vec3 findRandomSummonPosition(ServerLevel level, ServerPlayer player, Entity entity) {
        for (int attempt = 0; attempt < SUMMON_POSITION_ATTEMPTS; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = MINIMUM_SUMMON_RADIUS
                    + player.getRandom().nextDouble() * (MAXIMUM_SUMMON_RADIUS - MINIMUM_SUMMON_RADIUS);

            double x = player.getX() + Math.cos(angle) * radius;
            double y = player.getY() + 0.10D;
            double z = player.getZ() + Math.sin(angle) * radius;

            entity.moveTo(x, y, z, player.getYRot(), 0.0F);
            if (level.noCollision(entity, entity.getBoundingBox())) {
                return new Vec3(x, y, z);
            }
        }

        // Fallback after all tries collide: 2.5 blocks along the horizontal look components,
        // unchecked. Looking straight down makes look.x and look.z near zero, so the spot lands
        // almost on the player.
        Vec3 look = player.getLookAngle();
        return new Vec3(
                player.getX() + look.x * 2.50D,
                player.getY() + 0.10D,
                player.getZ() + look.z * 2.50D
        );
    }

    /**
     * Saved data is preferred. If it is absent, not a compound, or EntityType.create cannot build
     * from it, a default entity of the stored type is made instead without the saved state.
     */
    private static Entity reconstructShadowEntity(CompoundTag shadow, String entityTypeId, ServerLevel level) {
        if (shadow.contains("EntityData", Tag.TAG_COMPOUND)) {
            CompoundTag entityData = shadow.getCompound("EntityData");
            CompoundTag summonData = SovereignEntityDataHelper.prepareForSummon(entityData, entityTypeId);
            Optional<Entity> reconstructed = EntityType.create(summonData, level);
            if (reconstructed.isPresent()) {
                return reconstructed.get();
            }
        }

        return createFreshEntityByType(entityTypeId, level);
    }

    private static Entity createFreshEntityByType(String entityTypeId, ServerLevel level) {
        ResourceLocation id = parseEntityTypeId(entityTypeId);
        if (id == null) {
            return null;
        }

        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(id);
        if (entityType == null) {
            return null;
        }

        // The entity type registry returns its default entry for unknown ids, so this key check
        // rejects any id that did not resolve to itself.
        ResourceLocation resolvedId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        if (!id.equals(resolvedId)) {
            return null;
        }

        return entityType.create(level);
    }

    /**
     * Ids without a colon get the default namespace, so "zombie" becomes minecraft:zombie. Invalid
     * characters make ResourceLocation throw, which becomes null.
     */
    private static ResourceLocation parseEntityTypeId(String entityTypeId) {
        if (entityTypeId == null || entityTypeId.isBlank()) {
            return null;
        }

        int separator = entityTypeId.indexOf(':');

        try {
            if (separator < 0) {
                return ResourceLocation.withDefaultNamespace(entityTypeId);
            }

            String namespace = entityTypeId.substring(0, separator);
            String path = entityTypeId.substring(separator + 1);
            // Rejects forms such as ":zombie" or "mod:".
            if (namespace.isBlank() || path.isBlank()) {
                return null;
            }

            return ResourceLocation.fromNamespaceAndPath(namespace, path);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Prefers the stored ShadowId, then the key if it parses as a UUID. Otherwise a random id is
     * made on each call, so such shadows get a different id on every summon.
     */
    private static UUID getShadowId(CompoundTag shadow, String shadowKey) {
        UUID stored = getUuidSafely(shadow, "ShadowId");
        if (stored != null) {
            return stored;
        }

        try {
            return UUID.fromString(shadowKey);
        } catch (IllegalArgumentException ignored) {
            return UUID.randomUUID();
        }
    }

    /**
     * Returns null for an absent key or any tag that getUUID cannot read.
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

    private static void spawnSummonStartVisual(ServerLevel level, Entity entity, Vec3 summonPosition) {
        // Particle spread scales with width, with a floor of 0.30: width 0.6 gives 0.27, which is
        // raised to 0.30.
        double spread = Math.max(0.30D, entity.getBbWidth() * 0.45D);

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                summonPosition.x,
                summonPosition.y + 0.10D,
                summonPosition.z,
                12,
                spread,
                0.08D,
                spread,
                0.015D
        );

        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                summonPosition.x,
                summonPosition.y + 0.12D,
                summonPosition.z,
                10,
                spread * 0.85D,
                0.08D,
                spread * 0.85D,
                0.012D
        );

        level.sendParticles(
                ParticleTypes.SOUL,
                summonPosition.x,
                summonPosition.y + 0.15D,
                summonPosition.z,
                6,
                spread * 0.65D,
                0.12D,
                spread * 0.65D,
                0.008D
        );
    }

    /**
     * Shown on the action bar (overlay true), unlike the failure and success texts, which go to
     * chat.
     */
    private static void sendNoShadowMessage(ServerPlayer player) {
        player.displayClientMessage(
                Component.translatable("tensura_lower.skill.sovereign.summon.none")
                        .withStyle(ChatFormatting.GRAY),
                true
        );
    }

    private static void sendFailureMessage(ServerPlayer player) {
        player.displayClientMessage(
                Component.translatable("tensura_lower.skill.sovereign.summon.failed")
                        .withStyle(ChatFormatting.RED),
                false
        );
    }
}
