/*
 * Builds a NeoForge config spec with one "enabled" boolean, defaulting to true, in each of three
 * sections: ore_detector, deep_recovery and presence_sense. The static block runs once when the
 * class loads, so SPEC and the three values exist before any caller can read them.
 */
package com.lanbetro.tensuralower.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ExtraSkillsConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ORE_DETECTOR_ENABLED;
    public static final ModConfigSpec.BooleanValue DEEP_RECOVERY_ENABLED;
    public static final ModConfigSpec.BooleanValue PRESENCE_SENSE_ENABLED;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Every push is matched by a pop, so each section sits at the top level instead of nesting
        // inside the one before it.
        builder.push("ore_detector");
        ORE_DETECTOR_ENABLED = enabled(builder, "Ore Detector");
        builder.pop();

        builder.push("deep_recovery");
        DEEP_RECOVERY_ENABLED = enabled(builder, "Deep Recovery");
        builder.pop();

        builder.push("presence_sense");
        PRESENCE_SENSE_ENABLED = enabled(builder, "Presence Sense");
        builder.pop();

        SPEC = builder.build();
    }

    private ExtraSkillsConfig() {
    }

    /**
     * Every section gets the same key, "enabled"; only the section pushed around the call keeps
     * the three entries apart.
     */
    private static ModConfigSpec.BooleanValue enabled(final ModConfigSpec.Builder builder, final String displayName) {
        return builder
            .comment(
                "Allows " + displayName + " to be learned and used.",
                "Players who already own it keep the stored skill while disabled.",
                "Default: true"
            )
            .define("enabled", true);
    }
}
