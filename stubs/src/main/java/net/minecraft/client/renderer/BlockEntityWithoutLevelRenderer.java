// Stand-in for Minecraft 1.21.1's BlockEntityWithoutLevelRenderer: the base of custom item renderers.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {}
