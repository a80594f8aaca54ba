/*
 * Client-only event subscriber that calls WitchKnightClientEffects.tickClientEffects after each
 * client tick, which advances the strike countdown and spawns Providence particles.
 */
package com.lanbetro.tensuralower.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class WitchKnightClientEvents {
    private WitchKnightClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        WitchKnightClientEffects.tickClientEffects();
    }
}
