// Stand-in for Minecraft 1.21.1's CustomModelData: the number of the model an item is drawn with.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
}
