/*
 * Starts the game twice in a row, then reads the host's reincarnation config. Both its starting
 * list and its second list must equal the seven expected ids in order, with the host's entries
 * first. The saved json is also searched, and the last mod id must appear exactly twice there,
 * once per list, so the second start added no duplicates.
 */
package com.lanbetro.tensuralower.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanbetro.tensuralower.TestGame;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** At server start the five unique skills join both of the host's reincarnation pools. */
class ReincarnationPoolsTest {
    private static final List<String> POOL = List.of("tensura:great_sage", "tensura:predator", "tensura_lower:calamity",
            "tensura_lower:sovereign", "tensura_lower:vessel", "tensura_lower:shield_hero", "tensura_lower:symbol_of_peace");

    @Test
    void bothPoolsHoldEachSkillOnceAfterEveryStart() throws Exception {
        TestGame.reset();
        TestGame.reset();
        ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        assertEquals(POOL, config.Skills.startingSkills);
        assertEquals(POOL, config.Skills.secondSkills);
        String saved = Files.readString(Path.of("config", "tensura", "reincarnation.json"));
        // Splitting with a limit of -1 keeps trailing empty pieces, so n occurrences always give n
        // + 1 pieces. Two occurrences give three pieces, and three minus one is two.
        assertEquals(2, saved.split("tensura_lower:symbol_of_peace", -1).length - 1);
    }
}
