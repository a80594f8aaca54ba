/*
 * Stores a Soul Wound as two entries in the entity's persistent data: the game tick at which it
 * ends and a spiritual health ceiling. applySoulWound sets or extends both entries. The post-tick
 * handler then holds spiritual health at or below the ceiling on each server tick. It clears both
 * entries once the end tick is reached or the entity is found dead.
 */
package com.lanbetro.tensuralower.skill.vessel;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps the soul from healing while a Soul Wound lasts. Spiritual health that
 * rises above the recorded ceiling is pushed back down to it, while damage is
 * still free to pass through and lowers the ceiling.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class VesselSoulWoundHandler {
    private static final String UNTIL_TICK_TAG = "TensuraLowerVesselSoulWoundUntil";
    private static final String SHP_CEILING_TAG = "TensuraLowerVesselSoulWoundCeiling";

    private VesselSoulWoundHandler() {
    }

    /**
     * While an earlier wound is still running, reapplying keeps the later end tick and the lower
     * ceiling. Example: at tick 1000 with 50 spiritual health and 200 ticks, the wound ends at
     * 1200 with ceiling 50; reapplied at tick 1100 with 40, it ends at 1300 with ceiling 40.
     */
    public static void applySoulWound(LivingEntity target, int durationTicks) {
        if (target.level().isClientSide() || durationTicks <= 0) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        double currentSpiritualHealth = Math.max(0.0D, existence.getSpiritualHealth());
        long currentTick = target.level().getGameTime();
        long requestedUntil = currentTick + durationTicks;

        CompoundTag data = target.getPersistentData();
        // A missing key reads as 0, which counts as no active wound here, in isSoulWounded and in
        // the tick handler.
        long previousUntil = data.getLong(UNTIL_TICK_TAG);
        double ceiling = currentSpiritualHealth;
        if (previousUntil > currentTick && data.contains(SHP_CEILING_TAG)) {
            ceiling = Math.min(ceiling, data.getDouble(SHP_CEILING_TAG));
        }
        data.putLong(UNTIL_TICK_TAG, Math.max(previousUntil, requestedUntil));
        data.putDouble(SHP_CEILING_TAG, ceiling);
    }

    public static boolean isSoulWounded(LivingEntity entity) {
        return entity.getPersistentData().getLong(UNTIL_TICK_TAG) > entity.level().getGameTime();
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
            return;
        }

        CompoundTag data = living.getPersistentData();
        long untilTick = data.getLong(UNTIL_TICK_TAG);
        if (untilTick <= 0L) {
            return;
        }

        long currentTick = living.level().getGameTime();
        if (currentTick >= untilTick || !living.isAlive()) {
            clearSoulWound(living);
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(living);
        double currentSpiritualHealth = Math.max(0.0D, existence.getSpiritualHealth());
        double ceiling = Math.max(0.0D, data.getDouble(SHP_CEILING_TAG));
        // With a 0.0001 tolerance, lost health lowers the ceiling and regained health is cut back.
        // For example, with a ceiling of 30, a drop to 25 makes 25 the new ceiling, and a rise to
        // 31 is reset to 30.
        if (currentSpiritualHealth < ceiling - 0.0001D) {
            data.putDouble(SHP_CEILING_TAG, currentSpiritualHealth);
        } else if (currentSpiritualHealth > ceiling + 0.0001D) {
            existence.setSpiritualHealth(ceiling);
            existence.markDirty();
        }

        VesselVfxHandler.tickSoulWound(living);
    }

    private static void clearSoulWound(LivingEntity living) {
        CompoundTag data = living.getPersistentData();
        data.remove(UNTIL_TICK_TAG);
        data.remove(SHP_CEILING_TAG);
    }
}
