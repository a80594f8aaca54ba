package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.SovereignShadowVisualClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-bound payload that names one entity by its network id, so the client can mark that entity
 * as a Sovereign shadow through SovereignShadowVisualClient.
 */
public record SovereignShadowVisualPayload(int entityId) implements CustomPacketPayload {

    public static final Type<SovereignShadowVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_shadow_visual")
    );

    /**
     * The entity id is written as a VarInt. It is the session-local entity id, not a UUID, so it
     * is only meaningful to a client currently tracking that entity.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SovereignShadowVisualPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    SovereignShadowVisualPayload::entityId,
                    SovereignShadowVisualPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SovereignShadowVisualPayload payload, final IPayloadContext context) {
        // Queued to the client main thread so that the marking runs alongside the client's world
        // and entity state. How an id with no matching entity is handled is left to markShadow.
        context.enqueueWork(() -> SovereignShadowVisualClient.markShadow(payload.entityId()));
    }
}
