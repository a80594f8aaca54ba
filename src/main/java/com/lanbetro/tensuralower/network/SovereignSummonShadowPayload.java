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

/**
 * Server-bound request that summons one stored shadow, named by its key, through
 * SovereignSummonHandler. It then reopens the storage screen. The sender must be a server player
 * with the Sovereign skill, and the key must not be blank. Otherwise the request is dropped
 * without a reply.
 */
public record SovereignSummonShadowPayload(String shadowKey) implements CustomPacketPayload {

    public static final Type<SovereignSummonShadowPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_summon_shadow")
    );

    /**
     * One UTF-8 key field. The summon, retreat and release payloads share this layout and differ
     * only by TYPE id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SovereignSummonShadowPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SovereignSummonShadowPayload::shadowKey,
                    SovereignSummonShadowPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SovereignSummonShadowPayload payload, final IPayloadContext context) {
        // Queued to the main server thread, because summoning spawns or changes entities.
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
            // A blank key such as "" is rejected here, so summonShadowByKey only ever receives
            // keys with visible content.
            if (shadowKey == null || shadowKey.isBlank()) {
                return;
            }

            ManasSkillInstance sovereignInstance = optionalSovereign.get();
            // The summon runs before the reopen, so the storage the client receives already shows
            // the shadow as summoned. The handler does not check whether the summon succeeded.
            SovereignSummonHandler.summonShadowByKey(sovereignInstance, player, shadowKey);
            SovereignShadowStorageUiService.openStorage(sovereignInstance, player);
        });
    }
}
