/*
 * Starts or stops Black Form propulsion for the sending player, based on one boolean. STREAM_CODEC
 * carries the flag, and TYPE names the channel. On the main thread, handle routes true to
 * startSlayerPropulsion and false to stopSlayerPropulsion on AntiMagicStateHandler, and it does
 * nothing unless the context player is a ServerPlayer.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BlackFormPropulsionPayload(boolean start) implements CustomPacketPayload {
    public static final Type<BlackFormPropulsionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura_lower", "black_form_propulsion"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlackFormPropulsionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    BlackFormPropulsionPayload::start,
                    BlackFormPropulsionPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BlackFormPropulsionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Early return when there is no server-side player, so neither start nor stop is
            // reached.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (payload.start()) {
                AntiMagicStateHandler.startSlayerPropulsion(player);
            } else {
                // A false flag always takes this branch and passes true as the second argument;
                // this handler does not check whether propulsion was running.
                AntiMagicStateHandler.stopSlayerPropulsion(player, true);
            }
        });
    }
}
