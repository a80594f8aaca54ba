/*
 * Client-side Magic Sense night vision flag, cleared whenever the client level object changes,
 * with the level checked on every get and set.
 */
package com.lanbetro.tensuralower.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class MagicSenseNightVisionClient {

	private static boolean active;
	private static ClientLevel activeLevel;

	private MagicSenseNightVisionClient() {
	}

	public static void setActive(boolean value) {
		refreshLevel();
		active = value;
	}

	public static boolean isActive() {
		refreshLevel();
		// Also reports false when no local player exists, even if the flag is set.
		return active && Minecraft.getInstance().player != null;
	}

	private static void refreshLevel() {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel currentLevel = minecraft.level;
		if (currentLevel == activeLevel) {
			return;
		}
		activeLevel = currentLevel;
		active = false;
	}
}
