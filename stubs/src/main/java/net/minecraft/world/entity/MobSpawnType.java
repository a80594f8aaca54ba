// Stand-in for Minecraft 1.21.1's MobSpawnType: why a mob came into the world.
package net.minecraft.world.entity;

/**
 * Only three of the game's spawn types.
 */
public enum MobSpawnType {
    NATURAL,
    COMMAND,
    MOB_SUMMONED
}
