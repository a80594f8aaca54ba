/*
 * Builds a JSON snapshot of the player's exchange anchors and magicule state and sends it to that
 * player's client as a SovereignShadowExchangePayload. openExchange starts preparation before
 * sending the snapshot, while refreshExchange only resends it. Each stored shadow whose record has
 * ExchangeAnchor set becomes one entry in the anchors array. If the anchor's stored dimension is
 * the player's current one and a living anchor entity is found, its live position and health
 * replace the stored values. Each entry's upkeep per second comes from the shadow's original EP
 * weighed against the sovereign's stable EP.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanbetro.tensuralower.network.SovereignShadowExchangePayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SovereignShadowExchangeUiService {
    /**
     * One Gson instance is reused for every snapshot; Gson instances are thread-safe, so sharing
     * it is sound.
     */
    private static final Gson GSON = new Gson();
    /**
     * Scales the base upkeep formula to a tenth for exchange anchors.
     */
    private static final double EXCHANGE_UPKEEP_MULTIPLIER = 0.10;

    private SovereignShadowExchangeUiService() {
    }

    /**
     * Preparation starts before the snapshot is built, so the preparationRemainingTicks sent to
     * the client is read after preparation has begun.
     */
    public static void openExchange(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        SovereignShadowExchangePreparationHandler.startPreparation(player);
        sendSnapshot(sovereignInstance, player);
    }

    /**
     * Resends current state without calling startPreparation, so an ongoing preparation is left as
     * it is.
     */
    public static void refreshExchange(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        sendSnapshot(sovereignInstance, player);
    }

    /**
     * The tree is serialized to a JSON string for the payload and goes only to the given player.
     */
    private static void sendSnapshot(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        JsonObject root = buildExchangeSnapshot(sovereignInstance, player);

        PacketDistributor.sendToPlayer(
                player,
                new SovereignShadowExchangePayload(GSON.toJson(root))
        );
    }

    private static JsonObject buildExchangeSnapshot(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        JsonObject root = new JsonObject();

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double sovereignEp = SovereignEpHelper.getStableEp(player);

        // Clamped at zero so the UI never receives a negative magicule value.
        double currentMagicules = Math.max(0.0, existence.getMagicule());
        double maximumMagicules = Math.max(0.0, EnergyHelper.getMaxMagicule(player));
        double activationCost = SovereignShadowExchangeActionHandler.getActivationMagiculeCost(player);

        boolean mastered = sovereignInstance.isMastered(player);
        int maximumAnchors = SovereignShadowExchangeHandler.getMaximumExchangeAnchors(sovereignInstance, player);
        long preparationRemainingTicks = SovereignShadowExchangePreparationHandler.getRemainingTicks(player);

        JsonArray anchors = new JsonArray();
        // Counts only records flagged as anchors, so it can be lower than the number of stored
        // shadow keys.
        int currentAnchors = 0;

        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
            CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

            // Missing records and shadows not flagged as exchange anchors add no entry and do not
            // count.
            if (shadow == null || !shadow.getBoolean("ExchangeAnchor")) {
                continue;
            }

            currentAnchors++;

            JsonObject entry = new JsonObject();

            // CompoundTag.getString returns an empty string for a missing key, so the blank check
            // also covers records with no name.
            String name = shadow.getString("EntityName");
            if (name == null || name.isBlank()) {
                name = "Unknown Shadow";
            }

            String entityType = shadow.getString("EntityType");
            if (entityType == null || entityType.isBlank()) {
                entityType = "unknown";
            }

            String rank = shadow.getString("Rank");
            if (rank == null || rank.isBlank()) {
                rank = ShadowRank.SOLDIER.name();
            }

            // A missing key reads as 0.0, and the clamp keeps negative values out; either way
            // upkeep for this shadow comes out as zero.
            double originalEp = Math.max(0.0, shadow.getDouble("OriginalEP"));

            // Stored anchor location, sent unchanged whenever no live living entity can be read.
            String dimension = shadow.getString("ExchangeDimension");
            double x = shadow.getDouble("ExchangeX");
            double y = shadow.getDouble("ExchangeY");
            double z = shadow.getDouble("ExchangeZ");

            boolean available =
                    SovereignShadowExchangeActionHandler.isDestinationAvailable(
                            sovereignInstance,
                            player,
                            shadowKey
                    );

            // -1 tells the client that health is unknown; it stays so unless a living anchor is
            // found below.
            float currentHealth = -1.0F;
            float maximumHealth = -1.0F;

            String playerDimension =
                    player.serverLevel().dimension().location().toString();

            // Live position and health are only available when the anchor is in the player's dimension
            if (dimension != null && dimension.equals(playerDimension)) {
                Entity physicalAnchor =
                        SovereignShadowExchangeHandler.findPhysicalExchangeAnchor(player, shadow);

                // If nothing is found or the entity is not living, the stored coordinates and the
                // -1 health markers are kept.
                if (physicalAnchor instanceof LivingEntity living) {
                    currentHealth = living.getHealth();
                    maximumHealth = living.getMaxHealth();
                    // Dimension and coordinates are taken from the entity itself, so the client
                    // sees where it is now, not where it was recorded.
                    dimension = living.level().dimension().location().toString();
                    x = living.getX();
                    y = living.getY();
                    z = living.getZ();
                }
            }

            double upkeepPerSecond =
                    calculateExchangeUpkeep(sovereignEp, originalEp);

            entry.addProperty("shadowKey", shadowKey);
            entry.addProperty("name", name);
            entry.addProperty("entityType", entityType);
            entry.addProperty("rank", rank);
            entry.addProperty("originalEp", originalEp);
            entry.addProperty("dimension", dimension);
            entry.addProperty("x", x);
            entry.addProperty("y", y);
            entry.addProperty("z", z);
            entry.addProperty("upkeepPerSecond", upkeepPerSecond);
            entry.addProperty("currentHealth", currentHealth);
            entry.addProperty("maximumHealth", maximumHealth);
            entry.addProperty("available", available);

            anchors.add(entry);
        }

        // Top-level fields come after the loop because currentAnchors is only known once every
        // stored shadow has been checked.
        root.addProperty("mastered", mastered);
        root.addProperty("currentAnchors", currentAnchors);
        root.addProperty("maximumAnchors", maximumAnchors);
        root.addProperty("currentMagicules", currentMagicules);
        root.addProperty("maximumMagicules", maximumMagicules);
        root.addProperty("activationCost", activationCost);
        root.addProperty("preparationRemainingTicks", preparationRemainingTicks);
        root.add("anchors", anchors);

        return root;
    }

    /**
     * Upkeep grows with the shadow's EP and with its EP relative to the sovereign. Example:
     * originalEp 1000 and sovereignEp 10000 give ratio 0.1, base 1000 × (0.0005 + 0.0003) = 0.8,
     * then 0.8 × 0.10 = 0.08 per second.
     */
    private static double calculateExchangeUpkeep(double sovereignEp, double originalEp) {
        if (originalEp <= 0.0) {
            return 0.0;
        }

        // A floor of 1 keeps the divisor above zero when the sovereign's EP is zero or negative.
        double safeSovereignEp = Math.max(1.0, sovereignEp);
        double epRatio = originalEp / safeSovereignEp;

        // Stronger shadows relative to the sovereign cost more to keep anchored
        double normalUpkeep =
                originalEp * (0.0005 + 0.0030 * epRatio);

        return Math.max(0.0, normalUpkeep * EXCHANGE_UPKEEP_MULTIPLIER);
    }
}
