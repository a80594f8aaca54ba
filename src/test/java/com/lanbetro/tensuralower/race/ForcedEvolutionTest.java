/*
 * Sets a player's race to human and runs two evolution paths through the host's helper and naming
 * packet. A forced evolution with nothing tracked returns false, keeps the race human, prompts in
 * chat and opens the client's evolution screen. Once an evolution is tracked, the player becomes a
 * saint one tick later. Naming a player whose tracked evolution is saint evolves them into saint
 * with no chat message.
 */
package com.lanbetro.tensuralower.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.EvolutionScreen;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Forced and naming evolutions go through the woven host calls. */
class ForcedEvolutionTest {
    private static ManasRace race(ServerPlayer player) {
        // Reads the current race from the player's race storage; orElseThrow fails the test if no
        // race is set.
        return RaceAPI.getRaceFrom(player).getRace().orElseThrow().getRace();
    }

    @Test
    void anUntrackedForcedEvolutionPromptsAndEvolvesOnceAChoiceIsTracked() {
        ServerPlayer player = TestGame.player("Evolver");
        RaceAPI.getRaceFrom(player).setRace(TensuraRaces.HUMAN.get());

        assertFalse(RaceHelper.evolveRace(player, true));
        assertEquals(TensuraRaces.HUMAN.get(), race(player));
        assertEquals("tensura_lower.evolution.select_prompt", TestGame.key(player.chatMessages.getLast()));
        assertInstanceOf(EvolutionScreen.class, Minecraft.getInstance().screen);

        TensuraStorages.getPlayerDataFrom(player).setTrackedEvolution(TensuraRaces.SAINT.get());
        // The evolution lands on the next tick after tracking, not at the moment tracking is set.
        TestGame.tick(1);
        assertEquals(TensuraRaces.SAINT.get(), race(player));
    }

    @Test
    void namingKeepsTheTrackedEvolutionAndEvolvesIntoIt() {
        ServerPlayer player = TestGame.player("Named");
        RaceAPI.getRaceFrom(player).setRace(TensuraRaces.HUMAN.get());
        TensuraStorages.getPlayerDataFrom(player).setTrackedEvolution(TensuraRaces.SAINT.get());

        // The host's naming would track and grant its first evolution, the enlightened human.
        RequestNamingMenuPacket.name(player, null, RequestNamingMenuPacket.NamingType.HIGH, "Rimuru");
        // The result is saint, not the first evolution the existing comment names, so the tracked
        // choice was kept.
        assertEquals(TensuraRaces.SAINT.get(), race(player));
        // No prompt is sent because a choice was already tracked.
        assertTrue(player.chatMessages.isEmpty());
    }
}
