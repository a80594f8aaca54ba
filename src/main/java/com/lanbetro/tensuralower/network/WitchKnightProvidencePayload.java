/*
 * Tells WitchKnightClientEffects.handleProvidence which providence action happened and to which
 * entity. The action field is meant to hold STRIKE, GRAB_START or GRAB_END. Both ints travel as
 * VarInts through STREAM_CODEC, and handle forwards them unchanged on the main thread.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.WitchKnightClientEffects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WitchKnightProvidencePayload(int action, int targetEntityId) implements CustomPacketPayload {
    /**
     * These numbers are the values sent on the wire, so changing one changes how the other side
     * reads every action.
     */
    public static final int STRIKE = 0;
    public static final int GRAB_START = 1;
    public static final int GRAB_END = 2;

    public static final Type<WitchKnightProvidencePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "witch_knight_invisible_providence")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, WitchKnightProvidencePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    WitchKnightProvidencePayload::action,
                    ByteBufCodecs.VAR_INT,
                    WitchKnightProvidencePayload::targetEntityId,
                    WitchKnightProvidencePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WitchKnightProvidencePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> WitchKnightClientEffects.handleProvidence(payload.action(), payload.targetEntityId()));
    }
}
