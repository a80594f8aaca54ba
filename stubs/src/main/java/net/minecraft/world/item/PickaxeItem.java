// Stand-in for Minecraft 1.21.1's PickaxeItem: mines, with drops, the blocks up to its tool level.
package net.minecraft.world.item;

import net.minecraft.world.level.block.state.BlockState;

public class PickaxeItem extends Item {
    private final int toolLevel;

    public PickaxeItem(int toolLevel, Properties properties) {
        super(properties.stacksTo(1));
        this.toolLevel = toolLevel;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // A level number decides here; Minecraft decides by block tags.
        return state.getBlock().requiredToolLevel() <= toolLevel;
    }
}
