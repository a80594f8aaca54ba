/*
 * Opens the Tensura evolution selection screen, doing nothing when no local player exists, such as
 * on the title screen.
 */
package com.lanbetro.tensuralower.client;

import io.github.manasmods.tensura.client.screen.EvolutionScreen;

import net.minecraft.client.Minecraft;

public final class ForcedEvolutionClient {

	private ForcedEvolutionClient() {
	}

	public static void openSelectionScreen() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player != null) {
			minecraft.setScreen(new EvolutionScreen());
		}
	}
}
