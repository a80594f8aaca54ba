package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.SovereignShadowStorageClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-bound payload that carries the shadow storage view as a JSON string. On the client's main
 * thread it passes the JSON to SovereignShadowStorageClient.open. The server-bound Sovereign
 * handlers reopen storage after each command, through SovereignShadowStorageUiService.
 */
public record SovereignShadowStoragePayload(String json) implements CustomPacketPayload {

    public static final Type<SovereignShadowStoragePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_shadow_storage")
    );

    /**
     * One UTF-8 string field. Its layout must match what SovereignShadowStorageClient expects to
     * read, because nothing here validates the JSON.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SovereignShadowStoragePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SovereignShadowStoragePayload::json,
                    SovereignShadowStoragePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SovereignShadowStoragePayload payload, final IPayloadContext context) {
        // The screen is opened on the client main thread, not the network thread, because UI work
        // belongs there.
        context.enqueueWork(() -> SovereignShadowStorageClient.open(payload.json()));
    }
}
