/*
 * Adds five custom unique-skill ids to both reincarnation skill pools in Tensura's config when the
 * server is about to start. It copies each pool, appends any ids that are missing, writes the
 * copies back to the config and saves it. It saves only when at least one id was added, and it
 * logs each addition, the no-change case and any failure.
 */
package com.lanbetro.tensuralower.compat;

import com.lanbetro.tensuralower.TensuraLower;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

public final class TensuraReincarnationCompat {
    private static final String CALAMITY_ID = "tensura_lower:calamity";
    private static final String SOVEREIGN_ID = "tensura_lower:sovereign";
    private static final String VESSEL_ID = "tensura_lower:vessel";
    private static final String SHIELD_HERO_ID = "tensura_lower:shield_hero";
    private static final String SYMBOL_OF_PEACE_ID = "tensura_lower:symbol_of_peace";
    /**
     * Ids are appended in this order. This is the order they appear at the end of each pool when
     * none were present.
     */
    private static final List<String> CUSTOM_UNIQUE_SKILLS = List.of(
        CALAMITY_ID,
        SOVEREIGN_ID,
        VESSEL_ID,
        SHIELD_HERO_ID,
        SYMBOL_OF_PEACE_ID
    );

    private TensuraReincarnationCompat() {
    }

    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        // If the config or its skill section cannot be reached, the method logs an error and
        // returns without touching any pool.
        if (config == null || config.Skills == null) {
            TensuraLower.LOGGER.error("Could not access Tensura's reincarnation configuration.");
            return;
        }

        boolean changed = false;
        // These are working copies, and a null pool counts as empty. The config's own lists are
        // replaced only after the loop, so nothing changes when every id is already present.
        List<String> startingSkills = config.Skills.startingSkills == null
            ? new ArrayList<>()
            : new ArrayList<>(config.Skills.startingSkills);
        List<String> secondSkills = config.Skills.secondSkills == null
            ? new ArrayList<>()
            : new ArrayList<>(config.Skills.secondSkills);

        // Each id is checked against each pool separately, and contains() prevents duplicates. For
        // example, if the starting pool already holds all five ids and the second pool holds none,
        // five ids are added to the second pool only, and changed becomes true.
        for (String skillId : CUSTOM_UNIQUE_SKILLS) {
            if (!startingSkills.contains(skillId)) {
                startingSkills.add(skillId);
                changed = true;
                TensuraLower.LOGGER.info("Added {} to Tensura's starting Unique Skill pool.", skillId);
            }
            if (!secondSkills.contains(skillId)) {
                secondSkills.add(skillId);
                changed = true;
                TensuraLower.LOGGER.info("Added {} to Tensura's secondary Unique Skill pool.", skillId);
            }
        }

        // Skipping the save here means a server start that finds all ids present does not rewrite
        // the config file.
        if (!changed) {
            TensuraLower.LOGGER.info("Tensura Lower Unique Skills are already present in both reincarnation skill pools.");
            return;
        }

        // The new lists must be assigned before save() so that the saved file includes the added
        // ids.
        config.Skills.startingSkills = startingSkills;
        config.Skills.secondSkills = secondSkills;
        try {
            config.save();
            TensuraLower.LOGGER.info("Saved Tensura reincarnation configuration with Tensura Lower Unique Skills.");
        }
        catch (Exception exception) {
            TensuraLower.LOGGER.error("Failed to save Tensura reincarnation configuration after adding Tensura Lower Unique Skills.", exception);
        }
    }
}
