package com.lanbetro.tensuralower.skill.sovereign;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Handles entity NBT capture and restoration for Sovereign Arise and Summon systems.
 *
 * <p>Captured data is stripped of identity, position and combat state so it can be
 * restored as a fresh entity.</p>
 */
public final class SovereignEntityDataHelper {
    private SovereignEntityDataHelper() {
    }

    public static CompoundTag captureEntityData(LivingEntity entity) {
        CompoundTag data = new CompoundTag();
        // If save returns false, saveWithoutId is used and the type id is written by hand, so the
        // captured data always names its type.
        boolean saved = entity.save(data);

        if (!saved) {
            data = entity.saveWithoutId(new CompoundTag());

            ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            data.putString("id", entityTypeId.toString());
        }

        // Stripping the UUID keeps the restored entity from colliding with the original's id;
        // position, health and combat state are dropped so it starts fresh.
        sanitizeTransientData(data);
        return data;
    }

    /**
     * Sanitizes again and forces the id from the stored type, so older or edited data without
     * these steps still yields a fresh entity of the stored type.
     */
    public static CompoundTag prepareForSummon(CompoundTag storedData, String entityTypeId) {
        CompoundTag summonData = storedData == null ? new CompoundTag() : storedData.copy();

        sanitizeTransientData(summonData);
        summonData.putString("id", entityTypeId);

        // Make sure the restored entity starts with its AI enabled.
        summonData.putBoolean("NoAI", false);

        return summonData;
    }

    private static void sanitizeTransientData(CompoundTag data) {
        data.remove("UUID");
        data.remove("UUIDMost");
        data.remove("UUIDLeast");

        data.remove("Pos");
        data.remove("Motion");
        data.remove("Rotation");

        data.remove("Health");
        data.remove("HurtTime");
        data.remove("DeathTime");
        data.remove("HurtByTimestamp");
        data.remove("FallDistance");
        data.remove("Fire");
        data.remove("Air");
        data.remove("PortalCooldown");

        data.remove("Leash");
        data.remove("Passengers");
        data.remove("AngryAt");
        data.remove("AngerTime");
        data.remove("AttackTarget");
        data.remove("Target");
    }
}
