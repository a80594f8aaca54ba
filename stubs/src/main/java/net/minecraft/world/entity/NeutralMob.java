// Stand-in for Minecraft 1.21.1's NeutralMob: a mob that only turns on those who anger it.
package net.minecraft.world.entity;

/**
 * Empty, unlike the game's anger-tracking interface.
 */
public interface NeutralMob {}
