// Stand-in for Minecraft 1.21.1's Fluid: a kind of fluid; the stand-in world has none but empty.
package net.minecraft.world.level.material;

public class Fluid {}
