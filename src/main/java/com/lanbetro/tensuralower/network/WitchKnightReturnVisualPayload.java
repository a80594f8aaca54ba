/*
 * Starts the Witch Knight return sequence with a total length in ticks and the tick at which the
 * snap happens. The constructor clamps both numbers, and STREAM_CODEC sends them as VarInts and
 * rebuilds the record through that constructor. handle then passes both values to
 * WitchKnightClientEffects.startReturnSequence on the main thread.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.WitchKnightClientEffects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WitchKnightReturnVisualPayload(int durationTicks, int snapTick) implements CustomPacketPayload {
    public static final Type<WitchKnightReturnVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "witch_knight_return_visual")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, WitchKnightReturnVisualPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    WitchKnightReturnVisualPayload::durationTicks,
                    ByteBufCodecs.VAR_INT,
                    WitchKnightReturnVisualPayload::snapTick,
                    WitchKnightReturnVisualPayload::new
            );

    public WitchKnightReturnVisualPayload {
        // At least one tick, so the sequence always has a length; 0 or -10 become 1.
        durationTicks = Math.max(1, durationTicks);
        // Clamped against the already-corrected duration, so snapTick always lies in
        // 0..durationTicks: (40, 60) gives snap 40, (40, -3) gives 0, and (0, 5) gives duration 1
        // and snap 1.
        snapTick = Math.max(0, Math.min(durationTicks, snapTick));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WitchKnightReturnVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> WitchKnightClientEffects.startReturnSequence(payload.durationTicks(), payload.snapTick()));
    }
}
