/*
 * Keeps a Sovereign skill's captured shadows as compound entries inside the skill instance's tag,
 * one entry per shadow-id key, and derives slot capacity from the player's stable EP plus a
 * mastery bonus. The store, deploy, anchor, recovery and release methods each read the storage
 * compound, edit one entry, write the compound back under the root tag, and flag both the skill
 * instance and the player's skill storage as changed. Entries move between stored, deployed
 * (optionally as an exchange anchor) and recovering states. A separate root compound records which
 * entity types have already paid out a subjugation reward.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Core storage and capacity helper.
 *
 *  - Shadow data stored per ShadowId with Rank + StorageSlots.
 *  - Capacity = baseCapacity + mastered bonus (+20).
 *  - Subjugation reward: 50% of the entity's EP granted once per EntityType.
 *  - Deployment, recovery and exchange anchor state per shadow.
 */
public final class SovereignShadowStorage {
    /**
     * Root-tag key for the compound that holds every shadow entry; the remaining keys name fields
     * inside each entry.
     */
    private static final String SHADOW_STORAGE_TAG = "SovereignShadowStorage";
    private static final String SUBJUGATED_TYPES_TAG = "SovereignSubjugatedTypes";
    private static final String RECOVERING_TAG = "Recovering";
    private static final String RECOVERY_END_GAME_TIME_TAG = "RecoveryEndGameTime";
    private static final String EXCHANGE_ANCHOR_TAG = "ExchangeAnchor";
    private static final String EXCHANGE_DIMENSION_TAG = "ExchangeDimension";
    private static final String EXCHANGE_X_TAG = "ExchangeX";
    private static final String EXCHANGE_Y_TAG = "ExchangeY";
    private static final String EXCHANGE_Z_TAG = "ExchangeZ";

    /** Mastered capacity bonus. */
    public static final int MASTERED_SLOT_BONUS = 20;

    /**
     * Recovery lengths in game ticks for each rank, chosen by getRecoveryDurationTicks; at twenty
     * ticks per second these are 30, 60, 120 and 300 seconds.
     */
    private static final long SOLDIER_RECOVERY_TICKS = 600L;
    private static final long KNIGHT_RECOVERY_TICKS = 1200L;
    private static final long COMMANDER_RECOVERY_TICKS = 2400L;
    private static final long GENERAL_RECOVERY_TICKS = 6000L;

    private SovereignShadowStorage() {}

    // -------------------------------------------------------------------------
    // Capacity
    // -------------------------------------------------------------------------

    public static int getBaseCapacity(double sovereignEp) {
        // Negative EP is treated as zero, so it lands in the lowest tier of 10 slots.
        double ep = Math.max(0.0D, sovereignEp);

        // Tiers are checked from the highest threshold down, and the first match wins; for
        // example, 400,000 EP fails every check above 300,000 and returns 27.
        if (ep >= 10_000_000.0D) return 50;
        if (ep >= 5_000_000.0D) return 46;
        if (ep >= 2_500_000.0D) return 42;
        if (ep >= 1_200_000.0D) return 37;
        if (ep >= 600_000.0D) return 32;
        if (ep >= 300_000.0D) return 27;
        if (ep >= 150_000.0D) return 22;
        if (ep >= 75_000.0D) return 18;
        if (ep >= 25_000.0D) return 14;
        return 10;
    }

    /**
     * Capacity is the base tier plus MASTERED_SLOT_BONUS once the skill is mastered: 400,000 EP
     * gives 27 slots, or 47 when mastered.
     */
    public static int getMaximumCapacity(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        double sovereignEp = SovereignEpHelper.getStableEp(player);
        int capacity = getBaseCapacity(sovereignEp);

        if (sovereignInstance.isMastered(player)) {
            capacity += MASTERED_SLOT_BONUS;
        }

        return capacity;
    }

    // -------------------------------------------------------------------------
    // Slot usage
    // -------------------------------------------------------------------------

    public static int getUsedSlots(ManasSkillInstance sovereignInstance) {
        // When no storage exists yet, getStorage returns an empty tag and usage is 0.
        CompoundTag storage = getStorage(sovereignInstance);
        int usedSlots = 0;

        for (String key : storage.getAllKeys()) {
            // Non-compound entries are skipped, so they take no slots.
            if (!storage.contains(key, Tag.TAG_COMPOUND)) continue;

            CompoundTag shadow = storage.getCompound(key);
            int slots = shadow.getInt("StorageSlots");

            if (slots <= 0) slots = 1;  // missing or invalid slot count counts as one

            // Example: entries with StorageSlots of 1, 3 and missing add up to 1 + 3 + 1 = 5.
            usedSlots += slots;
        }

        return usedSlots;
    }

    public static int getFreeSlots(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        // Clamped at zero because used slots can exceed capacity, for example when the stable EP
        // drops into a lower tier after shadows were stored.
        return Math.max(0, getMaximumCapacity(sovereignInstance, player) - getUsedSlots(sovereignInstance));
    }

    public static boolean hasCapacityFor(ManasSkillInstance sovereignInstance, ServerPlayer player, ShadowRank rank) {
        // True only when the free slots cover the rank's full slot cost.
        return getFreeSlots(sovereignInstance, player) >= rank.getStorageSlots();
    }

    // -------------------------------------------------------------------------
    // Storage
    // -------------------------------------------------------------------------

    public static void storeShadow(
        ManasSkillInstance sovereignInstance,
        ServerPlayer player,
        LingeringShadowData shadow,
        ShadowRank rank
    ) {
        CompoundTag root = sovereignInstance.getOrCreateTag();
        CompoundTag storage = getStorage(sovereignInstance);

        // A newly stored shadow starts out not deployed, not an anchor and not recovering.
        CompoundTag shadowTag = new CompoundTag();

        shadowTag.putUUID("ShadowId", shadow.getShadowId());
        shadowTag.putString("EntityType", shadow.getEntityTypeId().toString());
        shadowTag.putString("EntityName", shadow.getEntityName());
        shadowTag.putDouble("OriginalEP", shadow.getOriginalEp());
        shadowTag.putString("Rank", rank.name());
        shadowTag.putInt("StorageSlots", rank.getStorageSlots());
        shadowTag.put("EntityData", shadow.getEntityData());
        shadowTag.putBoolean("Deployed", false);
        shadowTag.putBoolean(EXCHANGE_ANCHOR_TAG, false);
        shadowTag.putBoolean(RECOVERING_TAG, false);
        shadowTag.remove(RECOVERY_END_GAME_TIME_TAG);

        // The entry is keyed by the shadow's id string, so storing an id that is already present
        // replaces that entry and resets its deployed, anchor and recovery state.
        storage.put(shadow.getShadowId().toString(), shadowTag);
        // Writing the compound back attaches it to the root tag when getStorage had to create a
        // fresh one.
        root.put(SHADOW_STORAGE_TAG, storage);

        markDirty(sovereignInstance, player);
    }

    public static int getStoredShadowCount(ManasSkillInstance sovereignInstance) {
        // Counts every key in storage, including any non-compound entries that getUsedSlots and
        // the other counters skip.
        return getStorage(sovereignInstance).size();
    }

    public static int getDeployedShadowCount(ManasSkillInstance sovereignInstance) {
        CompoundTag storage = getStorage(sovereignInstance);
        int count = 0;

        for (String key : storage.getAllKeys()) {
            if (!storage.contains(key, Tag.TAG_COMPOUND)) continue;
            if (!storage.getCompound(key).getBoolean("Deployed")) continue;
            count++;
        }

        return count;
    }

    public static int getRecoveringShadowCount(ManasSkillInstance sovereignInstance) {
        CompoundTag storage = getStorage(sovereignInstance);
        int count = 0;

        for (String key : storage.getAllKeys()) {
            if (!storage.contains(key, Tag.TAG_COMPOUND)) continue;
            if (!storage.getCompound(key).getBoolean(RECOVERING_TAG)) continue;
            count++;
        }

        return count;
    }

    public static List<String> getStoredShadowKeys(ManasSkillInstance sovereignInstance) {
        // Keys are sorted as strings, so callers walk the shadows in the same order each time.
        List<String> keys = new ArrayList<>(getStorage(sovereignInstance).getAllKeys());
        Collections.sort(keys);
        return keys;
    }

    public static CompoundTag getStoredShadow(ManasSkillInstance sovereignInstance, String key) {
        CompoundTag storage = getStorage(sovereignInstance);
        if (!storage.contains(key, Tag.TAG_COMPOUND)) {
            return null;
        }

        // Returns a copy, so edits to the result never reach storage; the mark, clear and recovery
        // methods are what change an entry.
        return storage.getCompound(key).copy();
    }

    /**
     * Marks one deployed shadow as an exchange anchor at the given location.
     * Falls back to the player's current dimension when no dimension is given.
     */
    public static boolean markExchangeAnchor(
        ManasSkillInstance sovereignInstance,
        ServerPlayer player,
        String shadowKey,
        ResourceLocation dimension,
        double x,
        double y,
        double z
    ) {
        CompoundTag root = sovereignInstance.getOrCreateTag();
        CompoundTag storage = getStorage(sovereignInstance);
        // Fails for an unknown key or for a shadow that is not currently deployed; on success, the
        // anchor flag and position are written onto the stored entry.
        if (!storage.contains(shadowKey, Tag.TAG_COMPOUND)) return false;

        CompoundTag shadow = storage.getCompound(shadowKey);
        if (!shadow.getBoolean("Deployed")) return false;
        shadow.putBoolean(EXCHANGE_ANCHOR_TAG, true);
        // With a null dimension, the id of the player's current level dimension is stored instead.
        shadow.putString(EXCHANGE_DIMENSION_TAG, dimension != null ? dimension.toString() : player.serverLevel().dimension().location().toString());
        shadow.putDouble(EXCHANGE_X_TAG, x);
        shadow.putDouble(EXCHANGE_Y_TAG, y);
        shadow.putDouble(EXCHANGE_Z_TAG, z);

        storage.put(shadowKey, shadow);
        root.put(SHADOW_STORAGE_TAG, storage);
        markDirty(sovereignInstance, player);
        return true;
    }

    public static boolean isExchangeAnchor(CompoundTag shadow) {
        // A null tag, or one without the flag, reads as not an anchor.
        return shadow != null && shadow.getBoolean(EXCHANGE_ANCHOR_TAG);
    }

    public static boolean isExchangeAnchor(ManasSkillInstance sovereignInstance, String shadowKey) {
        // Reads a copy through getStoredShadow, so an unknown key yields false.
        CompoundTag shadow = getStoredShadow(sovereignInstance, shadowKey);
        return isExchangeAnchor(shadow);
    }

    public static int getExchangeAnchorCount(ManasSkillInstance sovereignInstance) {
        CompoundTag storage = getStorage(sovereignInstance);
        int count = 0;

        // Only anchors that are both deployed and not recovering are counted; an anchor flag on a
        // shadow in any other state is ignored.
        for (String key : storage.getAllKeys()) {
            if (!storage.contains(key, Tag.TAG_COMPOUND)) continue;

            CompoundTag shadow = storage.getCompound(key);
            if (!shadow.getBoolean(EXCHANGE_ANCHOR_TAG)) continue;
            if (!shadow.getBoolean("Deployed")) continue;
            if (shadow.getBoolean(RECOVERING_TAG)) continue;

            count++;
        }

        return count;
    }

    public static String getExchangeDimensionId(CompoundTag shadow) {
        // A null shadow yields an empty string.
        if (shadow == null) return "";
        return shadow.getString(EXCHANGE_DIMENSION_TAG);
    }

    public static double getExchangeX(CompoundTag shadow) {
        // Coordinates read as 0.0 for a null shadow or an unset field.
        return shadow == null ? 0.0D : shadow.getDouble(EXCHANGE_X_TAG);
    }

    public static double getExchangeY(CompoundTag shadow) {
        return shadow == null ? 0.0D : shadow.getDouble(EXCHANGE_Y_TAG);
    }

    public static double getExchangeZ(CompoundTag shadow) {
        return shadow == null ? 0.0D : shadow.getDouble(EXCHANGE_Z_TAG);
    }

    /**
     * Drops the anchor flag together with its dimension and position, so no stale location
     * survives a redeploy, recall or recovery.
     */
    private static void clearExchangeState(CompoundTag shadow) {
        if (shadow == null) return;

        shadow.putBoolean(EXCHANGE_ANCHOR_TAG, false);
        shadow.remove(EXCHANGE_DIMENSION_TAG);
        shadow.remove(EXCHANGE_X_TAG);
        shadow.remove(EXCHANGE_Y_TAG);
        shadow.remove(EXCHANGE_Z_TAG);
    }

    public static void markDeployed(
        ManasSkillInstance sovereignInstance,
        ServerPlayer player,
        String shadowKey,
        UUID deployedEntityUuid
    ) {
        CompoundTag root = sovereignInstance.getOrCreateTag();
        CompoundTag storage = getStorage(sovereignInstance);

        // An unknown key is ignored without any write.
        if (!storage.contains(shadowKey, Tag.TAG_COMPOUND)) return;

        CompoundTag shadow = storage.getCompound(shadowKey);
        // Exchange state is cleared before deploying, so a redeployed shadow never carries an
        // anchor from an earlier deployment; any recovery in progress is cancelled as well.
        clearExchangeState(shadow);

        shadow.putBoolean("Deployed", true);
        shadow.putUUID("DeployedEntityUUID", deployedEntityUuid);
        shadow.putBoolean(RECOVERING_TAG, false);
        shadow.remove(RECOVERY_END_GAME_TIME_TAG);
        storage.put(shadowKey, shadow);
        root.put(SHADOW_STORAGE_TAG, storage);

        markDirty(sovereignInstance, player);
    }

    public static void clearDeployed(
        ManasSkillInstance sovereignInstance,
        ServerPlayer player,
        String shadowKey
    ) {
        CompoundTag root = sovereignInstance.getOrCreateTag();
        CompoundTag storage = getStorage(sovereignInstance);

        if (!storage.contains(shadowKey, Tag.TAG_COMPOUND)) return;

        // Returns the shadow to plain stored state, forgetting the entity UUID and any anchor, but
        // leaves the recovery fields untouched.
        CompoundTag shadow = storage.getCompound(shadowKey);

        shadow.putBoolean("Deployed", false);
        shadow.remove("DeployedEntityUUID");
        clearExchangeState(shadow);
        storage.put(shadowKey, shadow);
        root.put(SHADOW_STORAGE_TAG, storage);

        markDirty(sovereignInstance, player);
    }

    public static boolean beginRecovery(
        ManasSkillInstance sovereignInstance,
        ServerPlayer player,
        String shadowKey,
        long currentGameTime
    ) {
        CompoundTag root = sovereignInstance.getOrCreateTag();
        CompoundTag storage = getStorage(sovereignInstance);

        if (!storage.contains(shadowKey, Tag.TAG_COMPOUND)) return false;

        CompoundTag shadow = storage.getCompound(shadowKey);
        // The duration comes from the entry's Rank: a Knight starting at game time 10,000 recovers
        // at 11,200.
        long duration = getRecoveryDurationTicks(shadow);

        // Recovery also ends deployment and any anchor, so a recovering shadow is never counted as
        // deployed or as an anchor.
        shadow.putBoolean("Deployed", false);
        shadow.remove("DeployedEntityUUID");
        clearExchangeState(shadow);
        shadow.putBoolean(RECOVERING_TAG, true);
        shadow.putLong(RECOVERY_END_GAME_TIME_TAG, currentGameTime + duration);

        storage.put(shadowKey, shadow);
        root.put(SHADOW_STORAGE_TAG, storage);

        markDirty(sovereignInstance, player);
        return true;
    }

    public static boolean isRecovering(ManasSkillInstance sovereignInstance, String shadowKey) {
        CompoundTag shadow = getStoredShadow(sovereignInstance, shadowKey);
        // Unknown keys read as not recovering.
        return shadow != null && shadow.getBoolean(RECOVERING_TAG);
    }

    public static long getRecoveryRemainingTicks(
        ManasSkillInstance sovereignInstance,
        String shadowKey,
        long currentGameTime
    ) {
        CompoundTag shadow = getStoredShadow(sovereignInstance, shadowKey);
        if (shadow == null || !shadow.getBoolean(RECOVERING_TAG)) {
            return 0L;
        }

        long end = shadow.getLong(RECOVERY_END_GAME_TIME_TAG);
        // Clamped so an overdue recovery reports 0 instead of a negative count; clearing the flag
        // still needs finishRecoveryIfReady.
        return Math.max(0L, end - currentGameTime);
    }

    public static boolean finishRecoveryIfReady(
        ManasSkillInstance sovereignInstance,
        ServerPlayer player,
        String shadowKey,
        long currentGameTime
    ) {
        CompoundTag root = sovereignInstance.getOrCreateTag();
        CompoundTag storage = getStorage(sovereignInstance);

        // Returns false for an unknown key or while the end time is still ahead, and true when the
        // shadow is, or has just become, free of recovery.
        if (!storage.contains(shadowKey, Tag.TAG_COMPOUND)) return false;

        CompoundTag shadow = storage.getCompound(shadowKey);
        // A shadow that is not recovering counts as ready, and nothing is written.
        if (!shadow.getBoolean(RECOVERING_TAG)) return true;

        long end = shadow.getLong(RECOVERY_END_GAME_TIME_TAG);
        // The end tick itself counts as ready: an end of 11,200 at game time 11,200 clears the
        // flag.
        if (end > currentGameTime) return false;

        shadow.putBoolean(RECOVERING_TAG, false);
        shadow.remove(RECOVERY_END_GAME_TIME_TAG);
        storage.put(shadowKey, shadow);
        root.put(SHADOW_STORAGE_TAG, storage);

        markDirty(sovereignInstance, player);
        return true;
    }

    public static String findShadowKeyForEntity(
        ManasSkillInstance sovereignInstance,
        Entity physicalShadow
    ) {
        if (physicalShadow == null) return null;

        CompoundTag storage = getStorage(sovereignInstance);
        UUID physicalUuid = physicalShadow.getUUID();
        // The permanent shadow id is read from the entity through the helper and is tried before
        // any scan.
        UUID permanentShadowId = SovereignShadowEntityHelper.getShadowId(physicalShadow);

        // Fast path: entries are keyed by shadow id, so a matching key is returned without
        // scanning.
        if (permanentShadowId != null) {
            String directKey = permanentShadowId.toString();
            if (storage.contains(directKey, Tag.TAG_COMPOUND)) return directKey;
        }

        // The fallback scan matches an entry's stored ShadowId, or its DeployedEntityUUID against
        // the entity's own UUID; the first match in key iteration order wins, and null means no
        // match.
        for (String key : storage.getAllKeys()) {
            if (!storage.contains(key, Tag.TAG_COMPOUND)) {
                continue;
            }

            CompoundTag shadow = storage.getCompound(key);
            UUID storedShadowId = getUuidSafely(shadow, "ShadowId");

            if (permanentShadowId != null && permanentShadowId.equals(storedShadowId)) {
                return key;
            }

            UUID deployedUuid = getUuidSafely(shadow, "DeployedEntityUUID");
            if (physicalUuid.equals(deployedUuid)) {
                return key;
            }
        }

        return null;
    }

    private static long getRecoveryDurationTicks(CompoundTag shadow) {
        String rank = shadow.getString("Rank");
        if (rank == null) {
            return SOLDIER_RECOVERY_TICKS;
        }

        // The rank is upper-cased before matching, and a missing or unrecognised rank falls back
        // to the Soldier duration.
        return switch (rank.toUpperCase()) {
            case "KNIGHT" -> KNIGHT_RECOVERY_TICKS;
            case "COMMANDER" -> COMMANDER_RECOVERY_TICKS;
            case "GENERAL" -> GENERAL_RECOVERY_TICKS;
            default -> SOLDIER_RECOVERY_TICKS;
        };
    }

    /**
     * Removes a shadow from storage.
     * Refused for exchange anchors and for deployed shadows whose entity still exists in the player's level.
     *
     * @return true if the shadow was removed from storage, false if refused.
     */
    public static boolean releaseShadow(
        ManasSkillInstance sovereignInstance,
        ServerPlayer player,
        String shadowKey
    ) {
        // Null or blank keys are refused before storage is touched.
        if (shadowKey == null || shadowKey.isBlank()) {
            return false;
        }

        CompoundTag root = sovereignInstance.getOrCreateTag();
        CompoundTag storage = getStorage(sovereignInstance);

        if (!storage.contains(shadowKey, Tag.TAG_COMPOUND)) {
            return false;
        }

        CompoundTag shadow = storage.getCompound(shadowKey);
        // An anchor has to lose its anchor state first, for example through clearDeployed or
        // beginRecovery, before it can be released.
        if (isExchangeAnchor(shadow)) {
            return false;
        }

        // A deployed shadow is kept while its entity is found in the player's current server
        // level; if the entity is not found there, or the stored UUID cannot be read, the release
        // goes ahead.
        if (shadow.getBoolean("Deployed") && shadow.contains("DeployedEntityUUID")) {
            try {
                UUID deployedUuid = shadow.getUUID("DeployedEntityUUID");
                if (player.serverLevel().getEntity(deployedUuid) != null) {
                    return false;
                }
            } catch (RuntimeException ignored) {
            }
        }

        // Removal frees the entry's slots at once, because getUsedSlots sums only the entries that
        // remain.
        storage.remove(shadowKey);
        root.put(SHADOW_STORAGE_TAG, storage);
        markDirty(sovereignInstance, player);

        return true;
    }

    // -------------------------------------------------------------------------
    // Subjugation reward
    // -------------------------------------------------------------------------

    /**
     * Grants 50% of the entity's EP to the Sovereign player as EP,
     * and only on the first subjugation of that EntityType.
     *
     * @return the amount of EP granted (0 if no reward).
     */
    public static double grantSubjugationRewardIfFirst(
        ManasSkillInstance sovereignInstance,
        ServerPlayer player,
        ResourceLocation entityTypeId,
        double originalEp
    ) {
        CompoundTag root = sovereignInstance.getOrCreateTag();
        CompoundTag subjugatedTypes;

        // Reads the set of rewarded entity type ids, or starts an empty set when none exists.
        if (root.contains(SUBJUGATED_TYPES_TAG, Tag.TAG_COMPOUND)) {
            subjugatedTypes = root.getCompound(SUBJUGATED_TYPES_TAG);
        } else {
            subjugatedTypes = new CompoundTag();
        }

        String entityKey = entityTypeId.toString();

        if (subjugatedTypes.getBoolean(entityKey)) {
            // Already rewarded for this type.
            return 0.0D;
        }

        // Mark as subjugated and give reward.
        subjugatedTypes.putBoolean(entityKey, true);
        // The type is marked before the reward is computed, so a type whose EP is zero or negative
        // still uses up its one-time reward.
        root.put(SUBJUGATED_TYPES_TAG, subjugatedTypes);

        // Half the original EP, never negative: 80,000 EP grants 40,000.
        double reward = Math.max(0.0D, originalEp * 0.5D);

        if (reward > 0.0D) {
            // EP is added to the player's existence data only for a positive reward, and that data
            // is flagged as changed separately from the skill.
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setEP(existence.getEP() + reward);
            existence.markDirty();
        }

        markDirty(sovereignInstance, player);
        return reward;
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    private static CompoundTag getStorage(ManasSkillInstance sovereignInstance) {
        CompoundTag root = sovereignInstance.getOrCreateTag();

        // When no storage compound exists, a detached empty tag is returned; a caller that changes
        // it must put it back under SHADOW_STORAGE_TAG for the change to be kept.
        if (!root.contains(SHADOW_STORAGE_TAG, Tag.TAG_COMPOUND)) {
            return new CompoundTag();
        }

        return root.getCompound(SHADOW_STORAGE_TAG);
    }

    /**
     * Returns null when the key is absent or its value cannot be read as a UUID, instead of
     * throwing.
     */
    private static java.util.UUID getUuidSafely(CompoundTag tag, String key) {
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
     * Flags both the skill instance and the player's whole skill storage as changed after every
     * write.
     */
    private static void markDirty(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        sovereignInstance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }
}
