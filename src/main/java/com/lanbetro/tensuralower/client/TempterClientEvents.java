/*
 * While the local player has the disorientation effect and no screen is open, the pressed states
 * of opposite movement keys are swapped before each client tick and restored after it. The tick's
 * movement therefore reads reversed input while the key bindings end each tick unchanged. The
 * end-of-tick handler also advances TempterClientState every tick, and the GUI handler hands its
 * drawing to TempterClientState.render.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.registry.ModEffects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class TempterClientEvents {

  /**
   * Set in the pre-tick handler and cleared in the post-tick handler. The original key states are
   * kept only for that span.
   */
  private static boolean swapped;
  private static boolean originalForward;
  private static boolean originalBackward;
  private static boolean originalLeft;
  private static boolean originalRight;

  private TempterClientEvents() {
  }

  // While disoriented, movement keys are inverted for the tick and restored afterwards.
  @SubscribeEvent
  public static void onClientTickPre(ClientTickEvent.Pre event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    if (player != null && mc.screen == null
        && player.hasEffect(ModEffects.getReference(ModEffects.DISORIENTATION))) {
      KeyMapping forward = mc.options.keyUp;
      KeyMapping backward = mc.options.keyDown;
      KeyMapping left = mc.options.keyLeft;
      KeyMapping right = mc.options.keyRight;
      originalForward = forward.isDown();
      originalBackward = backward.isDown();
      originalLeft = left.isDown();
      originalRight = right.isDown();
      // Each key takes the real state of its opposite key.
      forward.setDown(originalBackward);
      backward.setDown(originalForward);
      left.setDown(originalRight);
      right.setDown(originalLeft);
      swapped = true;
    }
  }

  @SubscribeEvent
  public static void onClientTickPost(ClientTickEvent.Post event) {
    // Restores based on the flag, not the effect, so the keys come back even if the effect ended
    // during the tick.
    if (swapped) {
      Minecraft mc = Minecraft.getInstance();
      mc.options.keyUp.setDown(originalForward);
      mc.options.keyDown.setDown(originalBackward);
      mc.options.keyLeft.setDown(originalLeft);
      mc.options.keyRight.setDown(originalRight);
      swapped = false;
    }
    // Runs every tick, whether or not the keys were swapped.
    TempterClientState.tick();
  }

  @SubscribeEvent
  public static void onRenderGuiPost(RenderGuiEvent.Post event) {
    TempterClientState.render(event.getGuiGraphics(), event.getPartialTick());
  }
}
