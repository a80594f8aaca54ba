/*
 * Moves one string unchanged from the sender to PinkGluttonRenderer.receive. STREAM_CODEC is the
 * only transform applied. The record adds no null handling or length check of its own, so the
 * string arrives exactly as the sender built it. handle hands it over on the main thread.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.render.PinkGluttonRenderer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client payload carrying Pink Glutton visual data as JSON. */
public record PinkGluttonVisualPayload(String json) implements CustomPacketPayload {
    public static final Type<PinkGluttonVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "pink_glutton_visual"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PinkGluttonVisualPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, PinkGluttonVisualPayload::json, PinkGluttonVisualPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PinkGluttonVisualPayload payload, IPayloadContext context) {
        // Queued so the renderer gets the string on the main thread rather than the network
        // thread.
        context.enqueueWork(() -> PinkGluttonRenderer.receive(payload.json()));
    }
}
