// Stand-in for Minecraft 1.21.1's ClickType: what a click or key on a menu slot does.
package net.minecraft.world.inventory;

/**
 * Minecraft has five more.
 */
public enum ClickType {
    /** Picks the stack up, puts the carried one down, merges or swaps them. */
    PICKUP,
    /** Swaps the slot with the inventory slot the button names: a hotbar slot, or 40 for the offhand. */
    SWAP
}
