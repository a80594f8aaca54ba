// Stand-in for Minecraft 1.21.1's Blocks: the vanilla blocks of the flat world and the ores, registered at bootstrap.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;

/**
 * Registers blocks with a hardness only, so each reports tool level 0, though Minecraft's stone,
 * deepslate and ores need the correct tool to drop. Strength here sets destroy time alone, not
 * blast resistance as in Minecraft. The wither-immune tag holds bedrock alone, where Minecraft's
 * holds more.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of());
    public static final Block STONE = register("stone", Block.Properties.of().strength(1.5F));
    public static final Block DEEPSLATE = register("deepslate", Block.Properties.of().strength(3.0F));
    public static final Block BEDROCK = register("bedrock", Block.Properties.of().strength(-1.0F));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", Block.Properties.of().strength(30.0F));
    public static final Block COPPER_ORE = register("copper_ore", Block.Properties.of().strength(3.0F));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", Block.Properties.of().strength(4.5F));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block.Properties.of().strength(4.5F));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Block.Properties.of().strength(4.5F));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Block.Properties.of().strength(4.5F));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", Block.Properties.of().strength(4.5F));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", Block.Properties.of().strength(4.5F));
    public static final Block DIAMOND_ORE = register("diamond_ore", Block.Properties.of().strength(3.0F));
    public static final Block GOLD_ORE = register("gold_ore", Block.Properties.of().strength(3.0F));
    public static final Block IRON_ORE = register("iron_ore", Block.Properties.of().strength(3.0F));
    public static final Block LAPIS_ORE = register("lapis_ore", Block.Properties.of().strength(3.0F));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", Block.Properties.of().strength(3.0F));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", Block.Properties.of().strength(3.0F));
    public static final Block REDSTONE_ORE = register("redstone_ore", Block.Properties.of().strength(3.0F));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", Block.Properties.of().strength(2.0F));
    public static final Block FIRE = register("fire", Block.Properties.of());
    public static final Block SOUL_FIRE = register("soul_fire", Block.Properties.of());
    public static final Block POWDER_SNOW = register("powder_snow", Block.Properties.of().strength(0.25F));
    public static final Block CAMPFIRE = register("campfire", Block.Properties.of().strength(2.0F));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Block.Properties.of().strength(2.0F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block.Properties.of().strength(0.5F));
    public static final Block CACTUS = register("cactus", Block.Properties.of().strength(0.4F));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block.Properties.of());
    public static final Block WITHER_ROSE = register("wither_rose", Block.Properties.of());

    static {
        ((net.minecraft.core.MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(BlockTags.WITHER_IMMUNE, ResourceLocation.withDefaultNamespace("bedrock"));
        ((net.minecraft.core.MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(BlockTags.FIRE, ResourceLocation.withDefaultNamespace("fire"));
        ((net.minecraft.core.MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(BlockTags.FIRE, ResourceLocation.withDefaultNamespace("soul_fire"));
    }

    private Blocks() {}

    private static Block register(String name, Block.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }
}
