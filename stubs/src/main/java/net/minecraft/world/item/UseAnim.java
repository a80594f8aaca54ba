// Stand-in for Minecraft 1.21.1's UseAnim: how a player holds an item while using it.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BLOCK
}
