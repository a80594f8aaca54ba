/*
 * Starts the server so the skill config files exist, then checks that they hold the expected
 * sections and that the pink glutton switch is on. It then edits the unique skills file on disk
 * and reloads its spec. The edit turns off the first enabled switch and sets a multiplier to
 * 500.0. After the reload Calamity reads as off, Sovereign stays on, and the multiplier comes back
 * as 1.0. The default text is written back and reloaded in finally.
 */
package com.lanbetro.tensuralower.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The skill config files: written on first start, read back on the next, bad values corrected. */
class SkillConfigFilesTest {
    private static final Path UNIQUE = Path.of("config", "tensura_lower-unique_skills.toml");

    @Test
    void theFilesHoldTheirSectionsAndAnEditedFileIsReadBack() throws Exception {
        TestGame.server();
        assertTrue(Files.readString(Path.of("config", "tensura_lower-extra_skills.toml")).contains("[presence_sense]"));
        assertTrue(Files.readString(Path.of("config", "tensura_lower-pink_glutton.toml")).contains("enabled = true"));
        String defaults = Files.readString(UNIQUE);
        assertTrue(defaults.contains("[anti_magic]") && defaults.contains("[tempter]"));

        try {
            // Calamity's section comes first, so the first switch is its own.
            Files.writeString(UNIQUE, defaults.replaceFirst("enabled = true", "enabled = false")
                    .replace("pressure_gain_multiplier = 1.0", "pressure_gain_multiplier = 500.0"));
            // Loading from the path is what brings the edited values into the spec's config
            // values.
            UniqueSkillsConfig.SPEC.load(UNIQUE);
            assertFalse(UniqueSkillsConfig.CALAMITY_ENABLED.get());
            // Sovereign is still on, which shows that replaceFirst changed only one switch.
            assertTrue(UniqueSkillsConfig.SOVEREIGN_ENABLED.get());
            assertEquals(1.0D, UniqueSkillsConfig.CALAMITY_PRESSURE_GAIN_MULTIPLIER.get());
            // The file is read again after loading, so this checks that the correction to 1.0 was
            // saved, not only held in memory.
            assertTrue(Files.readString(UNIQUE).contains("pressure_gain_multiplier = 1.0"));
        } finally {
            Files.writeString(UNIQUE, defaults);
            UniqueSkillsConfig.SPEC.load(UNIQUE);
        }
    }
}
