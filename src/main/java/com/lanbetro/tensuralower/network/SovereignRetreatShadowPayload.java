/*
 * Server-bound request that pulls one summoned shadow, named by its key, back out of the world
 * through SovereignSummonHandler. It then reopens the storage screen. The handler checks that the
 * sender is a server player, that the Sovereign skill is present, and that the key is not blank.
 * Any failed check drops the request silently.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowStorageUiService;
import com.lanbetro.tensuralower.skill.sovereign.SovereignSummonHandler;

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

public record SovereignRetreatShadowPayload(String shadowKey) implements CustomPacketPayload {

    public static final Type<SovereignRetreatShadowPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_retreat_shadow")
    );

    /**
     * One UTF-8 string field. Its wire format is the same as the summon and release payloads, and
     * only the TYPE id tells them apart.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SovereignRetreatShadowPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SovereignRetreatShadowPayload::shadowKey,
                    SovereignRetreatShadowPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SovereignRetreatShadowPayload payload, final IPayloadContext context) {
        // Queued to the main server thread, because retreating touches live entities.
        context.enqueueWork(() -> {
            Player candidate = context.player();
            if (!(candidate instanceof ServerPlayer player)) {
                return;
            }

            Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(player)
                    .getSkill(ModSkills.SOVEREIGN.get());
            if (optionalSovereign.isEmpty()) {
                return;
            }

            String shadowKey = payload.shadowKey();
            // A blank key such as "" or " " is ignored before any handler runs, and no storage
            // refresh is sent.
            if (shadowKey == null || shadowKey.isBlank()) {
                return;
            }

            ManasSkillInstance sovereignInstance = optionalSovereign.get();
            // How an unknown or not-summoned key is handled is left to retreatShadowByKey.
            SovereignSummonHandler.retreatShadowByKey(sovereignInstance, player, shadowKey);
            // Reopening after the retreat gives the client the updated summoned and stored state.
            SovereignShadowStorageUiService.openStorage(sovereignInstance, player);
        });
    }
}
