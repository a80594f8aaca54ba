/*
 * Tells InfinitySenseClient whether the sense is enabled. STREAM_CODEC sends the flag as a single
 * boolean under the tensura_lower:infinity_six_eyes id. handle applies it on the main thread
 * without any player or side check.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.InfinitySenseClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record InfinitySensePayload(boolean enabled) implements CustomPacketPayload {
    /**
     * The id path is infinity_six_eyes rather than a form of the record name; registration and
     * sending must both use this exact id.
     */
    public static final Type<InfinitySensePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "infinity_six_eyes"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InfinitySensePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    InfinitySensePayload::enabled,
                    InfinitySensePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InfinitySensePayload payload, IPayloadContext context) {
        // Queued so the client state changes on the main thread, not the network thread.
        context.enqueueWork(() -> InfinitySenseClient.setEnabled(payload.enabled()));
    }
}
