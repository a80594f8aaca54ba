/*
 * Runs a charge-and-release technique with two chargeable modes and a third mode that casts
 * instantly. beginCharge checks the cooldown and whether the player can afford the cost. It then
 * spawns a preview entity and records the mode, the start game time and the preview's UUID in the
 * skill instance tag. holdCharge and tickCharge grow that preview while the charge is held.
 * releaseCharge deducts the magicules, scales damage and radius by charge and max EP, launches the
 * same preview entity and starts the cooldown. clearCharge removes all three tag keys, and every
 * exit from a charge goes through it.
 */
package com.lanbetro.tensuralower.skill.infinity;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.entity.SpatialTechniqueEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Owns active Infinity technique state: charging, magicule payment, launches,
 * per-mode cooldowns, and the purple cast.
 * Modes: 1 = blue, 2 = red, 3 = purple.
 */
public final class InfinityTechniqueHandler {
    private static final String CHARGING_MODE_TAG = "TensuraLowerInfinityChargingModeV1";
    private static final String CHARGE_START_TAG = "TensuraLowerInfinityChargeStartV1";
    private static final String PREVIEW_UUID_TAG = "TensuraLowerInfinityPreviewUuidV1";

    private InfinityTechniqueHandler() {
    }

    public static void beginCharge(ManasSkillInstance instance, ServerPlayer player, int modeIndex) {
        // Only modes 1 and 2 can be charged; mode 3 is cast through castPurple.
        if (modeIndex != 1 && modeIndex != 2) return;
        // A second begin during a charge is ignored, so the first preview keeps its tracked UUID.
        if (isCharging(instance)) return;

        int remaining = InfinityCooldownHelper.getCooldown(instance, modeIndex);
        if (remaining > 0) {
            message(player, modeIndex == 1
                    ? "tensura_lower.skill.infinity.blue.cooldown"
                    : "tensura_lower.skill.infinity.red.cooldown", ChatFormatting.RED, remaining);
            return;
        }

        double baseCost = modeIndex == 1
                ? UniqueSkillBalanceConfig.BLUE_BASE_COST.get()
                : UniqueSkillBalanceConfig.RED_BASE_COST.get();
        double cost = InfinityCostHelper.discountCost(player, baseCost);
        // This only checks the balance; the magicules are taken at release, so the balance can
        // change in between and release checks again through pay.
        if (!canPay(player, cost)) {
            message(player, modeIndex == 1
                    ? "tensura_lower.skill.infinity.blue.not_enough_magicules"
                    : "tensura_lower.skill.infinity.red.not_enough_magicules", ChatFormatting.RED, Math.round(cost));
            return;
        }

        ServerLevel level = player.serverLevel();
        // Preview type: 0 = blue, 1 = red
        SpatialTechniqueEntity preview = SpatialTechniqueEntity.createPreview(
                level, player, modeIndex == 1 ? 0 : 1);
        level.addFreshEntity(preview);

        CompoundTag tag = instance.getOrCreateTag();
        // These three keys together are the charging state, but isCharging tests only the mode
        // key.
        tag.putInt(CHARGING_MODE_TAG, modeIndex);
        tag.putLong(CHARGE_START_TAG, level.getGameTime());
        tag.putUUID(PREVIEW_UUID_TAG, preview.getUUID());
        instance.markDirty();
    }

    /**
     * Returns false once usedTicks reaches the maximum, or when another mode (or nothing) is
     * charging. With a maximum of 40, usedTicks 39 keeps holding and 40 stops.
     */
    public static boolean holdCharge(ManasSkillInstance instance, ServerPlayer player, int usedTicks, int modeIndex) {
        if (!isChargingMode(instance, modeIndex)) return false;
        updatePreview(instance, player, normalizedCharge(usedTicks));
        return usedTicks < UniqueSkillBalanceConfig.INFINITY_MAX_CHARGE_TICKS.get();
    }

    /**
     * Updates the preview from the stored charge start time, independent of
     * hold callbacks.
     */
    public static void tickCharge(ManasSkillInstance instance, ServerPlayer player) {
        if (!isCharging(instance)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // Works from the stored start time rather than a caller's tick count, and it does not
        // check which mode is charging.
        long elapsed = player.level().getGameTime() - tag.getLong(CHARGE_START_TAG);
        int usedTicks = (int) Math.clamp(elapsed, 0, UniqueSkillBalanceConfig.INFINITY_MAX_CHARGE_TICKS.get());
        updatePreview(instance, player, normalizedCharge(usedTicks));
    }

    public static void releaseCharge(ManasSkillInstance instance, ServerPlayer player, int usedTicks, int modeIndex) {
        if (!isChargingMode(instance, modeIndex)) return;
        SpatialTechniqueEntity preview = findPreview(instance, player);
        // If the preview entity can no longer be found, the charge ends with no cost and no
        // cooldown.
        if (preview == null) {
            clearCharge(instance);
            return;
        }

        // The charge comes from the caller's usedTicks, not from the stored start time.
        float charge = normalizedCharge(usedTicks);
        double baseCost = modeIndex == 1
                ? UniqueSkillBalanceConfig.BLUE_BASE_COST.get()
                : UniqueSkillBalanceConfig.RED_BASE_COST.get();
        double cost = InfinityCostHelper.discountCost(player, baseCost);
        if (!pay(player, cost)) {
            preview.discard();
            clearCharge(instance);
            message(player, modeIndex == 1
                    ? "tensura_lower.skill.infinity.blue.not_enough_magicules"
                    : "tensura_lower.skill.infinity.red.not_enough_magicules", ChatFormatting.RED, Math.round(cost));
            return;
        }

        // Max EP as a fraction of the configured cap, limited to 0..1; for example, 50,000 EP
        // against a cap of 200,000 gives 0.25.
        double epFactor = Math.min(1.0,
                Math.max(0.0, EnergyHelper.getMaxEP(player)) / UniqueSkillBalanceConfig.INFINITY_TECHNIQUE_EP_CAP.get());
        float damage;
        double radius;
        double range;
        int cooldown;
        // Runs from 0.35 with no charge to 1.0 at full charge; a charge of 0.5 gives 0.675.
        double chargeFactor = 0.35 + charge * 0.65;
        if (modeIndex == 1) {
            // Base plus scaled damage, capped at the configured maximum. With base 10, scaling 40,
            // chargeFactor 0.675 and epFactor 0.25 the result is 10 + 6.75 = 16.75.
            damage = (float) Math.min(UniqueSkillBalanceConfig.BLUE_MAXIMUM_DAMAGE.get(),
                    UniqueSkillBalanceConfig.BLUE_BASE_DAMAGE.get()
                            + UniqueSkillBalanceConfig.BLUE_SCALING_DAMAGE.get() * chargeFactor * epFactor);
            // The blue radius grows from 5 to 9 as charge rises.
            radius = 5.0 + charge * 4.0;
            range = UniqueSkillBalanceConfig.BLUE_RANGE.get();
            cooldown = UniqueSkillBalanceConfig.BLUE_COOLDOWN_SECONDS.get();
        } else {
            damage = (float) Math.min(UniqueSkillBalanceConfig.RED_MAXIMUM_DAMAGE.get(),
                    UniqueSkillBalanceConfig.RED_BASE_DAMAGE.get()
                            + UniqueSkillBalanceConfig.RED_SCALING_DAMAGE.get() * chargeFactor * epFactor);
            // The red radius shrinks from 6 to 3 as charge rises, so a fuller charge gives a
            // tighter blast.
            radius = 6.0 - charge * 3.0;
            range = UniqueSkillBalanceConfig.RED_RANGE.get();
            cooldown = instance.isMastered(player)
                    ? UniqueSkillBalanceConfig.RED_MASTERED_COOLDOWN_SECONDS.get()
                    : UniqueSkillBalanceConfig.RED_NORMAL_COOLDOWN_SECONDS.get();
        }

        // The preview entity itself becomes the projectile; no new entity is spawned.
        preview.launch(player, normalizedLook(player), charge, damage, radius, range);
        // The cooldown is set only after a successful launch; the failure paths above leave no
        // cooldown.
        InfinityCooldownHelper.applyCooldown(instance, modeIndex, cooldown);
        clearCharge(instance);
        message(player, modeIndex == 1
                        ? "tensura_lower.skill.infinity.blue.launched"
                        : "tensura_lower.skill.infinity.red.launched",
                modeIndex == 1 ? ChatFormatting.BLUE : ChatFormatting.RED);
    }

    public static void castPurple(ManasSkillInstance instance, ServerPlayer player) {
        if (!instance.isMastered(player)) {
            message(player, "tensura_lower.skill.infinity.purple.mastery_required", ChatFormatting.RED);
            return;
        }
        int remaining = InfinityCooldownHelper.getCooldown(instance, 3);
        if (remaining > 0) {
            message(player, "tensura_lower.skill.infinity.purple.cooldown", ChatFormatting.RED, remaining);
            return;
        }
        double cost = InfinityCostHelper.discountCost(player, UniqueSkillBalanceConfig.PURPLE_BASE_COST.get());
        // pay both checks and deducts, so a refusal here costs nothing and sets no cooldown.
        if (!pay(player, cost)) {
            message(player, "tensura_lower.skill.infinity.purple.not_enough_magicules", ChatFormatting.RED, Math.round(cost));
            return;
        }

        // An active blue or red charge is cancelled and its preview discarded, with no cost or
        // cooldown for that mode.
        interruptCharge(instance, player, true);
        ServerLevel level = player.serverLevel();
        // Two satellites with indices 0 and 1 are spawned, then the main purple entity.
        level.addFreshEntity(SpatialTechniqueEntity.createPurpleSatellite(level, player, 0));
        level.addFreshEntity(SpatialTechniqueEntity.createPurpleSatellite(level, player, 1));
        level.addFreshEntity(SpatialTechniqueEntity.createPurple(level, player));
        InfinityCooldownHelper.applyCooldown(instance, 3,
                UniqueSkillBalanceConfig.PURPLE_COOLDOWN_SECONDS.get());
        message(player, "tensura_lower.skill.infinity.purple.cast", ChatFormatting.DARK_PURPLE);
    }

    /**
     * A null instance is accepted. The preview is discarded only when cancelPreview is set and the
     * user is a ServerPlayer; otherwise just the tag state is cleared.
     */
    public static void interruptCharge(ManasSkillInstance instance, LivingEntity user, boolean cancelPreview) {
        if (instance == null || !isCharging(instance)) return;
        if (cancelPreview && user instanceof ServerPlayer player) {
            SpatialTechniqueEntity preview = findPreview(instance, player);
            if (preview != null) preview.discard();
        }
        clearCharge(instance);
    }

    public static boolean isCharging(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().contains(CHARGING_MODE_TAG);
    }

    private static boolean isChargingMode(ManasSkillInstance instance, int modeIndex) {
        return isCharging(instance) && instance.getOrCreateTag().getInt(CHARGING_MODE_TAG) == modeIndex;
    }

    private static void updatePreview(ManasSkillInstance instance, ServerPlayer player, float charge) {
        SpatialTechniqueEntity preview = findPreview(instance, player);
        if (preview == null) {
            clearCharge(instance);
            return;
        }
        preview.updatePreview(player, charge);
    }

    /**
     * Looks the UUID up only in the player's current server level. It returns null when the tag
     * has no UUID, when no entity is found, or when the entity has another type.
     */
    private static SpatialTechniqueEntity findPreview(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(PREVIEW_UUID_TAG)) return null;
        UUID id = tag.getUUID(PREVIEW_UUID_TAG);
        Entity entity = player.serverLevel().getEntity(id);
        return entity instanceof SpatialTechniqueEntity spatial ? spatial : null;
    }

    private static void clearCharge(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(CHARGING_MODE_TAG);
        tag.remove(CHARGE_START_TAG);
        tag.remove(PREVIEW_UUID_TAG);
        instance.markDirty();
    }

    /**
     * Maps ticks into 0..1. With a maximum of 40, 20 ticks gives 0.5, and any count at or above 40
     * gives 1.
     */
    private static float normalizedCharge(int usedTicks) {
        return Math.clamp((float) usedTicks / UniqueSkillBalanceConfig.INFINITY_MAX_CHARGE_TICKS.get(), 0f, 1f);
    }

    private static Vec3 normalizedLook(ServerPlayer player) {
        // Falls back to the horizontal yaw direction when the view vector is degenerate.
        Vec3 look = player.getViewVector(1.0f);
        // A squared length at or below 1e-6 is treated as having no usable direction.
        if (look.lengthSqr() > 1.0e-6) return look.normalize();
        double yaw = Math.toRadians(player.getYRot());
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0); the vector is always horizontal.
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)).normalize();
    }

    private static boolean canPay(ServerPlayer player, double cost) {
        // The 1e-6 tolerance lets a cost equal to the balance pass despite floating-point
        // rounding.
        return currentMagicules(player) + 0.000001 >= cost;
    }

    private static boolean pay(ServerPlayer player, double cost) {
        // NaN, infinite and negative costs are refused, so pay can never add magicules.
        if (!Double.isFinite(cost) || cost < 0.0) return false;
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        double current = Math.max(0.0, currentMagicules(player));
        if (current + 0.000001 < cost) return false;
        // The remaining balance is floored at zero.
        ep.setMagicule(Math.max(0.0, current - cost));
        ep.markDirty();
        return true;
    }

    private static double currentMagicules(ServerPlayer player) {
        double current = TensuraStorages.getExistenceFrom(player).getMagicule();
        // A NaN, infinite or non-positive stored value counts as zero magicules.
        return Double.isFinite(current) && current > 0.0 ? current : 0.0;
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        // The true flag shows the text in the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key, args).withStyle(color), true);
    }
}
