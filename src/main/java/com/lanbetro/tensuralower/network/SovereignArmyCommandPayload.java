/*
 * Server-bound request that runs an army-wide command for the sender's Sovereign skill and then
 * reopens the shadow storage screen. The action string picks the command. A request is dropped
 * without effect if the sender is not a server player, lacks the skill, or sends an unknown
 * action.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.sovereign.SovereignArmyCommandHandler;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowStorageUiService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SovereignArmyCommandPayload(String action) implements CustomPacketPayload {

    /**
     * These are the only two action strings the handler accepts. The client must send exactly
     * these values, because matching is case-sensitive.
     */
    public static final String TOGGLE_AUTO_SUMMON = "toggle_auto_summon";
    public static final String RETREAT_ALL = "retreat_all";

    public static final Type<SovereignArmyCommandPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_army_command")
    );

    /**
     * The action travels as a plain UTF-8 string, not an enum, so the client can send values
     * outside the two constants.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SovereignArmyCommandPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SovereignArmyCommandPayload::action,
                    SovereignArmyCommandPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SovereignArmyCommandPayload payload, final IPayloadContext context) {
        // The work is queued onto the main server thread so that skill and entity state is changed
        // there and not on the network thread.
        context.enqueueWork(() -> {
            Player candidate = context.player();
            // Only a ServerPlayer can own the skill instance the handlers need. Any other context
            // player ends the request.
            if (!(candidate instanceof ServerPlayer player)) {
                return;
            }

            // A player without the Sovereign skill gets no response at all, not even a storage
            // refresh.
            Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(player)
                    .getSkill(ModSkills.SOVEREIGN.get());
            if (optionalSovereign.isEmpty()) {
                return;
            }

            ManasSkillInstance sovereignInstance = optionalSovereign.get();
            String action = payload.action();
            if (TOGGLE_AUTO_SUMMON.equals(action)) {
                SovereignArmyCommandHandler.toggleAutoSummon(sovereignInstance, player);
            } else if (RETREAT_ALL.equals(action)) {
                SovereignArmyCommandHandler.retreatAll(sovereignInstance, player);
            } else {
                // An unrecognised action returns here, before the storage reopen, so bad input
                // changes nothing and sends nothing back.
                return;
            }

            // The storage screen is reopened after either command, so the client sees the result
            // of the toggle or retreat.
            SovereignShadowStorageUiService.openStorage(sovereignInstance, player);
        });
    }
}
