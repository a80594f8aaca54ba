/*
 * Opens the Sovereign Shadow storage screen on the client, handing it the raw JSON string, and
 * does nothing when there is no local player yet.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.client.screen.SovereignShadowStorageScreen;

import net.minecraft.client.Minecraft;

public final class SovereignShadowStorageClient {
    private SovereignShadowStorageClient() {
    }

    public static void open(String json) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        minecraft.setScreen(new SovereignShadowStorageScreen(json));
    }
}
