// Stand-in for Minecraft 1.21.1's BlockTags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only two block tags exist in this stub, against vanilla's many.
 */
public final class BlockTags {
    public static final TagKey<Block> FIRE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("fire"));
    public static final TagKey<Block> WITHER_IMMUNE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("wither_immune"));

    private BlockTags() {}
}
