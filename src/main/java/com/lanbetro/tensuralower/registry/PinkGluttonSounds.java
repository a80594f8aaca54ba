/*
 * Creates this mod's pink glutton sound events, keeps them in a registration map, registers them
 * all when the mod-bus RegisterEvent fires, and plays a given sound at a world position.
 */
package com.lanbetro.tensuralower.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tensura_lower", bus = EventBusSubscriber.Bus.MOD)
public final class PinkGluttonSounds {
    /**
     * This must stay above the constants: static fields initialise in textual order, so sound()
     * would otherwise hit a null map. LinkedHashMap keeps declaration order for registration.
     */
    private static final Map<ResourceLocation, SoundEvent> EVENTS = new LinkedHashMap<>();

    public static final SoundEvent CANDY_SHOT = sound("candy_shot");
    public static final SoundEvent CANDY_IMPACT = sound("candy_impact");
    public static final SoundEvent CONSUME = sound("consume");
    public static final SoundEvent DIGEST = sound("digest");
    public static final SoundEvent RELEASE = sound("release");
    public static final SoundEvent BALL_CHARGE = sound("ball_charge");
    public static final SoundEvent BALL_FLIGHT = sound("ball_flight");
    public static final SoundEvent BALL_IMPACT = sound("ball_impact");

    private PinkGluttonSounds() {
    }

    private static SoundEvent sound(String name) {
        // For example, "candy_shot" becomes tensura_lower:pink_glutton_candy_shot.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura_lower", "pink_glutton_" + name);
        SoundEvent event = SoundEvent.createVariableRangeEvent(id);
        EVENTS.put(id, event);
        return event;
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Each supplier returns the instance already held by the public constant, so the
        // registered object and the constant are the same.
        EVENTS.forEach((id, sound) -> event.register(Registries.SOUND_EVENT, id, () -> sound));
    }

    public static void play(ServerLevel level, Vec3 position, SoundEvent sound, float volume) {
        // A null player argument means the sound is sent to every nearby player. The category is
        // PLAYERS and the pitch is fixed at 1.0.
        level.playSound(null, position.x, position.y, position.z, sound, SoundSource.PLAYERS, volume, 1.0F);
    }
}
