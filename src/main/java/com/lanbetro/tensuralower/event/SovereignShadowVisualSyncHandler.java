/*
 * Whenever a server player begins tracking a sovereign shadow, sends that player a payload naming
 * the entity, so the client learns which entities in view are shadows.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.network.SovereignShadowVisualPayload;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowEntityHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowVisualSyncHandler {

    private SovereignShadowVisualSyncHandler() {
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Entity target = event.getTarget();
        if (!SovereignShadowEntityHelper.isShadow(target)) {
            return;
        }

        // Uses the entity's numeric id rather than its UUID. The payload is sent again each time
        // tracking restarts, for example when the player comes back into range.
        PacketDistributor.sendToPlayer(player, new SovereignShadowVisualPayload(target.getId()));
    }
}
