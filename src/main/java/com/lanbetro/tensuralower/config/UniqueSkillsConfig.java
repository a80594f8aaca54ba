/*
 * Builds one NeoForge ModConfigSpec holding enable switches and balance numbers for a set of
 * unique skills, and exposes each entry as a public static final handle that other code reads with
 * get(). A static initializer creates a single builder, opens one named section per skill, defines
 * that skill's entries in order, closes the section, and only then builds SPEC, so SPEC and every
 * handle exist as soon as the class has loaded. Several sections pass the same builder to
 * UniqueSkillBalanceConfig or TempterConfig so those classes add their own entries inside the open
 * section. Two getters at the end replace a few specific Black Form values with current defaults
 * before returning them.
 */
package com.lanbetro.tensuralower.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Pure static holder: being final with a private constructor, it is never subclassed or
 * instantiated, and all of its state sits in static fields that the static block assigns exactly
 * once.
 */
public final class UniqueSkillsConfig {

    /**
     * Assigned as the very last step of the static block, after every define call; building it any
     * earlier would leave out every entry defined after the build.
     */
    public static final ModConfigSpec SPEC;

    /**
     * One switch per skill section, each made by enabled() as the first entry of its section, so
     * every section owns a key literally named enabled that is told apart only by its section
     * path.
     */
    public static final ModConfigSpec.BooleanValue CALAMITY_ENABLED;
    public static final ModConfigSpec.BooleanValue SOVEREIGN_ENABLED;
    public static final ModConfigSpec.BooleanValue VESSEL_ENABLED;
    public static final ModConfigSpec.BooleanValue SHIELD_HERO_ENABLED;
    public static final ModConfigSpec.BooleanValue SYMBOL_OF_PEACE_ENABLED;
    public static final ModConfigSpec.BooleanValue BLACK_SWORDSMAN_ENABLED;
    public static final ModConfigSpec.BooleanValue NINDO_ENABLED;
    public static final ModConfigSpec.BooleanValue INFINITY_ENABLED;
    public static final ModConfigSpec.BooleanValue MALEVOLENT_ENABLED;
    public static final ModConfigSpec.BooleanValue WITCH_KNIGHT_ENABLED;
    public static final ModConfigSpec.BooleanValue BOOST_ENABLED;
    public static final ModConfigSpec.BooleanValue ANTI_MAGIC_ENABLED;
    public static final ModConfigSpec.BooleanValue TEMPTER_ENABLED;

    /**
     * Calamity entries. Pressure costs, the activation minimum and the storage requirement share
     * the 0 to 100 range; damage bonuses go up to 10.0 (that is +1000%); incoming reductions stop
     * at 1.0, the full 100%.
     */
    public static final ModConfigSpec.DoubleValue CALAMITY_PRESSURE_GAIN_MULTIPLIER;
    public static final ModConfigSpec.IntValue CALAMITY_PRESSURE_DECAY_DELAY_TICKS;
    public static final ModConfigSpec.DoubleValue CALAMITY_PRESSURE_DECAY_PER_SECOND;
    public static final ModConfigSpec.DoubleValue CALAMITY_AGITATION_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue CALAMITY_DISTORTION_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue CALAMITY_OVERLOAD_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue CALAMITY_CRITICAL_MASS_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue CALAMITY_OVERLOAD_DAMAGE_REDUCTION;
    public static final ModConfigSpec.DoubleValue CALAMITY_CRITICAL_MASS_DAMAGE_REDUCTION;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_QUICK_PRESSURE_COST;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_HEAVY_PRESSURE_COST;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_MAXIMUM_PRESSURE_COST;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_QUICK_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_HEAVY_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_MAXIMUM_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_QUICK_RANGE;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_HEAVY_RANGE;
    public static final ModConfigSpec.DoubleValue CALAMITOUS_BLOW_MAXIMUM_RANGE;
    public static final ModConfigSpec.DoubleValue DISASTER_MANIFESTED_MINIMUM_PRESSURE;
    public static final ModConfigSpec.DoubleValue DISASTER_MANIFESTED_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue DISASTER_MANIFESTED_RANGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue DISASTER_MANIFESTED_DAMAGE_REDUCTION;
    public static final ModConfigSpec.IntValue DISASTER_MANIFESTED_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue DISASTER_MANIFESTED_ESCALATION_TICKS;
    public static final ModConfigSpec.DoubleValue DISASTER_MANIFESTED_NORMAL_DRAIN_PER_SECOND;
    public static final ModConfigSpec.DoubleValue DISASTER_MANIFESTED_ESCALATED_DRAIN_PER_SECOND;
    public static final ModConfigSpec.DoubleValue STRESSFUL_STORAGE_REQUIRED_PRESSURE;
    /**
     * An integer count, unlike the Pressure amounts around it; the range is 0 to 1000, and per its
     * description 0 would let a player own no Condensed Pressure items at all.
     */
    public static final ModConfigSpec.IntValue STRESSFUL_STORAGE_MAX_CONDENSED_PRESSURE;

    /**
     * Sovereign entries mix units: arise, domain and cooldown timings are in seconds, while shadow
     * lifetime, exchange timings and presence timings are in ticks, so any reader must convert the
     * right ones (20 ticks per second in Minecraft).
     */
    public static final ModConfigSpec.DoubleValue SOVEREIGN_ARISE_RANGE;
    public static final ModConfigSpec.IntValue SOVEREIGN_ARISE_MAX_ATTEMPTS;
    public static final ModConfigSpec.IntValue SOVEREIGN_ARISE_COOLDOWN_SECONDS;
    /**
     * Three chance tiers per mastery state, keyed by target EP as a share of Sovereign EP. With
     * the default required multiplier of 2.0, an eligible target has at most half the Sovereign's
     * EP, so the high tier covers targets above 25% and up to 50%.
     */
    public static final ModConfigSpec.DoubleValue SOVEREIGN_NORMAL_SOLDIER_ARISE_CHANCE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_NORMAL_MID_ARISE_CHANCE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_NORMAL_HIGH_ARISE_CHANCE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_MASTERED_SOLDIER_ARISE_CHANCE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_MASTERED_MID_ARISE_CHANCE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_MASTERED_HIGH_ARISE_CHANCE;
    /**
     * Worked example for the default 2.0: a Sovereign with 10,000 EP meets the requirement only
     * against targets of 5,000 EP or less. A value of 0.0 is in range and would make the
     * requirement always pass for any non-negative target EP.
     */
    public static final ModConfigSpec.DoubleValue SOVEREIGN_REQUIRED_EP_MULTIPLIER;
    public static final ModConfigSpec.IntValue SOVEREIGN_LINGERING_SHADOW_LIFETIME_TICKS;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_NORMAL_LINGERING_SHADOW_CHANCE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_MASTERED_LINGERING_SHADOW_CHANCE;
    public static final ModConfigSpec.IntValue SOVEREIGN_MASTERED_STORAGE_SLOT_BONUS;

    /**
     * Per the descriptions, base upkeep scales with each deployed shadow's original EP: a 10,000
     * EP shadow costs 10,000 × 0.0005 = 5 Magicules per second before the EP-ratio term, 0.5 as an
     * exchange anchor (× 0.10) and 2.5 inside the Domain (× 0.50).
     */
    public static final ModConfigSpec.DoubleValue SOVEREIGN_BASE_UPKEEP_RATE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_EP_RATIO_UPKEEP_RATE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_EXCHANGE_ANCHOR_UPKEEP_MULTIPLIER;
    /**
     * The normal and mastered anchor caps are separate, independently ranged values with no check
     * between them, so nothing here keeps the mastered cap at or above the normal one.
     */
    public static final ModConfigSpec.IntValue SOVEREIGN_NORMAL_MAX_EXCHANGE_ANCHORS;
    public static final ModConfigSpec.IntValue SOVEREIGN_MASTERED_MAX_EXCHANGE_ANCHORS;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_EXCHANGE_ANCHOR_ACTIVATION_COST_FRACTION;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_EXCHANGE_COST_FRACTION;
    public static final ModConfigSpec.IntValue SOVEREIGN_EXCHANGE_PREPARATION_TICKS;
    public static final ModConfigSpec.IntValue SOVEREIGN_EXCHANGE_OUT_OF_COMBAT_TICKS;
    public static final ModConfigSpec.IntValue SOVEREIGN_DOMAIN_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue SOVEREIGN_DOMAIN_COOLDOWN_SECONDS;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_DOMAIN_UPKEEP_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_DOMAIN_SHADOW_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_DOMAIN_USER_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_PRESENCE_RANGE;
    public static final ModConfigSpec.DoubleValue SOVEREIGN_PRESENCE_MAXIMUM_TARGET_EP_RATIO;
    public static final ModConfigSpec.IntValue SOVEREIGN_PRESENCE_DURATION_TICKS;
    public static final ModConfigSpec.IntValue SOVEREIGN_PRESENCE_REAPPLICATION_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue SOVEREIGN_PRESENCE_WEAKNESS_AMPLIFIER;
    public static final ModConfigSpec.IntValue SOVEREIGN_PRESENCE_SLOWNESS_AMPLIFIER;

    /**
     * Vessel entries. Divergent Fist activation is an absolute Magicule amount, whereas the
     * per-impact cost and the mastered drain are fractions of maximum Magicules, so they scale
     * with the user's pool while activation does not.
     */
    public static final ModConfigSpec.DoubleValue VESSEL_DURABLE_ARMOR_BONUS;
    public static final ModConfigSpec.IntValue DIVERGENT_FIST_DURATION_TICKS;
    public static final ModConfigSpec.IntValue DIVERGENT_FIST_COOLDOWN_SECONDS;
    public static final ModConfigSpec.DoubleValue DIVERGENT_FIST_ACTIVATION_MAGICULE_COST;
    /**
     * Worked example: with 100,000 maximum Magicules, each valid delayed impact costs 100,000 ×
     * 0.005 = 500 before mastery, and the mastered drain takes 100,000 × 0.001 = 100 per second
     * instead.
     */
    public static final ModConfigSpec.DoubleValue DIVERGENT_FIST_IMPACT_COST_FRACTION;
    public static final ModConfigSpec.DoubleValue DIVERGENT_FIST_MASTERED_DRAIN_FRACTION;
    public static final ModConfigSpec.IntValue VESSEL_DELAYED_IMPACT_TICKS;
    public static final ModConfigSpec.IntValue VESSEL_MINIMUM_PROC_INTERVAL_TICKS;
    public static final ModConfigSpec.DoubleValue VESSEL_DIVERGENT_PHYSICAL_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue VESSEL_DIVERGENT_SPIRITUAL_MULTIPLIER;
    /**
     * Worked example by the descriptions: 20 qualifying physical damage becomes 20 × 0.25 = 5 SHP
     * damage before mastery and 20 × 0.35 = 7 after.
     */
    public static final ModConfigSpec.DoubleValue VESSEL_NORMAL_SPIRITUAL_DAMAGE_RATIO;
    public static final ModConfigSpec.DoubleValue VESSEL_MASTERED_SPIRITUAL_DAMAGE_RATIO;
    public static final ModConfigSpec.DoubleValue VESSEL_BLACK_FLASH_EXTRA_PHYSICAL_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue VESSEL_BLACK_FLASH_SPIRITUAL_MULTIPLIER;
    public static final ModConfigSpec.IntValue VESSEL_BLACK_FLASH_WINDOW_TICKS;
    public static final ModConfigSpec.IntValue VESSEL_BLACK_FLASH_SOUL_WOUND_TICKS;
    public static final ModConfigSpec.DoubleValue VESSEL_BLACK_FLASH_CHANCE_MULTIPLIER;

    /**
     * Relentless Pursuit and Soul Punch entries sit in the vessel section. The default stop
     * distance of 1.65 blocks lies well inside the 4-block maximum strike distance, though the two
     * ranges (0 to 32 and 0 to 64) are not checked against each other.
     */
    public static final ModConfigSpec.DoubleValue RELENTLESS_PURSUIT_TARGET_RANGE;
    public static final ModConfigSpec.DoubleValue RELENTLESS_PURSUIT_FORWARD_RANGE;
    public static final ModConfigSpec.DoubleValue RELENTLESS_PURSUIT_TARGET_STOP_DISTANCE;
    public static final ModConfigSpec.DoubleValue RELENTLESS_PURSUIT_MAXIMUM_STRIKE_DISTANCE;
    public static final ModConfigSpec.DoubleValue RELENTLESS_PURSUIT_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.IntValue RELENTLESS_PURSUIT_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue SOUL_PUNCH_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue SOUL_PUNCH_SOUL_WOUND_TICKS;
    public static final ModConfigSpec.DoubleValue SOUL_PUNCH_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SOUL_PUNCH_HORIZONTAL_KNOCKBACK;
    public static final ModConfigSpec.DoubleValue SOUL_PUNCH_VERTICAL_KNOCKBACK;

    /**
     * Defined inside the infinity and malevolent sections respectively, after the helper class has
     * added that section's balance entries; their descriptions add that the mobGriefing gamerule
     * must also be on.
     */
    public static final ModConfigSpec.BooleanValue INFINITY_PURPLE_BLOCK_DAMAGE;
    public static final ModConfigSpec.BooleanValue MALEVOLENT_FUGA_BLOCK_DAMAGE;

    /**
     * Boost entries. Most before-mastery and at-mastery pairs (cooldown, safe level, cost,
     * penetrate cost, transfer duration and cooldown) are stored as separate values, so a reader
     * chooses one by mastery state.
     */
    public static final ModConfigSpec.DoubleValue BOOST_REACQUISITION_MAGICULE_COST;
    public static final ModConfigSpec.BooleanValue BOOSTED_GEAR_RENDER_ENABLED;
    public static final ModConfigSpec.IntValue BOOST_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue BOOST_MASTERED_COOLDOWN_SECONDS;
    /**
     * Safe levels and the absolute cap each allow 1 to 100 on their own, and no entry here ties
     * them together, so a safe level above the absolute cap is accepted by the spec.
     */
    public static final ModConfigSpec.IntValue BOOST_SAFE_LEVEL;
    public static final ModConfigSpec.IntValue BOOST_MASTERED_SAFE_LEVEL;
    public static final ModConfigSpec.IntValue BOOST_ABSOLUTE_MAX_LEVEL;
    public static final ModConfigSpec.DoubleValue BOOST_DAMAGE_BONUS_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue BOOST_MAGICULE_COST;
    public static final ModConfigSpec.DoubleValue BOOST_MASTERED_MAGICULE_COST;
    public static final ModConfigSpec.DoubleValue BOOST_EXHAUSTION_PER_LEVEL;
    public static final ModConfigSpec.IntValue BOOST_MINIMUM_FOOD_LEVEL;
    public static final ModConfigSpec.DoubleValue BOOST_MASTERY_PER_LEVEL;
    /**
     * Worked example with defaults: at level 30 against safe level 7 there are 23 excess levels,
     * so health reduction would be 23 × 0.05 = 1.15 but the 0.90 cap holds it at 90%; the cap is
     * first reached at 18 excess levels (18 × 0.05 = 0.90).
     */
    public static final ModConfigSpec.DoubleValue BOOST_OVERBOOST_RECOIL_PERCENT_PER_EXCESS_LEVEL;
    public static final ModConfigSpec.DoubleValue BOOST_OVERBOOST_MAX_HEALTH_REDUCTION_PER_EXCESS_LEVEL;
    public static final ModConfigSpec.DoubleValue BOOST_OVERBOOST_MAX_HEALTH_REDUCTION_CAP;
    public static final ModConfigSpec.BooleanValue BOOST_TOGGLE_BYPASSES_ARMOR;
    public static final ModConfigSpec.BooleanValue BOOST_MASTERED_TOGGLE_BYPASSES_RESISTANCE;
    public static final ModConfigSpec.DoubleValue BOOST_PENETRATE_COST_PERCENT;
    public static final ModConfigSpec.DoubleValue BOOST_MASTERED_PENETRATE_COST_PERCENT;
    public static final ModConfigSpec.IntValue BOOST_TRANSFER_ATTACK_MINIMUM_LEVEL;
    public static final ModConfigSpec.IntValue BOOST_TRANSFER_ATTACK_DURATION_TICKS;
    /**
     * Worked example with defaults: each consumed level adds 5%, so 16 levels reach the 0.80 cap
     * (16 × 0.05 = 0.80) and further levels add nothing; the cap itself can never exceed 0.95.
     */
    public static final ModConfigSpec.DoubleValue BOOST_TRANSFER_ARMOR_REDUCTION_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue BOOST_TRANSFER_ARMOR_REDUCTION_CAP;
    public static final ModConfigSpec.IntValue BOOST_TRANSFER_ARMOR_DURATION_TICKS;
    public static final ModConfigSpec.IntValue BOOST_MASTERED_TRANSFER_ARMOR_DURATION_TICKS;
    public static final ModConfigSpec.IntValue BOOST_TRANSFER_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue BOOST_MASTERED_TRANSFER_COOLDOWN_SECONDS;
    public static final ModConfigSpec.DoubleValue BOOST_TRANSFER_MASTERY_POINTS;
    public static final ModConfigSpec.DoubleValue BOOST_DRAGON_SHOT_MAGICULE_COST_PERCENT;
    public static final ModConfigSpec.DoubleValue BOOST_DRAGON_SHOT_BASE_DAMAGE;
    public static final ModConfigSpec.DoubleValue BOOST_DRAGON_SHOT_RANGE;
    /**
     * Worked example with defaults: bonus radius grows 0.08 per transferred level and is held at
     * 1.5, which lies between level 18 (1.44) and level 19 (1.52), giving a largest beam radius of
     * 1.25 + 1.5 = 2.75 blocks.
     */
    public static final ModConfigSpec.DoubleValue BOOST_DRAGON_SHOT_BASE_RADIUS;
    public static final ModConfigSpec.DoubleValue BOOST_DRAGON_SHOT_RADIUS_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue BOOST_DRAGON_SHOT_MAXIMUM_BONUS_RADIUS;
    public static final ModConfigSpec.IntValue BOOST_DRAGON_SHOT_CHARGE_TICKS;
    public static final ModConfigSpec.IntValue BOOST_DRAGON_SHOT_COOLDOWN_SECONDS;
    public static final ModConfigSpec.BooleanValue BOOST_DRAGON_SHOT_BLOCK_DAMAGE;
    public static final ModConfigSpec.IntValue BOOST_DRAGON_SHOT_MAX_BLOCKS;
    public static final ModConfigSpec.DoubleValue BOOST_DRAGON_SHOT_MAX_BREAK_HARDNESS;
    public static final ModConfigSpec.DoubleValue BOOST_DRAGON_SHOT_MASTERY_POINTS;

    /**
     * Default for the allowed-skill entry, stored as one string joined with a comma and a space
     * rather than as a list value, so the config entry is a single line of text.
     */
    private static final String DEFAULT_ANTI_MAGIC_ALLOWED_SKILLS = String.join(", ",
        "tensura:self_regeneration",
        "tensura:ultraspeed_regeneration",
        "tensura:infinite_regeneration",
        "tensura:farsight",
        "tensura:magic_sense",
        "tensura:godwolf_sense",
        "tensura:danger_sense",
        "tensura:sense_heat_source",
        "tensura:sense_soundwave",
        "tensura:universal_perception",
        "tensura:all_seeing_eye",
        "tensura:heavenly_eye",
        "tensura:dragon_eye",
        "tensura:eye_of_truth",
        "tensura:analytical_appraisal",
        "tensura:thought_acceleration",
        "tensura:strength",
        "tensura:steel_strength",
        "tensura:strengthen_body");

    /**
     * A plain string entry holding the comma-separated IDs; the spec places no format rule on it,
     * so splitting and trimming of the IDs happen wherever it is read.
     */
    public static final ModConfigSpec.ConfigValue<String> ANTI_MAGIC_ALLOWED_SKILL_IDS;
    public static final ModConfigSpec.BooleanValue ANTI_MAGIC_ALLOW_ALL_UNIQUE_SKILLS;
    public static final ModConfigSpec.BooleanValue ANTI_MAGIC_ALLOW_ALL_ULTIMATE_SKILLS;
    /**
     * The lower bound of 1.0 means permitted skills can never cost less AMP than normal under Anti
     * Magic.
     */
    public static final ModConfigSpec.DoubleValue ANTI_MAGIC_ALLOWED_COST_MULTIPLIER;
    public static final ModConfigSpec.IntValue ANTI_MAGIC_DWELLER_KILL_REQUIREMENT;
    public static final ModConfigSpec.DoubleValue ANTI_MAGIC_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue ANTI_MAGIC_MASTERED_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue ANTI_MAGIC_KNOCKBACK_RESISTANCE;
    public static final ModConfigSpec.DoubleValue ANTI_MAGIC_MASTERED_KNOCKBACK_RESISTANCE;
    public static final ModConfigSpec.DoubleValue ANTI_MAGIC_NONMAGIC_DAMAGE_REDUCTION;
    public static final ModConfigSpec.DoubleValue ANTI_MAGIC_MASTERED_NONMAGIC_DAMAGE_REDUCTION;
    /**
     * Anti Magic active moves. Hurricane and Meteorite costs are fixed AMP amounts multiplied by
     * the Black Form active-cost multiplier while in Black Form: with defaults, 3,000 × 1.15 =
     * 3,450 AMP and 8,500 × 1.15 = 9,775 AMP.
     */
    public static final ModConfigSpec.DoubleValue BLACK_HURRICANE_AMP_COST;
    public static final ModConfigSpec.IntValue BLACK_HURRICANE_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue BLACK_HURRICANE_DURATION_TICKS;
    public static final ModConfigSpec.DoubleValue BLACK_METEORITE_AMP_COST;
    public static final ModConfigSpec.IntValue BLACK_METEORITE_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue BLACK_METEORITE_DURATION_TICKS;
    /**
     * Worked example by the descriptions: the base charge covers 10 ticks × 1.35 = 13.5 blocks; in
     * Black Form it lasts 15 ticks (+50%) at 1.35 × 1.25 = 1.6875 blocks per tick, about 25.3
     * blocks.
     */
    public static final ModConfigSpec.DoubleValue BLACK_METEORITE_SPEED;
    public static final ModConfigSpec.DoubleValue BLACK_METEORITE_TARGET_RANGE;
    public static final ModConfigSpec.DoubleValue BLACK_METEORITE_IMPACT_RADIUS;
    public static final ModConfigSpec.DoubleValue BLACK_METEORITE_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue BLACK_METEORITE_BLACK_FORM_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.IntValue MAGICAL_INTERFERENCE_DURATION_TICKS;
    public static final ModConfigSpec.IntValue BLACK_FORM_SWORD_INTERFERENCE_COOLDOWN_TICKS;
    /**
     * Read this through getBlackFormAmpDrainPerSecond() rather than directly, so that the value
     * remapping in that getter applies.
     */
    public static final ModConfigSpec.DoubleValue BLACK_FORM_AMP_DRAIN_PER_SECOND;
    public static final ModConfigSpec.DoubleValue BLACK_FORM_ACTIVE_COST_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue BLACK_FORM_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue BLACK_FORM_MOVEMENT_SPEED_BONUS;
    public static final ModConfigSpec.DoubleValue BLACK_FORM_SLAYER_REACH_BONUS;
    /**
     * Read this through getBlackFormSlayerPropulsionSpeed() rather than directly, so that the
     * value remapping in that getter applies.
     */
    public static final ModConfigSpec.DoubleValue BLACK_FORM_SLAYER_PROPULSION_SPEED;
    public static final ModConfigSpec.DoubleValue BLACK_FORM_SLAYER_PROPULSION_BOOST_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue BLACK_FORM_SLAYER_PROPULSION_BOOST_DRAIN_MULTIPLIER;
    /**
     * Four of these percent-cost entries and three of the tick cooldowns are defined without a
     * builder comment, so they appear with no description in the generated config.
     */
    public static final ModConfigSpec.DoubleValue BLACK_FORM_NULLIFICATION_COST_PERCENT;
    public static final ModConfigSpec.DoubleValue BLACK_DIVIDER_COST_PERCENT;
    public static final ModConfigSpec.DoubleValue BLACK_DIVIDER_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.IntValue BLACK_DIVIDER_COOLDOWN_TICKS;
    public static final ModConfigSpec.DoubleValue DEMON_DWELLER_EMPTY_SLASH_COST_PERCENT;
    public static final ModConfigSpec.DoubleValue DEMON_DWELLER_EMPTY_SLASH_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue DEMON_DWELLER_CHARGE_DAMAGE_RATIO;
    public static final ModConfigSpec.DoubleValue DEMON_DWELLER_MAX_CHARGE_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.IntValue DEMON_DWELLER_COOLDOWN_TICKS;
    public static final ModConfigSpec.DoubleValue DEMON_DESTROYER_COST_PERCENT;
    public static final ModConfigSpec.IntValue DEMON_DESTROYER_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue DEMON_DESTROYER_ANTI_SKILL_DURATION_TICKS;
    public static final ModConfigSpec.IntValue DEMON_DESTROYER_ANTI_SKILL_COOLDOWN_TICKS;
    public static final ModConfigSpec.DoubleValue DEMON_DESTROYER_MAGICULE_SEAL_FRACTION;
    public static final ModConfigSpec.DoubleValue DEMON_SWORD_MAX_MASTERY_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue DEMON_SLAYER_MAX_KILL_DAMAGE_BONUS;
    /**
     * Per the descriptions, scaling counts tenfold EP steps above the start value: with defaults,
     * 10,000 EP is one decade above the 1,000 reference (about +20%), and the +100% cap is reached
     * after five decades, at 100,000,000 EP.
     */
    public static final ModConfigSpec.DoubleValue DEMON_SWORD_EP_SCALING_START;
    public static final ModConfigSpec.DoubleValue DEMON_SWORD_EP_BONUS_PER_DECADE;
    public static final ModConfigSpec.DoubleValue DEMON_SWORD_MAX_EP_DAMAGE_BONUS;
    public static final ModConfigSpec.DoubleValue DEMON_SWORD_RECALL_RANGE;

    /**
     * Shared by every skill section so each gets the same key name, description and default of
     * true; the name parameter only feeds the description text, and the key lands under whatever
     * section is open on the builder when this is called.
     */
    private static ModConfigSpec.BooleanValue enabled(ModConfigSpec.Builder builder, String name) {
        return builder.comment(
                "Allows " + name + " to enter acquisition pools and be used.",
                "Disabled uniques are removed from both reincarnation pools at server start.",
                "Default: true")
                .define("enabled", true);
    }

    static {
        // The single builder for the whole spec; every push below must be matched by a pop before
        // build(), otherwise later sections would nest inside the unclosed one.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Every define until the matching pop gets the calamity section path, which is why plain
        // keys such as enabled can repeat across sections.
        b.push("calamity");
        CALAMITY_ENABLED = enabled(b, "Calamity");
        // The lower bound of 0.0 lets natural Pressure gain be switched off entirely, while the
        // description keeps restored Condensed Pressure unaffected by the multiplier.
        CALAMITY_PRESSURE_GAIN_MULTIPLIER = b.comment("Multiplier applied to natural Pressure generation from all sources.",
                "Stored Condensed Pressure restoration is not multiplied. Default: 1.0")
                .defineInRange("pressure_gain_multiplier", 1.0, 0.0, 100.0);
        // Worked example with defaults: after 10 seconds out of combat, decay at 1.0 per second
        // empties 60 Pressure in a further 60 seconds.
        CALAMITY_PRESSURE_DECAY_DELAY_TICKS = b.comment("Delay out of combat before Pressure decays. Default: 200 ticks (10 seconds)")
                .defineInRange("pressure_decay_delay_ticks", 200, 0, Integer.MAX_VALUE);
        CALAMITY_PRESSURE_DECAY_PER_SECOND = b.comment("Pressure removed per second after the decay delay. Default: 1.0")
                .defineInRange("pressure_decay_per_second", 1.0, 0.0, 100.0);
        CALAMITY_AGITATION_DAMAGE_BONUS = b.comment("Outgoing damage bonus during Agitation. 0.05 means +5%.")
                .defineInRange("agitation_damage_bonus", 0.05, 0.0, 10.0);
        CALAMITY_DISTORTION_DAMAGE_BONUS = b.comment("Outgoing damage bonus during Distortion. 0.15 means +15%.")
                .defineInRange("distortion_damage_bonus", 0.15, 0.0, 10.0);
        CALAMITY_OVERLOAD_DAMAGE_BONUS = b.comment("Outgoing damage bonus during Overload. 0.30 means +30%.")
                .defineInRange("overload_damage_bonus", 0.30, 0.0, 10.0);
        CALAMITY_CRITICAL_MASS_DAMAGE_BONUS = b.comment("Outgoing damage bonus during Critical Mass before Critical Stress. 0.40 means +40%.")
                .defineInRange("critical_mass_damage_bonus", 0.40, 0.0, 10.0);
        CALAMITY_OVERLOAD_DAMAGE_REDUCTION = b.comment("Incoming damage reduction during Overload. 0.15 means 15%.")
                .defineInRange("overload_damage_reduction", 0.15, 0.0, 1.0);
        CALAMITY_CRITICAL_MASS_DAMAGE_REDUCTION = b.comment("Incoming damage reduction during Critical Mass. 0.20 means 20%.")
                .defineInRange("critical_mass_damage_reduction", 0.20, 0.0, 1.0);
        CALAMITOUS_BLOW_QUICK_PRESSURE_COST = b.comment("Pressure consumed by a quick Calamitous Blow. Default: 5")
                .defineInRange("calamitous_blow_quick_pressure_cost", 5.0, 0.0, 100.0);
        CALAMITOUS_BLOW_HEAVY_PRESSURE_COST = b.comment("Pressure consumed by a heavy Calamitous Blow. Default: 35")
                .defineInRange("calamitous_blow_heavy_pressure_cost", 35.0, 0.0, 100.0);
        CALAMITOUS_BLOW_MAXIMUM_PRESSURE_COST = b.comment("Pressure consumed by a maximum Calamitous Blow. Default: 60")
                .defineInRange("calamitous_blow_maximum_pressure_cost", 60.0, 0.0, 100.0);
        CALAMITOUS_BLOW_QUICK_DAMAGE_MULTIPLIER = b.comment("Quick Calamitous Blow Attack Damage multiplier. Default: 1.25")
                .defineInRange("calamitous_blow_quick_damage_multiplier", 1.25, 0.0, 100.0);
        CALAMITOUS_BLOW_HEAVY_DAMAGE_MULTIPLIER = b.comment("Heavy Calamitous Blow Attack Damage multiplier. Default: 2.0")
                .defineInRange("calamitous_blow_heavy_damage_multiplier", 2.0, 0.0, 100.0);
        CALAMITOUS_BLOW_MAXIMUM_DAMAGE_MULTIPLIER = b.comment("Maximum Calamitous Blow Attack Damage multiplier. Default: 3.0")
                .defineInRange("calamitous_blow_maximum_damage_multiplier", 3.0, 0.0, 100.0);
        CALAMITOUS_BLOW_QUICK_RANGE = b.comment("Quick Calamitous Blow range in blocks. Default: 5")
                .defineInRange("calamitous_blow_quick_range", 5.0, 0.0, 256.0);
        CALAMITOUS_BLOW_HEAVY_RANGE = b.comment("Heavy Calamitous Blow range in blocks. Default: 8")
                .defineInRange("calamitous_blow_heavy_range", 8.0, 0.0, 256.0);
        CALAMITOUS_BLOW_MAXIMUM_RANGE = b.comment("Maximum Calamitous Blow range in blocks. Default: 12")
                .defineInRange("calamitous_blow_maximum_range", 12.0, 0.0, 256.0);
        // Worked example with defaults, ignoring Pressure gained meanwhile: activating at exactly
        // 80 Pressure, 75 seconds of 1.0 drain leave 5, which the escalated 2.0 drain removes in
        // another 2.5 seconds.
        DISASTER_MANIFESTED_MINIMUM_PRESSURE = b.comment("Minimum Pressure required to activate Disaster Manifested. Default: 80")
                .defineInRange("disaster_manifested_minimum_pressure", 80.0, 0.0, 100.0);
        DISASTER_MANIFESTED_DAMAGE_MULTIPLIER = b.comment("Calamity attack multiplier while Disaster Manifested is active. Default: 1.25")
                .defineInRange("disaster_manifested_damage_multiplier", 1.25, 0.0, 100.0);
        DISASTER_MANIFESTED_RANGE_MULTIPLIER = b.comment("Calamity attack-range multiplier while Disaster Manifested is active. Default: 1.5")
                .defineInRange("disaster_manifested_range_multiplier", 1.5, 0.0, 100.0);
        DISASTER_MANIFESTED_DAMAGE_REDUCTION = b.comment("Incoming damage reduction during Disaster Manifested. 0.25 means 25%.")
                .defineInRange("disaster_manifested_damage_reduction", 0.25, 0.0, 1.0);
        DISASTER_MANIFESTED_COOLDOWN_SECONDS = b.comment("Cooldown applied after Disaster Manifested ends. Default: 300 seconds")
                .defineInRange("disaster_manifested_cooldown_seconds", 300, 0, Integer.MAX_VALUE);
        DISASTER_MANIFESTED_ESCALATION_TICKS = b.comment("Time before Disaster Manifested switches to its escalated drain. Default: 1500 ticks (75 seconds)")
                .defineInRange("disaster_manifested_escalation_ticks", 1500, 0, Integer.MAX_VALUE);
        DISASTER_MANIFESTED_NORMAL_DRAIN_PER_SECOND = b.comment("Pressure drained per second before escalation. Default: 1.0")
                .defineInRange("disaster_manifested_normal_drain_per_second", 1.0, 0.0, 100.0);
        DISASTER_MANIFESTED_ESCALATED_DRAIN_PER_SECOND = b.comment("Pressure drained per second after escalation. Default: 2.0")
                .defineInRange("disaster_manifested_escalated_drain_per_second", 2.0, 0.0, 100.0);
        // The default of 100 is also the top of the allowed range, so this requirement can be
        // lowered but never raised above its default.
        STRESSFUL_STORAGE_REQUIRED_PRESSURE = b.comment("Pressure consumed to create one Condensed Pressure. Default: 100")
                .defineInRange("stressful_storage_required_pressure", 100.0, 0.0, 100.0);
        STRESSFUL_STORAGE_MAX_CONDENSED_PRESSURE = b.comment("Maximum Condensed Pressure items one player may own. Default: 5")
                .defineInRange("stressful_storage_max_condensed_pressure", 5, 0, 1000);
        // Closes the calamity section so the next push starts at the top level rather than nested
        // beneath it.
        b.pop();

        b.push("sovereign");
        SOVEREIGN_ENABLED = enabled(b, "Sovereign");
        SOVEREIGN_ARISE_RANGE = b.comment("Range used to find the nearest Lingering Shadow. Default: 8 blocks")
                .defineInRange("arise_range", 8.0, 0.0, 256.0);
        // The minimum of 1 guarantees each Lingering Shadow allows at least one extraction
        // attempt.
        SOVEREIGN_ARISE_MAX_ATTEMPTS = b.comment("Maximum extraction attempts permitted for one Lingering Shadow. Default: 3")
                .defineInRange("arise_max_attempts", 3, 1, 1000);
        SOVEREIGN_ARISE_COOLDOWN_SECONDS = b.comment("Arise cooldown after a legitimate extraction roll. Default: 2 seconds")
                .defineInRange("arise_cooldown_seconds", 2, 0, Integer.MAX_VALUE);
        SOVEREIGN_NORMAL_SOLDIER_ARISE_CHANCE = b.comment("Unmastered extraction chance when target EP is at most 10% of Sovereign EP. 0.50 means 50%.")
                .defineInRange("normal_soldier_arise_chance", 0.50, 0.0, 1.0);
        SOVEREIGN_NORMAL_MID_ARISE_CHANCE = b.comment("Unmastered extraction chance when target EP is at most 25% of Sovereign EP. 0.15 means 15%.")
                .defineInRange("normal_mid_arise_chance", 0.15, 0.0, 1.0);
        SOVEREIGN_NORMAL_HIGH_ARISE_CHANCE = b.comment("Unmastered extraction chance for stronger eligible targets. 0.01 means 1%.")
                .defineInRange("normal_high_arise_chance", 0.01, 0.0, 1.0);
        SOVEREIGN_MASTERED_SOLDIER_ARISE_CHANCE = b.comment("Mastered extraction chance when target EP is at most 10% of Sovereign EP. 0.65 means 65%.")
                .defineInRange("mastered_soldier_arise_chance", 0.65, 0.0, 1.0);
        SOVEREIGN_MASTERED_MID_ARISE_CHANCE = b.comment("Mastered extraction chance when target EP is at most 25% of Sovereign EP. 0.25 means 25%.")
                .defineInRange("mastered_mid_arise_chance", 0.25, 0.0, 1.0);
        SOVEREIGN_MASTERED_HIGH_ARISE_CHANCE = b.comment("Mastered extraction chance for stronger eligible targets. 0.03 means 3%.")
                .defineInRange("mastered_high_arise_chance", 0.03, 0.0, 1.0);
        SOVEREIGN_REQUIRED_EP_MULTIPLIER = b.comment("Sovereign EP must be at least this multiple of target EP for Lingering Shadow and Arise checks. Default: 2.0")
                .defineInRange("required_ep_multiplier", 2.0, 0.0, 1000.0);
        // A minimum of 1 tick rules out a zero lifetime, so a spawned Lingering Shadow always
        // exists for at least one tick.
        SOVEREIGN_LINGERING_SHADOW_LIFETIME_TICKS = b.comment("Time a Lingering Shadow remains available. Default: 400 ticks (20 seconds)")
                .defineInRange("lingering_shadow_lifetime_ticks", 400, 1, Integer.MAX_VALUE);
        SOVEREIGN_NORMAL_LINGERING_SHADOW_CHANCE = b.comment("Unmastered chance for an eligible kill to leave a Lingering Shadow. Default: 0.05 (5%)")
                .defineInRange("normal_lingering_shadow_chance", 0.05, 0.0, 1.0);
        // The default is written as the double nearest to one fifteenth, matching the description.
        SOVEREIGN_MASTERED_LINGERING_SHADOW_CHANCE = b.comment("Mastered chance for an eligible kill to leave a Lingering Shadow. Default: 0.0666667 (about 1 in 15)")
                .defineInRange("mastered_lingering_shadow_chance", 0.06666666666666667, 0.0, 1.0);
        SOVEREIGN_MASTERED_STORAGE_SLOT_BONUS = b.comment("Extra Shadow Storage slots granted after mastery. Default: 20")
                .defineInRange("mastered_storage_slot_bonus", 20, 0, 100000);
        SOVEREIGN_BASE_UPKEEP_RATE = b.comment("Base per-second Magicule upkeep rate multiplied by each deployed Shadow's original EP. Default: 0.0005")
                .defineInRange("base_upkeep_rate", 0.0005, 0.0, 1.0);
        SOVEREIGN_EP_RATIO_UPKEEP_RATE = b.comment("Additional upkeep scaling from Shadow EP divided by Sovereign EP. Default: 0.003")
                .defineInRange("ep_ratio_upkeep_rate", 0.003, 0.0, 100.0);
        SOVEREIGN_EXCHANGE_ANCHOR_UPKEEP_MULTIPLIER = b.comment("Upkeep multiplier for Shadow Exchange anchors. 0.10 means 10% of normal deployment upkeep.")
                .defineInRange("exchange_anchor_upkeep_multiplier", 0.10, 0.0, 100.0);
        SOVEREIGN_NORMAL_MAX_EXCHANGE_ANCHORS = b.comment("Maximum active Shadow Exchange anchors before mastery. Default: 3")
                .defineInRange("normal_max_exchange_anchors", 3, 0, 100000);
        SOVEREIGN_MASTERED_MAX_EXCHANGE_ANCHORS = b.comment("Maximum active Shadow Exchange anchors after mastery. Default: 5")
                .defineInRange("mastered_max_exchange_anchors", 5, 0, 100000);
        SOVEREIGN_EXCHANGE_ANCHOR_ACTIVATION_COST_FRACTION = b.comment("Maximum Magicule fraction spent to create an Exchange anchor. 0.20 means 20%.")
                .defineInRange("exchange_anchor_activation_cost_fraction", 0.20, 0.0, 1.0);
        SOVEREIGN_EXCHANGE_COST_FRACTION = b.comment("Maximum Magicule fraction spent by a successful Shadow Exchange teleport. 0.20 means 20%.")
                .defineInRange("exchange_cost_fraction", 0.20, 0.0, 1.0);
        SOVEREIGN_EXCHANGE_PREPARATION_TICKS = b.comment("Damage-free preparation time required before executing Shadow Exchange. Default: 200 ticks (10 seconds)")
                .defineInRange("exchange_preparation_ticks", 200, 0, Integer.MAX_VALUE);
        SOVEREIGN_EXCHANGE_OUT_OF_COMBAT_TICKS = b.comment("Time without dealing or receiving damage required before anchor placement. Default: 200 ticks (10 seconds)")
                .defineInRange("exchange_out_of_combat_ticks", 200, 0, Integer.MAX_VALUE);
        // The minimum of 1 second prevents a zero-length Domain, while its cooldown below may be
        // 0.
        SOVEREIGN_DOMAIN_DURATION_SECONDS = b.comment("Sovereign's Domain active duration. Default: 90 seconds")
                .defineInRange("domain_duration_seconds", 90, 1, Integer.MAX_VALUE);
        SOVEREIGN_DOMAIN_COOLDOWN_SECONDS = b.comment("Cooldown that begins after Sovereign's Domain ends. Default: 360 seconds")
                .defineInRange("domain_cooldown_seconds", 360, 0, Integer.MAX_VALUE);
        SOVEREIGN_DOMAIN_UPKEEP_MULTIPLIER = b.comment("Shadow upkeep multiplier during Sovereign's Domain. 0.50 means half upkeep.")
                .defineInRange("domain_upkeep_multiplier", 0.50, 0.0, 100.0);
        SOVEREIGN_DOMAIN_SHADOW_DAMAGE_MULTIPLIER = b.comment("Shadow outgoing-damage multiplier during Sovereign's Domain. Default: 1.5")
                .defineInRange("domain_shadow_damage_multiplier", 1.5, 0.0, 100.0);
        SOVEREIGN_DOMAIN_USER_DAMAGE_MULTIPLIER = b.comment("Sovereign outgoing-damage multiplier during Sovereign's Domain. Default: 2.0")
                .defineInRange("domain_user_damage_multiplier", 2.0, 0.0, 100.0);
        SOVEREIGN_PRESENCE_RANGE = b.comment("Monarch's Presence radius. Default: 12 blocks")
                .defineInRange("presence_range", 12.0, 0.0, 256.0);
        // Worked example with the default 0.05: against a Sovereign with 20,000 EP, only targets
        // of 1,000 EP or less fall within the ratio.
        SOVEREIGN_PRESENCE_MAXIMUM_TARGET_EP_RATIO = b.comment("Maximum target EP as a fraction of Sovereign EP. 0.05 means 5%.")
                .defineInRange("presence_maximum_target_ep_ratio", 0.05, 0.0, 1.0);
        SOVEREIGN_PRESENCE_DURATION_TICKS = b.comment("Weakness and Slowness duration from Monarch's Presence. Default: 120 ticks (6 seconds)")
                .defineInRange("presence_duration_ticks", 120, 1, Integer.MAX_VALUE);
        SOVEREIGN_PRESENCE_REAPPLICATION_COOLDOWN_TICKS = b.comment("Per-target Monarch's Presence cooldown. Default: 300 ticks (15 seconds)")
                .defineInRange("presence_reapplication_cooldown_ticks", 300, 0, Integer.MAX_VALUE);
        SOVEREIGN_PRESENCE_WEAKNESS_AMPLIFIER = b.comment("Weakness amplifier used by Monarch's Presence. Minecraft amplifier 1 displays as level II.")
                .defineInRange("presence_weakness_amplifier", 1, 0, 255);
        SOVEREIGN_PRESENCE_SLOWNESS_AMPLIFIER = b.comment("Slowness amplifier used by Monarch's Presence. Minecraft amplifier 1 displays as level II.")
                .defineInRange("presence_slowness_amplifier", 1, 0, 255);
        b.pop();

        // Vessel section: Divergent Fist, Black Flash, Relentless Pursuit and Soul Punch entries
        // are all defined under this one path.
        b.push("vessel");
        VESSEL_ENABLED = enabled(b, "Vessel");
        VESSEL_DURABLE_ARMOR_BONUS = b.comment("Permanent Armor points granted by Durable Vessel. Default: 10")
                .defineInRange("durable_vessel_armor_bonus", 10.0, 0.0, 100000.0);
        // Duration has a minimum of 1 tick, while the cooldown below may be 0.
        DIVERGENT_FIST_DURATION_TICKS = b.comment("Unmastered Divergent Fist duration. Default: 3600 ticks (3 minutes)")
                .defineInRange("divergent_fist_duration_ticks", 3600, 1, Integer.MAX_VALUE);
        DIVERGENT_FIST_COOLDOWN_SECONDS = b.comment("Divergent Fist cooldown after it ends. Default: 60 seconds")
                .defineInRange("divergent_fist_cooldown_seconds", 60, 0, Integer.MAX_VALUE);
        DIVERGENT_FIST_ACTIVATION_MAGICULE_COST = b.comment("Absolute Magicule cost to activate Divergent Fist. Default: 4000")
                .defineInRange("divergent_fist_activation_magicule_cost", 4_000.0, 0.0, Double.MAX_VALUE);
        DIVERGENT_FIST_IMPACT_COST_FRACTION = b.comment("Unmastered maximum-Magicule cost per valid delayed impact. 0.005 means 0.5%.")
                .defineInRange("divergent_fist_impact_cost_fraction", 0.005, 0.0, 1.0);
        DIVERGENT_FIST_MASTERED_DRAIN_FRACTION = b.comment("Mastered maximum-Magicule drain per second while active. 0.001 means 0.1%.")
                .defineInRange("divergent_fist_mastered_drain_fraction", 0.001, 0.0, 1.0);
        // Both proc timings are limited to 0 to 200 ticks; with defaults the 8-tick impact delay
        // is shorter than the 10-tick minimum interval between procs.
        VESSEL_DELAYED_IMPACT_TICKS = b.comment("Delay between the original punch and Divergent Fist's second impact. Default: 8 ticks")
                .defineInRange("divergent_fist_delayed_impact_ticks", 8, 0, 200);
        VESSEL_MINIMUM_PROC_INTERVAL_TICKS = b.comment("Minimum interval between Divergent Fist/Black Flash procs. Default: 10 ticks")
                .defineInRange("divergent_fist_minimum_proc_interval_ticks", 10, 0, 200);
        VESSEL_DIVERGENT_PHYSICAL_MULTIPLIER = b.comment("Physical part of the delayed Divergent Fist impact relative to the original hit. Default: 0.50")
                .defineInRange("divergent_fist_physical_multiplier", 0.50, 0.0, 100.0);
        VESSEL_DIVERGENT_SPIRITUAL_MULTIPLIER = b.comment("Spiritual part of the delayed Divergent Fist impact. Default: 1.0")
                .defineInRange("divergent_fist_spiritual_multiplier", 1.0, 0.0, 100.0);
        VESSEL_NORMAL_SPIRITUAL_DAMAGE_RATIO = b.comment("Unmastered SHP damage derived from qualifying physical damage. Default: 0.25")
                .defineInRange("normal_spiritual_damage_ratio", 0.25, 0.0, 100.0);
        VESSEL_MASTERED_SPIRITUAL_DAMAGE_RATIO = b.comment("Mastered SHP damage derived from qualifying physical damage. Default: 0.35")
                .defineInRange("mastered_spiritual_damage_ratio", 0.35, 0.0, 100.0);
        VESSEL_BLACK_FLASH_EXTRA_PHYSICAL_MULTIPLIER = b.comment("Additional physical multiplier applied by Black Flash. Default: 2.5")
                .defineInRange("black_flash_extra_physical_multiplier", 2.5, 0.0, 100.0);
        VESSEL_BLACK_FLASH_SPIRITUAL_MULTIPLIER = b.comment("Black Flash spiritual-damage multiplier. Default: 3.5")
                .defineInRange("black_flash_spiritual_multiplier", 3.5, 0.0, 100.0);
        // A minimum of 1 tick keeps the consecutive-flash window from being empty.
        VESSEL_BLACK_FLASH_WINDOW_TICKS = b.comment("Time in which consecutive Black Flashes advance the chance tier. Default: 300 ticks (15 seconds)")
                .defineInRange("black_flash_window_ticks", 300, 1, Integer.MAX_VALUE);
        VESSEL_BLACK_FLASH_SOUL_WOUND_TICKS = b.comment("Soul Wound duration applied by Black Flash. Default: 100 ticks (5 seconds)")
                .defineInRange("black_flash_soul_wound_ticks", 100, 1, Integer.MAX_VALUE);
        // Per its description this scales every chance tier, so 0.0 sets all Black Flash chances
        // to zero and values above 1.0 raise them.
        VESSEL_BLACK_FLASH_CHANCE_MULTIPLIER = b.comment("Multiplier applied to every normal and mastered Black Flash chance tier. Default: 1.0")
                .defineInRange("black_flash_chance_multiplier", 1.0, 0.0, 100.0);
        RELENTLESS_PURSUIT_TARGET_RANGE = b.comment("Maximum targeted Relentless Pursuit range. Default: 25 blocks")
                .defineInRange("relentless_pursuit_target_range", 25.0, 0.0, 256.0);
        RELENTLESS_PURSUIT_FORWARD_RANGE = b.comment("Maximum untargeted forward Relentless Pursuit range. Default: 30 blocks")
                .defineInRange("relentless_pursuit_forward_range", 30.0, 0.0, 256.0);
        RELENTLESS_PURSUIT_TARGET_STOP_DISTANCE = b.comment("Distance Relentless Pursuit attempts to stop from its target. Default: 1.65 blocks")
                .defineInRange("relentless_pursuit_target_stop_distance", 1.65, 0.0, 32.0);
        RELENTLESS_PURSUIT_MAXIMUM_STRIKE_DISTANCE = b.comment("Maximum distance for the targeted Pursuit strike. Default: 4 blocks")
                .defineInRange("relentless_pursuit_maximum_strike_distance", 4.0, 0.0, 64.0);
        RELENTLESS_PURSUIT_DAMAGE_MULTIPLIER = b.comment("Targeted Relentless Pursuit melee-damage multiplier. Default: 3.0")
                .defineInRange("relentless_pursuit_damage_multiplier", 3.0, 0.0, 100.0);
        RELENTLESS_PURSUIT_COOLDOWN_SECONDS = b.comment("Relentless Pursuit cooldown. Default: 120 seconds")
                .defineInRange("relentless_pursuit_cooldown_seconds", 120, 0, Integer.MAX_VALUE);
        SOUL_PUNCH_COOLDOWN_SECONDS = b.comment("Soul Punch cooldown. Default: 60 seconds")
                .defineInRange("soul_punch_cooldown_seconds", 60, 0, Integer.MAX_VALUE);
        SOUL_PUNCH_SOUL_WOUND_TICKS = b.comment("Soul Wound duration applied by Soul Punch. Default: 200 ticks (10 seconds)")
                .defineInRange("soul_punch_soul_wound_ticks", 200, 1, Integer.MAX_VALUE);
        SOUL_PUNCH_DAMAGE_MULTIPLIER = b.comment("Soul Punch physical Attack Damage multiplier. Default: 2.0")
                .defineInRange("soul_punch_damage_multiplier", 2.0, 0.0, 100.0);
        SOUL_PUNCH_HORIZONTAL_KNOCKBACK = b.comment("Horizontal knockback strength from Soul Punch. Default: 1.65")
                .defineInRange("soul_punch_horizontal_knockback", 1.65, 0.0, 100.0);
        SOUL_PUNCH_VERTICAL_KNOCKBACK = b.comment("Vertical knockback strength from Soul Punch. Default: 0.42")
                .defineInRange("soul_punch_vertical_knockback", 0.42, 0.0, 100.0);
        b.pop();

        // Sections from here to tempter open the section, add its enable switch, then hand the
        // same builder to a helper class so the helper's entries are defined under this section
        // path.
        b.push("shield_hero");
        SHIELD_HERO_ENABLED = enabled(b, "Shield Hero");
        // The pop that follows closes exactly one level, so the helper must return with the
        // builder at the same nesting depth it received.
        UniqueSkillBalanceConfig.defineShieldHero(b);
        b.pop();

        b.push("symbol_of_peace");
        SYMBOL_OF_PEACE_ENABLED = enabled(b, "Symbol of Peace");
        UniqueSkillBalanceConfig.defineSymbolOfPeace(b);
        b.pop();

        b.push("black_swordsman");
        BLACK_SWORDSMAN_ENABLED = enabled(b, "Black Swordsman");
        UniqueSkillBalanceConfig.defineBlackSwordsman(b);
        b.pop();

        b.push("nindo");
        NINDO_ENABLED = enabled(b, "Nindo");
        UniqueSkillBalanceConfig.defineNindo(b);
        b.pop();

        b.push("infinity");
        INFINITY_ENABLED = enabled(b, "Infinity");
        UniqueSkillBalanceConfig.defineInfinity(b);
        // Defined after the helper call, so in the generated file this switch follows the helper's
        // infinity entries within the same section.
        INFINITY_PURPLE_BLOCK_DAMAGE = b.comment("Allows Hollow Technique: Purple to destroy blocks.",
                "The mobGriefing gamerule must also be enabled.", "Default: true")
                .define("purple_block_damage", true);
        b.pop();

        b.push("malevolent");
        MALEVOLENT_ENABLED = enabled(b, "Malevolent");
        UniqueSkillBalanceConfig.defineMalevolent(b);
        // Same pattern as the Purple switch: defined after the helper's entries, inside the
        // malevolent section.
        MALEVOLENT_FUGA_BLOCK_DAMAGE = b.comment("Allows Fuga's detonation to destroy blocks.",
                "The mobGriefing gamerule must also be enabled.", "Default: true")
                .define("fuga_block_damage", true);
        b.pop();

        b.push("witch_knight");
        WITCH_KNIGHT_ENABLED = enabled(b, "Witch Knight");
        UniqueSkillBalanceConfig.defineWitchKnight(b);
        b.pop();

        b.push("tempter");
        TEMPTER_ENABLED = enabled(b, "Tempter");
        // Uses TempterConfig rather than UniqueSkillBalanceConfig, but the same rule holds: it
        // receives the builder with the tempter section open.
        TempterConfig.define(b);
        b.pop();

        // Boost section: all Boost, Penetrate, Transfer and Dragon Shot entries are defined under
        // this one path.
        b.push("boost");
        BOOST_ENABLED = enabled(b, "Boost");
        // Double.MAX_VALUE as the upper bound leaves the cost effectively unbounded; only negative
        // values fall outside the range.
        BOOST_REACQUISITION_MAGICULE_COST = b.comment("Magicules required to reacquire Boost. Default: 500000")
                .defineInRange("reacquisition_magicule_cost", 500_000.0, 0.0, Double.MAX_VALUE);
        BOOSTED_GEAR_RENDER_ENABLED = b.comment("Renders the permanent Boosted Gear model on its owner's left arm. Default: true")
                .define("boosted_gear_render_enabled", true);
        BOOST_COOLDOWN_SECONDS = b.comment("Cooldown after gaining one Boost level before mastery. Default: 10 seconds")
                .defineInRange("boost_cooldown_seconds", 10, 0, Integer.MAX_VALUE);
        BOOST_MASTERED_COOLDOWN_SECONDS = b.comment("Cooldown after gaining one Boost level at mastery. Default: 8 seconds")
                .defineInRange("mastered_boost_cooldown_seconds", 8, 0, Integer.MAX_VALUE);
        // Overboost penalties are measured from whichever safe level applies, so raising these
        // values postpones them without changing the absolute cap.
        BOOST_SAFE_LEVEL = b.comment("Highest Boost level that is safe before mastery. Default: 7")
                .defineInRange("safe_level", 7, 1, 100);
        BOOST_MASTERED_SAFE_LEVEL = b.comment("Highest Boost level that is safe at mastery. Default: 10")
                .defineInRange("mastered_safe_level", 10, 1, 100);
        // All three level entries allow 1 to 100, so the absolute cap can never go above 100.
        BOOST_ABSOLUTE_MAX_LEVEL = b.comment("Emergency hard cap for Boost levels. Overboost penalties begin at the safe limit. Default: 30")
                .defineInRange("absolute_max_level", 30, 1, 100);
        BOOST_DAMAGE_BONUS_PER_LEVEL = b.comment("Additive outgoing damage bonus per Boost level. 0.20 means +20%. Default: 0.20")
                .defineInRange("damage_bonus_per_level", 0.20, 0.0, 10.0);
        BOOST_MAGICULE_COST = b.comment("Flat Magicule cost for each Boost before mastery. Default: 3000")
                .defineInRange("magicule_cost", 3_000.0, 0.0, Double.MAX_VALUE);
        BOOST_MASTERED_MAGICULE_COST = b.comment("Flat Magicule cost for each Boost at mastery. Default: 2000")
                .defineInRange("mastered_magicule_cost", 2_000.0, 0.0, Double.MAX_VALUE);
        BOOST_EXHAUSTION_PER_LEVEL = b.comment("Food exhaustion added for every successful Boost. Default: 2.0")
                .defineInRange("exhaustion_per_level", 2.0, 0.0, 1_000.0);
        // The 0 to 20 range matches the vanilla food bar maximum of 20; setting 0 makes the
        // requirement always pass, since a food level is never negative.
        BOOST_MINIMUM_FOOD_LEVEL = b.comment("Minimum food level required to gain another Boost stage. Default: 6")
                .defineInRange("minimum_food_level", 6, 0, 20);
        BOOST_MASTERY_PER_LEVEL = b.comment("Mastery awarded for each successful Boost. Default: 1.0")
                .defineInRange("mastery_per_level", 1.0, 0.0, 1_000.0);
        BOOST_OVERBOOST_RECOIL_PERCENT_PER_EXCESS_LEVEL = b.comment("Nonlethal max-health recoil per level above the safe limit. Default: 0.025")
                .defineInRange("overboost_recoil_percent_per_excess_level", 0.025, 0.0, 1.0);
        BOOST_OVERBOOST_MAX_HEALTH_REDUCTION_PER_EXCESS_LEVEL = b.comment("Temporary maximum-health reduction per level above the safe limit. Default: 0.05")
                .defineInRange("overboost_max_health_reduction_per_excess_level", 0.05, 0.0, 1.0);
        // The upper bound of 0.99 keeps the configured cap below a full 100% loss of maximum
        // health.
        BOOST_OVERBOOST_MAX_HEALTH_REDUCTION_CAP = b.comment("Maximum total health reduction caused by Overboost. Default: 0.90")
                .defineInRange("overboost_max_health_reduction_cap", 0.90, 0.0, 0.99);
        BOOST_TOGGLE_BYPASSES_ARMOR = b.comment("Makes valid direct attacks bypass armor while Penetrate is toggled. Default: true")
                .define("toggle_bypasses_armor", true);
        BOOST_MASTERED_TOGGLE_BYPASSES_RESISTANCE = b.comment("Also bypasses resistance when mastered Penetrate modifies a valid hit. Default: true")
                .define("mastered_toggle_bypasses_resistance", true);
        BOOST_PENETRATE_COST_PERCENT = b.comment("Maximum Magicule fraction paid per valid Penetrate hit before mastery. Default: 0.01")
                .defineInRange("penetrate_cost_percent", 0.01, 0.0, 1.0);
        BOOST_MASTERED_PENETRATE_COST_PERCENT = b.comment("Maximum Magicule fraction paid per valid mastered Penetrate hit. Default: 0.0075")
                .defineInRange("mastered_penetrate_cost_percent", 0.0075, 0.0, 1.0);
        // With the default of 4, Transfer: Attack can only be armed once at least 4 Boost levels
        // are stored.
        BOOST_TRANSFER_ATTACK_MINIMUM_LEVEL = b.comment("Minimum stored Boost level needed to arm Transfer: Attack. Default: 4")
                .defineInRange("transfer_attack_minimum_level", 4, 1, 100);
        BOOST_TRANSFER_ATTACK_DURATION_TICKS = b.comment("How long Transfer: Attack waits for a successful hit. Default: 400 ticks (20 seconds)")
                .defineInRange("transfer_attack_duration_ticks", 400, 1, Integer.MAX_VALUE);
        BOOST_TRANSFER_ARMOR_REDUCTION_PER_LEVEL = b.comment("Damage reduction granted per level consumed by Transfer: Armor. Default: 0.05")
                .defineInRange("transfer_armor_reduction_per_level", 0.05, 0.0, 1.0);
        // The upper bound of 0.95 keeps Transfer: Armor from ever being configured to absorb all
        // incoming damage.
        BOOST_TRANSFER_ARMOR_REDUCTION_CAP = b.comment("Maximum total damage reduction from Transfer: Armor. Default: 0.80")
                .defineInRange("transfer_armor_reduction_cap", 0.80, 0.0, 0.95);
        BOOST_TRANSFER_ARMOR_DURATION_TICKS = b.comment("Transfer: Armor duration before mastery. Default: 2400 ticks (2 minutes)")
                .defineInRange("transfer_armor_duration_ticks", 2_400, 1, Integer.MAX_VALUE);
        BOOST_MASTERED_TRANSFER_ARMOR_DURATION_TICKS = b.comment("Transfer: Armor duration at mastery. Default: 3600 ticks (3 minutes)")
                .defineInRange("mastered_transfer_armor_duration_ticks", 3_600, 1, Integer.MAX_VALUE);
        BOOST_TRANSFER_COOLDOWN_SECONDS = b.comment("Shared Transfer cooldown before mastery. Default: 180 seconds")
                .defineInRange("transfer_cooldown_seconds", 180, 0, Integer.MAX_VALUE);
        BOOST_MASTERED_TRANSFER_COOLDOWN_SECONDS = b.comment("Shared Transfer cooldown at mastery. Default: 120 seconds")
                .defineInRange("mastered_transfer_cooldown_seconds", 120, 0, Integer.MAX_VALUE);
        BOOST_TRANSFER_MASTERY_POINTS = b.comment("Mastery awarded for successfully using either Transfer mode. Default: 5.0")
                .defineInRange("transfer_mastery_points", 5.0, 0.0, 1_000.0);
        BOOST_DRAGON_SHOT_MAGICULE_COST_PERCENT = b.comment("Maximum Magicule fraction paid when Dragon Shot fires. Default: 0.35")
                .defineInRange("dragon_shot_magicule_cost_percent", 0.35, 0.0, 1.0);
        // With the default of 0, Dragon Shot damage comes only from the scaled weapon damage.
        BOOST_DRAGON_SHOT_BASE_DAMAGE = b.comment("Flat damage added after Dragon Shot scales the wielder's weapon damage. Default: 0")
                .defineInRange("dragon_shot_base_damage", 0.0, 0.0, Double.MAX_VALUE);
        // The range starts at 1 block, so the beam always has some length.
        BOOST_DRAGON_SHOT_RANGE = b.comment("Maximum Dragon Shot beam range. Default: 50 blocks")
                .defineInRange("dragon_shot_range", 50.0, 1.0, 512.0);
        // A minimum of 0.1 keeps the beam radius above zero, which also keeps the full radius
        // positive whatever the bonus.
        BOOST_DRAGON_SHOT_BASE_RADIUS = b.comment("Base Dragon Shot beam collision radius. Default: 1.25 blocks")
                .defineInRange("dragon_shot_base_radius", 1.25, 0.1, 16.0);
        BOOST_DRAGON_SHOT_RADIUS_PER_LEVEL = b.comment("Additional Dragon Shot radius per transferred Boost level. Default: 0.08")
                .defineInRange("dragon_shot_radius_per_level", 0.08, 0.0, 4.0);
        BOOST_DRAGON_SHOT_MAXIMUM_BONUS_RADIUS = b.comment("Maximum radius added through transferred levels. Default: 1.5 blocks")
                .defineInRange("dragon_shot_maximum_bonus_radius", 1.5, 0.0, 16.0);
        BOOST_DRAGON_SHOT_CHARGE_TICKS = b.comment("Required Dragon Shot charge time. Default: 40 ticks (2 seconds)")
                .defineInRange("dragon_shot_charge_ticks", 40, 1, 1_200);
        BOOST_DRAGON_SHOT_COOLDOWN_SECONDS = b.comment("Dragon Shot cooldown. Default: 300 seconds")
                .defineInRange("dragon_shot_cooldown_seconds", 300, 0, Integer.MAX_VALUE);
        BOOST_DRAGON_SHOT_BLOCK_DAMAGE = b.comment("Allows Dragon Shot to destroy blocks when mobGriefing is enabled. Default: true")
                .define("dragon_shot_block_damage", true);
        // A value of 0 is in range and, per the description, would let a shot destroy no blocks
        // even with block damage enabled.
        BOOST_DRAGON_SHOT_MAX_BLOCKS = b.comment("Maximum blocks one Dragon Shot can destroy. Default: 512")
                .defineInRange("dragon_shot_max_blocks", 512, 0, 32_768);
        BOOST_DRAGON_SHOT_MAX_BREAK_HARDNESS = b.comment("Maximum block hardness Dragon Shot can destroy. Default: 50")
                .defineInRange("dragon_shot_max_break_hardness", 50.0, 0.0, 1_000_000.0);
        BOOST_DRAGON_SHOT_MASTERY_POINTS = b.comment("Mastery awarded when Dragon Shot successfully fires. Default: 10.0")
                .defineInRange("dragon_shot_mastery_points", 10.0, 0.0, 1_000.0);
        b.pop();

        // Anti Magic section, which also holds the Black Form, Black Hurricane, Black Meteorite,
        // Black Divider, Demon-Dweller, Demon-Destroyer and demon-sword entries.
        b.push("anti_magic");
        ANTI_MAGIC_ENABLED = enabled(b, "Anti Magic");
        // The default is the joined string from DEFAULT_ANTI_MAGIC_ALLOWED_SKILLS, so editing that
        // list changes only what new config files start with.
        ANTI_MAGIC_ALLOWED_SKILL_IDS = b.comment(
            "Comma-separated registry IDs Anti Magic users may activate or toggle.",
            "Battlewills and Anti Magic itself are always allowed.",
            "Unique and Ultimate Skills are controlled by their category switches.",
            "Entries may be removed or IDs from other mods may be added.")
            .define("allowed_skill_ids", DEFAULT_ANTI_MAGIC_ALLOWED_SKILLS);
        ANTI_MAGIC_ALLOW_ALL_UNIQUE_SKILLS = b.comment(
            "Allows every Tensura Unique Skill to be activated or toggled.",
            "This includes compatible Unique Skills registered by other addons.",
            "Default: true")
            .define("allow_all_unique_skills", true);
        ANTI_MAGIC_ALLOW_ALL_ULTIMATE_SKILLS = b.comment(
            "Allows every Tensura Ultimate Skill to be activated or toggled.",
            "This includes compatible Ultimate Skills registered by other addons.",
            "Default: true")
            .define("allow_all_ultimate_skills", true);
        ANTI_MAGIC_ALLOWED_COST_MULTIPLIER = b.comment("AMP multiplier for permitted activated/toggled skills.")
            .defineInRange("allowed_skill_cost_multiplier", 2.0, 1.0, 100.0);
        // A minimum of 1 means the kill requirement can never be met without at least one kill.
        ANTI_MAGIC_DWELLER_KILL_REQUIREMENT = b.comment("Hostile or boss kills required with the Demon-Slayer Sword.")
            .defineInRange("demon_dweller_kill_requirement", 1_000, 1, Integer.MAX_VALUE);
        ANTI_MAGIC_DAMAGE_BONUS = b.comment("Innate Attack Damage bonus before mastery. 0.15 means +15%.")
            .defineInRange("innate_attack_damage_bonus", 0.15, 0.0, 10.0);
        ANTI_MAGIC_MASTERED_DAMAGE_BONUS = b.comment("Innate Attack Damage bonus after mastery. 0.25 means +25%.")
            .defineInRange("mastered_innate_attack_damage_bonus", 0.25, 0.0, 10.0);
        ANTI_MAGIC_KNOCKBACK_RESISTANCE = b.comment("Innate knockback resistance before mastery. Default: +0.30")
            .defineInRange("innate_knockback_resistance", 0.30, 0.0, 1.0);
        ANTI_MAGIC_MASTERED_KNOCKBACK_RESISTANCE = b.comment("Innate knockback resistance after mastery. Default: +0.50")
            .defineInRange("mastered_innate_knockback_resistance", 0.50, 0.0, 1.0);
        ANTI_MAGIC_NONMAGIC_DAMAGE_REDUCTION = b.comment("Non-magical damage reduction before mastery. 0.15 means 15%.")
            .defineInRange("nonmagic_damage_reduction", 0.15, 0.0, 1.0);
        ANTI_MAGIC_MASTERED_NONMAGIC_DAMAGE_REDUCTION = b.comment("Non-magical damage reduction after mastery. 0.20 means 20%.")
            .defineInRange("mastered_nonmagic_damage_reduction", 0.20, 0.0, 1.0);
        // Worked example with defaults: Black Hurricane costs 3,000 AMP normally and 3,000 × 1.15
        // = 3,450 AMP when used in Black Form.
        BLACK_HURRICANE_AMP_COST = b.comment(
            "Fixed AMP spent by Black Hurricane.",
            "This is an absolute cost, not a percentage of maximum AMP.",
            "Black Form's active-cost multiplier still applies. Default: 3000 AMP")
            .defineInRange("black_hurricane_amp_cost", 3_000.0, 0.0, Double.MAX_VALUE);
        BLACK_HURRICANE_COOLDOWN_TICKS = b.comment("Black Hurricane cooldown in ticks. Default: 25 seconds")
            .defineInRange("black_hurricane_cooldown_ticks", 500, 0, Integer.MAX_VALUE);
        // Vortex duration is limited to 1 to 200 ticks (up to 10 seconds).
        BLACK_HURRICANE_DURATION_TICKS = b.comment("Duration of Black Hurricane's anti-magic vortex in ticks.")
            .defineInRange("black_hurricane_duration_ticks", 40, 1, 200);
        BLACK_METEORITE_AMP_COST = b.comment(
            "Fixed AMP spent by Black Meteorite.",
            "This is an absolute cost, not a percentage of maximum AMP.",
            "Black Form's active-cost multiplier still applies. Default: 8500 AMP")
            .defineInRange("black_meteorite_amp_cost", 8_500.0, 0.0, Double.MAX_VALUE);
        BLACK_METEORITE_COOLDOWN_TICKS = b.comment("Black Meteorite cooldown in ticks. Default: 18 seconds")
            .defineInRange("black_meteorite_cooldown_ticks", 360, 0, Integer.MAX_VALUE);
        // With the default 10 ticks, Black Form stretches the charge to 15 ticks; the 2 to 80
        // range bounds only the base value, before that increase.
        BLACK_METEORITE_DURATION_TICKS = b.comment(
            "Base duration of Black Meteorite's forward charge in ticks.",
            "Black Form adds 50% duration.")
            .defineInRange("black_meteorite_duration_ticks", 10, 2, 80);
        // With the default 1.35, Black Form speed becomes 1.35 × 1.25 = 1.6875 blocks per tick;
        // the range bounds only the base value.
        BLACK_METEORITE_SPEED = b.comment(
            "Base blocks-per-tick speed of Black Meteorite.",
            "Black Form multiplies this by 1.25.")
            .defineInRange("black_meteorite_speed", 1.35, 0.25, 4.0);
        BLACK_METEORITE_TARGET_RANGE = b.comment(
            "Range used to acquire Black Meteorite's highest-EP hostile target.",
            "Default: 50 blocks")
            .defineInRange("black_meteorite_target_range", 50.0, 1.0, 256.0);
        BLACK_METEORITE_IMPACT_RADIUS = b.comment(
            "Contact radius used when Black Meteorite reaches its tracked target.",
            "Default: 1.75 blocks")
            .defineInRange("black_meteorite_impact_radius", 1.75, 0.25, 8.0);
        BLACK_METEORITE_DAMAGE_MULTIPLIER = b.comment(
            "Attack-damage multiplier for each target crossed by Black Meteorite.",
            "Default: 2.75")
            .defineInRange("black_meteorite_damage_multiplier", 2.75, 0.1, 20.0);
        BLACK_METEORITE_BLACK_FORM_DAMAGE_MULTIPLIER = b.comment(
                "Additional Black Form multiplier for Black Meteorite. Default: 1.5")
            .defineInRange("black_meteorite_black_form_damage_multiplier", 1.5, 0.0, 20.0);
        MAGICAL_INTERFERENCE_DURATION_TICKS = b.comment(
            "Magical Interference duration applied by demon-sword hits during Black Form.",
            "Default: 5 seconds")
            .defineInRange("magical_interference_duration_ticks", 100, 1, Integer.MAX_VALUE);
        BLACK_FORM_SWORD_INTERFERENCE_COOLDOWN_TICKS = b.comment(
            "Per-target cooldown before Black Form sword hits can reapply Magical Interference.",
            "Default: 10 seconds")
            .defineInRange("black_form_sword_interference_cooldown_ticks", 200, 0, Integer.MAX_VALUE);
        // The stored value is read through getBlackFormAmpDrainPerSecond(), which replaces 1000
        // and 850 with 550 before returning it.
        BLACK_FORM_AMP_DRAIN_PER_SECOND = b.comment(
            "Fixed AMP drained for each second Black Form remains active.",
            "This is an absolute cost, not a percentage of maximum AMP.",
            "Default: 550 AMP per second")
            .defineInRange("black_form_amp_drain_per_second", 550.0, 0.0, Double.MAX_VALUE);
        BLACK_FORM_ACTIVE_COST_MULTIPLIER = b.comment(
                "AMP-cost multiplier for Anti-Magic active moves used during Black Form.",
                "1.15 means those moves cost 15% more. Passive nullification is unchanged.")
            .defineInRange("black_form_active_cost_multiplier", 1.15, 0.0, 100.0);
        BLACK_FORM_DAMAGE_BONUS = b.comment("Black Form Attack Damage bonus. 0.30 means +30%.")
            .defineInRange("black_form_attack_damage_bonus", 0.30, 0.0, 10.0);
        BLACK_FORM_MOVEMENT_SPEED_BONUS = b.comment("Black Form ground movement-speed bonus. 0.20 means +20%.")
            .defineInRange("black_form_movement_speed_bonus", 0.20, 0.0, 10.0);
        BLACK_FORM_SLAYER_REACH_BONUS = b.comment(
            "Extra melee reach granted while Black Form's extended Demon-Slayer is held.",
            "Default: 2.5 blocks")
            .defineInRange("black_form_slayer_reach_bonus", 2.5, 0.0, 32.0);
        // Values 1.15, 1.30 and 1.75 are all inside the 0.1 to 4.0 range and load normally, but
        // getBlackFormSlayerPropulsionSpeed() returns 2.0 in their place.
        BLACK_FORM_SLAYER_PROPULSION_SPEED = b.comment(
            "Blocks per tick used by Black Form's Demon-Slayer propulsion flight.",
            "Tensura's mastered Air Flight is about 1.05 blocks per tick.",
            "Default: 2.0 (about 40 blocks per second)")
            .defineInRange("black_form_slayer_propulsion_speed", 2.0, 0.1, 4.0);
        // With the default base of 2.0, the default boost doubles propulsion to 4.0 blocks per
        // tick, which equals the top of the base speed's range.
        BLACK_FORM_SLAYER_PROPULSION_BOOST_MULTIPLIER = b.comment(
            "Speed multiplier while left-click is held during Slayer propulsion.",
            "Default: 2.0 (4 blocks per tick with the default base speed)")
            .defineInRange("black_form_slayer_propulsion_boost_multiplier", 2.0, 1.0, 10.0);
        BLACK_FORM_SLAYER_PROPULSION_BOOST_DRAIN_MULTIPLIER = b.comment(
            "Black Form AMP-drain multiplier while propulsion boost is held.",
            "Default: 2.0 (1100 AMP per second with the default form drain)")
            .defineInRange("black_form_slayer_propulsion_boost_amp_drain_multiplier", 2.0, 1.0, 100.0);
        // Defined straight on the builder with no comment call, so this entry has no description
        // in the generated file.
        BLACK_FORM_NULLIFICATION_COST_PERCENT = b.defineInRange(
            "black_form_nullification_max_amp_cost_percent", 0.0025, 0.0, 1.0);
        BLACK_DIVIDER_COST_PERCENT = b.defineInRange("black_divider_max_amp_cost_percent", 0.075, 0.0, 1.0);
        BLACK_DIVIDER_DAMAGE_MULTIPLIER = b.comment("Black Divider Attack Damage multiplier. Default: 2.25")
            .defineInRange("black_divider_damage_multiplier", 2.25, 0.0, 100.0);
        // Cooldown is in ticks like the other Anti Magic timings: the default of 300 is 15
        // seconds.
        BLACK_DIVIDER_COOLDOWN_TICKS = b.defineInRange("black_divider_cooldown_ticks", 300, 0, Integer.MAX_VALUE);
        DEMON_DWELLER_EMPTY_SLASH_COST_PERCENT = b.defineInRange(
            "demon_dweller_empty_slash_max_amp_cost_percent", 0.05, 0.0, 1.0);
        DEMON_DWELLER_EMPTY_SLASH_DAMAGE_MULTIPLIER = b.comment("Uncharged Demon-Dweller slash Attack Damage multiplier. Default: 1.20")
            .defineInRange("demon_dweller_empty_slash_damage_multiplier", 1.20, 0.0, 100.0);
        DEMON_DWELLER_CHARGE_DAMAGE_RATIO = b.comment("Stored Dweller power converted to slash damage. Default: 0.75")
            .defineInRange("demon_dweller_charge_damage_ratio", 0.75, 0.0, 100.0);
        DEMON_DWELLER_MAX_CHARGE_DAMAGE_MULTIPLIER = b.comment(
                "Maximum charged damage added on top of base Attack Damage.",
                "Default: 3.0, producing at most 4.0x total damage.")
            .defineInRange("demon_dweller_max_charge_damage_multiplier", 3.0, 0.0, 100.0);
        // Demon-Dweller and Demon-Destroyer cooldowns are ticks: defaults of 200 and 900 are 10
        // and 45 seconds.
        DEMON_DWELLER_COOLDOWN_TICKS = b.defineInRange("demon_dweller_cooldown_ticks", 200, 0, Integer.MAX_VALUE);
        DEMON_DESTROYER_COST_PERCENT = b.defineInRange("demon_destroyer_max_amp_cost_percent", 0.125, 0.0, 1.0);
        DEMON_DESTROYER_COOLDOWN_TICKS = b.defineInRange("demon_destroyer_cooldown_ticks", 900, 0, Integer.MAX_VALUE);
        DEMON_DESTROYER_ANTI_SKILL_DURATION_TICKS = b.comment("Duration of Demon-Destroyer's on-hit Anti-Skill effect.")
            .defineInRange("demon_destroyer_anti_skill_duration_ticks", 100, 1, Integer.MAX_VALUE);
        DEMON_DESTROYER_ANTI_SKILL_COOLDOWN_TICKS = b.comment("Cooldown between Demon-Destroyer Anti-Skill applications. Default: 10 seconds")
            .defineInRange("demon_destroyer_anti_skill_cooldown_ticks", 200, 0, Integer.MAX_VALUE);
        // Worked example with the default 0.05: a target with 2,000 maximum MP has 100 MP sealed;
        // the 0.95 upper bound never seals a whole pool.
        DEMON_DESTROYER_MAGICULE_SEAL_FRACTION = b.comment(
                "Fraction of a target's maximum MP stolen and sealed by its first",
                "direct Demon-Destroyer hit each life. Default: 0.05 (5%).")
            .defineInRange("demon_destroyer_magicule_seal_fraction", 0.05, 0.0, 0.95);
        // Per the description, the bonus reaches its full 0.75 at 1000 mastery, so 500 mastery
        // gives about +37.5% if it scales linearly.
        DEMON_SWORD_MAX_MASTERY_DAMAGE_BONUS = b.comment(
            "Maximum direct-melee damage bonus at full Anti Magic mastery.",
            "0.75 means +75% damage at 1000 mastery.")
            .defineInRange("demon_sword_max_mastery_damage_bonus", 0.75, 0.0, 10.0);
        DEMON_SLAYER_MAX_KILL_DAMAGE_BONUS = b.comment(
            "Additional Demon-Slayer damage bonus at its kill requirement.",
            "The bonus scales continuously with hostile/boss kills.")
            .defineInRange("demon_slayer_max_kill_damage_bonus", 0.50, 0.0, 10.0);
        // The lower bound of 1.0 keeps the EP reference positive, so it can never be zero or
        // negative.
        DEMON_SWORD_EP_SCALING_START = b.comment("EP value used as the starting reference for demon-sword damage scaling.")
            .defineInRange("demon_sword_ep_scaling_start", 1_000.0, 1.0, Double.MAX_VALUE);
        DEMON_SWORD_EP_BONUS_PER_DECADE = b.comment(
            "Damage bonus gained for each tenfold EP increase above the reference.",
            "0.20 means roughly +20% per EP decade.")
            .defineInRange("demon_sword_ep_bonus_per_decade", 0.20, 0.0, 10.0);
        DEMON_SWORD_MAX_EP_DAMAGE_BONUS = b.comment("Maximum EP-derived demon-sword damage bonus. 1.0 means +100%.")
            .defineInRange("demon_sword_max_ep_damage_bonus", 1.0, 0.0, 100.0);
        // Limited to 16 to 4,096 blocks, so recall can never be configured shorter than 16 blocks.
        DEMON_SWORD_RECALL_RANGE = b.comment(
                "Maximum same-dimension range for aiming at or Armory-calling a planted demon sword.",
                "Default: 512 blocks")
            .defineInRange("demon_sword_recall_range", 512.0, 16.0, 4_096.0);
        // Closes the last section; after this the builder is back at the top level, which build()
        // expects.
        b.pop();

        // Building after all sections means every handle defined above belongs to SPEC.
        SPEC = b.build();
    }

    /**
     * Treats the older default speeds (1.15, 1.30, 1.75) as unedited and
     * returns the current default of 2.0 for them.
     */
    public static double getBlackFormSlayerPropulsionSpeed() {
        // Reads the stored value; the spec has already applied its 0.1 to 4.0 range to it.
        double configured = BLACK_FORM_SLAYER_PROPULSION_SPEED.get();
        // Compares with a tolerance of 1e-6 instead of ==, so a value parsed from text that
        // differs from the literal only in the last bits still matches; 1.31 differs by 0.01 and
        // does not.
        boolean legacyDefault = Math.abs(configured - 1.15) < 1.0e-6
            || Math.abs(configured - 1.30) < 1.0e-6
            || Math.abs(configured - 1.75) < 1.0e-6;
        // Traced: a stored 1.30 returns 2.0, a stored 1.31 returns 1.31, and a stored 2.0 returns
        // 2.0 either way.
        return legacyDefault ? 2.0 : configured;
    }

    /**
     * Treats the older default drains (1000, 850) as unedited and returns the
     * current default of 550 for them.
     */
    public static double getBlackFormAmpDrainPerSecond() {
        // Reads the stored drain, already checked against its 0 to Double.MAX_VALUE range.
        double configured = BLACK_FORM_AMP_DRAIN_PER_SECOND.get();
        // Same 1e-6 tolerance match as the speed getter, against the two values 1000 and 850.
        boolean legacyDefault = Math.abs(configured - 1000.0) < 1.0e-6
            || Math.abs(configured - 850.0) < 1.0e-6;
        // Traced: a stored 1000 or 850 returns 550, while a stored 900 returns 900 unchanged.
        return legacyDefault ? 550.0 : configured;
    }

    /**
     * Private and empty so the class cannot be instantiated; everything is reached through the
     * static fields and getters.
     */
    private UniqueSkillsConfig() {
    }
}
