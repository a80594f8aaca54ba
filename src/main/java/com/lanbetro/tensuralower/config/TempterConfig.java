/*
 * Declares the gameplay tuning values and registers them with a NeoForge config builder. Each
 * public static field is a handle that `define` fills in by chaining `comment` and `defineInRange`
 * on the builder it is given. Every entry has a file key, a default and an inclusive minimum and
 * maximum. Readers must go through these handles, and every field stays null until `define` has
 * been called. The keys are written in the order `define` registers them, which is not the order
 * the fields are declared in.
 */
package com.lanbetro.tensuralower.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TempterConfig {
    /**
     * The fields are public and non-final so that `define` can assign them after class loading.
     * Code that reads one before `define` runs gets a null handle.
     */
    public static ModConfigSpec.IntValue DISTORTION_CHARGE_TICKS;
    public static ModConfigSpec.DoubleValue SOUL_RANGE;
    public static ModConfigSpec.DoubleValue SOUL_MOB_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue SOUL_PLAYER_MAGICULE_COST;
    public static ModConfigSpec.IntValue SOUL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue SOUL_COMBO_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue MAXIMUM_TARGET_EP_RATIO;
    public static ModConfigSpec.DoubleValue DISTORTED_TARGET_EP_RATIO;
    public static ModConfigSpec.IntValue NORMAL_PLAYER_SUPPRESSION_TICKS;
    public static ModConfigSpec.IntValue MASTERED_PLAYER_SUPPRESSION_TICKS;
    public static ModConfigSpec.IntValue NORMAL_CONTROL_TICKS;
    public static ModConfigSpec.IntValue MASTERED_CONTROL_TICKS;
    public static ModConfigSpec.IntValue NORMAL_CONTROL_CAP;
    public static ModConfigSpec.IntValue MASTERED_CONTROL_CAP;
    public static ModConfigSpec.DoubleValue MASTERED_DOMINION_RADIUS;
    public static ModConfigSpec.IntValue MASTERED_DOMINION_TICKS;
    public static ModConfigSpec.DoubleValue DISTORTION_MAGICULE_COST;
    public static ModConfigSpec.IntValue DISTORTION_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue NORMAL_DISTORTION_RADIUS;
    public static ModConfigSpec.DoubleValue MASTERED_DISTORTION_RADIUS;
    public static ModConfigSpec.IntValue NORMAL_DISTORTION_TICKS;
    public static ModConfigSpec.IntValue MASTERED_DISTORTION_TICKS;
    public static ModConfigSpec.IntValue NORMAL_FIELD_SUPPRESSION_TICKS;
    public static ModConfigSpec.IntValue MASTERED_FIELD_SUPPRESSION_TICKS;
    public static ModConfigSpec.IntValue MASTERED_FIELD_SILENCE_TICKS;
    public static ModConfigSpec.DoubleValue CONTROLLED_TARGET_RANGE;
    public static ModConfigSpec.DoubleValue CONTROLLED_FOLLOW_DISTANCE;
    public static ModConfigSpec.DoubleValue NORMAL_ANALYSIS_RANGE;
    public static ModConfigSpec.DoubleValue MASTERED_ANALYSIS_RANGE;
    public static ModConfigSpec.IntValue ANALYSIS_SKILL_INTERVAL_TICKS;
    public static ModConfigSpec.DoubleValue SOUL_MASTERY_REWARD;
    public static ModConfigSpec.DoubleValue DISTORTION_MASTERY_CAP;
    public static ModConfigSpec.DoubleValue QUICK_MOVEMENT;
    public static ModConfigSpec.DoubleValue MASTERED_QUICK_MOVEMENT;
    public static ModConfigSpec.DoubleValue QUICK_ATTACK_SPEED;
    public static ModConfigSpec.DoubleValue MASTERED_QUICK_ATTACK_SPEED;
    public static ModConfigSpec.DoubleValue QUICK_CHANT_SPEED;
    public static ModConfigSpec.DoubleValue MASTERED_QUICK_DODGE;
    /**
     * The private constructor keeps the class a static holder; it is never instantiated.
     */
    private TempterConfig() {}

    /**
     * Package-private, so only code in this config package can register these entries. Each
     * `comment` call attaches its text to the next `defineInRange` only. The key string is what
     * the saved file stores, so renaming a key leaves any old saved value unread.
     */
    static void define(ModConfigSpec.Builder b) {
        // The six Quick-Witted bonuses come first in the file and share one comment text. Each is
        // a double limited to 0 to 100, so setting one to 0 removes that bonus.
        QUICK_MOVEMENT = b
                .comment("Flat attribute bonus from Quick-Witted.")
                .defineInRange("quick_movement", 0.01D, 0D, 100D);
        MASTERED_QUICK_MOVEMENT = b
                .comment("Flat attribute bonus from Quick-Witted.")
                .defineInRange("mastered_quick_movement", 0.02D, 0D, 100D);
        QUICK_ATTACK_SPEED = b
                .comment("Flat attribute bonus from Quick-Witted.")
                .defineInRange("quick_attack_speed", 0.20D, 0D, 100D);
        MASTERED_QUICK_ATTACK_SPEED = b
                .comment("Flat attribute bonus from Quick-Witted.")
                .defineInRange("mastered_quick_attack_speed", 0.40D, 0D, 100D);
        QUICK_CHANT_SPEED = b
                .comment("Flat attribute bonus from Quick-Witted.")
                .defineInRange("quick_chant_speed", 2.00D, 0D, 100D);
        MASTERED_QUICK_DODGE = b
                .comment("Flat attribute bonus from Quick-Witted.")
                .defineInRange("mastered_quick_dodge", 1.00D, 0D, 100D);
        // The charge time is an int from 1 to 200 ticks. The default of 40 ticks is two seconds at
        // 20 ticks per second, and the upper limit of 200 is ten seconds.
        DISTORTION_CHARGE_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("distortion_charge_ticks", 40, 1, 200);
        SOUL_RANGE = b
                .comment("Blocks.")
                .defineInRange("soul_range", 12.0D, 0D, 1000D);
        // The magicule costs are doubles from 0 up to one billion. A value of 0 is allowed and
        // makes the cast free, and the player cost can be set independently of the mob cost.
        SOUL_MOB_MAGICULE_COST = b
                .comment("Magicules paid when Soul Conversation targets a non-player entity.")
                .defineInRange("soul_mob_magicule_cost", 1000.0D, 0D, 1_000_000_000D);
        SOUL_PLAYER_MAGICULE_COST = b
                .comment("Magicules paid when Soul Conversation targets a player.")
                .defineInRange("soul_player_magicule_cost", 7500.0D, 0D, 1_000_000_000D);
        // Cooldowns are whole seconds with a minimum of 1, so config cannot remove them. The
        // maximum of 3600 is one hour.
        SOUL_COOLDOWN_SECONDS = b
                .comment("Seconds.")
                .defineInRange("soul_cooldown_seconds", 30, 1, 3600);
        SOUL_COMBO_COOLDOWN_SECONDS = b
                .comment("Seconds.")
                .defineInRange("soul_combo_cooldown_seconds", 20, 1, 3600);
        // Both EP ratios are doubles from 0 to 1000, with defaults of 1.25 and 2.0.
        MAXIMUM_TARGET_EP_RATIO = b
                .comment("Gameplay balance value.")
                .defineInRange("maximum_target_ep_ratio", 1.25D, 0D, 1000D);
        DISTORTED_TARGET_EP_RATIO = b
                .comment("Gameplay balance value.")
                .defineInRange("distorted_target_ep_ratio", 2.0D, 0D, 1000D);
        // Tick durations are capped at 72000, which is one hour at 20 ticks per second. For
        // example, the default of 100 ticks lasts five seconds, and the mastered default of 200
        // doubles that to ten.
        NORMAL_PLAYER_SUPPRESSION_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("normal_player_suppression_ticks", 100, 1, 72000);
        MASTERED_PLAYER_SUPPRESSION_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("mastered_player_suppression_ticks", 200, 1, 72000);
        NORMAL_CONTROL_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("normal_control_ticks", 900, 1, 72000);
        MASTERED_CONTROL_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("mastered_control_ticks", 1800, 1, 72000);
        // The control caps are whole numbers from 1 to 32. Both the normal default of 1 and the
        // mastered default of 3 fit inside that range.
        NORMAL_CONTROL_CAP = b
                .comment("Gameplay balance value.")
                .defineInRange("normal_control_cap", 1, 1, 32);
        MASTERED_CONTROL_CAP = b
                .comment("Gameplay balance value.")
                .defineInRange("mastered_control_cap", 3, 1, 32);
        // Radii and ranges are doubles in blocks from 0 to 1000, so a 0 is accepted here.
        MASTERED_DOMINION_RADIUS = b
                .comment("Blocks.")
                .defineInRange("mastered_dominion_radius", 8.0D, 0D, 1000D);
        MASTERED_DOMINION_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("mastered_dominion_ticks", 100, 1, 72000);
        DISTORTION_MAGICULE_COST = b
                .comment("Magicules.")
                .defineInRange("distortion_magicule_cost", 15000.0D, 0D, 1_000_000_000D);
        DISTORTION_COOLDOWN_SECONDS = b
                .comment("Seconds.")
                .defineInRange("distortion_cooldown_seconds", 45, 1, 3600);
        NORMAL_DISTORTION_RADIUS = b
                .comment("Blocks.")
                .defineInRange("normal_distortion_radius", 5.0D, 0D, 1000D);
        MASTERED_DISTORTION_RADIUS = b
                .comment("Blocks.")
                .defineInRange("mastered_distortion_radius", 10.0D, 0D, 1000D);
        NORMAL_DISTORTION_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("normal_distortion_ticks", 100, 1, 72000);
        MASTERED_DISTORTION_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("mastered_distortion_ticks", 200, 1, 72000);
        NORMAL_FIELD_SUPPRESSION_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("normal_field_suppression_ticks", 60, 1, 72000);
        MASTERED_FIELD_SUPPRESSION_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("mastered_field_suppression_ticks", 100, 1, 72000);
        MASTERED_FIELD_SILENCE_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("mastered_field_silence_ticks", 100, 1, 72000);
        // Both controlled-entity distances use the same block range of 0 to 1000.
        CONTROLLED_TARGET_RANGE = b
                .comment("Blocks.")
                .defineInRange("controlled_target_range", 24.0D, 0D, 1000D);
        CONTROLLED_FOLLOW_DISTANCE = b
                .comment("Blocks.")
                .defineInRange("controlled_follow_distance", 8.0D, 0D, 1000D);
        NORMAL_ANALYSIS_RANGE = b
                .comment("Blocks.")
                .defineInRange("normal_analysis_range", 20.0D, 0D, 1000D);
        MASTERED_ANALYSIS_RANGE = b
                .comment("Blocks.")
                .defineInRange("mastered_analysis_range", 30.0D, 0D, 1000D);
        // The default interval of 20 ticks is once per second. The minimum of 1 allows the
        // interval to be as short as a single tick.
        ANALYSIS_SKILL_INTERVAL_TICKS = b
                .comment("Ticks (20 = one second).")
                .defineInRange("analysis_skill_interval_ticks", 20, 1, 72000);
        // The mastery reward and the mastery cap are doubles from 0 to 1000.
        SOUL_MASTERY_REWARD = b
                .comment("Gameplay balance value.")
                .defineInRange("soul_mastery_reward", 5.0D, 0D, 1000D);
        DISTORTION_MASTERY_CAP = b
                .comment("Gameplay balance value.")
                .defineInRange("distortion_mastery_cap", 10.0D, 0D, 1000D);
    }
}
