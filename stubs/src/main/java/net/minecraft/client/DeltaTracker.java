// Stand-in for Minecraft 1.21.1's DeltaTracker: how far a frame is between two ticks.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** A frame drawn right on a tick. */
    DeltaTracker ONE = ignoreFrozen -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
}
