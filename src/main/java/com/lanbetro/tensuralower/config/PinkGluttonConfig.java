/*
 * Declares the Pink Gluttony settings as one NeoForge config spec: a static initializer feeds a
 * single builder key by key, each key with a default and an allowed range, and then freezes the
 * result into SPEC. Other code reads a setting by calling get() on the matching public field, as
 * SkillAvailabilityHandler does with ENABLED for the pink_glutton skill path. The values are
 * grouped by ability: magicule costs, damage and cooldowns first, then passive bonuses, Candy
 * Beam, Consume, Digest, Vanishing Ball and mastery rewards. SPEC holds the built structure, and
 * every other field is a handle into it.
 */
package com.lanbetro.tensuralower.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Pink Gluttony configuration.
 */
public final class PinkGluttonConfig {

    /**
     * Assigned last, after every value below has been defined on the builder; this is the object
     * that gets registered with the platform so the values can be loaded from the config file.
     */
    public static final ModConfigSpec SPEC;
    /**
     * SkillAvailabilityHandler reads this flag for the pink_glutton path; when it is false, that
     * handler interrupts unlocking, activating, releasing and scrolling the skill, and switches
     * the skill off if it is toggled on.
     */
    public static final ModConfigSpec.BooleanValue ENABLED;

    /**
     * All magicule costs share one range, from 0 to one billion; a cost of 0 is allowed.
     */
    public static final ModConfigSpec.DoubleValue CANDY_COST;
    public static final ModConfigSpec.DoubleValue CONSUME_COST;
    public static final ModConfigSpec.DoubleValue DIGEST_COST;
    public static final ModConfigSpec.DoubleValue BALL_MIN_COST;
    public static final ModConfigSpec.DoubleValue BALL_MAX_COST;
    public static final ModConfigSpec.DoubleValue CANDY_DAMAGE;
    public static final ModConfigSpec.DoubleValue CANDY_MASTER_DAMAGE;
    public static final ModConfigSpec.DoubleValue BALL_MIN_DAMAGE;
    public static final ModConfigSpec.DoubleValue BALL_MAX_DAMAGE;
    /**
     * Cooldowns are whole seconds from 1 to 3600, so none can be set to zero; the defaults are 15,
     * 20, 30 and 45 seconds.
     */
    public static final ModConfigSpec.IntValue CANDY_COOLDOWN;
    public static final ModConfigSpec.IntValue CONSUME_COOLDOWN;
    public static final ModConfigSpec.IntValue DIGEST_COOLDOWN;
    public static final ModConfigSpec.IntValue BALL_COOLDOWN;

    /**
     * The reductions stop at 1.0, but the reach bonus may go up to 2.0, which means 200% extra
     * reach.
     */
    public static final ModConfigSpec.DoubleValue REACH_BONUS;
    public static final ModConfigSpec.DoubleValue PHYSICAL_REDUCTION;
    public static final ModConfigSpec.DoubleValue MASTER_PHYSICAL_REDUCTION;
    public static final ModConfigSpec.DoubleValue KNOCKBACK_REDUCTION;
    public static final ModConfigSpec.DoubleValue MASTER_KNOCKBACK_REDUCTION;
    public static final ModConfigSpec.DoubleValue REGEN_DISCOUNT;

    public static final ModConfigSpec.DoubleValue CANDY_RANGE;
    /**
     * With the default 0.20 and a caster at 50,000 EP, a target converts only below 10,000 EP; a
     * target at exactly 10,000 EP does not convert.
     */
    public static final ModConfigSpec.DoubleValue CANDY_EP_RATIO;
    /**
     * The default of 180 seconds gives a candy three minutes before it expires.
     */
    public static final ModConfigSpec.IntValue CANDY_LIFETIME;
    /**
     * This pair, and each min/max pair below it, is checked only against its own range; the
     * builder never compares a minimum with its maximum.
     */
    public static final ModConfigSpec.DoubleValue CANDY_EP_MIN;
    public static final ModConfigSpec.DoubleValue CANDY_EP_MAX;
    public static final ModConfigSpec.DoubleValue CANDY_MASTER_EP_MIN;
    public static final ModConfigSpec.DoubleValue CANDY_MASTER_EP_MAX;
    /**
     * For a source with 400 maximum HP, the defaults of 0.10 to 0.20 give a recovery between 40
     * and 80 HP.
     */
    public static final ModConfigSpec.DoubleValue CANDY_HP_MIN;
    public static final ModConfigSpec.DoubleValue CANDY_HP_MAX;
    public static final ModConfigSpec.DoubleValue CANDY_MP_MIN;
    public static final ModConfigSpec.DoubleValue CANDY_MP_MAX;
    public static final ModConfigSpec.DoubleValue CANDY_AP_MIN;
    public static final ModConfigSpec.DoubleValue CANDY_AP_MAX;
    public static final ModConfigSpec.DoubleValue CANDY_SKILL_CHANCE;
    public static final ModConfigSpec.DoubleValue CANDY_MASTER_SKILL_CHANCE;
    /**
     * With the default of 2, the 40 to 80 HP example becomes 80 to 160 HP, while the EP share
     * stays unchanged.
     */
    public static final ModConfigSpec.IntValue CANDY_DUPLICATE_MULTIPLIER;
    public static final ModConfigSpec.IntValue CANDY_CHARGES;
    public static final ModConfigSpec.IntValue CANDY_MASTER_CHARGES;
    /**
     * At 8 ticks (0.4 s), three mastered charges need at least 16 ticks, or 0.8 s, from the first
     * shot to the last.
     */
    public static final ModConfigSpec.IntValue CANDY_SHOT_INTERVAL;
    /**
     * The default of 40 ticks equals 2 seconds; the cap of 1200 ticks equals 60 seconds.
     */
    public static final ModConfigSpec.IntValue CANDY_RESTRAINT;
    /**
     * The range includes 0, which leaves a restrained target no movement at all.
     */
    public static final ModConfigSpec.DoubleValue CANDY_RESTRAINED_MOVEMENT;

    public static final ModConfigSpec.DoubleValue CONSUME_RANGE;
    /**
     * The default of 1.0 means a target must have less EP than the caster; raising the value
     * toward 10 admits targets with up to ten times the caster's EP.
     */
    public static final ModConfigSpec.DoubleValue CONSUME_EP_RATIO;
    /**
     * With the default, a target at exactly 200,000 EP needs no weakening, but a target at 200,001
     * EP falls under the health ratio below.
     */
    public static final ModConfigSpec.DoubleValue CONSUME_WEAKEN_EP;
    public static final ModConfigSpec.DoubleValue CONSUME_HEALTH_RATIO;
    /**
     * The minimum and maximum durations are not compared with each other here; the defaults span
     * 10 to 60 seconds.
     */
    public static final ModConfigSpec.IntValue CONSUME_MIN_DURATION;
    public static final ModConfigSpec.IntValue CONSUME_MAX_DURATION;
    /**
     * The range reaches 2.0, so a borrowed share can exceed the source's own stats; a source with
     * 400 HP lends 200 HP at 0.50 and 400 HP at the mastered 1.00.
     */
    public static final ModConfigSpec.DoubleValue CONSUME_STAT_SHARE;
    public static final ModConfigSpec.DoubleValue CONSUME_MASTER_STAT_SHARE;
    public static final ModConfigSpec.BooleanValue BORROW_UNIQUES;

    /**
     * It defaults to false, so one press digests; the confirmation window below matters only when
     * this is true.
     */
    public static final ModConfigSpec.BooleanValue DIGEST_CONFIRMATION;
    public static final ModConfigSpec.IntValue DIGEST_CONFIRM_SECONDS;
    /**
     * A value of 0 is allowed.
     */
    public static final ModConfigSpec.IntValue DIGEST_SKILL_COUNT;
    /**
     * The three digest shares rise as fewer eligible skills remain: applied to 100,000 EP, the
     * defaults give 25,000, 35,000 or 50,000.
     */
    public static final ModConfigSpec.DoubleValue DIGEST_EP_RATIO;
    public static final ModConfigSpec.DoubleValue DIGEST_ONE_SKILL_EP_RATIO;
    public static final ModConfigSpec.DoubleValue DIGEST_NO_SKILL_EP_RATIO;

    /**
     * The default speed of 0.65 blocks per tick times the 100-tick lifetime gives at most 65
     * blocks of flight, just past the 64-block aim range.
     */
    public static final ModConfigSpec.DoubleValue BALL_RANGE;
    public static final ModConfigSpec.DoubleValue BALL_SPEED;
    /**
     * Both radii must be at least 0.1, so neither can be set to zero; the defaults span 2 to 5
     * blocks.
     */
    public static final ModConfigSpec.DoubleValue BALL_MIN_RADIUS;
    public static final ModConfigSpec.DoubleValue BALL_MAX_RADIUS;
    public static final ModConfigSpec.IntValue BALL_LIFETIME;

    /**
     * Each mastery reward may be 0, in which case that action gains no mastery.
     */
    public static final ModConfigSpec.DoubleValue CANDY_MASTERY;
    public static final ModConfigSpec.DoubleValue CONSUME_MASTERY;
    public static final ModConfigSpec.DoubleValue DIGEST_MASTERY;
    public static final ModConfigSpec.DoubleValue BALL_MASTERY;

    static {
        // Each comment() call attaches its text only to the next define; because no sections are
        // pushed, every key sits at the top level of the config file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        ENABLED = b.comment("Also controls reincarnation-pool availability.")
                .define("enabled", true);

        CANDY_COST = b.defineInRange("candy_magicules", 2000.0D, 0.0D, 1_000_000_000.0D);
        CONSUME_COST = b.defineInRange("consume_magicules", 8000.0D, 0.0D, 1_000_000_000.0D);
        DIGEST_COST = b.defineInRange("digest_magicules", 10_000.0D, 0.0D, 1_000_000_000.0D);
        BALL_MIN_COST = b.defineInRange("ball_min_magicules", 5000.0D, 0.0D, 1_000_000_000.0D);
        BALL_MAX_COST = b.defineInRange("ball_max_magicules", 25_000.0D, 0.0D, 1_000_000_000.0D);
        CANDY_DAMAGE = b.defineInRange("candy_damage", 30.0D, 0.0D, 100_000.0D);
        CANDY_MASTER_DAMAGE = b.defineInRange("candy_mastered_damage", 100.0D, 0.0D, 100_000.0D);
        BALL_MIN_DAMAGE = b.defineInRange("ball_min_damage", 60.0D, 0.0D, 100_000.0D);
        BALL_MAX_DAMAGE = b.defineInRange("ball_max_damage", 200.0D, 0.0D, 100_000.0D);
        CANDY_COOLDOWN = b.defineInRange("candy_cooldown_seconds", 15, 1, 3600);
        CONSUME_COOLDOWN = b.defineInRange("consume_cooldown_seconds", 20, 1, 3600);
        DIGEST_COOLDOWN = b.defineInRange("digest_cooldown_seconds", 30, 1, 3600);
        BALL_COOLDOWN = b.defineInRange("ball_cooldown_seconds", 45, 1, 3600);

        REACH_BONUS = b.comment("Extra melee reach fraction; 0.10 = 10%.")
                .defineInRange("majin_reach_bonus", 0.10D, 0.0D, 2.0D);
        PHYSICAL_REDUCTION = b.comment("Physical damage reduction before mastery.")
                .defineInRange("majin_physical_reduction", 0.05D, 0.0D, 1.0D);
        MASTER_PHYSICAL_REDUCTION = b.comment("Physical damage reduction after mastery.")
                .defineInRange("majin_mastered_physical_reduction", 0.10D, 0.0D, 1.0D);
        KNOCKBACK_REDUCTION = b.comment("Knockback reduction before mastery.")
                .defineInRange("majin_knockback_reduction", 0.05D, 0.0D, 1.0D);
        MASTER_KNOCKBACK_REDUCTION = b.comment("Knockback reduction after mastery.")
                .defineInRange("majin_mastered_knockback_reduction", 0.10D, 0.0D, 1.0D);
        REGEN_DISCOUNT = b.comment("Discount to native Ultra-Speed Regeneration cost; 1 = free.")
                .defineInRange("reconstruction_cost_discount", 0.25D, 0.0D, 1.0D);

        CANDY_RANGE = b.comment("Candy Beam targeting distance in blocks.")
                .defineInRange("candy_range", 24.0D, 1.0D, 128.0D);
        CANDY_EP_RATIO = b.comment("Conversion requires target EP strictly below this share of caster EP.")
                .defineInRange("candy_max_target_ep_ratio", 0.20D, 0.0D, 1.0D);
        CANDY_LIFETIME = b.comment("Expiration continues while candy is on the ground or in inventory.")
                .defineInRange("candy_lifetime_seconds", 180, 1, 3600);
        CANDY_EP_MIN = b.comment("Permanent EP stored from the converted mob, before mastery.")
                .defineInRange("candy_ep_min_ratio", 0.03D, 0.0D, 1.0D);
        CANDY_EP_MAX = b.comment("Upper permanent EP share before mastery.")
                .defineInRange("candy_ep_max_ratio", 0.08D, 0.0D, 1.0D);
        CANDY_MASTER_EP_MIN = b.comment("Lower permanent EP share after mastery.")
                .defineInRange("candy_mastered_ep_min_ratio", 0.05D, 0.0D, 1.0D);
        CANDY_MASTER_EP_MAX = b.comment("Upper permanent EP share after mastery.")
                .defineInRange("candy_mastered_ep_max_ratio", 0.10D, 0.0D, 1.0D);
        CANDY_HP_MIN = b.comment("Lower recovery share of source maximum HP.")
                .defineInRange("candy_hp_min_ratio", 0.10D, 0.0D, 1.0D);
        CANDY_HP_MAX = b.comment("Upper recovery share of source maximum HP.")
                .defineInRange("candy_hp_max_ratio", 0.20D, 0.0D, 1.0D);
        CANDY_MP_MIN = b.comment("Lower recovery share of source maximum MP.")
                .defineInRange("candy_mp_min_ratio", 0.10D, 0.0D, 1.0D);
        CANDY_MP_MAX = b.comment("Upper recovery share of source maximum MP.")
                .defineInRange("candy_mp_max_ratio", 0.20D, 0.0D, 1.0D);
        CANDY_AP_MIN = b.comment("Lower recovery share of source maximum AP.")
                .defineInRange("candy_ap_min_ratio", 0.10D, 0.0D, 1.0D);
        CANDY_AP_MAX = b.comment("Upper recovery share of source maximum AP.")
                .defineInRange("candy_ap_max_ratio", 0.20D, 0.0D, 1.0D);
        CANDY_SKILL_CHANCE = b.comment("Chance of an eligible permanent skill before mastery.")
                .defineInRange("candy_skill_chance", 0.05D, 0.0D, 1.0D);
        CANDY_MASTER_SKILL_CHANCE = b.comment("Chance of an eligible permanent skill after mastery.")
                .defineInRange("candy_mastered_skill_chance", 0.10D, 0.0D, 1.0D);
        CANDY_DUPLICATE_MULTIPLIER = b.comment("Duplicate skill multiplies HP/MP/AP recovery only, never EP.")
                .defineInRange("candy_duplicate_recovery_multiplier", 2, 1, 10);

        CANDY_CHARGES = b.comment("Shots per cooldown before mastery.")
                .defineInRange("candy_charges", 1, 1, 10);
        CANDY_MASTER_CHARGES = b.comment("Shots per cooldown after mastery.")
                .defineInRange("candy_mastered_charges", 3, 1, 10);
        CANDY_SHOT_INTERVAL = b.comment("Minimum delay between charges; 20 ticks = 1 second.")
                .defineInRange("candy_shot_interval_ticks", 8, 1, 200);
        CANDY_RESTRAINT = b.comment("Restraint on targets that are not converted.")
                .defineInRange("candy_restraint_ticks", 40, 1, 1200);
        CANDY_RESTRAINED_MOVEMENT = b.comment("Remaining movement fraction during candy restraint; 0.01 = 99% slower, 1 = no movement penalty.")
                .defineInRange("candy_restrained_movement_multiplier", 0.01D, 0.0D, 1.0D);

        CONSUME_RANGE = b.comment("Absorption targeting distance in blocks.")
                .defineInRange("consume_range", 8.0D, 1.0D, 64.0D);
        CONSUME_EP_RATIO = b.comment("Target EP must be strictly less than caster EP times this value.")
                .defineInRange("consume_max_target_ep_ratio", 1.0D, 0.0D, 10.0D);
        CONSUME_WEAKEN_EP = b.comment("Only targets strictly above this EP require weakening.")
                .defineInRange("consume_weakening_ep_threshold", 200_000.0D, 0.0D, 1_000_000_000_000.0D);
        CONSUME_HEALTH_RATIO = b.comment("Required maximum health fraction above the EP threshold.")
                .defineInRange("consume_max_health_ratio", 0.25D, 0.0D, 1.0D);
        CONSUME_MIN_DURATION = b.comment("Minimum absorption duration; EP gap scales toward maximum.")
                .defineInRange("consume_min_seconds", 10, 1, 3600);
        CONSUME_MAX_DURATION = b.comment("Maximum absorption duration.")
                .defineInRange("consume_max_seconds", 60, 1, 3600);
        CONSUME_STAT_SHARE = b.comment("Borrowed source HP/MP/AP fraction before mastery.")
                .defineInRange("consume_stat_share", 0.50D, 0.0D, 2.0D);
        CONSUME_MASTER_STAT_SHARE = b.comment("Borrowed source HP/MP/AP fraction after mastery.")
                .defineInRange("consume_mastered_stat_share", 1.00D, 0.0D, 2.0D);
        BORROW_UNIQUES = b.comment("Allow temporary Unique skills; Ultimate skills are always excluded.")
                .define("consume_borrow_unique_skills", true);

        DIGEST_CONFIRMATION = b.comment("When true, require a second press before digestion.")
                .define("digest_confirmation", false);
        DIGEST_CONFIRM_SECONDS = b.comment("Time to confirm when confirmation is enabled.")
                .defineInRange("digest_confirmation_seconds", 10, 1, 120);
        DIGEST_SKILL_COUNT = b.comment("Maximum eligible permanent skills; Unique/Ultimate are always excluded.")
                .defineInRange("digest_max_new_skills", 2, 0, 10);
        DIGEST_EP_RATIO = b.comment("EP share when enough eligible skills remain.")
                .defineInRange("digest_ep_ratio", 0.25D, 0.0D, 1.0D);
        DIGEST_ONE_SKILL_EP_RATIO = b.comment("EP share when exactly one eligible skill remains.")
                .defineInRange("digest_one_skill_ep_ratio", 0.35D, 0.0D, 1.0D);
        DIGEST_NO_SKILL_EP_RATIO = b.comment("EP share when no eligible skills remain, or skill rewards are disabled.")
                .defineInRange("digest_no_skill_ep_ratio", 0.50D, 0.0D, 1.0D);

        BALL_RANGE = b.comment("Vanishing Ball aim distance in blocks.")
                .defineInRange("ball_aim_range", 64.0D, 1.0D, 128.0D);
        BALL_SPEED = b.comment("Projectile blocks travelled per tick.")
                .defineInRange("ball_speed", 0.65D, 0.05D, 5.0D);
        BALL_MIN_RADIUS = b.comment("Minimum explosion radius.")
                .defineInRange("ball_min_blast_radius", 2.0D, 0.1D, 32.0D);
        BALL_MAX_RADIUS = b.comment("Maximum explosion radius.")
                .defineInRange("ball_max_blast_radius", 5.0D, 0.1D, 32.0D);
        BALL_LIFETIME = b.comment("Maximum flight time before detonation.")
                .defineInRange("ball_lifetime_ticks", 100, 1, 1200);

        CANDY_MASTERY = b.comment("Mastery per successful Candy Beam.")
                .defineInRange("candy_mastery_reward", 3.0D, 0.0D, 1000.0D);
        CONSUME_MASTERY = b.comment("Mastery per successful Consume.")
                .defineInRange("consume_mastery_reward", 5.0D, 0.0D, 1000.0D);
        DIGEST_MASTERY = b.comment("Mastery per successful Digest.")
                .defineInRange("digest_mastery_reward", 5.0D, 0.0D, 1000.0D);
        BALL_MASTERY = b.comment("Mastery per released Vanishing Ball.")
                .defineInRange("ball_mastery_reward", 5.0D, 0.0D, 1000.0D);

        // build() captures the values defined up to this point, so it stays the last statement in
        // the block.
        SPEC = b.build();
    }

    /**
     * Private and empty, because the class only holds static handles.
     */
    private PinkGluttonConfig() {
    }
}
