/*
 * Runs the Witch Knight skill inside the host game's test harness. Setup teaches a fresh player
 * Witch Knight, fills a raised 100,000 magicule cap and lets 20 ticks pass. Tests then press,
 * hold, release or toggle the skill, with the last argument picking the ability (0 Shamak, 1
 * Invisible Providence), and check health, effects, targets, position and action-bar keys.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.client.WitchKnightClientEffects;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Witch Knight through the host: Return by Death, Shamak, Invisible Providence and Cor Leonis. */
class WitchKnightTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance witchKnight;
    private IExistence existence;

    @BeforeEach
    void learnWitchKnight() {
        TestGame.reset();
        player = TestGame.player("Subaru");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.WITCH_KNIGHT.get());
        witchKnight = skills.getSkill(ModSkills.WITCH_KNIGHT.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(100_000.0D);
        TestGame.tick(20);
    }

    private String lastMessage() {
        return TestGame.key(player.actionBarMessages.getLast());
    }

    @Test
    void returnByDeathUndoesLethalBlowsWhileStocksLast() {
        TestGame.tick(80);
        // Moving the player away from (0.5, 0, 0.5) makes the later return to that point visible.
        player.teleportTo(20.5D, 0.0D, 20.5D);
        Zombie killer = TestGame.zombie(21.5D, 20.5D, false);
        player.hurt(player.damageSources().mobAttack(killer), 1_000.0F);
        assertTrue(player.isAlive());
        // A 1,000 blow leaves the player alive at 10 health, with 2 stocks reported left.
        assertEquals(10.0F, player.getHealth());
        assertEquals("tensura_lower.skill.witch_knight.return.stock[2]", lastMessage());
        GuiGraphics screen = new GuiGraphics();
        WitchKnightClientEffects.renderReturnByDeath(screen, DeltaTracker.ONE);
        assertTrue(screen.fillCount() > 0);
        TestGame.tick(30);
        assertEquals(new Vec3(0.5D, 0.0D, 0.5D), player.position());

        // Two more blows report 1 and then 0 stocks left; the fourth, with magicules also at 0,
        // kills.
        for (int stock = 1; stock >= 0; stock--) {
            // This is cleared before each blow so the hit is not ignored during the
            // invulnerability left by the previous one.
            player.invulnerableTime = 0;
            player.hurt(player.damageSources().mobAttack(killer), 1_000.0F);
            assertEquals("tensura_lower.skill.witch_knight.return.stock[" + stock + "]", lastMessage());
            TestGame.tick(30);
        }
        existence.setMagicule(0.0D);
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().mobAttack(killer), 1_000.0F);
        assertFalse(player.isAlive());
    }

    @Test
    void shamakBlindsTheHostilesAroundAndNeedsItsMagicules() {
        Zombie near = TestGame.zombie(3.5D, 3.5D, true);
        Zombie far = TestGame.zombie(15.5D, 0.5D, true);
        TestGame.tick(20);
        assertEquals(player, near.getTarget());
        // The pool is set to 7,500, the amount the later refusal names; after one cast it is too
        // low for another.
        existence.setMagicule(7_500.0D);
        skills.pressSkill(witchKnight, 0, 0);
        TestGame.tick(2);
        assertTrue(near.hasEffect(ModEffects.getReference(ModEffects.PURE_BLINDNESS)));
        assertNull(near.getTarget());
        // The zombie at x 15.5 is out of Shamak's reach and stays unblinded.
        assertFalse(far.hasEffect(ModEffects.getReference(ModEffects.PURE_BLINDNESS)));

        // Clearing the cooldown makes the second press fail on magicules rather than on the
        // cooldown.
        witchKnight.setCoolDown(0, 0);
        skills.pressSkill(witchKnight, 0, 0);
        assertEquals("tensura_lower.skill.witch_knight.shamak.not_enough_magicules[7500]", lastMessage());
    }

    @Test
    void invisibleProvidenceStrikesTheFoeLookedAtForTenHealth() {
        Zombie zombie = TestGame.zombie(0.5D, 4.5D, false);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
        zombie.setHealth(1_000.0F);
        skills.pressSkill(witchKnight, 0, 1);
        // Press, one held tick and release make a short tap that ends in a strike, not the long
        // grab of the next test.
        skills.holdSkill(witchKnight, 1, 1);
        TestGame.tick(1);
        skills.releaseSkill(witchKnight, 2, 0, 1);
        assertEquals("tensura_lower.skill.witch_knight.providence.strike", lastMessage());
        // The strike takes at least 49 health, while the player ends at 10 health.
        assertTrue(zombie.getHealth() <= 1_000.0F - 49.0F);
        assertEquals(10.0F, player.getHealth());
    }

    @Test
    void invisibleProvidenceHoldsItsGrabUntilTheKeyIsReleased() {
        Zombie zombie = TestGame.zombie(0.5D, 4.5D, false);
        skills.pressSkill(witchKnight, 0, 1);
        for (int held = 1; held <= 30; held++) {
            assertTrue(skills.holdSkill(witchKnight, held, 1));
            TestGame.tick(1);
        }
        // During the hold, mode 1 is already on cooldown and the grabbed zombie is slowed.
        assertTrue(witchKnight.onCoolDown(1));
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));

        skills.releaseSkill(witchKnight, 30, 0, 1);
        // Five ticks after release the slowness is gone, so the grab ends with the key.
        TestGame.tick(5);
        assertFalse(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void corLeonisTakesAQuarterOfTheBlowsAnAllyTakes() {
        Zombie ally = TestGame.zombie(2.5D, 0.5D, false);
        // Making the player the permanent owner lets the zombie count as the player's ally.
        TensuraStorages.getExistenceFrom(ally).setPermanentOwner(player.getUUID());
        skills.toggleSkill(witchKnight);
        TestGame.tick(12);
        ally.hurt(ally.damageSources().generic(), 8.0F);
        // A quarter of 8 is 2: the player takes some damage but no more than 2, and the ally loses
        // less than the full 8.
        assertTrue(player.getHealth() < 20.0F && player.getHealth() >= 18.0F);
        assertTrue(ally.getHealth() > 20.0F - 8.0F);
    }
}
