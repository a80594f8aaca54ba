/*
 * Client-side Infinity Sense flag that resets to off whenever the client level object changes.
 * Both getter and setter check the level first, so an enabled state never carries into another
 * world or dimension.
 */
package com.lanbetro.tensuralower.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class InfinitySenseClient {

	private static boolean enabled;
	private static ClientLevel activeLevel;

	private InfinitySenseClient() {
	}

	public static void setEnabled(boolean value) {
		refreshLevel();
		enabled = value;
	}

	public static boolean isEnabled() {
		refreshLevel();
		return enabled;
	}

	private static void refreshLevel() {
		ClientLevel currentLevel = Minecraft.getInstance().level;
		if (currentLevel == activeLevel) {
			return;
		}
		activeLevel = currentLevel;
		enabled = false;
	}
}
