package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.SovereignShadowExchangeClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-bound payload that carries the shadow exchange view as a JSON string. On the client's
 * main thread it hands that JSON to SovereignShadowExchangeClient.open.
 */
public record SovereignShadowExchangePayload(String json) implements CustomPacketPayload {

    public static final Type<SovereignShadowExchangePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_shadow_exchange")
    );

    /**
     * The whole view is packed into one UTF-8 string. The server must build JSON that
     * SovereignShadowExchangeClient can parse, because this codec does no structural checks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SovereignShadowExchangePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SovereignShadowExchangePayload::json,
                    SovereignShadowExchangePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SovereignShadowExchangePayload payload, final IPayloadContext context) {
        // Queued onto the client main thread, so opening a screen happens where rendering and UI
        // state live.
        context.enqueueWork(() -> SovereignShadowExchangeClient.open(payload.json()));
    }
}
