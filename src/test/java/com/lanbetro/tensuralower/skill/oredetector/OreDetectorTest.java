/*
 * Drives the Ore Detector skill through a test player's skill storage. Setup teaches three sense
 * skills at mastery 1000, and an EP gain then adds the detector, which each test presses, holds
 * tick by tick and releases. The outlined positions are read back from the client-side player, so
 * every assertion checks what the client holds after the server ticks. One test shows that mastery
 * of the senses decides acquisition and that magicules decide whether a hold keeps going.
 */
package com.lanbetro.tensuralower.skill.oredetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillClientUtils;
import io.github.manasmods.tensura.handler.DeathHandler;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Ore Detector through the host: acquired on an EP gain, then held tier by tier. */
class OreDetectorTest {
    private ServerPlayer player;
    private SkillStorage skills;

    @BeforeEach
    void masterTheSenses() {
        TestGame.reset();
        player = TestGame.player("Miner");
        skills = SkillStorage.of(player);
        // Each sense is learned at mastery 1000. The second test sets Sense Soundwave back to 0 to
        // show that acquisition needs it.
        for (var sense : List.of(ExtraSkills.UNIVERSAL_PERCEPTION, ExtraSkills.SENSE_HEAT_SOURCE, ExtraSkills.SENSE_SOUNDWAVE)) {
            ManasSkillInstance instance = sense.get().createDefaultInstance();
            instance.setMastery(1000);
            skills.learnSkill(instance);
        }
    }

    /**
     * Acquisition is triggered by the player gaining 100 EP from itself. orElseThrow fails the
     * test at once if that gain did not add Ore Detector.
     */
    private ManasSkillInstance acquire() {
        DeathHandler.gainEPEntity(player, player, 100.0D);
        return skills.getSkill(ModSkills.ORE_DETECTOR.get()).orElseThrow();
    }

    /**
     * Sets the block in the overworld with update flags 3 and returns its position, so tests can
     * compare it directly with the outlined list.
     */
    private static BlockPos ore(int x, int y, int z, net.minecraft.world.level.block.Block block) {
        BlockPos pos = new BlockPos(x, y, z);
        TestGame.server().overworld().setBlock(pos, block.defaultBlockState(), 3);
        return pos;
    }

    /**
     * Presses nothing itself: it holds from fromTick to toTick inclusive, advancing one game tick
     * after each hold. The loop stops at the first false hold, so the result is true only when
     * every hold succeeded. For example, 1 to 5 gives five holds and five ticks.
     */
    private boolean hold(ManasSkillInstance detector, int fromTick, int toTick, int mode) {
        boolean held = true;
        for (int tick = fromTick; tick <= toTick && held; tick++) {
            held = skills.holdSkill(detector, tick, mode);
            TestGame.tick(1);
        }
        return held;
    }

    @Test
    void holdingTierThreeOutlinesTheCommonOresInRangeUntilReleased() {
        ManasSkillInstance detector = acquire();
        // A newly acquired detector starts at mastery -100.
        assertEquals(-100.0D, detector.getMastery());
        BlockPos iron = ore(3, -2, 0, Blocks.IRON_ORE);
        BlockPos gold = ore(-4, -5, 2, Blocks.GOLD_ORE);
        // Copper at x 15 is out of range and diamond is not a common ore, so neither belongs in
        // the expected list.
        ore(15, -2, 0, Blocks.COPPER_ORE);
        ore(2, -3, 1, Blocks.DIAMOND_ORE);

        skills.pressSkill(detector, 0, 1);
        hold(detector, 1, 5, 1);
        // List equality also fixes the order: iron before gold, the order in which they were
        // placed.
        assertEquals(List.of(iron, gold), SkillClientUtils.getOutlinedBlocks(Minecraft.getInstance().player));
        hold(detector, 6, 20, 1);
        // Twenty held ticks must spend more than 300 magicules, taking 1000 as the starting
        // amount.
        assertTrue(TensuraStorages.getExistenceFrom(player).getMagicule() < 1000.0D - 300.0D);

        skills.releaseSkill(detector, 20, 0, 1);
        assertTrue(SkillClientUtils.getOutlinedBlocks(Minecraft.getInstance().player).isEmpty());
    }

    @Test
    void theSkillIsNotAcquiredWithoutTheSensesAndAHoldEndsWithoutMagicules() {
        // With one sense dropped to mastery 0, the same 100 EP gain adds no Ore Detector.
        skills.getSkill(ExtraSkills.SENSE_SOUNDWAVE.get()).orElseThrow().setMastery(0);
        DeathHandler.gainEPEntity(player, player, 100.0D);
        assertTrue(skills.getSkill(ModSkills.ORE_DETECTOR.get()).isEmpty());

        skills.getSkill(ExtraSkills.SENSE_SOUNDWAVE.get()).orElseThrow().setMastery(1000);
        ManasSkillInstance detector = acquire();
        // With the pool at zero the hold in mode 3 fails, so the helper returns false and nothing
        // gets outlined.
        TensuraStorages.getExistenceFrom(player).setMagicule(0.0D);
        skills.pressSkill(detector, 0, 3);
        assertFalse(hold(detector, 1, 20, 3));
        assertTrue(SkillClientUtils.getOutlinedBlocks(Minecraft.getInstance().player).isEmpty());
    }
}
