// Stand-in for NeoForge 21.1's NetworkRegistry: the registered payloads, and their delivery over a loopback.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction, String version) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(codec, handler, direction, version)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    public static Map<ResourceLocation, Registration<?>> payloads() {
        return PAYLOADS;
    }

    /**
     * Sends a payload one way: it is encoded, decoded as the other side would, and handed to
     * that side's handler. A type that is not registered for that direction fails.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, Direction direction, Player receiver,
                                                               RegistryAccess registryAccess) {
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null || registration.direction() != direction) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent " + direction);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(registryAccess);
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        // The handler runs at once on the sending thread; NeoForge sends the bytes over the
        // connection to the receiving side.
        registration.handler().handle(received, () -> receiver);
    }

    public enum Direction {
        TO_CLIENT,
        TO_SERVER
    }

    /**
     * The version is stored but never compared, unlike NeoForge's check against the other side.
     */
    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, Direction direction, String version) {}
}
