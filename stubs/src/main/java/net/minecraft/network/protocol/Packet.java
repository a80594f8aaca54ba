// Stand-in for Minecraft 1.21.1's Packet: a message between server and client.
package net.minecraft.network.protocol;

/**
 * Declares no methods, unlike Minecraft's Packet, which declares type and handle.
 */
public interface Packet<T> {
}
