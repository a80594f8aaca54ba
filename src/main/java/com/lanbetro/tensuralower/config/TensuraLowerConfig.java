/*
 * Builds the mod's config spec with one boolean, enable_low_magisteel_magic_ore_harvesting, placed
 * under the tool_changes section with a default of true. TensuraToolAdjustments reads this value
 * on each harvest check.
 */
package com.lanbetro.tensuralower.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TensuraLowerConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLE_LOW_MAGISTEEL_MAGIC_ORE_HARVESTING;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push and pop put the option under the tool_changes section, so its full path is
        // tool_changes.enable_low_magisteel_magic_ore_harvesting.
        builder.push("tool_changes");
        ENABLE_LOW_MAGISTEEL_MAGIC_ORE_HARVESTING = builder
            .comment("Allows the Tensura low magisteel pickaxe to harvest",
                "magic ore and deepslate magic ore.",
                "Default: true")
            .define("enable_low_magisteel_magic_ore_harvesting", true);
        builder.pop();

        // SPEC has to be built after every define call, because the builder's options are fixed
        // once build() runs.
        SPEC = builder.build();
    }

    private TensuraLowerConfig() {
    }
}
