// Stand-in for Minecraft 1.21.1's ItemDisplayContext: where an item is being drawn.
package net.minecraft.world.item;

/**
 * Minecraft has four more.
 */
public enum ItemDisplayContext {
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    FIXED
}
