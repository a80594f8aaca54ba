/*
 * Moves a player onto a stored Shadow Exchange anchor and puts the anchor where the player stood,
 * so the two swap places. `exchangeWithAnchor` first runs checks that do nothing to the world: the
 * record's flags, the preparation timer, the Magicule balance, the destination level and
 * coordinates, and loading the destination chunk. It then prefers the live anchor entity's real
 * position over the saved one and teleports the player. Within one dimension the anchor entity
 * itself is moved to the origin and its storage record is rewritten; across dimensions a new
 * anchor is manifested at the origin and the old body is discarded. Magicules are charged and the
 * preparation is used up only after every step has succeeded; any failure after the player has
 * moved teleports the player back.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SovereignShadowExchangeActionHandler {
    /**
     * Share of maximum Magicules charged per exchange; a player with 1000 maximum pays 200.
     */
    public static final double EXCHANGE_MAGICULE_FRACTION = 0.20D;

    /**
     * Remaining preparation ticks that are still accepted; any longer remaining
     * preparation is rejected server-side.
     */
    private static final long PREPARATION_GRACE_TICKS = 2L;

    /**
     * NBT keys read from the stored shadow compound; the three coordinate keys hold the saved
     * destination used when no live anchor entity is found.
     */
    private static final String DEPLOYED_TAG = "Deployed";
    private static final String EXCHANGE_ANCHOR_TAG = "ExchangeAnchor";
    private static final String EXCHANGE_X_TAG = "ExchangeX";
    private static final String EXCHANGE_Y_TAG = "ExchangeY";
    private static final String EXCHANGE_Z_TAG = "ExchangeZ";

    private SovereignShadowExchangeActionHandler() {
    }

    /**
     * Returns true only when the swap completed; each false return first sends a red action-bar
     * message explaining why, except for a blank key.
     */
    public static boolean exchangeWithAnchor(ManasSkillInstance sovereignInstance, ServerPlayer player,
                                             String shadowKey) {
        if (shadowKey == null || shadowKey.isBlank()) {
            return false;
        }

        CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
        if (!isActiveExchangeRecord(shadow)) {
            sendFailure(player, "That Shadow is not an active Exchange anchor.");
            return false;
        }

        if (!SovereignShadowExchangePreparationHandler.hasPreparation(player)) {
            sendFailure(player, "Reopen Shadow Exchange to begin a new preparation.");
            return false;
        }

        // Up to two remaining ticks are tolerated, so a request arriving just before the timer
        // ends still succeeds.
        long preparationRemaining = SovereignShadowExchangePreparationHandler.getRemainingTicks(player);
        if (preparationRemaining > PREPARATION_GRACE_TICKS) {
            // Ticks are shown as seconds at 20 per second, so 30 remaining ticks display as "1.5s
            // remaining".
            sendFailure(player, String.format(Locale.ROOT,
                    "Shadow Exchange is still preparing. %.1fs remaining.",
                    preparationRemaining / 20.0D));
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // A negative balance is treated as zero, so it can never pass the cost check.
        double currentMagicules = Math.max(0.0D, existence.getMagicule());
        double exchangeCost = getActivationMagiculeCost(player);
        // The 0.0001 slack lets a balance that equals the cost up to rounding pass; for example,
        // 199.99995 against a cost of 200 is accepted.
        if (currentMagicules + 0.0001D < exchangeCost) {
            sendFailure(player, "You do not have enough Magicules to use Shadow Exchange.");
            return false;
        }

        ServerLevel destinationLevel = SovereignShadowExchangeHandler.resolveExchangeLevel(player, shadow);
        if (destinationLevel == null) {
            sendFailure(player, "The Exchange Shadow's dimension is unavailable.");
            return false;
        }

        double destinationX = shadow.getDouble(EXCHANGE_X_TAG);
        double destinationY = shadow.getDouble(EXCHANGE_Y_TAG);
        double destinationZ = shadow.getDouble(EXCHANGE_Z_TAG);
        // Rejects NaN or infinite coordinates before they reach `BlockPos` or teleportation.
        if (!coordinatesAreValid(destinationX, destinationY, destinationZ)) {
            sendFailure(player, "The Exchange Shadow's saved location is invalid.");
            return false;
        }

        // Loads the destination chunk before the teleport; any runtime failure here aborts while
        // nothing has moved yet.
        try {
            destinationLevel.getChunkAt(BlockPos.containing(destinationX,
                    destinationY, destinationZ));
        } catch (RuntimeException exception) {
            sendFailure(player, "Shadow Exchange could not load the destination.");
            return false;
        }

        Entity physicalAnchor = SovereignShadowExchangeHandler.findPhysicalExchangeAnchor(player, shadow);
        Float preservedHealth = null;
        // A live anchor owned by this player overrides the saved coordinates with its actual level
        // and position, and its health is kept for a possible replacement body.
        if (physicalAnchor != null
                && physicalAnchor.isAlive()
                && SovereignShadowEntityHelper.isShadowOwnedBy(physicalAnchor, player.getUUID())) {
            if (physicalAnchor.level() instanceof ServerLevel physicalLevel) {
                destinationLevel = physicalLevel;
                destinationX = physicalAnchor.getX();
                destinationY = physicalAnchor.getY();
                destinationZ = physicalAnchor.getZ();
            }
            if (physicalAnchor instanceof LivingEntity livingAnchor) {
                preservedHealth = livingAnchor.getHealth();
            }
        }

        // Origin snapshot taken before anything moves; it serves both as the rollback target and
        // as the anchor's new location.
        ServerLevel sovereignOriginLevel = player.serverLevel();
        double sovereignOriginX = player.getX();
        double sovereignOriginY = player.getY();
        double sovereignOriginZ = player.getZ();
        float sovereignYaw = player.getYRot();
        float sovereignPitch = player.getXRot();
        // Compares level instances, so any two different `ServerLevel` objects count as a
        // cross-dimension exchange.
        boolean crossDimension = sovereignOriginLevel != destinationLevel;

        spawnExchangeVisual(sovereignOriginLevel, sovereignOriginX,
                sovereignOriginY, sovereignOriginZ);
        spawnExchangeVisual(destinationLevel, destinationX,
                destinationY, destinationZ);

        player.teleportTo(destinationLevel, destinationX, destinationY,
                destinationZ, sovereignYaw, sovereignPitch);
        // Arrival means the player is in the destination level and within 4 blocks of the target
        // (16 is 4 squared).
        boolean playerArrived = player.serverLevel() == destinationLevel
                && player.distanceToSqr(destinationX,
                destinationY, destinationZ) <= 16.0D;
        if (!playerArrived) {
            rollbackPlayer(player, sovereignOriginLevel,
                    sovereignOriginX, sovereignOriginY,
                    sovereignOriginZ, sovereignYaw,
                    sovereignPitch);
            sendFailure(player, "Shadow Exchange failed to move the Sovereign.");
            return false;
        }

        // Looks the anchor up again now that the player stands at the destination, in case the
        // first lookup found nothing usable there.
        if (physicalAnchor == null
                || !physicalAnchor.isAlive()
                || physicalAnchor.level() != destinationLevel) {
            physicalAnchor = SovereignShadowExchangeHandler.findPhysicalExchangeAnchor(player, shadow);
            if (physicalAnchor instanceof LivingEntity livingAnchor) {
                preservedHealth = livingAnchor.getHealth();
            }
        }

        Entity authoritativeAnchor;
        // Across dimensions the anchor is not teleported; a replacement is manifested at the
        // origin, facing the player's yaw with pitch 0.
        if (crossDimension) {
            Entity replacement = SovereignShadowExchangeHandler
                    .manifestExchangeAnchorAt(sovereignInstance, player, shadowKey, sovereignOriginLevel,
                            sovereignOriginX, sovereignOriginY, sovereignOriginZ, sovereignYaw, 0.0F);
            if (replacement == null) {
                rollbackPlayer(player, sovereignOriginLevel, sovereignOriginX,
                        sovereignOriginY, sovereignOriginZ, sovereignYaw, sovereignPitch);
                sendFailure(player, "Shadow Exchange could not create the return anchor.");
                return false;
            }
            // The kept health is clamped to the replacement's range: a stored 30 against a maximum
            // of 20 becomes 20.
            if (replacement instanceof LivingEntity replacementLiving && preservedHealth != null) {
                replacementLiving.setHealth(Math.max(0.0F,
                        Math.min(replacementLiving.getMaxHealth(), preservedHealth)));
            }
            // The old body is removed only if it is a different entity, still alive and owned by
            // this player, so only one anchor remains.
            if (physicalAnchor != null
                    && physicalAnchor != replacement
                    && physicalAnchor.isAlive()
                    && SovereignShadowEntityHelper.isShadowOwnedBy(physicalAnchor, player.getUUID())) {
                physicalAnchor.discard();
            }
            authoritativeAnchor = replacement;
        } else {
            // A same-dimension swap needs a live, owned anchor entity; without one the player is
            // sent back.
            if (physicalAnchor == null
                    || !physicalAnchor.isAlive()
                    || !SovereignShadowEntityHelper.isShadowOwnedBy(physicalAnchor, player.getUUID())) {
                rollbackPlayer(player, sovereignOriginLevel, sovereignOriginX,
                        sovereignOriginY, sovereignOriginZ, sovereignYaw, sovereignPitch);
                sendFailure(player, "The Exchange Shadow's physical body could not be found.");
                return false;
            }

            float anchorYaw = physicalAnchor.getYRot();
            float anchorPitch = physicalAnchor.getXRot();
            // An empty relative-movement set means the coordinates are absolute; the anchor keeps
            // its own facing.
            boolean anchorMoved = physicalAnchor.teleportTo(sovereignOriginLevel,
                    sovereignOriginX, sovereignOriginY,
                    sovereignOriginZ, Set.of(), anchorYaw, anchorPitch);
            if (!anchorMoved) {
                rollbackPlayer(player, sovereignOriginLevel, sovereignOriginX,
                        sovereignOriginY, sovereignOriginZ, sovereignYaw, sovereignPitch);
                sendFailure(player, "Shadow Exchange failed to move the anchor.");
                return false;
            }

            // Storage is updated to the anchor's entity UUID and to its new dimension and actual
            // coordinates, so the next exchange targets the origin.
            SovereignShadowStorage.markDeployed(sovereignInstance, player, shadowKey,
                    physicalAnchor.getUUID());
            boolean exchangeMarked = SovereignShadowStorage.markExchangeAnchor(sovereignInstance,
                    player, shadowKey, sovereignOriginLevel.dimension().location(),
                    physicalAnchor.getX(), physicalAnchor.getY(), physicalAnchor.getZ());
            if (!exchangeMarked) {
                rollbackPlayer(player, sovereignOriginLevel, sovereignOriginX,
                        sovereignOriginY, sovereignOriginZ, sovereignYaw, sovereignPitch);
                sendFailure(player, "Shadow Exchange failed to save the new anchor.");
                return false;
            }
            authoritativeAnchor = physicalAnchor;
        }

        // Charged only here, after every failure path has returned, so a failed exchange costs
        // nothing.
        existence.setMagicule(Math.max(0.0D, currentMagicules - exchangeCost));
        existence.markDirty();
        // Consuming the preparation makes the next exchange fail the `hasPreparation` check until
        // a new preparation begins.
        SovereignShadowExchangePreparationHandler.consumePreparation(player);

        // Clears fall distance so height built up before the teleport does not cause fall damage
        // after it.
        player.resetFallDistance();
        if (authoritativeAnchor != null) {
            authoritativeAnchor.resetFallDistance();
        }

        // Second burst of particles: at the player's new spot and at the origin, where the anchor
        // now stands.
        spawnExchangeVisual(player.serverLevel(), player.getX(), player.getY(), player.getZ());
        spawnExchangeVisual(sovereignOriginLevel, sovereignOriginX, sovereignOriginY, sovereignOriginZ);
        // Passing true shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.literal(crossDimension
                        ? "Cross-dimensional Shadow Exchange complete."
                        : "Shadow Exchange complete.")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
        return true;
    }

    /**
     * A side-effect-free subset of the exchange checks: the record flags, a resolvable level and
     * finite saved coordinates. It ignores preparation, cost, chunk loading and the live anchor
     * entity.
     */
    public static boolean isDestinationAvailable(ManasSkillInstance sovereignInstance, ServerPlayer player,
                                                 String shadowKey) {
        if (shadowKey == null || shadowKey.isBlank()) {
            return false;
        }

        CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
        if (!isActiveExchangeRecord(shadow)) {
            return false;
        }

        ServerLevel level = SovereignShadowExchangeHandler.resolveExchangeLevel(player, shadow);
        if (level == null) {
            return false;
        }

        return coordinatesAreValid(shadow.getDouble(EXCHANGE_X_TAG), shadow.getDouble(EXCHANGE_Y_TAG), shadow.getDouble(EXCHANGE_Z_TAG));
    }

    /**
     * A negative maximum is clamped to zero, so the cost is never negative.
     */
    public static double getActivationMagiculeCost(ServerPlayer player) {
        double maximumMagicules = Math.max(0.0D, EnergyHelper.getMaxMagicule(player));
        return maximumMagicules * EXCHANGE_MAGICULE_FRACTION;
    }

    /**
     * A record counts only if it is non-null, flagged as an exchange anchor, deployed, and not
     * recovering; keys that are absent read as false.
     */
    private static boolean isActiveExchangeRecord(CompoundTag shadow) {
        return shadow != null
                && shadow.getBoolean(EXCHANGE_ANCHOR_TAG)
                && shadow.getBoolean(DEPLOYED_TAG)
                && !shadow.getBoolean("Recovering");
    }

    private static boolean coordinatesAreValid(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /**
     * Teleports the player back to the snapshot and clears fall distance.
     */
    private static void rollbackPlayer(ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw,
                                       float pitch) {
        player.teleportTo(level, x, y, z, yaw, pitch);
        player.resetFallDistance();
    }

    /**
     * Three particle layers centered between 0.45 and 0.8 blocks above the given feet position, in
     * counts of 32, 18 and 12.
     */
    private static void spawnExchangeVisual(ServerLevel level, double x, double y, double z) {
        level.sendParticles(ParticleTypes.PORTAL, x, y + 0.8D, z, 32,
                0.45D, 0.80D, 0.45D, 0.18D);
        level.sendParticles(ParticleTypes.SOUL, x, y + 0.75D, z, 18,
                0.35D, 0.65D, 0.35D, 0.04D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.45D, z, 12,
                0.40D, 0.50D, 0.40D, 0.02D);
    }

    /**
     * Red text on the action bar, shared by every failure path.
     */
    private static void sendFailure(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message)
                .withStyle(ChatFormatting.RED), true);
    }
}
