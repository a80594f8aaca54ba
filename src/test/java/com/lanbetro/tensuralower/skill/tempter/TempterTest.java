/*
 * Tests Tempter through a player with 100000 magicules. A victim player logs in first and is moved
 * to -20, -20, out of reach until a test brings him near. Mode 0 is Soul Conversation: it binds a
 * zombie, refuses one with far greater max magicule, and puts Will Suppression on a player. Mode 1
 * charges Distortion over 40 held ticks. Toggling enables Desire Analysis, read through
 * TempterClientState, and chant annulment for the user but not for the victim.
 */
package com.lanbetro.tensuralower.skill.tempter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.client.TempterClientState;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.MagicUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tempter through the host: Soul Conversation, Distortion, Desire Analysis and chant annulment. */
class TempterTest {
    private ServerPlayer victim;
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance tempter;

    @BeforeEach
    void learnTempter() {
        TestGame.reset();
        // Logged in first and sent away, so the client plays the Tempter.
        victim = TestGame.player("Victim");
        victim.moveTo(-20.0D, 0.0D, -20.0D);
        player = TestGame.player("Tempter");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.TEMPTER.get());
        tempter = skills.getSkill(ModSkills.TEMPTER.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        TensuraStorages.getExistenceFrom(player).setMagicule(100_000.0D);
        TestGame.tick(20);
    }

    private String lastMessage() {
        return TestGame.key(player.actionBarMessages.getLast());
    }

    @Test
    void soulConversationBindsAZombieToFightForThePlayerAndSuppressesAPlayer() {
        Zombie servant = TestGame.zombie(0.5D, 5.5D, true);
        // The bound zombie must later attack what the player strikes. After 100 ticks it targets
        // the foe and has damaged it, while the player stays at 20 health.
        skills.pressSkill(tempter, 0, 0);
        assertEquals("tensura_lower.skill.tempter.soul.success", lastMessage());
        Zombie foe = TestGame.zombie(6.5D, 8.5D, false);
        foe.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
        foe.setHealth(1_000.0F);
        player.attack(foe);
        TestGame.tick(100);
        assertEquals(foe, servant.getTarget());
        assertTrue(foe.getHealth() < 999.0F);
        assertEquals(20.0F, player.getHealth());

        Zombie strong = TestGame.zombie(0.5D, 3.5D, false);
        // A zombie with 10000000 max magicule is refused as too strong. The mode 0 cooldown is
        // cleared first, and the zombie is discarded afterwards so the next press reaches the
        // victim.
        strong.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000_000.0D);
        tempter.setCoolDown(0, 0);
        skills.pressSkill(tempter, 0, 0);
        assertEquals("tensura_lower.skill.tempter.soul.too_strong", lastMessage());
        strong.discard();

        victim.moveTo(0.5D, 0.0D, 3.5D);
        skills.pressSkill(tempter, 0, 0);
        // The duration is read on the same tick as the press, so it is exactly 100.
        assertEquals(100, victim.getEffect(ModEffects.getReference(ModEffects.WILL_SUPPRESSION)).getDuration());
        // The suppressed victim cannot hurt the player. The player's own hit ends the effect.
        victim.attack(player);
        assertEquals(20.0F, player.getHealth());
        player.attack(victim);
        assertFalse(victim.hasEffect(ModEffects.getReference(ModEffects.WILL_SUPPRESSION)));
    }

    @Test
    void distortionChargedFortyTicksDisorientsTheFoesAround() {
        Zombie first = TestGame.zombie(3.5D, 3.5D, true);
        Zombie second = TestGame.zombie(-2.5D, 2.5D, true);
        skills.pressSkill(tempter, 0, 1);
        // Forty held ticks show the ready key, and release reports success. Forty ticks later both
        // zombies are disoriented and the first has lost its target.
        for (int held = 1; held <= 40; held++) {
            skills.holdSkill(tempter, held, 1);
            TestGame.tick(1);
        }
        assertEquals("tensura_lower.skill.tempter.distortion.ready", lastMessage());
        skills.releaseSkill(tempter, 40, 0, 1);
        assertEquals("tensura_lower.skill.tempter.distortion.success", lastMessage());
        TestGame.tick(40);
        assertTrue(first.hasEffect(ModEffects.getReference(ModEffects.DISORIENTATION)));
        assertTrue(second.hasEffect(ModEffects.getReference(ModEffects.DISORIENTATION)));
        assertNull(first.getTarget());
    }

    @Test
    void desireAnalysisReadsWhatThePlayerLooksAtAndTempterAnnulsChants() {
        Zombie watched = TestGame.zombie(0.5D, 6.5D, false);
        // Ten ticks after the toggle, the client marks the zombie 6 blocks away as analyzed. Chant
        // annulment applies to the Tempter only.
        skills.toggleSkill(tempter);
        TestGame.tick(10);
        assertTrue(TempterClientState.isAnalyzed(watched.getId()));
        assertTrue(MagicUtils.hasChantAnnulment(player));
        assertFalse(MagicUtils.hasChantAnnulment(victim));
    }
}
