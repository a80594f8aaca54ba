/*
 * Sends the lower command tree through the server's dispatcher, once from a console source whose
 * feedback is collected in a list and once from a player's own source. Each test starts from a
 * reset game with a player named Steve. It then checks that player's skill storage: mastery and
 * cooldowns for Boost, and whether Anti Magic is present. The second test depends on its order of
 * steps, because Steve is made an operator only after the unprivileged attempt has been checked.
 */
package com.lanbetro.tensuralower.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The operator commands /lower boost max and /lower anti max, from the console and from players. */
class TensuraLowerCommandsTest {
    private MinecraftServer server;
    private ServerPlayer steve;
    /**
     * Every message the console source receives, in arrival order; the tests read only the last
     * one.
     */
    private final List<String> console = new ArrayList<>();

    @BeforeEach
    void logIn() {
        TestGame.reset();
        server = TestGame.server();
        steve = TestGame.player("Steve");
    }

    private void fromConsole(String command) {
        // The console source's output callback appends the plain string of each component, which
        // is how replies and errors become comparable text.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(message -> console.add(message.getString())), command);
    }

    @Test
    void theConsoleMaxesBoostForANamedPlayer() {
        fromConsole("lower boost max Steve");
        ManasSkillInstance boost = SkillStorage.of(steve).getSkill(ModSkills.BOOST.get()).orElseThrow();
        assertTrue(boost.isMastered(steve));
        // Cooldown slots 0, 1 and 2 are all checked, so any nonzero one fails the test.
        assertFalse(boost.onCoolDown(0) || boost.onCoolDown(1) || boost.onCoolDown(2));
        assertEquals("Maxed Boost for Steve; mastery is complete, all cooldowns are zero, and stored Boost is level 30.",
                console.getLast());
    }

    @Test
    void anOperatorMaxesAntiMagicForThemselvesButNotFromTheConsoleOrWithoutPermission() {
        fromConsole("lower anti max");
        // A console source has no player, so the self-targeting form is refused with the
        // player-required key instead of running.
        assertEquals("permissions.requires.player", console.getLast());

        server.getCommands().performPrefixedCommand(steve.createCommandSourceStack(), "lower anti max");
        assertTrue(SkillStorage.of(steve).getSkill(ModSkills.ANTI_MAGIC.get()).isEmpty());
        // Without operator rights Steve gets the unknown-command reply, and no Anti Magic is
        // learned.
        assertTrue(steve.chatMessages.getFirst().getString().startsWith("Unknown or incomplete command"));

        server.getPlayerList().op(steve.getGameProfile());
        // After op the same command succeeds with a leading slash, so the prefixed path accepts
        // both forms.
        server.getCommands().performPrefixedCommand(steve.createCommandSourceStack(), "/lower anti max");
        assertTrue(SkillStorage.of(steve).getSkill(ModSkills.ANTI_MAGIC.get()).orElseThrow().isMastered(steve));
    }
}
