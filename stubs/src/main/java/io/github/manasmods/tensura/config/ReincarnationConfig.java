// Stand-in for Tensura's ReincarnationConfig: what a reincarnating player may roll.
package io.github.manasmods.tensura.config;

import java.util.ArrayList;
import java.util.List;

import io.github.manasmods.manascore.config.ManasConfig;

public class ReincarnationConfig extends ManasConfig {
    public SkillsConfig Skills = new SkillsConfig();

    @Override
    protected String fileName() {
        return "tensura/reincarnation.json";
    }

    public static class SkillsConfig {
        /** Unique skills the first roll picks from. */
        public List<String> startingSkills = new ArrayList<>(List.of("tensura:great_sage", "tensura:predator"));
        /** Unique skills the second roll picks from. */
        public List<String> secondSkills = new ArrayList<>(List.of("tensura:great_sage", "tensura:predator"));
    }
}
