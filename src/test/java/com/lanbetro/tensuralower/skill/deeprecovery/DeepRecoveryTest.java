/*
 * Checks Deep Recovery through the test game host. A mode 0 press starts a channel that stops the
 * player from attacking, breaking blocks, and clicking blocks or mobs. After about eight seconds
 * the channel heals them. hurtEverything lowers health and both energy pools so the press is
 * accepted. The tests then time the heal by ticking the game, comparing health and magicules just
 * before and just after it lands.
 */
package com.lanbetro.tensuralower.skill.deeprecovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Deep Recovery through the host: the channel, its lock and its heal. */
class DeepRecoveryTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance recovery;
    private IExistence existence;

    @BeforeEach
    void learnDeepRecovery() {
        TestGame.reset();
        player = TestGame.player("Sleeper");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.DEEP_RECOVERY.get());
        recovery = skills.getSkill(ModSkills.DEEP_RECOVERY.get()).orElseThrow();
        existence = TensuraStorages.getExistenceFrom(player);
    }

    private void hurtEverything() {
        // 4 of 20 health and 100 in each energy pool leave room for the heal.
        player.setHealth(4.0F);
        existence.setMagicule(100.0D);
        existence.setAura(100.0D);
    }

    @Test
    void theChannelLocksThePlayerThenHealsHalfHealthAndAThirdOfEnergy() {
        // At full health the press returns false and reports full.
        assertFalse(skills.pressSkill(recovery, 0, 0));
        assertEquals("tensura_lower.skill.deep_recovery.full", TestGame.key(player.actionBarMessages.getLast()));

        hurtEverything();
        skills.pressSkill(recovery, 0, 0);
        Zombie zombie = TestGame.zombie(0.5D, 2.0D, false);
        TestGame.tick(20);
        // Twenty ticks into the channel, the attack does nothing to the zombie.
        player.attack(zombie);
        assertEquals(20.0F, zombie.getHealth());

        // At 20 + 139 = 159 ticks after the press, health is still 4. By 161 ticks it is 14, so
        // half of 20 was added at about 160 ticks.
        TestGame.tick(139);
        assertEquals(4.0F, player.getHealth());
        TestGame.tick(2);
        assertEquals(14.0F, player.getHealth());
        // 30 % of 1000 on top of what eight seconds of regeneration (10 a second) brought back.
        assertEquals(100.0D + 300.0D + 80.0D, existence.getMagicule(), 1.0E-6D);
    }

    @Test
    void changingDimensionCancelsTheChannel() {
        hurtEverything();
        skills.pressSkill(recovery, 0, 0);
        TestGame.tick(20);
        // The player moves to the Nether mid-channel. Health is still 4 after 160 more ticks, well
        // past when the heal would have landed.
        player.teleportTo(player.getServer().getLevel(Level.NETHER), 0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        TestGame.tick(160);
        assertEquals(4.0F, player.getHealth());
    }

    @Test
    void theChannelRefusesBlocksAndMobsUntilItEnds() {
        // Collects every right-click-block and entity-interact event that reaches these listeners.
        List<PlayerInteractEvent> clicks = new ArrayList<>();
        // Listeners after the mod's hear only the clicks it let through.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, clicks::add);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteract.class, clicks::add);
        Zombie zombie = TestGame.zombie(0.5D, 2.0D, false);
        // The block under the player, clicked on its top face.
        BlockPos ground = player.blockPosition().below();
        BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false);
        hurtEverything();
        skills.pressSkill(recovery, 0, 0);
        TestGame.tick(20);

        // During the channel, both starting and finishing a block break report false.
        assertFalse(player.gameMode.startDestroyBlock(ground, Direction.UP));
        assertFalse(player.gameMode.destroyBlock(ground));
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, top);
        player.gameMode.interact(zombie, InteractionHand.MAIN_HAND, Vec3.ZERO);
        // Neither click from the player reached the listeners.
        assertTrue(clicks.stream().noneMatch(click -> click.getEntity() == player));

        // At 20 + 141 = 161 ticks the heal has landed, so the channel is over.
        TestGame.tick(141);
        assertEquals(14.0F, player.getHealth());
        assertTrue(player.gameMode.startDestroyBlock(ground, Direction.UP));
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, top);
        player.gameMode.interact(zombie, InteractionHand.MAIN_HAND, Vec3.ZERO);
        // Now both clicks get through, one on the block and one on the zombie.
        assertEquals(2, clicks.stream().filter(click -> click.getEntity() == player).count());
        // Breaking the block is allowed again.
        assertTrue(player.gameMode.destroyBlock(ground));
    }
}
