/*
 * Prepares a sensor player with Magic Sense at mastery 1000, 20000 magicules and 10000 aura, and
 * places a zombie 30 blocks away and a second player 10 blocks away. Gaining 60000 EP then adds
 * Presence Sense, which orElseThrow demands. Tests press mode 0 and read the outcome from the
 * action bar, the cooldown, PresenceSenseClient's highlight state and the text the GUI drew. A
 * scan needs 8000 magicules: below that nothing is highlighted and no cooldown starts.
 */
package com.lanbetro.tensuralower.skill.presencesense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.client.PresenceSenseClient;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.handler.DeathHandler;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Presence Sense: acquired with EP, then a scan the client outlines and pings. */
class PresenceSenseTest {
    private ServerPlayer player;
    private IExistence existence;
    private ManasSkillInstance presenceSense;
    private Zombie zombie;

    @BeforeEach
    void acquirePresenceSense() {
        TestGame.reset();
        zombie = TestGame.zombie(0.5D, 30.5D, false);
        ServerPlayer other = TestGame.player("Other");
        other.moveTo(0.5D, 0.0D, 10.5D);
        player = TestGame.player("Sensor");
        existence = TensuraStorages.getExistenceFrom(player);
        SkillStorage skills = SkillStorage.of(player);
        ManasSkillInstance magicSense = ExtraSkills.MAGIC_SENSE.get().createDefaultInstance();
        magicSense.setMastery(1000);
        skills.learnSkill(magicSense);
        existence.setMagicule(20_000.0D);
        existence.setAura(10_000.0D);
        DeathHandler.gainEPEntity(player, player, 60_000.0D);
        presenceSense = skills.getSkill(ModSkills.PRESENCE_SENSE.get()).orElseThrow();
    }

    @Test
    void aScanOutlinesTheStrongestFirstForFifteenSeconds() {
        // After acquisition, magicule plus aura total 27000, down from the 30000 set.
        assertEquals(27_000.0D, existence.getMagicule() + existence.getAura(), 1.0E-6D);
        // Raising the zombie's EP to 250000 makes it the strongest presence. Magicules are set
        // exactly to the 8000 minimum.
        TensuraStorages.getExistenceFrom(zombie).setEP(250_000.0D);
        existence.setMagicule(8_000.0D);

        SkillStorage.of(player).pressSkill(presenceSense, 0, 0);
        assertEquals("tensura_lower.skill.presence_sense.result[2, 1]", TestGame.key(player.actionBarMessages.getLast()));
        // A successful scan starts a 240-tick cooldown on mode 0.
        assertEquals(240, presenceSense.getCoolDown(0));
        assertEquals(0xFF3030, PresenceSenseClient.getHighlightColor(zombie.getId()));
        TestGame.tick(1);
        // The drawn labels pair a rank with a distance: the zombie is first at 30m and the player
        // second at 10m, so ranking follows strength rather than distance.
        assertEquals(List.of("1", "30m", "2", "10m"), Minecraft.getInstance().gameRenderer.lastGui.drawnText);

        // The highlight holds through tick 299 and ends at tick 300, which is 15 seconds at 20
        // ticks per second.
        TestGame.tick(298);
        assertTrue(PresenceSenseClient.isHighlighted(zombie.getId()));
        TestGame.tick(1);
        assertFalse(PresenceSenseClient.isHighlighted(zombie.getId()));
    }

    @Test
    void withoutEightThousandMagiculesNothingIsScanned() {
        // One below the threshold: the refusal key shows, no highlight appears and the cooldown
        // stays 0.
        existence.setMagicule(7_999.0D);
        SkillStorage.of(player).pressSkill(presenceSense, 0, 0);
        assertEquals("tensura_lower.skill.presence_sense.not_enough_magicules", TestGame.key(player.actionBarMessages.getLast()));
        assertFalse(PresenceSenseClient.isHighlighted(zombie.getId()));
        assertEquals(0, presenceSense.getCoolDown(0));
    }
}
