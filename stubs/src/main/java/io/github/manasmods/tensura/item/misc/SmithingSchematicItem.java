// Stand-in for Tensura's SmithingSchematicItem: a schematic that teaches a player a smithing recipe.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class SmithingSchematicItem extends Item {
    public SmithingSchematicItem(Properties properties) {
        super(properties.stacksTo(1));
    }
}
