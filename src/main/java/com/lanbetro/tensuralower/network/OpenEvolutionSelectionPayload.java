/*
 * Asks ForcedEvolutionClient to open its selection screen. The boolean travels through
 * STREAM_CODEC, and handle enqueues work only when the flag is true. A false payload is read and
 * then dropped without touching the client.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.ForcedEvolutionClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenEvolutionSelectionPayload(boolean open) implements CustomPacketPayload {
    public static final Type<OpenEvolutionSelectionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "open_evolution_selection"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenEvolutionSelectionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, OpenEvolutionSelectionPayload::open, OpenEvolutionSelectionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenEvolutionSelectionPayload payload, IPayloadContext context) {
        // The flag is tested on the network thread before anything is queued, so false schedules
        // nothing at all.
        if (payload.open()) {
            // Queued so the screen is opened from the main thread.
            context.enqueueWork(() -> ForcedEvolutionClient.openSelectionScreen());
        }
    }
}
