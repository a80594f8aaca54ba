/*
 * Replaces the receiver's set of allies linked by Witch Knight Cor Leonis with a list of entity
 * ids. The constructor normalizes the list, and STREAM_CODEC sends it as VarInts, bounded by
 * MAX_ENTITY_IDS. handle passes the whole list to WitchKnightCorLeonisClient.replaceLinkedAllies
 * on the main thread.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.WitchKnightCorLeonisClient;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WitchKnightCorLeonisPayload(List<Integer> entityIds) implements CustomPacketPayload {
    /**
     * The list codec rejects more entries than this, and the constructor does not truncate, so a
     * sender must keep to 256 ids.
     */
    private static final int MAX_ENTITY_IDS = 256;

    public static final Type<WitchKnightCorLeonisPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "witch_knight_cor_leonis")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, WitchKnightCorLeonisPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_ENTITY_IDS)),
                    WitchKnightCorLeonisPayload::entityIds,
                    WitchKnightCorLeonisPayload::new
            );

    public WitchKnightCorLeonisPayload {
        // Null turns into an empty list; otherwise an unmodifiable copy is stored, and a null
        // element makes List.copyOf throw.
        entityIds = entityIds == null ? List.of() : List.copyOf(entityIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WitchKnightCorLeonisPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> WitchKnightCorLeonisClient.replaceLinkedAllies(payload.entityIds()));
    }
}
