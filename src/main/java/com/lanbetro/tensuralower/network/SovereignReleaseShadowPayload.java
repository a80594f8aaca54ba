/*
 * Server-bound request that permanently releases one stored shadow, named by its key, from the
 * sender's Sovereign skill. It then reopens the storage screen. The handler checks, in order, that
 * the sender is a server player, that the skill is present, and that the key is not blank. Any
 * failed check drops the request without a reply.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowStorage;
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

public record SovereignReleaseShadowPayload(String shadowKey) implements CustomPacketPayload {

    public static final Type<SovereignReleaseShadowPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_release_shadow")
    );

    /**
     * The only field is the shadow key, sent as a UTF-8 string. The server does not check here
     * that the key names a stored shadow. That is left to releaseShadow.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SovereignReleaseShadowPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SovereignReleaseShadowPayload::shadowKey,
                    SovereignReleaseShadowPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SovereignReleaseShadowPayload payload, final IPayloadContext context) {
        // Runs on the main server thread, where storage and entity state can be changed.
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

            ManasSkillInstance sovereignInstance = optionalSovereign.get();
            String shadowKey = payload.shadowKey();
            // A blank key is ignored, so it never reaches the storage. For example, "  " returns
            // here. No refresh is sent in this case.
            if (shadowKey == null || shadowKey.isBlank()) {
                return;
            }

            // The release happens first so that the reopened storage below already reflects the
            // removal.
            SovereignShadowStorage.releaseShadow(sovereignInstance, player, shadowKey);
            // This refresh goes out whatever releaseShadow did with the key, because the handler
            // does not look at its outcome.
            SovereignShadowStorageUiService.openStorage(sovereignInstance, player);
        });
    }
}
