/*
 * Server-bound reply from the shadow exchange screen, carrying an action and a shadow key. Cancel
 * requests are honoured even without the Sovereign skill, and a missing skill also cancels any
 * pending preparation. Exchange asks SovereignShadowExchangeActionHandler to swap with the anchor,
 * and cancels preparation if that fails. Return sends the anchor back to storage and refreshes the
 * exchange screen. Any other action does nothing.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowExchangeActionHandler;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowExchangeHandler;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowExchangePreparationHandler;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowExchangeUiService;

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

public record SovereignShadowExchangeActionPayload(String action, String shadowKey)
        implements CustomPacketPayload {

    /**
     * The three action strings the handler tests, compared case-sensitively. For
     * CANCEL_PREPARATION the shadowKey field is read but not used.
     */
    public static final String EXCHANGE = "exchange";
    public static final String RETURN = "return";
    public static final String CANCEL_PREPARATION = "cancel_preparation";

    public static final Type<SovereignShadowExchangeActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_shadow_exchange_action")
    );

    /**
     * The action is encoded first and the shadowKey second. Both ends depend on this order through
     * StreamCodec.composite.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SovereignShadowExchangeActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SovereignShadowExchangeActionPayload::action,
                    ByteBufCodecs.STRING_UTF8,
                    SovereignShadowExchangeActionPayload::shadowKey,
                    SovereignShadowExchangeActionPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(
            final SovereignShadowExchangeActionPayload payload,
            final IPayloadContext context
    ) {
        // The work runs on the main server thread, because exchange and preparation state is
        // changed here.
        context.enqueueWork(() -> {
            Player candidate = context.player();
            if (!(candidate instanceof ServerPlayer player)) {
                return;
            }

            // The cancel check comes before the skill lookup, so a player who lost the skill can
            // still clear a pending preparation.
            if (CANCEL_PREPARATION.equals(payload.action())) {
                SovereignShadowExchangePreparationHandler.cancelPreparation(player);
                return;
            }

            Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(player)
                    .getSkill(ModSkills.SOVEREIGN.get());
            // Without the skill no exchange can finish, so any preparation in progress is cleared
            // rather than left pending.
            if (optionalSovereign.isEmpty()) {
                SovereignShadowExchangePreparationHandler.cancelPreparation(player);
                return;
            }

            ManasSkillInstance sovereignInstance = optionalSovereign.get();
            if (EXCHANGE.equals(payload.action())) {
                // The key is passed unchecked, including empty strings. exchangeWithAnchor decides
                // whether it is usable and reports this through its boolean result.
                boolean success = SovereignShadowExchangeActionHandler.exchangeWithAnchor(
                        sovereignInstance,
                        player,
                        payload.shadowKey()
                );
                // A failed exchange clears the preparation state. A successful one leaves any
                // follow-up to the action handler, and no refresh is sent from here.
                if (!success) {
                    SovereignShadowExchangePreparationHandler.cancelPreparation(player);
                }
            } else if (RETURN.equals(payload.action())) {
                SovereignShadowExchangeHandler.returnExchangeAnchorToStorage(
                        sovereignInstance,
                        player,
                        payload.shadowKey()
                );
                // The exchange view is refreshed only after a return. This keeps the client list
                // in step with the anchor having gone back to storage.
                SovereignShadowExchangeUiService.refreshExchange(sovereignInstance, player);
            }
        });
    }
}
