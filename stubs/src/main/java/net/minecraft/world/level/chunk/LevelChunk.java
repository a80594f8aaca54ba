// Stand-in for Minecraft 1.21.1's LevelChunk: a 16x16 column of the world, loaded on request.
package net.minecraft.world.level.chunk;

public record LevelChunk(int x, int z) {}
