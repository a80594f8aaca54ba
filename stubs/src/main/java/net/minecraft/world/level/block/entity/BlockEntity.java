// Stand-in for Minecraft 1.21.1's BlockEntity: extra data on a block; the flat world places none.
package net.minecraft.world.level.block.entity;

/**
 * Empty in this stub, unlike Minecraft's, which holds a type and position.
 */
public abstract class BlockEntity {}
