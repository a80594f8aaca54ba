/*
 * Asks for a recall of the demon sword that the sending player is looking at. The boolean rides
 * through STREAM_CODEC, and handle drops false requests at once. A true request runs
 * AntiMagicArmoryHandler.recallLookedAtSword on the main thread, but only when the context player
 * is a ServerPlayer.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicArmoryHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RecallDemonSwordPayload(boolean requested) implements CustomPacketPayload {
    public static final Type<RecallDemonSwordPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "recall_demon_sword")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RecallDemonSwordPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    RecallDemonSwordPayload::requested,
                    RecallDemonSwordPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RecallDemonSwordPayload payload, IPayloadContext context) {
        // Checked before queueing, so a false request costs no main-thread work.
        if (!payload.requested()) {
            return;
        }

        context.enqueueWork(() -> {
            // The player check runs inside the queued task; on a receiver without a ServerPlayer,
            // nothing is recalled.
            if (context.player() instanceof ServerPlayer player) {
                AntiMagicArmoryHandler.recallLookedAtSword(player);
            }
        });
    }
}
