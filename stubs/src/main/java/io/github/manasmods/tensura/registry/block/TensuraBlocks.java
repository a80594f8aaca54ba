// Stand-in for Tensura's blocks: the magic ores the mod detects and mines.
package io.github.manasmods.tensura.registry.block;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class TensuraBlocks {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create("tensura", Registries.BLOCK);

    public static final RegistrySupplier<Block> MAGIC_ORE = BLOCKS.register("magic_ore",
            () -> new Block(Block.Properties.of().strength(3.0F).requiresCorrectToolForDrops(3)));
    public static final RegistrySupplier<Block> DEEPSLATE_MAGIC_ORE = BLOCKS.register("deepslate_magic_ore",
            () -> new Block(Block.Properties.of().strength(4.5F).requiresCorrectToolForDrops(3)));

    private TensuraBlocks() {}

    public static void init() {
        BLOCKS.register();
    }
}
