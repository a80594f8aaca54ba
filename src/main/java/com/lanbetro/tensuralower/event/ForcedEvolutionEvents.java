/*
 * Drives pending forced evolutions for server-side players. After each player tick the helper is
 * asked to finish any pending evolution, and on logout the pending state is cleared so it does not
 * outlast the session. Both handlers ignore client-side player instances.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.race.ForcedEvolutionHelper;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class ForcedEvolutionEvents {
    private ForcedEvolutionEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ForcedEvolutionHelper.finishPendingEvolution(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ForcedEvolutionHelper.clearPendingEvolution(player);
        }
    }
}
