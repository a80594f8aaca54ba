/*
 * Opens the Sovereign Shadow exchange screen on the client, handing it the raw JSON string, and
 * does nothing when there is no local player yet.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.client.screen.SovereignShadowExchangeScreen;

import net.minecraft.client.Minecraft;

public final class SovereignShadowExchangeClient {
    private SovereignShadowExchangeClient() {
    }

    public static void open(String json) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        minecraft.setScreen(new SovereignShadowExchangeScreen(json));
    }
}
