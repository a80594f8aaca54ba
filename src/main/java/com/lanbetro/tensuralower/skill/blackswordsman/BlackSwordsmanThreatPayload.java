/*
 * A server-to-client message carrying a list of entity ids. The client's threat list is replaced
 * with this list. The codec writes the ids as a var-int list of at most 256 entries.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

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
     * The list codec built with this bound rejects longer lists.
     */
    private static final int MAX_ENTITY_IDS = 256;
    public static final Type<BlackSwordsmanThreatPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "black_swordsman_threats")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, BlackSwordsmanThreatPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_ENTITY_IDS)),
            BlackSwordsmanThreatPayload::entityIds,
            BlackSwordsmanThreatPayload::new
    );

    public BlackSwordsmanThreatPayload {
        // Null becomes an empty list, and other input is copied into an immutable list, so later
        // changes to the caller's list do not reach the payload.
        entityIds = entityIds == null ? List.of() : List.copyOf(entityIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BlackSwordsmanThreatPayload payload, IPayloadContext ctx) {
        // enqueueWork moves the replacement off the network thread onto the client's main thread.
        ctx.enqueueWork(() -> BlackSwordsmanThreatClient.replaceThreats(payload.entityIds()));
    }
}
