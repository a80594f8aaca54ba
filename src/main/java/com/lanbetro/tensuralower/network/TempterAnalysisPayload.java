/*
 * Delivers a JSON string of Tempter analysis to TempterClientState.receive on the main thread. The
 * constructor bounds the text before it is stored. Because STREAM_CODEC decodes through that
 * constructor, the received string is bounded again on arrival.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.TempterClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TempterAnalysisPayload(String json) implements CustomPacketPayload {
    /**
     * Counted in UTF-16 chars, not bytes, since the check uses String.length.
     */
    private static final int MAX_JSON_LENGTH = 4096;

    public static final Type<TempterAnalysisPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "tempter_analysis"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TempterAnalysisPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, TempterAnalysisPayload::json, TempterAnalysisPayload::new);

    public TempterAnalysisPayload {
        // Null becomes an empty string. On the next line, a 5000-char string is cut to its first
        // 4096 chars, while a shorter one is kept whole.
        json = json == null ? "" : json;
        if (json.length() > MAX_JSON_LENGTH) json = json.substring(0, MAX_JSON_LENGTH);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TempterAnalysisPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> TempterClientState.receive(payload.json()));
    }
}
