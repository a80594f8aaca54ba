/*
 * Sets MagicSenseNightVisionClient's active state from one flag. STREAM_CODEC encodes the flag as
 * a single boolean, and TYPE names the channel. handle queues
 * MagicSenseNightVisionClient.setActive on the main thread, so both true and false are forwarded
 * unchanged.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.MagicSenseNightVisionClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MagicSenseNightVisionPayload(boolean active) implements CustomPacketPayload {
    public static final Type<MagicSenseNightVisionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "magic_sense_night_vision"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MagicSenseNightVisionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, MagicSenseNightVisionPayload::active, MagicSenseNightVisionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MagicSenseNightVisionPayload payload, IPayloadContext context) {
        // Runs on the main thread; the handler does not check which side or player received the
        // payload.
        context.enqueueWork(() -> MagicSenseNightVisionClient.setActive(payload.active()));
    }
}
