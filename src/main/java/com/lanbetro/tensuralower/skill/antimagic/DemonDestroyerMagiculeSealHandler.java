/*
 * Seals a fraction of a living target's maximum magicules for a source player, drains the target's
 * current magicules by up to the amount sealed, and gives the drained amount to the source, up to
 * the source's own maximum. A seal is stored in two places: the target's persistent data, which
 * holds an active flag, the source id, the source's life id and the fraction, and transient
 * multiplier modifiers on the two max-magicule attributes. tryApply starts a seal, tick rebuilds
 * the modifiers from the stored fraction and keeps current magicules under the lowered cap, and
 * onDeath and onRespawn end seals. Every source has a life id; when the source dies that id is
 * recorded as ended and replaced, so any seal tied to it is dropped.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class DemonDestroyerMagiculeSealHandler {
    /**
     * Keys in the target's persistent data; clearSeal removes all four of them.
     */
    private static final String ACTIVE_TAG = "TensuraLowerDestroyerMagiculeSealActiveV1";
    private static final String SOURCE_UUID_TAG = "TensuraLowerDestroyerMagiculeSealSourceV1";
    private static final String SOURCE_LIFE_UUID_TAG = "TensuraLowerDestroyerMagiculeSealSourceLifeV1";
    private static final String FRACTION_TAG = "TensuraLowerDestroyerMagiculeSealFractionV1";

    /**
     * Kept on the source entity, not the target, and left in place by clearSeal, so the source's
     * life id outlasts the seals it owns.
     */
    private static final String LIFE_UUID_TAG = "TensuraLowerDestroyerLifeV1";

    /**
     * One id serves both attributes, so re-applying a seal replaces its modifier instead of
     * stacking a second one.
     */
    private static final ResourceLocation MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "tensura_lower",
            "demon_destroyer_magicule_seal"
    );

    // Life ids of sources that have died; seals tied to them are released.
    private static final Set<UUID> ENDED_LIVES = new HashSet<>();

    private DemonDestroyerMagiculeSealHandler() {
    }

    /**
     * Returns true only when the maximum actually dropped. Self-targeting, dead entities, the
     * client side and already sealed targets are refused, so a target holds at most one seal.
     */
    public static boolean tryApply(ServerPlayer source, LivingEntity target) {
        if (source == null || target == null || source == target || !source.isAlive() || !target.isAlive() || target.level().isClientSide() || hasActiveSeal(target)) {
            return false;
        }

        // The upper bound keeps a config value from removing the whole maximum; a fraction of 0
        // makes the call return false.
        double fraction = Math.clamp(
                UniqueSkillsConfig.DEMON_DESTROYER_MAGICULE_SEAL_FRACTION.get(),
                0.0,
                0.95
        );

        double oldMaximum = sanitize(EnergyHelper.getMaxMagicule(target));
        if (fraction <= 0.0 || oldMaximum <= 0.0) {
            return false;
        }

        AttributeInstance maximum = target.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximum == null) {
            return false;
        }

        ensureModifier(maximum, fraction);

        AttributeInstance limitedMaximum = target.getAttribute(TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE);
        // The limited maximum is only lowered while it is above zero.
        if (limitedMaximum != null && limitedMaximum.getValue() > 0.0) {
            ensureModifier(limitedMaximum, fraction);
        }

        // The sealed amount is the real drop in the maximum after the modifiers. For example, a
        // maximum of 1000 with fraction 0.3 becomes 700, so 300 is sealed.
        double newMaximum = sanitize(EnergyHelper.getMaxMagicule(target));
        double sealed = Math.max(0.0, oldMaximum - newMaximum);
        // If the maximum barely moved, the modifiers are taken off again so no untagged modifier
        // stays behind.
        if (sealed <= 0.0001) {
            removeModifiers(target);
            return false;
        }

        UUID sourceLife = getOrCreateLifeUuid(source);
        CompoundTag data = target.getPersistentData();
        // Tags are written only after the seal is confirmed; the source's life id lets a later
        // death of the source end this seal.
        data.putBoolean(ACTIVE_TAG, true);
        data.putUUID(SOURCE_UUID_TAG, source.getUUID());
        data.putUUID(SOURCE_LIFE_UUID_TAG, sourceLife);
        data.putDouble(FRACTION_TAG, fraction);



        IExistence targetExistence = TensuraStorages.getExistenceFrom(target);
        double targetCurrent = sanitize(targetExistence.getMagicule());
        // With a new maximum of 700 and 300 sealed, a target at 200 loses all 200 and ends at 0,
        // while a target at 900 loses 300 and ends at 600. The result is also capped at the new
        // maximum.
        double stolen = Math.min(targetCurrent, sealed);
        targetExistence.setMagicule(Math.min(newMaximum, Math.max(0.0, targetCurrent - stolen)));
        targetExistence.markDirty();

        // absorbed can be smaller than stolen when the source is close to its own maximum, and the
        // excess is lost.
        double absorbed = grantStolenAmp(source, stolen);

        source.displayClientMessage(Component.translatable(
                "tensura_lower.skill.anti_magic.destroyer.seal.applied",
                target.getDisplayName(),
                Math.round(sealed),
                Math.round(absorbed)
        ).withStyle(ChatFormatting.DARK_PURPLE), true);

        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.anti_magic.destroyer.seal.received",
                    source.getDisplayName(),
                    Math.round(fraction * 100.0)
            ).withStyle(ChatFormatting.DARK_PURPLE), true);
        }

        return true;
    }

    /**
     * The modifiers are transient and are not saved with the entity, so after a reload only the
     * tags remain and this call rebuilds the modifiers from them.
     */
    public static void tick(LivingEntity target) {
        if (target == null || target.level().isClientSide() || !hasActiveSeal(target)) {
            return;
        }

        CompoundTag data = target.getPersistentData();
        if (!data.hasUUID(SOURCE_UUID_TAG) || !data.hasUUID(SOURCE_LIFE_UUID_TAG)) {
            clearSeal(target);
            return;
        }

        UUID sourceUuid = data.getUUID(SOURCE_UUID_TAG);
        UUID sourceLife = data.getUUID(SOURCE_LIFE_UUID_TAG);

        if (ENDED_LIVES.contains(sourceLife)) {
            clearSeal(target);
            return;
        }

        // The source is checked only while it is loaded, so an unloaded source keeps the seal
        // going unless its life id is already in ENDED_LIVES. A loaded source that is dead, or
        // that now has a different life id, ends the seal.
        LivingEntity loadedSource = findLoadedLiving(target.getServer(), sourceUuid);
        if (loadedSource != null && (!loadedSource.isAlive() || !sourceLife.equals(getOrCreateLifeUuid(loadedSource)))) {
            clearSeal(target);
            return;
        }

        // A missing fraction tag reads as 0.0, so the seal is cleared.
        double fraction = Math.clamp(data.getDouble(FRACTION_TAG), 0.0, 0.95);
        if (fraction <= 0.0) {
            clearSeal(target);
            return;
        }

        AttributeInstance maximum = target.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximum == null) {
            clearSeal(target);
            return;
        }

        ensureModifier(maximum, fraction);

        AttributeInstance limitedMaximum = target.getAttribute(TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE);
        if (limitedMaximum != null && limitedMaximum.getValue() > 0.0) {
            ensureModifier(limitedMaximum, fraction);
        }

        double maximumMagicules = sanitize(EnergyHelper.getMaxMagicule(target));
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Current magicules are only lowered to the capped maximum here, never raised.
        if (sanitize(existence.getMagicule()) > maximumMagicules) {
            existence.setMagicule(maximumMagicules);
            existence.markDirty();
        }
    }

    /**
     * Clears the victim's own seal first. A victim with no life id has never been recorded as a
     * source, so there are no seals to end for it.
     */
    public static void onDeath(LivingEntity victim) {
        if (victim == null || victim.level().isClientSide()) {
            return;
        }

        clearSeal(victim);

        CompoundTag victimData = victim.getPersistentData();
        if (!victimData.hasUUID(LIFE_UUID_TAG)) {
            return;
        }

        // End the current life and start a new one so old seals no longer match.
        UUID endedLife = victimData.getUUID(LIFE_UUID_TAG);
        ENDED_LIVES.add(endedLife);
        victimData.putUUID(LIFE_UUID_TAG, UUID.randomUUID());

        MinecraftServer server = victim.getServer();
        if (server == null) {
            return;
        }

        // Scans every loaded living entity. Sealed entities that are not loaded are released later
        // by tick, which checks ENDED_LIVES.
        for (ServerLevel level : server.getAllLevels()) {
            for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living)) {
                    continue;
                }

                if (!hasActiveSeal(living)) {
                    continue;
                }

                if (!living.getPersistentData().hasUUID(SOURCE_LIFE_UUID_TAG)) {
                    continue;
                }

                if (endedLife.equals(living.getPersistentData().getUUID(SOURCE_LIFE_UUID_TAG))) {
                    clearSeal(living);
                }
            }
        }
    }

    /**
     * If onDeath has already replaced the life id, the existing one is kept; otherwise a new id is
     * created.
     */
    public static void onRespawn(ServerPlayer player) {
        if (player == null) {
            return;
        }

        clearSeal(player);
        getOrCreateLifeUuid(player);
    }

    public static boolean hasActiveSeal(LivingEntity target) {
        return target != null && target.getPersistentData().getBoolean(ACTIVE_TAG);
    }

    /**
     * Removes the modifiers and the four seal tags but keeps the entity's own life id.
     */
    public static void clearSeal(LivingEntity target) {
        if (target == null) {
            return;
        }

        removeModifiers(target);

        CompoundTag data = target.getPersistentData();
        data.remove(ACTIVE_TAG);
        data.remove(SOURCE_UUID_TAG);
        data.remove(SOURCE_LIFE_UUID_TAG);
        data.remove(FRACTION_TAG);
    }

    /**
     * For example, with a maximum of 500, current 450 and amount 200, the stored value becomes 500
     * and the method returns 50.
     */
    private static double grantStolenAmp(ServerPlayer source, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(source);
        double maximum = sanitize(EnergyHelper.getMaxMagicule(source));
        double current = sanitize(existence.getMagicule());
        double updated = Math.min(maximum, current + amount);
        existence.setMagicule(updated);
        existence.markDirty();
        return Math.max(0.0, updated - current);
    }

    /**
     * ADD_MULTIPLIED_TOTAL with -fraction multiplies the final value by (1 - fraction), so 0.3
     * gives ×0.7. A modifier that already matches is left as it is; otherwise the old modifier is
     * removed before the new one is added.
     */
    private static void ensureModifier(AttributeInstance attribute, double fraction) {
        AttributeModifier existing = attribute.getModifier(MODIFIER_ID);
        double amount = -fraction;

        if (existing != null
                && Math.abs(existing.amount() - amount) < 0.000001
                && existing.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            return;
        }

        attribute.removeModifier(MODIFIER_ID);
        attribute.addTransientModifier(new AttributeModifier(
                MODIFIER_ID,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    private static void removeModifiers(LivingEntity target) {
        AttributeInstance maximum = target.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximum != null) {
            maximum.removeModifier(MODIFIER_ID);
        }

        AttributeInstance limitedMaximum = target.getAttribute(TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE);
        if (limitedMaximum != null) {
            limitedMaximum.removeModifier(MODIFIER_ID);
        }
    }

    /**
     * Creates the life id on first use and returns the same id on every later call until onDeath
     * replaces it.
     */
    private static UUID getOrCreateLifeUuid(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.hasUUID(LIFE_UUID_TAG)) {
            data.putUUID(LIFE_UUID_TAG, UUID.randomUUID());
        }
        return data.getUUID(LIFE_UUID_TAG);
    }

    /**
     * Returns the first match across all loaded levels, or null when the entity is not loaded or
     * is not living.
     */
    private static LivingEntity findLoadedLiving(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) {
            return null;
        }

        for (ServerLevel level : server.getAllLevels()) {
            net.minecraft.world.entity.Entity entity = level.getEntity(uuid);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }

        return null;
    }

    /**
     * NaN and infinite values become 0, and negative values are raised to 0.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
