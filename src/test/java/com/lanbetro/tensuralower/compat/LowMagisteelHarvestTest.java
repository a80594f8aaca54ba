/*
 * Puts the host's low magisteel pickaxe in a player's hand and asks the correct-tool check about
 * both magic ores. It then rewrites the common config file to turn the harvesting switch off,
 * reloads the spec from disk and checks again. The original file text is written back and reloaded
 * in a finally block, so later tests see the enabled setting even if an assertion fails.
 */
package com.lanbetro.tensuralower.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.config.TensuraLowerConfig;

import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.item.tool.TensuraToolItems;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** The low magisteel pickaxe harvests magic ore while the common config allows it. */
class LowMagisteelHarvestTest {
    /**
     * A relative path, resolved against the working directory the game runs in.
     */
    private static final Path CONFIG = Path.of("config", "tensura_lower-common.toml");

    private static boolean harvests(ServerPlayer player, Block ore) {
        // Asks about the block's default state only; no block is placed at the origin.
        return player.hasCorrectToolForDrops(ore.defaultBlockState(), player.level(), BlockPos.ZERO);
    }

    @Test
    void bothMagicOresDropUnlessTheConfigTurnsItOff() throws Exception {
        TestGame.reset();
        ServerPlayer player = TestGame.player("Miner");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TensuraToolItems.LOW_MAGISTEEL_PICKAXE.get()));
        assertTrue(harvests(player, TensuraBlocks.MAGIC_ORE.get()));
        assertTrue(harvests(player, TensuraBlocks.DEEPSLATE_MAGIC_ORE.get()));

        String enabled = Files.readString(CONFIG);
        try {
            // This is a plain text replacement: if the line is written differently, the file stays
            // unchanged and the next assertion fails.
            Files.writeString(CONFIG, enabled.replace("enable_low_magisteel_magic_ore_harvesting = true",
                    "enable_low_magisteel_magic_ore_harvesting = false"));
            // Reloading the spec is what makes the edited value visible to the running code.
            TensuraLowerConfig.SPEC.load(CONFIG);
            // Only the normal magic ore is rechecked once the switch is off.
            assertFalse(harvests(player, TensuraBlocks.MAGIC_ORE.get()));
        } finally {
            Files.writeString(CONFIG, enabled);
            TensuraLowerConfig.SPEC.load(CONFIG);
        }
    }
}
