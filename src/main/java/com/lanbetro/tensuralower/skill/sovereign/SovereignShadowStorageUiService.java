/*
 * Builds a JSON snapshot of a player's Sovereign shadow storage and sends it to that player as a
 * storage payload. openStorage calls buildStorageSnapshot, which first gathers totals (EP,
 * mastery, auto-summon, slot use and capacity, upkeep). It then walks the sorted shadow keys and
 * turns each entry into a row with growth, upkeep, status and health. Building the snapshot also
 * writes to storage, because it finishes any recovery whose end tick has passed. Per-status counts
 * are tallied during the walk and added after the rows.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanbetro.tensuralower.network.SovereignShadowStoragePayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Collects Sovereign storage state and sends it to the client storage UI.
 */
public final class SovereignShadowStorageUiService {
    /**
     * One shared Gson instance turns the snapshot into the JSON string carried by the payload.
     */
    private static final Gson GSON = new Gson();

    private SovereignShadowStorageUiService() {
    }

    public static void openStorage(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        JsonObject root = buildStorageSnapshot(sovereignInstance, player);
        PacketDistributor.sendToPlayer(player, new SovereignShadowStoragePayload(GSON.toJson(root)));
    }

    private static JsonObject buildStorageSnapshot(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        JsonObject root = new JsonObject();
        double sovereignEp = SovereignEpHelper.getStableEp(player);
        boolean mastered = sovereignInstance.isMastered(player);
        boolean autoSummon = SovereignArmyCommandHandler.isAutoSummonEnabled(sovereignInstance);
        int usedSlots = SovereignShadowStorage.getUsedSlots(sovereignInstance);
        int maximumSlots = SovereignShadowStorage.getMaximumCapacity(sovereignInstance, player);
        // shadowCount counts every storage key, while rows are built only for compound entries, so
        // the two numbers can differ.
        int shadowCount = SovereignShadowStorage.getStoredShadowCount(sovereignInstance);
        // Game time is read once, so every recovery check and countdown in this snapshot uses the
        // same tick.
        long currentGameTime = player.serverLevel().getGameTime();
        double totalUpkeepPerSecond = SovereignShadowUpkeepHandler.getTotalNormalUpkeepPerSecond(sovereignInstance, player);

        root.addProperty("sovereignEp", sovereignEp);
        root.addProperty("mastered", mastered);
        root.addProperty("autoSummon", autoSummon);
        root.addProperty("usedSlots", usedSlots);
        root.addProperty("maximumSlots", maximumSlots);
        root.addProperty("shadowCount", shadowCount);
        root.addProperty("totalUpkeepPerSecond", totalUpkeepPerSecond);

        JsonArray shadows = new JsonArray();
        int deployedCount = 0;
        int recoveringCount = 0;
        int missingCount = 0;

        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
            // Due recoveries are finished before the entry is read, so a shadow whose timer has
            // run out shows as STORED rather than as RECOVERING with 0 ticks left.
            SovereignShadowStorage.finishRecoveryIfReady(sovereignInstance, player, shadowKey, currentGameTime);
            CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
            // Keys whose value is not a compound give null and are left out of the rows.
            if (shadow == null) {
                continue;
            }

            JsonObject entry = new JsonObject();
            String entityName = shadow.getString("EntityName");
            // Blank or missing fields get display defaults; the slot default of 1 matches how
            // getUsedSlots counts a bad slot value.
            if (entityName == null || entityName.isBlank()) {
                entityName = "Unknown Shadow";
            }
            String entityType = shadow.getString("EntityType");
            if (entityType == null || entityType.isBlank()) {
                entityType = "unknown";
            }
            String rank = shadow.getString("Rank");
            if (rank == null || rank.isBlank()) {
                rank = "SOLDIER";
            }
            double originalEp = Math.max(0.0D, shadow.getDouble("OriginalEP"));
            int storageSlots = shadow.getInt("StorageSlots");
            if (storageSlots <= 0) {
                storageSlots = 1;
            }
            int growthPercentage = SovereignGrowthHelper.getPowerPercentage(sovereignEp, originalEp, mastered);
            double normalUpkeepPerSecond = SovereignShadowUpkeepHandler.calculateNormalUpkeepPerSecond(originalEp, sovereignEp);

            String status = "STORED";
            // Health stays at -1 for rows without a live entity, which marks it as unknown for the
            // client.
            float currentHealth = -1.0F;
            float maximumHealth = -1.0F;
            long recoveryRemainingTicks = 0L;

            // Recovering is checked first, so an entry with both flags set shows as RECOVERING.
            if (shadow.getBoolean("Recovering")) {
                status = "RECOVERING";
                recoveringCount++;
                recoveryRemainingTicks = SovereignShadowStorage.getRecoveryRemainingTicks(sovereignInstance, shadowKey, currentGameTime);
            } else if (shadow.getBoolean("Deployed")) {
                // A deployed entry stays MISSING unless its UUID resolves, in the player's current
                // level, to a living entity owned by this player; only then does it report
                // DEPLOYED with current and maximum health.
                status = "MISSING";
                UUID deployedUuid = getUuidSafely(shadow, "DeployedEntityUUID");
                if (deployedUuid != null) {
                    Entity physicalEntity = player.serverLevel().getEntity(deployedUuid);
                    if (physicalEntity instanceof LivingEntity livingShadow
                        && SovereignShadowEntityHelper.isShadowOwnedBy(livingShadow, player.getUUID())) {
                        status = "DEPLOYED";
                        deployedCount++;
                        currentHealth = livingShadow.getHealth();
                        maximumHealth = livingShadow.getMaxHealth();
                    }
                }
                // Each deployed entry adds to exactly one of deployedCount or missingCount.
                if ("MISSING".equals(status)) {
                    missingCount++;
                }
            }

            entry.addProperty("shadowKey", shadowKey);
            entry.addProperty("name", entityName);
            entry.addProperty("entityType", entityType);
            entry.addProperty("rank", rank);
            entry.addProperty("originalEp", originalEp);
            entry.addProperty("storageSlots", storageSlots);
            entry.addProperty("growthPercentage", growthPercentage);
            entry.addProperty("normalUpkeepPerSecond", normalUpkeepPerSecond);
            entry.addProperty("status", status);
            entry.addProperty("currentHealth", currentHealth);
            entry.addProperty("maximumHealth", maximumHealth);
            entry.addProperty("recoveryRemainingTicks", recoveryRemainingTicks);
            shadows.add(entry);
        }

        root.addProperty("deployedCount", deployedCount);
        root.addProperty("recoveringCount", recoveringCount);
        root.addProperty("missingCount", missingCount);
        root.add("shadows", shadows);
        return root;
    }

    /**
     * Reads a UUID the same tolerant way as the storage class: an absent or unreadable value gives
     * null.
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
