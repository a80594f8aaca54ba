// Stand-in for Minecraft 1.21.1's Block: a block kind with its hardness; one state each here.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final float destroyTime;
    private final int requiredToolLevel;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.destroyTime = properties.destroyTime;
        this.requiredToolLevel = properties.requiredToolLevel;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public float defaultDestroyTime() {
        return destroyTime;
    }

    /** The tool level needed for drops; 0 when any hand will do. */
    public int requiredToolLevel() {
        return requiredToolLevel;
    }

    /** The numeric id a state is sent with. */
    public static int getId(BlockState state) {
        // Here a block's registry index, or -1 if unregistered; Minecraft numbers states and maps
        // unknown ones to 0.
        return state == null ? 0 : BuiltInRegistries.BLOCK.stream().toList().indexOf(state.getBlock());
    }

    /** Blocks have no item form in this world. */
    @Override
    public Item asItem() {
        return Items.AIR;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    public static class Properties {
        float destroyTime;
        int requiredToolLevel;

        public static Properties of() {
            return new Properties();
        }

        /** Drops only for a tool of at least this level (1 stone, 2 iron, 3 diamond, 4 netherite). */
        public Properties requiresCorrectToolForDrops(int level) {
            this.requiredToolLevel = level;
            return this;
        }

        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }
    }
}
