/*
 * Places and retrieves Shadow Exchange anchors, which are stored shadow entities rebuilt from
 * saved tag data and spawned as motionless, persistent, shadow-marked entities.
 * attemptPlaceExchangeAnchor checks the combat lock, the anchor cap, an available shadow and the
 * magicule cost in that order. It then summons the lowest-EP shadow in front of the player and
 * charges magicules only after the spawn succeeds. manifestExchangeAnchorAt instead spawns a
 * shadow at given coordinates. Both spawn paths record the entity UUID and the anchor's dimension
 * and position in SovereignShadowStorage, which findPhysicalExchangeAnchor later uses to locate
 * the entity so returnExchangeAnchorToStorage can remove it.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SovereignShadowExchangeHandler {

    /**
     * Anchor caps used by getMaximumExchangeAnchors: 3 normally, 5 once the skill instance reports
     * mastery.
     */
    public static final int NORMAL_MAX_EXCHANGE_ANCHORS = 3;
    public static final int MASTERED_MAX_EXCHANGE_ANCHORS = 5;

    /**
     * Fraction of maximum magicules charged per placement, e.g. a 500 MP maximum costs 100 MP.
     */
    public static final double ACTIVATION_MAGICULE_FRACTION = 0.20D;

    /**
     * Ticks since the last hit dealt or taken before placement is allowed; 200 ticks is 10 seconds
     * at 20 ticks per second, matching the chat message.
     */
    public static final int OUT_OF_COMBAT_TICKS = 200;

    /**
     * Forward distances in blocks, tried in this order, so the 2-block spot is tested first and 3
     * blocks is the last resort.
     */
    private static final double[] PLACEMENT_DISTANCES = {2.00D, 2.50D, 1.50D, 3.00D};

    private SovereignShadowExchangeHandler() {
    }

    /**
     * Returns early with an action-bar message at the first failed check; nothing is spent or
     * stored unless the summon succeeds.
     */
    public static void attemptPlaceExchangeAnchor(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player
    ) {
        int combatRemaining = getCombatLockRemainingTicks(player);

        if (combatRemaining > 0) {
            // Converts ticks to seconds, e.g. 150 remaining ticks shows as 7.5s.
            double seconds = combatRemaining / 20.0D;

            player.displayClientMessage(
                    Component.literal(
                                    String.format(
                                            "Shadow Exchange requires 10 seconds out of combat. %.1fs remaining.",
                                            seconds
                                    )
                            )
                            .withStyle(ChatFormatting.RED),
                    true
            );

            return;
        }

        // The cap is checked before searching shadows, so a full set reports "full" even when no
        // shadow is free.
        int currentAnchors = SovereignShadowStorage.getExchangeAnchorCount(sovereignInstance);
        int maximumAnchors = getMaximumExchangeAnchors(sovereignInstance, player);

        if (currentAnchors >= maximumAnchors) {
            player.displayClientMessage(
                    Component.literal("Exchange Anchors full: " + currentAnchors + " / " + maximumAnchors)
                            .withStyle(ChatFormatting.RED),
                    true
            );

            return;
        }

        String shadowKey = findWeakestAvailableShadow(sovereignInstance, player);

        if (shadowKey == null) {
            player.displayClientMessage(
                    Component.literal("No stored Shadow is available for Shadow Exchange.")
                            .withStyle(ChatFormatting.GRAY),
                    true
            );

            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);

        // Negative values are clamped to zero so neither the cost nor the balance can go negative.
        double maximumMagicules = Math.max(0.0D, EnergyHelper.getMaxMagicule(player));
        double activationCost = maximumMagicules * ACTIVATION_MAGICULE_FRACTION;
        double currentMagicules = Math.max(0.0D, existence.getMagicule());

        // The tiny tolerance lets a balance equal to the cost pass despite floating-point
        // rounding, e.g. 100 MP against a 100 MP cost is accepted.
        if (currentMagicules + 0.000001D < activationCost) {
            player.displayClientMessage(
                    Component.literal(
                                    "Not enough Magicules. Shadow Exchange requires "
                                            + Math.round(activationCost)
                                            + " MP."
                            )
                            .withStyle(ChatFormatting.RED),
                    true
            );

            return;
        }

        boolean summoned = summonExchangeAnchor(
                sovereignInstance,
                player,
                shadowKey
        );

        if (!summoned) {
            player.displayClientMessage(
                    Component.literal("Shadow Exchange failed. There may not be enough room in front of you.")
                            .withStyle(ChatFormatting.RED),
                    true
            );

            return;
        }

        // The cost is deducted only here, after a successful spawn, and the result is clamped at
        // zero before markDirty is called.
        existence.setMagicule(Math.max(0.0D, currentMagicules - activationCost));
        existence.markDirty();

        // Re-reads the stored tag for the display name; a missing or blank EntityName falls back
        // to "Shadow".
        CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
        String shadowName = shadow != null ? shadow.getString("EntityName") : "Shadow";

        if (shadowName == null || shadowName.isBlank()) {
            shadowName = "Shadow";
        }

        // Re-read so the message counts the anchor just recorded.
        int newCount = SovereignShadowStorage.getExchangeAnchorCount(sovereignInstance);

        // The false overlay flag sends this confirmation to chat rather than the action bar.
        player.displayClientMessage(
                Component.literal(
                                "Exchange Anchor placed: "
                                        + shadowName
                                        + "   ["
                                        + newCount
                                        + "/"
                                        + maximumAnchors
                                        + "]"
                        )
                        .withStyle(
                                ChatFormatting.DARK_PURPLE,
                                ChatFormatting.BOLD
                        ),
                false
        );
    }

    /**
     * Action-bar status line with current and maximum anchor counts; it changes nothing.
     */
    public static void showExchangeSummary(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player
    ) {
        int current = SovereignShadowStorage.getExchangeAnchorCount(sovereignInstance);
        int maximum = getMaximumExchangeAnchors(sovereignInstance, player);

        player.displayClientMessage(
                Component.literal(
                                "Exchange Anchors: "
                                        + current
                                        + " / "
                                        + maximum
                                        + "   |   Shift + Activate to place weakest Shadow"
                        )
                        .withStyle(ChatFormatting.DARK_AQUA),
                true
        );
    }

    public static int getMaximumExchangeAnchors(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player
    ) {
        return sovereignInstance.isMastered(player)
                ? MASTERED_MAX_EXCHANGE_ANCHORS
                : NORMAL_MAX_EXCHANGE_ANCHORS;
    }

    /**
     * Picks the stored shadow with the lowest OriginalEP that is neither Deployed nor Recovering,
     * or null when none is free. Ties keep the earlier key in iteration order because the
     * comparison is strict.
     */
    private static String findWeakestAvailableShadow(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player
    ) {
        String weakestKey = null;
        double weakestEp = Double.MAX_VALUE;

        long currentGameTime = player.serverLevel().getGameTime();

        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
            // Gives storage the chance to finish a due recovery before the Recovering flag is read
            // below.
            SovereignShadowStorage.finishRecoveryIfReady(
                    sovereignInstance,
                    player,
                    shadowKey,
                    currentGameTime
            );

            CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

            if (shadow == null) {
                continue;
            }

            if (shadow.getBoolean("Deployed") || shadow.getBoolean("Recovering")) {
                continue;
            }

            // A missing or negative EP counts as 0, so such a shadow is chosen first.
            double originalEp = Math.max(0.0D, shadow.getDouble("OriginalEP"));

            // The null check makes the first free shadow win even when its EP is not below the
            // starting MAX_VALUE.
            if (weakestKey == null || originalEp < weakestEp) {
                weakestKey = shadowKey;
                weakestEp = originalEp;
            }
        }

        return weakestKey;
    }

    /**
     * Spawns the stored shadow in front of the player and records it as a deployed exchange
     * anchor. Returns false without touching storage when any step before the spawn fails.
     */
    private static boolean summonExchangeAnchor(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player,
            String shadowKey
    ) {
        CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

        if (shadow == null) {
            return false;
        }

        // The flags are checked again here, so a shadow that is already out is refused even if a
        // stale key is passed.
        if (shadow.getBoolean("Deployed") || shadow.getBoolean("Recovering")) {
            return false;
        }

        String entityTypeId = shadow.getString("EntityType");

        if (entityTypeId == null || entityTypeId.isBlank()) {
            return false;
        }

        ServerLevel level = player.serverLevel();

        Entity entity = reconstructShadowEntity(shadow, entityTypeId, level);

        if (entity == null) {
            return false;
        }

        // Each spawn gets its own random UUID rather than any UUID carried in the stored data.
        entity.setUUID(UUID.randomUUID());

        // findExchangePlacement moves the entity while testing; the moveTo below sets the final
        // spot with the player's yaw.
        Vec3 placement = findExchangePlacement(level, player, entity);

        if (placement == null) {
            return false;
        }

        entity.moveTo(
                placement.x,
                placement.y,
                placement.z,
                player.getYRot(),
                0.0F
        );

        // Anchors spawn at full health and not burning, whatever state the stored data carried.
        if (entity instanceof LivingEntity living) {
            living.setHealth(living.getMaxHealth());
            living.clearFire();
        }

        // Anchors stand still and never despawn
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.setAggressive(false);
            mob.setNoAi(true);
            mob.setPersistenceRequired();
        }

        // The permanent shadow id, not the entity UUID, is what findPhysicalExchangeAnchor matches
        // when the entity UUID no longer resolves.
        UUID permanentShadowId = getShadowId(shadow, shadowKey);

        SovereignShadowEntityHelper.markAsShadow(
                entity,
                player.getUUID(),
                permanentShadowId
        );

        // If the level refuses the entity, storage is left untouched and the caller charges
        // nothing.
        boolean added = level.addFreshEntity(entity);

        if (!added) {
            return false;
        }

        // Storage is updated only after the entity exists, so the recorded UUID is the one
        // actually in the world.
        SovereignShadowStorage.markDeployed(
                sovereignInstance,
                player,
                shadowKey,
                entity.getUUID()
        );

        // Records the dimension and final coordinates that findPhysicalExchangeAnchor later uses
        // to reload and search the area.
        boolean exchangeMarked = SovereignShadowStorage.markExchangeAnchor(
                sovereignInstance,
                player,
                shadowKey,
                level.dimension().location(),
                entity.getX(),
                entity.getY(),
                entity.getZ()
        );

        // Rolls back both the spawned entity and the deployed mark so storage and world agree.
        if (!exchangeMarked) {
            entity.discard();

            SovereignShadowStorage.clearDeployed(
                    sovereignInstance,
                    player,
                    shadowKey
            );

            return false;
        }

        spawnExchangePlacementVisual(level, entity);

        return true;
    }

    /**
     * Returns the first collision-free spot along the player's horizontal facing at
     * PLACEMENT_DISTANCES, or null. Example: facing due +Z from (0, 64, 0), the first try is (0,
     * 64.1, 2).
     */
    private static Vec3 findExchangePlacement(
            ServerLevel level,
            ServerPlayer player,
            Entity entity
    ) {
        Vec3 look = player.getLookAngle();

        // Dropping the vertical part keeps pitch from shortening the offset, and normalizing keeps
        // each distance exact in blocks.
        Vec3 horizontal = new Vec3(
                look.x,
                0.0D,
                look.z
        );

        // Looking straight up or down: fall back to the body yaw
        if (horizontal.lengthSqr() < 0.0001D) {
            // Yaw 0 faces +Z and 90 faces -X, hence -sin and cos.
            double yaw = Math.toRadians(player.getYRot());

            horizontal = new Vec3(
                    -Math.sin(yaw),
                    0.0D,
                    Math.cos(yaw)
            );
        } else {
            horizontal = horizontal.normalize();
        }

        for (double distance : PLACEMENT_DISTANCES) {
            double x = player.getX() + horizontal.x * distance;
            double y = player.getY() + 0.10D;
            double z = player.getZ() + horizontal.z * distance;

            entity.moveTo(
                    x,
                    y,
                    z,
                    player.getYRot(),
                    0.0F
            );

            // The test uses the entity's own bounding box at the candidate spot, so larger
            // entities need more free space.
            if (level.noCollision(entity, entity.getBoundingBox())) {
                return new Vec3(x, y, z);
            }
        }

        return null;
    }

    /**
     * Discards the anchor entity if it is found and owned by this player, then clears the deployed
     * state either way. Returns false only when the key is missing or not an exchange anchor.
     */
    public static boolean returnExchangeAnchorToStorage(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player,
            String shadowKey
    ) {
        CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

        if (shadow == null || !SovereignShadowStorage.isExchangeAnchor(shadow)) {
            return false;
        }

        Entity physicalAnchor = findPhysicalExchangeAnchor(player, shadow);

        // The ownership check keeps another player's shadow from being discarded.
        if (physicalAnchor != null
                && SovereignShadowEntityHelper.isShadowOwnedBy(physicalAnchor, player.getUUID())) {
            if (physicalAnchor.level() instanceof ServerLevel level) {
                spawnExchangeReturnVisual(level, physicalAnchor);
            }

            physicalAnchor.discard();
        }

        // Runs even when no entity was found, e.g. one that died or could not be located, so
        // storage is reset either way.
        SovereignShadowStorage.clearDeployed(
                sovereignInstance,
                player,
                shadowKey
        );

        return true;
    }

    /**
     * Looks for the anchor in three stages: by the stored entity UUID, again after loading the
     * anchor's chunk, and then by scanning the area for an owned living entity with the same
     * ShadowId. Returns null if all three fail.
     */
    public static Entity findPhysicalExchangeAnchor(
            ServerPlayer player,
            CompoundTag shadow
    ) {
        if (shadow == null || !SovereignShadowStorage.isExchangeAnchor(shadow)) {
            return null;
        }

        ServerLevel level = resolveExchangeLevel(player, shadow);

        if (level == null) {
            return null;
        }

        UUID deployedUuid = getUuidSafely(shadow, "DeployedEntityUUID");

        if (deployedUuid != null) {
            Entity exact = level.getEntity(deployedUuid);

            // A match must also be alive and owned by this player.
            if (exact != null
                    && exact.isAlive()
                    && SovereignShadowEntityHelper.isShadowOwnedBy(exact, player.getUUID())) {
                return exact;
            }
        }

        double x = SovereignShadowStorage.getExchangeX(shadow);
        double y = SovereignShadowStorage.getExchangeY(shadow);
        double z = SovereignShadowStorage.getExchangeZ(shadow);

        // NaN or infinite coordinates stop the search before any chunk is loaded.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return null;
        }

        BlockPos center = BlockPos.containing(x, y, z);

        // Load the anchor's chunk so its entity can be found again
        level.getChunkAt(center);

        // Same lookup as above, repeated now that the chunk is loaded.
        if (deployedUuid != null) {
            Entity exact = level.getEntity(deployedUuid);

            if (exact != null
                    && exact.isAlive()
                    && SovereignShadowEntityHelper.isShadowOwnedBy(exact, player.getUUID())) {
                return exact;
            }
        }

        UUID permanentShadowId = getUuidSafely(shadow, "ShadowId");

        if (permanentShadowId == null) {
            return null;
        }

        // Searches 8 blocks horizontally and 6 vertically around the stored position.
        AABB searchArea = new AABB(
                x - 8.0D,
                y - 6.0D,
                z - 8.0D,
                x + 8.0D,
                y + 6.0D,
                z + 8.0D
        );

        // Only living entities owned by this player are considered, and the first with a matching
        // ShadowId is returned.
        List<LivingEntity> nearbyShadows = level.getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                nearby -> SovereignShadowEntityHelper.isShadowOwnedBy(nearby, player.getUUID())
        );

        for (LivingEntity candidate : nearbyShadows) {
            UUID candidateShadowId = SovereignShadowEntityHelper.getShadowId(candidate);

            if (permanentShadowId.equals(candidateShadowId)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Maps the stored dimension id to a server level. A missing or blank id means the player's
     * current level, while an unparseable id or a missing server gives null, as getLevel may for a
     * dimension the server does not have.
     */
    public static ServerLevel resolveExchangeLevel(
            ServerPlayer player,
            CompoundTag shadow
    ) {
        if (shadow == null) {
            return null;
        }

        String dimensionId = SovereignShadowStorage.getExchangeDimensionId(shadow);

        if (dimensionId == null || dimensionId.isBlank()) {
            return player.serverLevel();
        }

        ResourceLocation id = parseResourceLocation(dimensionId);

        if (id == null) {
            return null;
        }

        ResourceKey<Level> dimensionKey = ResourceKey.create(
                Registries.DIMENSION,
                id
        );

        MinecraftServer server = player.getServer();

        if (server == null) {
            return null;
        }

        return server.getLevel(dimensionKey);
    }

    /**
     * Spawns the shadow at caller-given coordinates and rotation, with the same setup and storage
     * recording as summonExchangeAnchor, and returns the entity or null. It charges no magicules
     * and checks no combat lock or cap; only Recovering blocks it, not Deployed.
     */
    public static Entity manifestExchangeAnchorAt(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player,
            String shadowKey,
            ServerLevel level,
            double x,
            double y,
            double z,
            float yaw,
            float pitch
    ) {
        CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

        if (shadow == null || shadow.getBoolean("Recovering")) {
            return null;
        }

        String entityTypeId = shadow.getString("EntityType");

        if (entityTypeId == null || entityTypeId.isBlank()) {
            return null;
        }

        Entity entity = reconstructShadowEntity(shadow, entityTypeId, level);

        if (entity == null) {
            return null;
        }

        entity.setUUID(UUID.randomUUID());

        // Searches around the given spot instead of along the player's facing.
        Vec3 placement = findFallbackExchangePlacement(
                level,
                entity,
                x,
                y,
                z,
                yaw,
                pitch
        );

        if (placement == null) {
            return null;
        }

        entity.moveTo(
                placement.x,
                placement.y,
                placement.z,
                yaw,
                pitch
        );

        if (entity instanceof LivingEntity living) {
            living.setHealth(living.getMaxHealth());
            living.clearFire();
        }

        // Same stationary, persistent setup as the summon path.
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.setAggressive(false);
            mob.setNoAi(true);
            mob.setPersistenceRequired();
        }

        UUID permanentShadowId = getShadowId(shadow, shadowKey);

        SovereignShadowEntityHelper.markAsShadow(
                entity,
                player.getUUID(),
                permanentShadowId
        );

        if (!level.addFreshEntity(entity)) {
            return null;
        }

        SovereignShadowStorage.markDeployed(
                sovereignInstance,
                player,
                shadowKey,
                entity.getUUID()
        );

        boolean exchangeMarked = SovereignShadowStorage.markExchangeAnchor(
                sovereignInstance,
                player,
                shadowKey,
                level.dimension().location(),
                entity.getX(),
                entity.getY(),
                entity.getZ()
        );

        // Same rollback as in summonExchangeAnchor.
        if (!exchangeMarked) {
            entity.discard();

            SovereignShadowStorage.clearDeployed(
                    sovereignInstance,
                    player,
                    shadowKey
            );

            return null;
        }

        spawnExchangePlacementVisual(level, entity);

        return entity;
    }

    /**
     * Tries the given spot, then one block +X, -X, +Z and -Z, then one block up, and returns the
     * first without collision, or null. E.g. a spot blocked at (10, 64, 10) but free at (11, 64,
     * 10) yields the latter.
     */
    private static Vec3 findFallbackExchangePlacement(
            ServerLevel level,
            Entity entity,
            double x,
            double y,
            double z,
            float yaw,
            float pitch
    ) {
        double[][] offsets = {
                {0.0D, 0.0D, 0.0D},
                {1.0D, 0.0D, 0.0D},
                {-1.0D, 0.0D, 0.0D},
                {0.0D, 0.0D, 1.0D},
                {0.0D, 0.0D, -1.0D},
                {0.0D, 1.0D, 0.0D}
        };

        for (double[] offset : offsets) {
            double candidateX = x + offset[0];
            double candidateY = y + offset[1];
            double candidateZ = z + offset[2];

            entity.moveTo(
                    candidateX,
                    candidateY,
                    candidateZ,
                    yaw,
                    pitch
            );

            if (level.noCollision(entity, entity.getBoundingBox())) {
                return new Vec3(candidateX, candidateY, candidateZ);
            }
        }

        return null;
    }

    /**
     * Ticks left in the combat lock, measured from the later of the last hit dealt and the last
     * hit taken, both on the player's tickCount clock. Example: a last hit at 1000 with tickCount
     * 1050 gives 200 - 50 = 150.
     */
    private static int getCombatLockRemainingTicks(ServerPlayer player) {
        int offensiveTimestamp = player.getLastHurtMobTimestamp();
        int defensiveTimestamp = player.getLastHurtByMobTimestamp();

        int latestCombatTimestamp = Math.max(offensiveTimestamp, defensiveTimestamp);

        // A timestamp of zero or less means no recorded combat.
        if (latestCombatTimestamp <= 0) {
            return 0;
        }

        int elapsed = player.tickCount - latestCombatTimestamp;

        // A timestamp ahead of tickCount counts as no lock rather than a lock longer than 200
        // ticks.
        if (elapsed < 0) {
            return 0;
        }

        return Math.max(0, OUT_OF_COMBAT_TICKS - elapsed);
    }

    /**
     * Prefers the full saved data, adjusted by prepareForSummon, so the entity keeps its stored
     * state. Otherwise it creates a default entity of the type, or returns null if the id is
     * invalid or unknown.
     */
    private static Entity reconstructShadowEntity(
            CompoundTag shadow,
            String entityTypeId,
            ServerLevel level
    ) {
        // NBT tag type 10 is a compound; any other type under EntityData is ignored.
        if (shadow.contains("EntityData", 10)) {
            CompoundTag entityData = shadow.getCompound("EntityData");

            CompoundTag summonData = SovereignEntityDataHelper.prepareForSummon(
                    entityData,
                    entityTypeId
            );

            // An empty result falls through to a plain entity built from entityTypeId.
            Optional<Entity> reconstructed = EntityType.create(summonData, level);

            if (reconstructed.isPresent()) {
                return reconstructed.get();
            }
        }

        ResourceLocation id = parseResourceLocation(entityTypeId);

        if (id == null) {
            return null;
        }

        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);

        if (type == null) {
            return null;
        }

        // The registry returns its default type for unknown ids
        ResourceLocation resolvedId = BuiltInRegistries.ENTITY_TYPE.getKey(type);

        // A mismatch means the id was unknown, so null is returned instead of spawning the
        // registry's default type.
        if (!id.equals(resolvedId)) {
            return null;
        }

        return type.create(level);
    }

    /**
     * Uses the stored ShadowId first, then the key if it parses as a UUID, and otherwise a random
     * UUID that differs on each call.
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
     * Parses "namespace:path". A bare value takes the default namespace, e.g. "zombie" becomes
     * minecraft:zombie, while "mod:" or ":x" give null, as do invalid characters, whose exception
     * is caught.
     */
    private static ResourceLocation parseResourceLocation(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        int separator = value.indexOf(':');

        try {
            if (separator < 0) {
                return ResourceLocation.withDefaultNamespace(value);
            }

            String namespace = value.substring(0, separator);
            String path = value.substring(separator + 1);

            if (namespace.isBlank() || path.isBlank()) {
                return null;
            }

            return ResourceLocation.fromNamespaceAndPath(namespace, path);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns null when the key is absent or its value cannot be read as a UUID, instead of
     * letting the exception escape.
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

    /**
     * Three particle bursts centred on the entity; the numbers are count, spread on each axis and
     * speed.
     */
    private static void spawnExchangePlacementVisual(
            ServerLevel level,
            Entity entity
    ) {
        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                entity.getX(),
                entity.getY() + 0.60D,
                entity.getZ(),
                35,
                0.50D,
                0.70D,
                0.50D,
                0.025D
        );

        level.sendParticles(
                ParticleTypes.SOUL,
                entity.getX(),
                entity.getY() + 0.70D,
                entity.getZ(),
                30,
                0.40D,
                0.65D,
                0.40D,
                0.025D
        );

        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                entity.getX(),
                entity.getY() + 0.45D,
                entity.getZ(),
                20,
                0.35D,
                0.50D,
                0.35D,
                0.020D
        );
    }

    /**
     * Smaller two-burst effect shown before a returned anchor is discarded.
     */
    private static void spawnExchangeReturnVisual(
            ServerLevel level,
            Entity entity
    ) {
        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                entity.getX(),
                entity.getY() + 0.60D,
                entity.getZ(),
                25,
                0.45D,
                0.60D,
                0.45D,
                0.025D
        );

        level.sendParticles(
                ParticleTypes.SOUL,
                entity.getX(),
                entity.getY() + 0.70D,
                entity.getZ(),
                18,
                0.35D,
                0.55D,
                0.35D,
                0.020D
        );
    }
}
