// Stand-in for Minecraft 1.21.1's GameEvent: vibrations such as drinking that sculk can hear.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Events get radius 16 in a private registry, unlike the game's BuiltInRegistries.GAME_EVENT.
 */
public record GameEvent(int notificationRadius) {
    private static final MappedRegistry<GameEvent> EVENTS = new MappedRegistry<>(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("game_event")));

    public static final Holder.Reference<GameEvent> DRINK = register("drink");

    private static Holder.Reference<GameEvent> register(String name) {
        return EVENTS.register(ResourceKey.create(EVENTS.key(), ResourceLocation.withDefaultNamespace(name)), new GameEvent(16));
    }
}
