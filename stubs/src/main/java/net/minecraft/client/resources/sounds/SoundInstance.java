// Stand-in for Minecraft 1.21.1's SoundInstance: a sound the client plays.
package net.minecraft.client.resources.sounds;

/**
 * Declares nothing here; the game's interface carries the sound's location, volume, pitch and
 * attenuation.
 */
public interface SoundInstance {
}
