/*
 * Switches the Black Form propulsion boost on or off for the player who sent it. STREAM_CODEC
 * reads and writes the single flag, TYPE identifies the channel, and handle applies the flag
 * through AntiMagicStateHandler on the main thread, but only when the context player is a
 * ServerPlayer.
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

public record BlackFormPropulsionBoostPayload(boolean boosting) implements CustomPacketPayload {
    /**
     * Channel id tensura_lower:black_form_propulsion_boost; both sides must register the payload
     * under this same id.
     */
    public static final Type<BlackFormPropulsionBoostPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura_lower", "black_form_propulsion_boost"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlackFormPropulsionBoostPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    BlackFormPropulsionBoostPayload::boosting,
                    BlackFormPropulsionBoostPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BlackFormPropulsionBoostPayload payload, IPayloadContext context) {
        // Queued so the state change runs on the main thread rather than on the network thread.
        context.enqueueWork(() -> {
            // On a receiver whose context player is not a ServerPlayer, the payload is ignored.
            if (context.player() instanceof ServerPlayer player) {
                AntiMagicStateHandler.setSlayerPropulsionBoost(player, payload.boosting());
            }
        });
    }
}
