/*
 * Forwards NeoForge client events to PresenceSenseClient. The end of each client tick expires old
 * state, the end of GUI rendering draws the HUD pings, and one level render stage draws the world
 * pulse.
 */
package com.lanbetro.tensuralower.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class PresenceSenseClientEvents {

  private PresenceSenseClientEvents() {
  }

  @SubscribeEvent
  public static void onClientTickPost(ClientTickEvent.Post event) {
    PresenceSenseClient.tick();
  }

  @SubscribeEvent
  public static void onRenderGuiPost(RenderGuiEvent.Post event) {
    PresenceSenseClient.renderWaypoints(
        event.getGuiGraphics(), event.getPartialTick());
  }

  @SubscribeEvent
  public static void onRenderLevelStage(RenderLevelStageEvent event) {
    // The level render event fires once per stage, so drawing only at AFTER_ENTITIES draws the
    // pulse once per frame.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
      return;
    }
    PresenceSenseClient.renderWorldPulse(
        event.getPoseStack(), event.getCamera(), event.getPartialTick());
  }
}
