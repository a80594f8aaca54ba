// Stand-in for Tensura's EffectStorage: client-side screen effects the server asks for, such as camera shake.
package io.github.manasmods.tensura.storage.effect;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class EffectStorage {
    private static final Map<LivingEntity, CameraShake> SHAKES = new WeakHashMap<>();

    private EffectStorage() {}

    /** Shakes the entity's camera with the given strength and speed for the given ticks. */
    public static void setCameraShake(LivingEntity entity, double strength, float speed, int durationTicks) {
        SHAKES.put(entity, new CameraShake(strength, speed, durationTicks, entity.tickCount));
    }

    public static CameraShake getCameraShake(LivingEntity entity) {
        return SHAKES.get(entity);
    }

    public record CameraShake(double strength, float speed, int durationTicks, int startTick) {}
}
