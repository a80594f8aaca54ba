/*
 * Client-bound payload carrying one integer mode for the ore detector. Its handler passes the mode
 * straight to OreDetectorSkill's client-side receiver.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.skill.oredetector.OreDetectorSkill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OreDetectorStatePayload(int mode) implements CustomPacketPayload {

    public static final Type<OreDetectorStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "ore_detector_state")
    );

    /**
     * The mode is written as a VarInt, so small non-negative values take fewer bytes. Negative
     * values still encode, but take five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OreDetectorStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    OreDetectorStatePayload::mode,
                    OreDetectorStatePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This handler does not wrap its work in enqueueWork. receiveClientDetectionState is therefore
     * called on whichever thread NeoForge delivers the payload on.
     */
    public static void handle(final OreDetectorStatePayload payload, final IPayloadContext context) {
        OreDetectorSkill.receiveClientDetectionState(payload.mode());
    }
}
