/*
 * Replaces the receiver's set of Black Swordsman threats with a list of entity ids. The
 * constructor normalizes the list, and STREAM_CODEC sends it as VarInts, bounded by
 * MAX_ENTITY_IDS. handle then passes the whole list to BlackSwordsmanThreatClient.replaceThreats
 * on the main thread.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.BlackSwordsmanThreatClient;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BlackSwordsmanThreatPayload(List<Integer> entityIds) implements CustomPacketPayload {

    /**
     * Length bound given to ByteBufCodecs.list; the codec rejects a longer list, and the
     * constructor does not shorten one.
     */
    private static final int MAX_ENTITY_IDS = 256;

    public static final Type<BlackSwordsmanThreatPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura_lower", "black_swordsman_threats"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlackSwordsmanThreatPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_ENTITY_IDS)),
            BlackSwordsmanThreatPayload::entityIds,
            BlackSwordsmanThreatPayload::new
        );

    public BlackSwordsmanThreatPayload {
        // Null becomes an empty list, and any other list is stored as an unmodifiable copy, so
        // later edits to the caller's list do not reach the payload; a null element makes
        // List.copyOf throw.
        entityIds = entityIds == null ? List.of() : List.copyOf(entityIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BlackSwordsmanThreatPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> BlackSwordsmanThreatClient.replaceThreats(payload.entityIds()));
    }
}
