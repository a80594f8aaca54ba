// Stand-in for Minecraft 1.21.1's WorldBorder: the square the world ends at.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * Keeps a square of side size around the center; bounds include low edges only.
 */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2.0D;
        return x >= centerX - half && x < centerX + half && z >= centerZ - half && z < centerZ + half;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5D, pos.getZ() + 0.5D);
    }
}
