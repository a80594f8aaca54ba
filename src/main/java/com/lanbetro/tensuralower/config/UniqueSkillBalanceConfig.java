/*
 * Declares the tunable balance numbers for a set of unique skills as NeoForge config entries and
 * registers them on a ModConfigSpec builder supplied by the caller. Each public static field
 * starts as null. One of the package-private define methods assigns it, and each of those methods
 * covers one skill group and sends every entry through intValue or doubleValue. Those two helpers
 * attach a file comment built from the description and the default, then call defineInRange with
 * the key, the default and the inclusive bounds. A define method must run before its fields are
 * read, and its keys land under whatever section the builder is positioned at when it runs.
 */
package com.lanbetro.tensuralower.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Serves only as a static namespace: with the final modifier and the private constructor, no
 * instance or subclass can exist, and all state lives in the static handle fields.
 */
public final class UniqueSkillBalanceConfig {
    /**
     * The fields are non-final so that the define methods can assign them after class load.
     * SHIELD_HERO_* through CHIMERA_VIPER_* are filled by defineShieldHero. If a define method
     * runs again on another builder, its fields are repointed to the newer entries.
     */
    public static ModConfigSpec.DoubleValue SHIELD_HERO_ARMOR_BONUS;
    public static ModConfigSpec.DoubleValue SHIELD_HERO_PARTY_EP_REWARD_RATIO;
    /**
     * The air strike entries come in normal and mastered pairs for charge caps and regeneration
     * intervals. The rest are shared between the two states, including damage tiers, radii, orbit
     * settings and knockback.
     */
    public static ModConfigSpec.IntValue AIR_STRIKE_NORMAL_MAX_CHARGES;
    public static ModConfigSpec.IntValue AIR_STRIKE_MASTERED_MAX_CHARGES;
    public static ModConfigSpec.IntValue AIR_STRIKE_NORMAL_REGEN_TICKS;
    public static ModConfigSpec.IntValue AIR_STRIKE_MASTERED_REGEN_TICKS;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_REGEN_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_LAUNCH_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_TAP_DAMAGE;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_MEDIUM_DAMAGE;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_FULL_DAMAGE;
    public static ModConfigSpec.IntValue AIR_STRIKE_MEDIUM_CHARGE_TICKS;
    public static ModConfigSpec.IntValue AIR_STRIKE_FULL_CHARGE_TICKS;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_LAUNCH_RANGE;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_LAUNCH_RADIUS;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_FULL_LAUNCH_RADIUS;
    public static ModConfigSpec.IntValue AIR_STRIKE_ORBIT_SHIELD_COUNT;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_ORBIT_DEFENSE_RADIUS;
    public static ModConfigSpec.IntValue AIR_STRIKE_ORBIT_ATTACK_INTERVAL_TICKS;
    public static ModConfigSpec.IntValue AIR_STRIKE_ORBIT_PUSH_COOLDOWN_TICKS;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_ORBIT_PUSH_STRENGTH;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_ORBIT_PUSH_VERTICAL;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_ORBIT_SEARCH_RADIUS;
    public static ModConfigSpec.IntValue AIR_STRIKE_BARRIER_BREAK_STOCK_COST;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_HORIZONTAL_KNOCKBACK;
    public static ModConfigSpec.DoubleValue AIR_STRIKE_VERTICAL_KNOCKBACK;
    /**
     * Slave crest, dog bite, shield prison and chimera viper entries are also registered by
     * defineShieldHero, in this field order.
     */
    public static ModConfigSpec.DoubleValue SLAVE_CREST_MAGICULE_COST;
    public static ModConfigSpec.IntValue SLAVE_CREST_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue SLAVE_CREST_MAXIMUM_HEALTH_RATIO;
    public static ModConfigSpec.DoubleValue SLAVE_CREST_HEALTH_BYPASS_EP_RATIO;
    public static ModConfigSpec.DoubleValue SLAVE_CREST_MAXIMUM_EP_RATIO;
    public static ModConfigSpec.DoubleValue SLAVE_CREST_TARGETING_RANGE;
    public static ModConfigSpec.IntValue DOG_BITE_ACTIVE_WINDOW_TICKS;
    public static ModConfigSpec.DoubleValue DOG_BITE_MAGICULE_COST;
    public static ModConfigSpec.IntValue DOG_BITE_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue DOG_BITE_SAME_OR_LOWER_EP_MULTIPLIER;
    public static ModConfigSpec.DoubleValue DOG_BITE_HIGHER_EP_MULTIPLIER;
    public static ModConfigSpec.DoubleValue DOG_BITE_KNOCKBACK_STRENGTH;
    public static ModConfigSpec.DoubleValue SHIELD_PRISON_MAGICULE_COST;
    public static ModConfigSpec.IntValue SHIELD_PRISON_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue SHIELD_PRISON_NORMAL_DURATION_TICKS;
    public static ModConfigSpec.IntValue SHIELD_PRISON_RESISTANT_DURATION_TICKS;
    public static ModConfigSpec.DoubleValue SHIELD_PRISON_TARGETING_RANGE;
    public static ModConfigSpec.DoubleValue SHIELD_PRISON_MINIMUM_INTEGRITY;
    public static ModConfigSpec.DoubleValue SHIELD_PRISON_MAXIMUM_INTEGRITY;
    public static ModConfigSpec.IntValue CHIMERA_VIPER_ACTIVE_DURATION_TICKS;
    public static ModConfigSpec.IntValue CHIMERA_VIPER_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue CHIMERA_VIPER_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue CHIMERA_VIPER_BASE_DAMAGE;
    public static ModConfigSpec.DoubleValue CHIMERA_VIPER_DAMAGE_PER_SQRT_EP;
    public static ModConfigSpec.DoubleValue CHIMERA_VIPER_MAXIMUM_DAMAGE;
    public static ModConfigSpec.IntValue CHIMERA_VIPER_POISON_DURATION_TICKS;
    public static ModConfigSpec.IntValue CHIMERA_VIPER_POISON_AMPLIFIER;
    public static ModConfigSpec.IntValue CHIMERA_VIPER_PARALYSIS_DURATION_TICKS;
    /**
     * SUPER_LEAP_* through SYMBOL_MAX_BREAK_HARDNESS are assigned by defineSymbolOfPeace. Several
     * Java names carry a SYMBOL_ prefix that their config keys lack, so
     * SYMBOL_SEVERANCE_DURATION_TICKS is stored under "severance_duration_ticks". Search the
     * config file by key string, not by field name.
     */
    public static ModConfigSpec.DoubleValue SUPER_LEAP_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue SUPER_LEAP_HORIZONTAL_SPEED;
    public static ModConfigSpec.DoubleValue SUPER_LEAP_LOOK_VERTICAL_SPEED;
    public static ModConfigSpec.DoubleValue SUPER_LEAP_BASE_VERTICAL_SPEED;
    public static ModConfigSpec.DoubleValue SUPER_LEAP_MINIMUM_VERTICAL_SPEED;
    public static ModConfigSpec.DoubleValue SUPER_LEAP_MAXIMUM_VERTICAL_SPEED;
    public static ModConfigSpec.DoubleValue SUPER_LEAP_GROUND_ACTIVATION_RANGE;
    public static ModConfigSpec.IntValue SYMBOL_SEVERANCE_DURATION_TICKS;
    public static ModConfigSpec.DoubleValue SYMBOL_EMBERS_SEVERANCE_REDUCTION;
    public static ModConfigSpec.DoubleValue SYMBOL_PLUS_ULTRA_SEVERANCE_REDUCTION;
    /**
     * Delaware, Texas and United States each have their own damage, cost, cooldown, range and
     * knockback entries, so tuning one attack leaves the other two unchanged.
     */
    public static ModConfigSpec.DoubleValue DELAWARE_BASE_DAMAGE;
    public static ModConfigSpec.DoubleValue DELAWARE_MASTERED_DAMAGE;
    public static ModConfigSpec.DoubleValue DELAWARE_MAGICULE_COST;
    public static ModConfigSpec.IntValue DELAWARE_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue DELAWARE_RANGE;
    public static ModConfigSpec.DoubleValue DELAWARE_HORIZONTAL_KNOCKBACK;
    public static ModConfigSpec.DoubleValue DELAWARE_VERTICAL_KNOCKBACK;
    public static ModConfigSpec.DoubleValue TEXAS_BASE_DAMAGE;
    public static ModConfigSpec.DoubleValue TEXAS_MASTERED_DAMAGE;
    public static ModConfigSpec.DoubleValue TEXAS_MAGICULE_COST;
    public static ModConfigSpec.IntValue TEXAS_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue TEXAS_RANGE;
    public static ModConfigSpec.DoubleValue TEXAS_MAX_HALF_WIDTH;
    public static ModConfigSpec.DoubleValue TEXAS_HORIZONTAL_KNOCKBACK;
    public static ModConfigSpec.DoubleValue TEXAS_VERTICAL_KNOCKBACK;
    public static ModConfigSpec.DoubleValue UNITED_STATES_BASE_DAMAGE;
    public static ModConfigSpec.DoubleValue UNITED_STATES_MAX_DAMAGE;
    public static ModConfigSpec.DoubleValue UNITED_STATES_PLUS_ULTRA_MAX_DAMAGE;
    public static ModConfigSpec.DoubleValue UNITED_STATES_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue UNITED_STATES_FULL_POWER_EP;
    public static ModConfigSpec.IntValue UNITED_STATES_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue UNITED_STATES_FORM_COST_TICKS;
    public static ModConfigSpec.IntValue UNITED_STATES_CRIPPLE_DURATION_TICKS;
    public static ModConfigSpec.DoubleValue UNITED_STATES_RANGE;
    public static ModConfigSpec.DoubleValue UNITED_STATES_VERTICAL_RANGE;
    public static ModConfigSpec.DoubleValue UNITED_STATES_HORIZONTAL_KNOCKBACK;
    public static ModConfigSpec.DoubleValue UNITED_STATES_VERTICAL_KNOCKBACK;
    public static ModConfigSpec.IntValue SYMBOL_CRIPPLE_DURATION_TICKS;
    public static ModConfigSpec.DoubleValue SYMBOL_CRIPPLE_PHYSICAL_MULTIPLIER;
    public static ModConfigSpec.DoubleValue SYMBOL_BASIC_ATTACK_KNOCKBACK;
    /**
     * The embers and plus ultra timers mix units. The durations and the paralysis and weakness
     * values are in ticks, while EMBERS_COOLDOWN_SECONDS is in seconds.
     */
    public static ModConfigSpec.IntValue EMBERS_NORMAL_DURATION_TICKS;
    public static ModConfigSpec.IntValue EMBERS_MASTERED_DURATION_TICKS;
    public static ModConfigSpec.IntValue EMERGENCY_PLUS_ULTRA_DURATION_TICKS;
    public static ModConfigSpec.IntValue EMBERS_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue PLUS_ULTRA_PARALYSIS_TICKS;
    public static ModConfigSpec.IntValue PLUS_ULTRA_WEAKNESS_TICKS;
    public static ModConfigSpec.DoubleValue SYMBOL_WEAKENED_RESOURCE_FRACTION;
    public static ModConfigSpec.IntValue SYMBOL_AURA_RANGE;
    public static ModConfigSpec.DoubleValue SYMBOL_MAX_BREAK_HARDNESS;
    /**
     * ARROW_VOLLEY_* through BLACK_SWORDSMAN_TRACKING_RADIUS are assigned by defineBlackSwordsman.
     * The BLACK_SWORDSMAN_ fields use unprefixed keys such as "attack_speed_multiplier".
     */
    public static ModConfigSpec.DoubleValue ARROW_VOLLEY_MAGICULE_COST;
    public static ModConfigSpec.IntValue ARROW_VOLLEY_BOLT_COUNT;
    public static ModConfigSpec.IntValue ARROW_VOLLEY_BOLT_INTERVAL_TICKS;
    public static ModConfigSpec.IntValue ARROW_VOLLEY_BOLT_LIFETIME_TICKS;
    public static ModConfigSpec.IntValue ARROW_VOLLEY_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue ARROW_VOLLEY_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue ARROW_VOLLEY_NORMAL_DAMAGE;
    public static ModConfigSpec.DoubleValue ARROW_VOLLEY_MASTERED_DAMAGE;
    public static ModConfigSpec.DoubleValue ARROW_VOLLEY_BOLT_SPEED;
    public static ModConfigSpec.DoubleValue ARROW_VOLLEY_BOLT_INACCURACY;
    public static ModConfigSpec.DoubleValue BRAND_SACRIFICE_EP_REWARD_RATIO;
    public static ModConfigSpec.IntValue BRAND_WAVE_INTERVAL_TICKS;
    public static ModConfigSpec.DoubleValue BRAND_MINIMUM_SPAWN_DISTANCE;
    public static ModConfigSpec.DoubleValue BRAND_MAXIMUM_SPAWN_DISTANCE;
    public static ModConfigSpec.DoubleValue CANNON_MAGICULE_COST;
    public static ModConfigSpec.IntValue CANNON_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue CANNON_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue CANNON_NORMAL_DAMAGE;
    public static ModConfigSpec.DoubleValue CANNON_MASTERED_DAMAGE;
    public static ModConfigSpec.DoubleValue CANNON_EXPLOSION_RADIUS;
    public static ModConfigSpec.DoubleValue CANNON_PROJECTILE_SPEED;
    public static ModConfigSpec.IntValue CANNON_MAX_LIFETIME_TICKS;
    public static ModConfigSpec.DoubleValue DRAGON_SLAYER_MAGICULE_COST_PER_HIT;
    public static ModConfigSpec.DoubleValue DRAGON_SLAYER_SPIRITUAL_DAMAGE_MULTIPLIER;
    public static ModConfigSpec.DoubleValue BLACK_SWORDSMAN_GREATSWORD_DAMAGE_MULTIPLIER;
    public static ModConfigSpec.DoubleValue BLACK_SWORDSMAN_ATTACK_SPEED_MULTIPLIER;
    public static ModConfigSpec.DoubleValue BLACK_SWORDSMAN_PHYSICAL_NULLIFICATION_BYPASS_LEVEL;
    /**
     * The rage entries pair normal and mastered stack caps and damage thresholds. The per-stack
     * damage values and the decay interval are shared by both states.
     */
    public static ModConfigSpec.IntValue RAGE_NORMAL_MAX_STACKS;
    public static ModConfigSpec.IntValue RAGE_MASTERED_MAX_STACKS;
    public static ModConfigSpec.DoubleValue RAGE_NORMAL_DAMAGE_THRESHOLD;
    public static ModConfigSpec.DoubleValue RAGE_MASTERED_DAMAGE_THRESHOLD;
    public static ModConfigSpec.DoubleValue RAGE_OUTGOING_DAMAGE_PER_STACK;
    public static ModConfigSpec.DoubleValue RAGE_INCOMING_DAMAGE_PER_STACK;
    public static ModConfigSpec.IntValue RAGE_DECAY_INTERVAL_TICKS;
    public static ModConfigSpec.IntValue BLACK_SWORDSMAN_PLAYER_THREAT_TICKS;
    public static ModConfigSpec.DoubleValue BLACK_SWORDSMAN_TRACKING_RADIUS;
    /**
     * NINDO_*, RASENGAN_* and RASEN_SHURIKEN_* are assigned by defineNindo. The NINDO_ prefix is
     * dropped from keys, so NINDO_NORMAL_SWARM_COUNT is stored as "normal_swarm_count".
     */
    public static ModConfigSpec.IntValue NINDO_NORMAL_SWARM_COUNT;
    public static ModConfigSpec.IntValue NINDO_MASTERED_SWARM_COUNT;
    public static ModConfigSpec.IntValue NINDO_NORMAL_ATTACK_CLONE_COUNT;
    public static ModConfigSpec.IntValue NINDO_MASTERED_ATTACK_CLONE_COUNT;
    public static ModConfigSpec.IntValue NINDO_NORMAL_SWARM_DURATION_TICKS;
    public static ModConfigSpec.IntValue NINDO_MASTERED_SWARM_DURATION_TICKS;
    public static ModConfigSpec.IntValue NINDO_NORMAL_ATTACK_DURATION_TICKS;
    public static ModConfigSpec.IntValue NINDO_MASTERED_ATTACK_DURATION_TICKS;
    public static ModConfigSpec.IntValue NINDO_NORMAL_CLONE_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue NINDO_MASTERED_CLONE_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue NINDO_CLONE_MAGICULE_COST_FRACTION;
    public static ModConfigSpec.DoubleValue NINDO_SWARM_DAMAGE;
    public static ModConfigSpec.DoubleValue NINDO_ATTACK_CLONE_DAMAGE_FRACTION;
    public static ModConfigSpec.IntValue NINDO_CLONE_MINIMUM_ATTACK_INTERVAL_TICKS;
    public static ModConfigSpec.DoubleValue RASENGAN_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue RASENGAN_RANGE;
    public static ModConfigSpec.DoubleValue RASENGAN_BASE_DAMAGE;
    public static ModConfigSpec.DoubleValue RASENGAN_SCALING_DAMAGE;
    public static ModConfigSpec.DoubleValue RASENGAN_MAXIMUM_DAMAGE;
    public static ModConfigSpec.DoubleValue RASENGAN_MAXIMUM_EP;
    public static ModConfigSpec.IntValue RASENGAN_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue RASENGAN_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue RASEN_SHURIKEN_MAGICULE_COST;
    public static ModConfigSpec.IntValue RASEN_SHURIKEN_CHARGE_TICKS;
    public static ModConfigSpec.IntValue RASEN_SHURIKEN_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue RASEN_SHURIKEN_INTERRUPTED_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue RASEN_SHURIKEN_MAX_FLIGHT_TICKS;
    public static ModConfigSpec.DoubleValue RASEN_SHURIKEN_PROJECTILE_SPEED;
    public static ModConfigSpec.DoubleValue RASEN_SHURIKEN_RADIUS;
    public static ModConfigSpec.DoubleValue RASEN_SHURIKEN_IMPACT_DAMAGE;
    public static ModConfigSpec.DoubleValue RASEN_SHURIKEN_PULSE_DAMAGE;
    public static ModConfigSpec.IntValue RASEN_SHURIKEN_PULSES;
    public static ModConfigSpec.IntValue RASEN_SHURIKEN_PULSE_INTERVAL_TICKS;
    public static ModConfigSpec.DoubleValue NINDO_UZUMAKI_MAXIMUM_BONUS;
    public static ModConfigSpec.DoubleValue NINDO_UZUMAKI_HEAL_AMOUNT;
    public static ModConfigSpec.IntValue NINDO_UZUMAKI_HEAL_INTERVAL_TICKS;
    public static ModConfigSpec.DoubleValue NINDO_NORMAL_MAGICULE_REGEN;
    public static ModConfigSpec.DoubleValue NINDO_MASTERED_MAGICULE_REGEN;
    public static ModConfigSpec.DoubleValue NINDO_NINJA_WAY_THRESHOLD;
    public static ModConfigSpec.DoubleValue NINDO_NORMAL_NINJA_WAY_BONUS;
    public static ModConfigSpec.DoubleValue NINDO_MASTERED_NINJA_WAY_BONUS;
    /**
     * Nine tails cooldowns are counted in ticks, unlike the clone, rasengan and substitution
     * cooldowns in this group, which are counted in seconds.
     */
    public static ModConfigSpec.DoubleValue NINDO_NINE_TAILS_THRESHOLD;
    public static ModConfigSpec.IntValue NINDO_NINE_TAILS_DURATION_TICKS;
    public static ModConfigSpec.IntValue NINDO_NORMAL_NINE_TAILS_COOLDOWN_TICKS;
    public static ModConfigSpec.IntValue NINDO_MASTERED_NINE_TAILS_COOLDOWN_TICKS;
    public static ModConfigSpec.DoubleValue NINDO_NINE_TAILS_HEAL_FRACTION;
    public static ModConfigSpec.DoubleValue NINDO_NINE_TAILS_SPEED_BONUS;
    public static ModConfigSpec.DoubleValue NINDO_NINE_TAILS_DAMAGE_BONUS;
    public static ModConfigSpec.DoubleValue NINDO_NINE_TAILS_KNOCKBACK_RESISTANCE;
    public static ModConfigSpec.DoubleValue NINDO_SUBSTITUTION_MAGICULE_COST;
    public static ModConfigSpec.IntValue NINDO_SUBSTITUTION_PREPARED_TICKS;
    public static ModConfigSpec.IntValue NINDO_SUBSTITUTION_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue NINDO_SUBSTITUTION_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue NINDO_SUBSTITUTION_TELEPORT_DISTANCE;
    /**
     * INFINITY_* plus the BLUE_, RED_ and PURPLE_ entries are assigned by defineInfinity. The
     * INFINITY_ prefix is dropped from keys, and INFINITY_MAX_CHARGE_TICKS is stored as
     * "technique_max_charge_ticks".
     */
    public static ModConfigSpec.DoubleValue INFINITY_NORMAL_COST_MULTIPLIER;
    public static ModConfigSpec.DoubleValue INFINITY_MASTERED_COST_MULTIPLIER;
    public static ModConfigSpec.DoubleValue INFINITY_PRODIGY_EP_REWARD_RATIO;
    public static ModConfigSpec.DoubleValue INFINITY_BARRIER_RADIUS;
    public static ModConfigSpec.DoubleValue INFINITY_HARD_STOP_RADIUS;
    public static ModConfigSpec.DoubleValue INFINITY_HEAVY_SLOW_RADIUS;
    public static ModConfigSpec.DoubleValue INFINITY_NAVIGATION_STOP_RADIUS;
    public static ModConfigSpec.IntValue INFINITY_NORMAL_UPKEEP_INTERVAL_TICKS;
    public static ModConfigSpec.IntValue INFINITY_MASTERED_UPKEEP_INTERVAL_TICKS;
    public static ModConfigSpec.DoubleValue INFINITY_NORMAL_UPKEEP_RATIO;
    public static ModConfigSpec.DoubleValue INFINITY_MASTERED_UPKEEP_RATIO;
    public static ModConfigSpec.IntValue INFINITY_BARRIER_BREAK_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue INFINITY_NORMAL_DODGE_DENOMINATOR;
    public static ModConfigSpec.IntValue INFINITY_MASTERED_DODGE_DENOMINATOR;
    public static ModConfigSpec.IntValue INFINITY_HONORED_DURATION_TICKS;
    public static ModConfigSpec.DoubleValue INFINITY_REVERSE_CURSED_HEAL_PER_SECOND;
    public static ModConfigSpec.IntValue INFINITY_MAX_CHARGE_TICKS;
    public static ModConfigSpec.DoubleValue INFINITY_TECHNIQUE_EP_CAP;
    /**
     * Blue and red each get a cost, cooldown, base damage, scaling damage, maximum damage and
     * range. Purple has only a base cost and a cooldown.
     */
    public static ModConfigSpec.DoubleValue BLUE_BASE_COST;
    public static ModConfigSpec.IntValue BLUE_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue BLUE_BASE_DAMAGE;
    public static ModConfigSpec.DoubleValue BLUE_SCALING_DAMAGE;
    public static ModConfigSpec.DoubleValue BLUE_MAXIMUM_DAMAGE;
    public static ModConfigSpec.DoubleValue BLUE_RANGE;
    public static ModConfigSpec.DoubleValue RED_BASE_COST;
    public static ModConfigSpec.IntValue RED_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue RED_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue RED_BASE_DAMAGE;
    public static ModConfigSpec.DoubleValue RED_SCALING_DAMAGE;
    public static ModConfigSpec.DoubleValue RED_MAXIMUM_DAMAGE;
    public static ModConfigSpec.DoubleValue RED_RANGE;
    public static ModConfigSpec.DoubleValue PURPLE_BASE_COST;
    public static ModConfigSpec.IntValue PURPLE_COOLDOWN_SECONDS;
    /**
     * MALEVOLENT_* through FUGA_TERRAIN_RADIUS are assigned by defineMalevolent. The binding vow,
     * bind and king of curses entries sit here next to the dismantle, cleave and fuga attacks.
     */
    public static ModConfigSpec.DoubleValue MALEVOLENT_NORMAL_DAMAGE_MULTIPLIER;
    public static ModConfigSpec.DoubleValue MALEVOLENT_MASTERED_DAMAGE_MULTIPLIER;
    public static ModConfigSpec.DoubleValue BIND_VITALITY_DAMAGE_MULTIPLIER;
    public static ModConfigSpec.DoubleValue BINDING_VOW_NORMAL_RESOURCE_CAP;
    public static ModConfigSpec.DoubleValue BINDING_VOW_MASTERED_RESOURCE_CAP;
    public static ModConfigSpec.DoubleValue BIND_VITALITY_ATTACK_SPEED_BONUS;
    public static ModConfigSpec.DoubleValue BIND_VITALITY_SPRINT_SPEED_BONUS;
    public static ModConfigSpec.DoubleValue BIND_MANA_CRITICAL_CHANCE_BONUS;
    public static ModConfigSpec.DoubleValue BIND_MANA_COOLDOWN_MULTIPLIER;
    public static ModConfigSpec.DoubleValue BIND_MANA_CAST_TIME_MULTIPLIER;
    public static ModConfigSpec.DoubleValue KING_OF_CURSES_COOLDOWN_MULTIPLIER;
    public static ModConfigSpec.DoubleValue MALEVOLENT_REVERSE_CURSED_HEAL;
    public static ModConfigSpec.DoubleValue DISMANTLE_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue DISMANTLE_NORMAL_DAMAGE;
    public static ModConfigSpec.DoubleValue DISMANTLE_MASTERED_DAMAGE;
    public static ModConfigSpec.IntValue DISMANTLE_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue DISMANTLE_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue DISMANTLE_RANGE;
    public static ModConfigSpec.IntValue DISMANTLE_NORMAL_HEMORRHAGE_SECONDS;
    public static ModConfigSpec.IntValue DISMANTLE_MASTERED_HEMORRHAGE_SECONDS;
    public static ModConfigSpec.DoubleValue DISMANTLE_NORMAL_HEMORRHAGE_DAMAGE;
    public static ModConfigSpec.DoubleValue DISMANTLE_MASTERED_HEMORRHAGE_DAMAGE;
    public static ModConfigSpec.DoubleValue CLEAVE_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue CLEAVE_TARGET_RANGE;
    public static ModConfigSpec.DoubleValue CLEAVE_EP_CAP;
    public static ModConfigSpec.DoubleValue CLEAVE_MINIMUM_DAMAGE;
    public static ModConfigSpec.DoubleValue CLEAVE_MAXIMUM_DAMAGE;
    public static ModConfigSpec.DoubleValue CLEAVE_NORMAL_HEALTH_RATIO;
    public static ModConfigSpec.DoubleValue CLEAVE_MASTERED_HEALTH_RATIO;
    public static ModConfigSpec.IntValue CLEAVE_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue CLEAVE_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue CLEAVE_HEMORRHAGE_SECONDS;
    public static ModConfigSpec.DoubleValue FUGA_MAGICULE_COST;
    public static ModConfigSpec.IntValue FUGA_FORMATION_TICKS;
    public static ModConfigSpec.IntValue FUGA_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue FUGA_RANGE;
    public static ModConfigSpec.DoubleValue FUGA_EP_CAP;
    public static ModConfigSpec.DoubleValue FUGA_BLAST_RADIUS;
    public static ModConfigSpec.DoubleValue FUGA_MINIMUM_FALLOFF;
    public static ModConfigSpec.DoubleValue FUGA_BASE_DAMAGE;
    public static ModConfigSpec.DoubleValue FUGA_SCALING_DAMAGE;
    public static ModConfigSpec.DoubleValue FUGA_HEMORRHAGE_DAMAGE_MULTIPLIER;
    public static ModConfigSpec.IntValue FUGA_MAXIMUM_FIRE_TICKS;
    public static ModConfigSpec.IntValue FUGA_TERRAIN_RADIUS;
    /**
     * WITCH_KNIGHT_* through TRAUMA_* are assigned by defineWitchKnight. The two WITCH_KNIGHT_
     * fields use the longer keys "normal_weakling_incoming_damage_multiplier" and
     * "mastered_weakling_incoming_damage_multiplier".
     */
    public static ModConfigSpec.DoubleValue WITCH_KNIGHT_NORMAL_WEAKLING_MULTIPLIER;
    public static ModConfigSpec.DoubleValue WITCH_KNIGHT_MASTERED_WEAKLING_MULTIPLIER;
    public static ModConfigSpec.IntValue COR_LEONIS_NORMAL_LINK_RADIUS;
    public static ModConfigSpec.IntValue COR_LEONIS_MASTERED_LINK_RADIUS;
    public static ModConfigSpec.DoubleValue COR_LEONIS_NORMAL_TRANSFER_FRACTION;
    public static ModConfigSpec.DoubleValue COR_LEONIS_MASTERED_TRANSFER_FRACTION;
    public static ModConfigSpec.DoubleValue COR_LEONIS_SHARED_TRIUMPH_EP_RATIO;
    public static ModConfigSpec.DoubleValue INVISIBLE_PROVIDENCE_MAGICULE_COST;
    public static ModConfigSpec.IntValue INVISIBLE_PROVIDENCE_NORMAL_GRAB_TICKS;
    public static ModConfigSpec.IntValue INVISIBLE_PROVIDENCE_MASTERED_GRAB_TICKS;
    public static ModConfigSpec.IntValue INVISIBLE_PROVIDENCE_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue INVISIBLE_PROVIDENCE_MASTERED_COOLDOWN_SECONDS;
    public static ModConfigSpec.DoubleValue INVISIBLE_PROVIDENCE_NORMAL_RANGE;
    public static ModConfigSpec.DoubleValue INVISIBLE_PROVIDENCE_MASTERED_RANGE;
    public static ModConfigSpec.DoubleValue INVISIBLE_PROVIDENCE_NORMAL_DAMAGE;
    public static ModConfigSpec.DoubleValue INVISIBLE_PROVIDENCE_MASTERED_DAMAGE;
    public static ModConfigSpec.DoubleValue INVISIBLE_PROVIDENCE_NORMAL_RECOIL;
    public static ModConfigSpec.DoubleValue INVISIBLE_PROVIDENCE_MASTERED_RECOIL;
    /**
     * The return entries pair normal and mastered values for stock count, recovery time, restore
     * fraction, emergency threshold and emergency magicule fraction. The invulnerability and
     * mastery cooldown tick counts are shared.
     */
    public static ModConfigSpec.IntValue RETURN_NORMAL_NATURAL_STOCKS;
    public static ModConfigSpec.IntValue RETURN_MASTERED_NATURAL_STOCKS;
    public static ModConfigSpec.IntValue RETURN_NORMAL_STOCK_RECOVERY_TICKS;
    public static ModConfigSpec.IntValue RETURN_MASTERED_STOCK_RECOVERY_TICKS;
    public static ModConfigSpec.DoubleValue RETURN_NORMAL_RESTORE_FRACTION;
    public static ModConfigSpec.DoubleValue RETURN_MASTERED_RESTORE_FRACTION;
    public static ModConfigSpec.DoubleValue RETURN_NORMAL_EMERGENCY_THRESHOLD;
    public static ModConfigSpec.DoubleValue RETURN_MASTERED_EMERGENCY_THRESHOLD;
    public static ModConfigSpec.DoubleValue RETURN_NORMAL_EMERGENCY_MAGICULE_FRACTION;
    public static ModConfigSpec.DoubleValue RETURN_MASTERED_EMERGENCY_MAGICULE_FRACTION;
    public static ModConfigSpec.IntValue RETURN_INVULNERABILITY_TICKS;
    public static ModConfigSpec.IntValue RETURN_MASTERY_COOLDOWN_TICKS;
    public static ModConfigSpec.DoubleValue WITCH_SCENT_NORMAL_BASE_RADIUS;
    public static ModConfigSpec.DoubleValue WITCH_SCENT_MASTERED_BASE_RADIUS;
    public static ModConfigSpec.DoubleValue WITCH_SCENT_NORMAL_RADIUS_PER_RETURN;
    public static ModConfigSpec.DoubleValue WITCH_SCENT_MASTERED_RADIUS_PER_RETURN;
    public static ModConfigSpec.DoubleValue WITCH_SCENT_MAXIMUM_RETURN_RADIUS_BONUS;
    public static ModConfigSpec.DoubleValue SHAMAK_MAGICULE_COST;
    public static ModConfigSpec.DoubleValue SHAMAK_NORMAL_RADIUS;
    public static ModConfigSpec.DoubleValue SHAMAK_MASTERED_RADIUS;
    public static ModConfigSpec.IntValue SHAMAK_NORMAL_DURATION_TICKS;
    public static ModConfigSpec.IntValue SHAMAK_MASTERED_DURATION_TICKS;
    public static ModConfigSpec.IntValue SHAMAK_NORMAL_COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue SHAMAK_MASTERED_COOLDOWN_SECONDS;
    /**
     * The trauma entries hold three return-count stages and the effect durations for each. Only
     * the breaking point duration differs between normal and mastered.
     */
    public static ModConfigSpec.IntValue TRAUMA_NAUSEA_STAGE_RETURNS;
    public static ModConfigSpec.IntValue TRAUMA_WEAKNESS_STAGE_RETURNS;
    public static ModConfigSpec.IntValue TRAUMA_BREAKING_POINT_RETURNS;
    public static ModConfigSpec.IntValue TRAUMA_NAUSEA_DURATION_TICKS;
    public static ModConfigSpec.IntValue TRAUMA_WEAKNESS_DURATION_TICKS;
    public static ModConfigSpec.IntValue TRAUMA_NORMAL_BREAKING_POINT_TICKS;
    public static ModConfigSpec.IntValue TRAUMA_MASTERED_BREAKING_POINT_TICKS;

    /**
     * Registers the Shield Hero group on the caller's builder in a fixed order, from the passive
     * entries through air strike, slave crest, dog bite, shield prison and chimera viper. The
     * method pushes and pops no section, so the caller decides which path these keys sit under.
     * Defining only creates spec entries. Values are read later through each handle.
     */
    static void defineShieldHero(ModConfigSpec.Builder builder) {
        // The armor bonus accepts 0 to 1024. Because doubleValue concatenates the double's string
        // form, this entry's file comment reads "armor bonus. Default: 30.0".
        SHIELD_HERO_ARMOR_BONUS = doubleValue(builder, "armor_bonus", 30.0D, 0.0D, 1024.0D, "armor bonus");
        // The ratio may go up to 10.0, so a configured reward can be ten times the base it is
        // applied to. The default 0.03 shows in the file comment as "0.03".
        SHIELD_HERO_PARTY_EP_REWARD_RATIO = doubleValue(builder, "party_ep_reward_ratio", 0.03D, 0.0D, 10.0D, "party ep reward ratio");
        // Both charge caps have a floor of 1, so zero charges is outside the accepted range. The
        // mastered default of 20 is 8 above the normal 12, but the two are bounded separately, and
        // a config may set mastered below normal.
        AIR_STRIKE_NORMAL_MAX_CHARGES = intValue(builder, "air_strike_normal_max_charges", 12, 1, 1024, "air strike normal max charges");
        AIR_STRIKE_MASTERED_MAX_CHARGES = intValue(builder, "air_strike_mastered_max_charges", 20, 1, 1024, "air strike mastered max charges");
        // Regeneration intervals are tick counts with a floor of 1, so they are never zero. At 20
        // ticks per second the defaults are 240 / 20 = 12 seconds normal and 160 / 20 = 8 seconds
        // mastered.
        AIR_STRIKE_NORMAL_REGEN_TICKS = intValue(builder, "air_strike_normal_regen_ticks", 240, 1, Integer.MAX_VALUE, "air strike normal regen ticks");
        AIR_STRIKE_MASTERED_REGEN_TICKS = intValue(builder, "air_strike_mastered_regen_ticks", 160, 1, Integer.MAX_VALUE, "air strike mastered regen ticks");
        // Magicule costs take Double.MAX_VALUE as the upper bound, which in practice leaves only
        // the non-negative floor. A cost of 0 is a valid setting.
        AIR_STRIKE_REGEN_MAGICULE_COST = doubleValue(builder, "air_strike_regen_magicule_cost", 500.0D, 0.0D, Double.MAX_VALUE, "air strike regen magicule cost");
        AIR_STRIKE_LAUNCH_MAGICULE_COST = doubleValue(builder, "air_strike_launch_magicule_cost", 600.0D, 0.0D, Double.MAX_VALUE, "air strike launch magicule cost");
        // The three damage tiers default to 25, 40 and 55, each 15 above the one before. Each tier
        // is bounded on its own, so their order is not held by the spec.
        AIR_STRIKE_TAP_DAMAGE = doubleValue(builder, "air_strike_tap_damage", 25.0D, 0.0D, Double.MAX_VALUE, "air strike tap damage");
        AIR_STRIKE_MEDIUM_DAMAGE = doubleValue(builder, "air_strike_medium_damage", 40.0D, 0.0D, Double.MAX_VALUE, "air strike medium damage");
        AIR_STRIKE_FULL_DAMAGE = doubleValue(builder, "air_strike_full_damage", 55.0D, 0.0D, Double.MAX_VALUE, "air strike full damage");
        // Unlike the regeneration intervals, the charge thresholds may be 0. The defaults put the
        // medium tier at 20 ticks (1 second) and the full tier at 40 ticks (2 seconds). Setting
        // medium above full is still inside both ranges.
        AIR_STRIKE_MEDIUM_CHARGE_TICKS = intValue(builder, "air_strike_medium_charge_ticks", 20, 0, Integer.MAX_VALUE, "air strike medium charge ticks");
        AIR_STRIKE_FULL_CHARGE_TICKS = intValue(builder, "air_strike_full_charge_ticks", 40, 0, Integer.MAX_VALUE, "air strike full charge ticks");
        // The launch range is capped at 256 while the two radii are capped at 64. The full-charge
        // radius default of 2.45 is 0.6 wider than the ordinary 1.85.
        AIR_STRIKE_LAUNCH_RANGE = doubleValue(builder, "air_strike_launch_range", 20.0D, 0.0D, 256.0D, "air strike launch range");
        AIR_STRIKE_LAUNCH_RADIUS = doubleValue(builder, "air_strike_launch_radius", 1.85D, 0.0D, 64.0D, "air strike launch radius");
        AIR_STRIKE_FULL_LAUNCH_RADIUS = doubleValue(builder, "air_strike_full_launch_radius", 2.45D, 0.0D, 64.0D, "air strike full launch radius");
        // Shield count is bounded 1 to 64, so at least one orbiting shield is always configured.
        AIR_STRIKE_ORBIT_SHIELD_COUNT = intValue(builder, "air_strike_orbit_shield_count", 8, 1, 64, "air strike orbit shield count");
        AIR_STRIKE_ORBIT_DEFENSE_RADIUS = doubleValue(builder, "air_strike_orbit_defense_radius", 3.7D, 0.0D, 64.0D, "air strike orbit defense radius");
        // The orbit attack interval has a floor of 1 tick, but the push cooldown may be 0. The
        // push cooldown default of 400 ticks is 20 seconds.
        AIR_STRIKE_ORBIT_ATTACK_INTERVAL_TICKS = intValue(builder, "air_strike_orbit_attack_interval_ticks", 20, 1, Integer.MAX_VALUE, "air strike orbit attack interval ticks");
        AIR_STRIKE_ORBIT_PUSH_COOLDOWN_TICKS = intValue(builder, "air_strike_orbit_push_cooldown_ticks", 400, 0, Integer.MAX_VALUE, "air strike orbit push cooldown ticks");
        AIR_STRIKE_ORBIT_PUSH_STRENGTH = doubleValue(builder, "air_strike_orbit_push_strength", 1.65D, 0.0D, 100.0D, "air strike orbit push strength");
        // The vertical push accepts -100 to 100, unlike the horizontal strength, which starts at
        // 0, so a negative vertical component is a valid setting.
        AIR_STRIKE_ORBIT_PUSH_VERTICAL = doubleValue(builder, "air_strike_orbit_push_vertical", 0.34D, -100.0D, 100.0D, "air strike orbit push vertical");
        AIR_STRIKE_ORBIT_SEARCH_RADIUS = doubleValue(builder, "air_strike_orbit_search_radius", 12.0D, 0.0D, 256.0D, "air strike orbit search radius");
        // A stock cost of 0 is accepted, and the cap is 1024. The default of 3 is a quarter of the
        // normal charge cap of 12.
        AIR_STRIKE_BARRIER_BREAK_STOCK_COST = intValue(builder, "air_strike_barrier_break_stock_cost", 3, 0, 1024, "air strike barrier break stock cost");
        AIR_STRIKE_HORIZONTAL_KNOCKBACK = doubleValue(builder, "air_strike_horizontal_knockback", 1.85D, 0.0D, 100.0D, "air strike horizontal knockback");
        // As with the orbit push, only the vertical knockback may be negative. Horizontal
        // knockback is bounded at 0 to 100.
        AIR_STRIKE_VERTICAL_KNOCKBACK = doubleValue(builder, "air_strike_vertical_knockback", 0.32D, -100.0D, 100.0D, "air strike vertical knockback");
        SLAVE_CREST_MAGICULE_COST = doubleValue(builder, "slave_crest_magicule_cost", 3000.0D, 0.0D, Double.MAX_VALUE, "slave crest magicule cost");
        // Cooldowns ending in _SECONDS are in seconds, not ticks. This default of 600 is 10
        // minutes.
        SLAVE_CREST_COOLDOWN_SECONDS = intValue(builder, "slave_crest_cooldown_seconds", 600, 0, Integer.MAX_VALUE, "slave crest cooldown seconds");
        // The maximum health ratio is capped at 1.0, while both EP ratios beside it may reach 100.
        // The defaults are 0.10 for health, 0.05 for the bypass EP ratio and 0.15 for the maximum
        // EP ratio.
        SLAVE_CREST_MAXIMUM_HEALTH_RATIO = doubleValue(builder, "slave_crest_maximum_health_ratio", 0.10D, 0.0D, 1.0D, "slave crest maximum health ratio");
        SLAVE_CREST_HEALTH_BYPASS_EP_RATIO = doubleValue(builder, "slave_crest_health_bypass_ep_ratio", 0.05D, 0.0D, 100.0D, "slave crest health bypass ep ratio");
        SLAVE_CREST_MAXIMUM_EP_RATIO = doubleValue(builder, "slave_crest_maximum_ep_ratio", 0.15D, 0.0D, 100.0D, "slave crest maximum ep ratio");
        // The targeting range defaults to 6 blocks within 0 to 256.
        SLAVE_CREST_TARGETING_RANGE = doubleValue(builder, "slave_crest_targeting_range", 6.0D, 0.0D, 256.0D, "slave crest targeting range");
        // The active window is 160 ticks, which is 8 seconds and has a floor of 1. The cooldown of
        // 240 is in seconds, which is 4 minutes.
        DOG_BITE_ACTIVE_WINDOW_TICKS = intValue(builder, "dog_bite_active_window_ticks", 160, 1, Integer.MAX_VALUE, "dog bite active window ticks");
        DOG_BITE_MAGICULE_COST = doubleValue(builder, "dog_bite_magicule_cost", 1500.0D, 0.0D, Double.MAX_VALUE, "dog bite magicule cost");
        DOG_BITE_COOLDOWN_SECONDS = intValue(builder, "dog_bite_cooldown_seconds", 240, 0, Integer.MAX_VALUE, "dog bite cooldown seconds");
        // Both EP-comparison multipliers share the 0 to 100 bound. Their defaults, 1.8 and 0.8,
        // lie on either side of 1.0.
        DOG_BITE_SAME_OR_LOWER_EP_MULTIPLIER = doubleValue(builder, "dog_bite_same_or_lower_ep_multiplier", 1.8D, 0.0D, 100.0D, "dog bite same or lower ep multiplier");
        DOG_BITE_HIGHER_EP_MULTIPLIER = doubleValue(builder, "dog_bite_higher_ep_multiplier", 0.8D, 0.0D, 100.0D, "dog bite higher ep multiplier");
        DOG_BITE_KNOCKBACK_STRENGTH = doubleValue(builder, "dog_bite_knockback_strength", 0.45D, 0.0D, 100.0D, "dog bite knockback strength");
        // The shield prison cost is 2000 and the cooldown is 120 seconds (2 minutes).
        SHIELD_PRISON_MAGICULE_COST = doubleValue(builder, "shield_prison_magicule_cost", 2000.0D, 0.0D, Double.MAX_VALUE, "shield prison magicule cost");
        SHIELD_PRISON_COOLDOWN_SECONDS = intValue(builder, "shield_prison_cooldown_seconds", 120, 0, Integer.MAX_VALUE, "shield prison cooldown seconds");
        // Both durations have a floor of 1 tick. The resistant default of 80 ticks (4 seconds) is
        // half the normal 160 ticks (8 seconds).
        SHIELD_PRISON_NORMAL_DURATION_TICKS = intValue(builder, "shield_prison_normal_duration_ticks", 160, 1, Integer.MAX_VALUE, "shield prison normal duration ticks");
        SHIELD_PRISON_RESISTANT_DURATION_TICKS = intValue(builder, "shield_prison_resistant_duration_ticks", 80, 1, Integer.MAX_VALUE, "shield prison resistant duration ticks");
        // The targeting range of 25 is the largest default reach in this group and still sits
        // under the shared 256 cap.
        SHIELD_PRISON_TARGETING_RANGE = doubleValue(builder, "shield_prison_targeting_range", 25.0D, 0.0D, 256.0D, "shield prison targeting range");
        // Minimum and maximum integrity are bounded separately, from 0 upward. The defaults of 20
        // and 400 keep minimum below maximum, but the spec itself accepts either order.
        SHIELD_PRISON_MINIMUM_INTEGRITY = doubleValue(builder, "shield_prison_minimum_integrity", 20.0D, 0.0D, Double.MAX_VALUE, "shield prison minimum integrity");
        SHIELD_PRISON_MAXIMUM_INTEGRITY = doubleValue(builder, "shield_prison_maximum_integrity", 400.0D, 0.0D, Double.MAX_VALUE, "shield prison maximum integrity");
        // The active duration is 200 ticks, which is 10 seconds. The cooldowns are in seconds: 600
        // (10 minutes) normal and 420 (7 minutes) mastered.
        CHIMERA_VIPER_ACTIVE_DURATION_TICKS = intValue(builder, "chimera_viper_active_duration_ticks", 200, 1, Integer.MAX_VALUE, "chimera viper active duration ticks");
        CHIMERA_VIPER_NORMAL_COOLDOWN_SECONDS = intValue(builder, "chimera_viper_normal_cooldown_seconds", 600, 0, Integer.MAX_VALUE, "chimera viper normal cooldown seconds");
        CHIMERA_VIPER_MASTERED_COOLDOWN_SECONDS = intValue(builder, "chimera_viper_mastered_cooldown_seconds", 420, 0, Integer.MAX_VALUE, "chimera viper mastered cooldown seconds");
        // The base damage is 12, with a per-square-root-EP coefficient of 0.238 bounded to 0 to
        // 100 and a separate damage ceiling of 250.
        CHIMERA_VIPER_BASE_DAMAGE = doubleValue(builder, "chimera_viper_base_damage", 12.0D, 0.0D, Double.MAX_VALUE, "chimera viper base damage");
        CHIMERA_VIPER_DAMAGE_PER_SQRT_EP = doubleValue(builder, "chimera_viper_damage_per_sqrt_ep", 0.238D, 0.0D, 100.0D, "chimera viper damage per sqrt ep");
        CHIMERA_VIPER_MAXIMUM_DAMAGE = doubleValue(builder, "chimera_viper_maximum_damage", 250.0D, 0.0D, Double.MAX_VALUE, "chimera viper maximum damage");
        // The poison duration of 100 ticks is 5 seconds and may be set to 0.
        CHIMERA_VIPER_POISON_DURATION_TICKS = intValue(builder, "chimera_viper_poison_duration_ticks", 100, 0, Integer.MAX_VALUE, "chimera viper poison duration ticks");
        // The amplifier is limited to 0 to 255 rather than Integer.MAX_VALUE. The default is 1.
        CHIMERA_VIPER_POISON_AMPLIFIER = intValue(builder, "chimera_viper_poison_amplifier", 1, 0, 255, "chimera viper poison amplifier");
        // Paralysis lasts 40 ticks, which is 2 seconds. A value of 0 is accepted.
        CHIMERA_VIPER_PARALYSIS_DURATION_TICKS = intValue(builder, "chimera_viper_paralysis_duration_ticks", 40, 0, Integer.MAX_VALUE, "chimera viper paralysis duration ticks");
    }

    /**
     * Registers the Symbol of Peace group: super leap, severance, the Delaware, Texas and United
     * States attacks, cripple, embers and plus ultra timers, and aura and block-breaking limits.
     * As with the other define methods, the caller positions the builder first.
     */
    static void defineSymbolOfPeace(ModConfigSpec.Builder builder) {
        // The super leap costs 500 magicule, the smallest cost default in this group.
        SUPER_LEAP_MAGICULE_COST = doubleValue(builder, "super_leap_magicule_cost", 500.0D, 0.0D, Double.MAX_VALUE, "super leap magicule cost");
        // The horizontal speed starts at 0, while every vertical speed below allows -100 to 100.
        SUPER_LEAP_HORIZONTAL_SPEED = doubleValue(builder, "super_leap_horizontal_speed", 10.5D, 0.0D, 100.0D, "super leap horizontal speed");
        SUPER_LEAP_LOOK_VERTICAL_SPEED = doubleValue(builder, "super_leap_look_vertical_speed", 5.25D, -100.0D, 100.0D, "super leap look vertical speed");
        // Base, minimum and maximum vertical speeds are separate entries. The defaults order them
        // as 1.75 ≤ 2.35 ≤ 5.5, and the look-based vertical speed defaults to 5.25. No bound ties
        // the minimum below the maximum.
        SUPER_LEAP_BASE_VERTICAL_SPEED = doubleValue(builder, "super_leap_base_vertical_speed", 2.35D, -100.0D, 100.0D, "super leap base vertical speed");
        SUPER_LEAP_MINIMUM_VERTICAL_SPEED = doubleValue(builder, "super_leap_minimum_vertical_speed", 1.75D, -100.0D, 100.0D, "super leap minimum vertical speed");
        SUPER_LEAP_MAXIMUM_VERTICAL_SPEED = doubleValue(builder, "super_leap_maximum_vertical_speed", 5.5D, -100.0D, 100.0D, "super leap maximum vertical speed");
        // The ground activation range is bounded to 0 to 64 blocks and defaults to 2.
        SUPER_LEAP_GROUND_ACTIVATION_RANGE = doubleValue(builder, "super_leap_ground_activation_range", 2.0D, 0.0D, 64.0D, "super leap ground activation range");
        // Severance lasts 1200 ticks, which is 60 seconds. Both reductions are fractions from 0 to
        // 1: embers defaults to 0.30 and plus ultra to 0.40.
        SYMBOL_SEVERANCE_DURATION_TICKS = intValue(builder, "severance_duration_ticks", 1200, 1, Integer.MAX_VALUE, "severance duration ticks");
        SYMBOL_EMBERS_SEVERANCE_REDUCTION = doubleValue(builder, "embers_severance_reduction", 0.30D, 0.0D, 1.0D, "embers severance reduction");
        SYMBOL_PLUS_ULTRA_SEVERANCE_REDUCTION = doubleValue(builder, "plus_ultra_severance_reduction", 0.40D, 0.0D, 1.0D, "plus ultra severance reduction");
        // Mastered Delaware damage defaults to 150, which is 1.5 × the base 100.
        DELAWARE_BASE_DAMAGE = doubleValue(builder, "delaware_base_damage", 100.0D, 0.0D, Double.MAX_VALUE, "delaware base damage");
        DELAWARE_MASTERED_DAMAGE = doubleValue(builder, "delaware_mastered_damage", 150.0D, 0.0D, Double.MAX_VALUE, "delaware mastered damage");
        // The cost is 4000 magicule and the cooldown is 30 seconds.
        DELAWARE_MAGICULE_COST = doubleValue(builder, "delaware_magicule_cost", 4000.0D, 0.0D, Double.MAX_VALUE, "delaware magicule cost");
        DELAWARE_COOLDOWN_SECONDS = intValue(builder, "delaware_cooldown_seconds", 30, 0, Integer.MAX_VALUE, "delaware cooldown seconds");
        // The range of 8 blocks is shorter than Texas's 14 and United States's 24.
        DELAWARE_RANGE = doubleValue(builder, "delaware_range", 8.0D, 0.0D, 256.0D, "delaware range");
        // The horizontal knockback defaults to 2.25, and the vertical knockback to 0.65, which may
        // be negative.
        DELAWARE_HORIZONTAL_KNOCKBACK = doubleValue(builder, "delaware_horizontal_knockback", 2.25D, 0.0D, 100.0D, "delaware horizontal knockback");
        DELAWARE_VERTICAL_KNOCKBACK = doubleValue(builder, "delaware_vertical_knockback", 0.65D, -100.0D, 100.0D, "delaware vertical knockback");
        // Texas damage defaults to 70, and 100 mastered.
        TEXAS_BASE_DAMAGE = doubleValue(builder, "texas_base_damage", 70.0D, 0.0D, Double.MAX_VALUE, "texas base damage");
        TEXAS_MASTERED_DAMAGE = doubleValue(builder, "texas_mastered_damage", 100.0D, 0.0D, Double.MAX_VALUE, "texas mastered damage");
        // Texas costs 9000 magicule with a cooldown of 45 seconds.
        TEXAS_MAGICULE_COST = doubleValue(builder, "texas_magicule_cost", 9000.0D, 0.0D, Double.MAX_VALUE, "texas magicule cost");
        TEXAS_COOLDOWN_SECONDS = intValue(builder, "texas_cooldown_seconds", 45, 0, Integer.MAX_VALUE, "texas cooldown seconds");
        // With a maximum half width of 4, the widest full width is 2 × 4 = 8 blocks at a range of
        // 14.
        TEXAS_RANGE = doubleValue(builder, "texas_range", 14.0D, 0.0D, 256.0D, "texas range");
        TEXAS_MAX_HALF_WIDTH = doubleValue(builder, "texas_max_half_width", 4.0D, 0.0D, 64.0D, "texas max half width");
        // Knockback defaults to 1.70 horizontal and 0.30 vertical, below Delaware's 2.25 and 0.65.
        TEXAS_HORIZONTAL_KNOCKBACK = doubleValue(builder, "texas_horizontal_knockback", 1.70D, 0.0D, 100.0D, "texas horizontal knockback");
        TEXAS_VERTICAL_KNOCKBACK = doubleValue(builder, "texas_vertical_knockback", 0.30D, -100.0D, 100.0D, "texas vertical knockback");
        // United States damage runs from a base of 50 to a maximum of 300, and the plus ultra
        // ceiling is raised to 400. The three are bounded separately.
        UNITED_STATES_BASE_DAMAGE = doubleValue(builder, "united_states_base_damage", 50.0D, 0.0D, Double.MAX_VALUE, "united states base damage");
        UNITED_STATES_MAX_DAMAGE = doubleValue(builder, "united_states_max_damage", 300.0D, 0.0D, Double.MAX_VALUE, "united states max damage");
        UNITED_STATES_PLUS_ULTRA_MAX_DAMAGE = doubleValue(builder, "united_states_plus_ultra_max_damage", 400.0D, 0.0D, Double.MAX_VALUE, "united states plus ultra max damage");
        // The cost is 20000 magicule, the largest cost default in this group.
        UNITED_STATES_MAGICULE_COST = doubleValue(builder, "united_states_magicule_cost", 20000.0D, 0.0D, Double.MAX_VALUE, "united states magicule cost");
        // Unlike the other entries here, the full power EP has a floor of 1.0, so it is never
        // zero. Its default 1_000_000.0D is written in the file comment as "1000000.0".
        UNITED_STATES_FULL_POWER_EP = doubleValue(builder, "united_states_full_power_ep", 1_000_000.0D, 1.0D, Double.MAX_VALUE, "united states full power ep");
        // The cooldown is in seconds, 1200 (20 minutes). The form cost value right after it is in
        // ticks, also 1200 (60 seconds), so the same number means different lengths of time.
        UNITED_STATES_COOLDOWN_SECONDS = intValue(builder, "united_states_cooldown_seconds", 1200, 0, Integer.MAX_VALUE, "united states cooldown seconds");
        UNITED_STATES_FORM_COST_TICKS = intValue(builder, "united_states_form_cost_ticks", 1200, 0, Integer.MAX_VALUE, "united states form cost ticks");
        // Cripple from this attack lasts 600 ticks, which is 30 seconds. This is a different entry
        // from the shared "cripple_duration_ticks" of 200 ticks.
        UNITED_STATES_CRIPPLE_DURATION_TICKS = intValue(builder, "united_states_cripple_duration_ticks", 600, 0, Integer.MAX_VALUE, "united states cripple duration ticks");
        // Horizontal reach is 24 blocks and vertical reach is 12, each capped at 256.
        UNITED_STATES_RANGE = doubleValue(builder, "united_states_range", 24.0D, 0.0D, 256.0D, "united states range");
        UNITED_STATES_VERTICAL_RANGE = doubleValue(builder, "united_states_vertical_range", 12.0D, 0.0D, 256.0D, "united states vertical range");
        // Knockback defaults to 3.35 horizontal and 1.05 vertical, the largest pair among the
        // three attacks.
        UNITED_STATES_HORIZONTAL_KNOCKBACK = doubleValue(builder, "united_states_horizontal_knockback", 3.35D, 0.0D, 100.0D, "united states horizontal knockback");
        UNITED_STATES_VERTICAL_KNOCKBACK = doubleValue(builder, "united_states_vertical_knockback", 1.05D, -100.0D, 100.0D, "united states vertical knockback");
        // The shared cripple lasts 200 ticks, which is 10 seconds. The physical multiplier is
        // 1.25, bounded 0 to 100.
        SYMBOL_CRIPPLE_DURATION_TICKS = intValue(builder, "cripple_duration_ticks", 200, 0, Integer.MAX_VALUE, "cripple duration ticks");
        SYMBOL_CRIPPLE_PHYSICAL_MULTIPLIER = doubleValue(builder, "cripple_physical_multiplier", 1.25D, 0.0D, 100.0D, "cripple physical multiplier");
        // The basic attack knockback defaults to 0.55 and accepts 0 to 100.
        SYMBOL_BASIC_ATTACK_KNOCKBACK = doubleValue(builder, "basic_attack_knockback", 0.55D, 0.0D, 100.0D, "basic attack knockback");
        // Embers lasts 6000 ticks (5 minutes) normally and 12000 ticks (10 minutes) mastered. Both
        // have a floor of 1.
        EMBERS_NORMAL_DURATION_TICKS = intValue(builder, "embers_normal_duration_ticks", 6000, 1, Integer.MAX_VALUE, "embers normal duration ticks");
        EMBERS_MASTERED_DURATION_TICKS = intValue(builder, "embers_mastered_duration_ticks", 12000, 1, Integer.MAX_VALUE, "embers mastered duration ticks");
        // The emergency plus ultra duration of 1800 ticks is 90 seconds.
        EMERGENCY_PLUS_ULTRA_DURATION_TICKS = intValue(builder, "emergency_plus_ultra_duration_ticks", 1800, 1, Integer.MAX_VALUE,
                "emergency plus ultra duration ticks");
        // The embers cooldown of 600 seconds is 10 minutes.
        EMBERS_COOLDOWN_SECONDS = intValue(builder, "embers_cooldown_seconds", 600, 0, Integer.MAX_VALUE, "embers cooldown seconds");
        // Plus ultra paralysis lasts 200 ticks (10 seconds) and weakness lasts 2400 ticks (2
        // minutes). Both may be set to 0.
        PLUS_ULTRA_PARALYSIS_TICKS = intValue(builder, "plus_ultra_paralysis_ticks", 200, 0, Integer.MAX_VALUE, "plus ultra paralysis ticks");
        PLUS_ULTRA_WEAKNESS_TICKS = intValue(builder, "plus_ultra_weakness_ticks", 2400, 0, Integer.MAX_VALUE, "plus ultra weakness ticks");
        // The weakened resource fraction is bounded to 0 to 1 and defaults to 0.95.
        SYMBOL_WEAKENED_RESOURCE_FRACTION = doubleValue(builder, "weakened_resource_fraction", 0.95D, 0.0D, 1.0D, "weakened resource fraction");
        // The aura range is an IntValue from 0 to 256, unlike the double-valued ranges in this
        // group.
        SYMBOL_AURA_RANGE = intValue(builder, "aura_range", 32, 0, 256, "aura range");
        // The maximum break hardness is a double with no upper limit beyond Double.MAX_VALUE,
        // defaulting to 6.0.
        SYMBOL_MAX_BREAK_HARDNESS = doubleValue(builder, "max_break_hardness", 6.0D, 0.0D, Double.MAX_VALUE, "max break hardness");
    }

    /**
     * Registers the Black Swordsman group in order: arrow volley, brand waves, cannon, dragon
     * slayer, greatsword and attack-speed modifiers, rage stacks and tracking.
     */
    static void defineBlackSwordsman(ModConfigSpec.Builder builder) {
        // The volley costs 5500 magicule.
        ARROW_VOLLEY_MAGICULE_COST = doubleValue(builder, "arrow_volley_magicule_cost", 5500.0D, 0.0D, Double.MAX_VALUE, "arrow volley magicule cost");
        // The bolt count is 1 to 256. The interval between bolts may be 0 ticks, while each bolt's
        // lifetime has a floor of 1 and defaults to 100 ticks, which is 5 seconds.
        ARROW_VOLLEY_BOLT_COUNT = intValue(builder, "arrow_volley_bolt_count", 5, 1, 256, "arrow volley bolt count");
        ARROW_VOLLEY_BOLT_INTERVAL_TICKS = intValue(builder, "arrow_volley_bolt_interval_ticks", 1, 0, Integer.MAX_VALUE, "arrow volley bolt interval ticks");
        ARROW_VOLLEY_BOLT_LIFETIME_TICKS = intValue(builder, "arrow_volley_bolt_lifetime_ticks", 100, 1, Integer.MAX_VALUE, "arrow volley bolt lifetime ticks");
        // Cooldowns are 30 seconds normal and 20 mastered. Mastered damage of 50 is double the
        // normal 25.
        ARROW_VOLLEY_NORMAL_COOLDOWN_SECONDS = intValue(builder, "arrow_volley_normal_cooldown_seconds", 30, 0, Integer.MAX_VALUE, "arrow volley normal cooldown seconds");
        ARROW_VOLLEY_MASTERED_COOLDOWN_SECONDS = intValue(builder, "arrow_volley_mastered_cooldown_seconds", 20, 0, Integer.MAX_VALUE, "arrow volley mastered cooldown seconds");
        ARROW_VOLLEY_NORMAL_DAMAGE = doubleValue(builder, "arrow_volley_normal_damage", 25.0D, 0.0D, Double.MAX_VALUE, "arrow volley normal damage");
        ARROW_VOLLEY_MASTERED_DAMAGE = doubleValue(builder, "arrow_volley_mastered_damage", 50.0D, 0.0D, Double.MAX_VALUE, "arrow volley mastered damage");
        // Bolt speed defaults to 3.4 and inaccuracy to 0.80, both bounded 0 to 100.
        ARROW_VOLLEY_BOLT_SPEED = doubleValue(builder, "arrow_volley_bolt_speed", 3.4D, 0.0D, 100.0D, "arrow volley bolt speed");
        ARROW_VOLLEY_BOLT_INACCURACY = doubleValue(builder, "arrow_volley_bolt_inaccuracy", 0.80D, 0.0D, 100.0D, "arrow volley bolt inaccuracy");
        // The sacrifice reward ratio is 0.05, bounded 0 to 100.
        BRAND_SACRIFICE_EP_REWARD_RATIO = doubleValue(builder, "brand_sacrifice_ep_reward_ratio", 0.05D, 0.0D, 100.0D, "brand sacrifice ep reward ratio");
        // Brand waves come every 3000 ticks, which is 150 seconds. The floor of 1 keeps the
        // interval non-zero.
        BRAND_WAVE_INTERVAL_TICKS = intValue(builder, "brand_wave_interval_ticks", 3000, 1, Integer.MAX_VALUE, "brand wave interval ticks");
        // Spawn distances default to a band from 12 to 28 blocks, 16 wide. Each bound is checked
        // alone, so a minimum above the maximum is still accepted.
        BRAND_MINIMUM_SPAWN_DISTANCE = doubleValue(builder, "brand_minimum_spawn_distance", 12.0D, 0.0D, 256.0D, "brand minimum spawn distance");
        BRAND_MAXIMUM_SPAWN_DISTANCE = doubleValue(builder, "brand_maximum_spawn_distance", 28.0D, 0.0D, 256.0D, "brand maximum spawn distance");
        // The cannon costs 15000 magicule. Its cooldowns are 150 seconds normal and 110 mastered,
        // and mastered damage of 500 is double the normal 250.
        CANNON_MAGICULE_COST = doubleValue(builder, "cannon_magicule_cost", 15000.0D, 0.0D, Double.MAX_VALUE, "cannon magicule cost");
        CANNON_NORMAL_COOLDOWN_SECONDS = intValue(builder, "cannon_normal_cooldown_seconds", 150, 0, Integer.MAX_VALUE, "cannon normal cooldown seconds");
        CANNON_MASTERED_COOLDOWN_SECONDS = intValue(builder, "cannon_mastered_cooldown_seconds", 110, 0, Integer.MAX_VALUE, "cannon mastered cooldown seconds");
        CANNON_NORMAL_DAMAGE = doubleValue(builder, "cannon_normal_damage", 250.0D, 0.0D, Double.MAX_VALUE, "cannon normal damage");
        CANNON_MASTERED_DAMAGE = doubleValue(builder, "cannon_mastered_damage", 500.0D, 0.0D, Double.MAX_VALUE, "cannon mastered damage");
        // The explosion radius of 4 is capped at 64 and the projectile speed at 100. The lifetime
        // of 100 ticks (5 seconds) has a floor of 1.
        CANNON_EXPLOSION_RADIUS = doubleValue(builder, "cannon_explosion_radius", 4.0D, 0.0D, 64.0D, "cannon explosion radius");
        CANNON_PROJECTILE_SPEED = doubleValue(builder, "cannon_projectile_speed", 2.25D, 0.0D, 100.0D, "cannon projectile speed");
        CANNON_MAX_LIFETIME_TICKS = intValue(builder, "cannon_max_lifetime_ticks", 100, 1, Integer.MAX_VALUE, "cannon max lifetime ticks");
        // The dragon slayer is charged per hit, at 600 magicule by default, rather than once per
        // cast.
        DRAGON_SLAYER_MAGICULE_COST_PER_HIT = doubleValue(builder, "dragon_slayer_magicule_cost_per_hit", 600.0D, 0.0D, Double.MAX_VALUE, "dragon slayer magicule cost per hit");
        // The spiritual damage multiplier defaults to 2.0.
        DRAGON_SLAYER_SPIRITUAL_DAMAGE_MULTIPLIER = doubleValue(builder, "dragon_slayer_spiritual_damage_multiplier", 2.0D, 0.0D, 100.0D,
                "dragon slayer spiritual damage multiplier");
        // The greatsword multiplier defaults to 1.50. The attack speed multiplier defaults to
        // 1.00, which leaves whatever it scales unchanged (x × 1.0 = x).
        BLACK_SWORDSMAN_GREATSWORD_DAMAGE_MULTIPLIER = doubleValue(builder, "greatsword_damage_multiplier", 1.50D, 0.0D, 100.0D, "greatsword damage multiplier");
        BLACK_SWORDSMAN_ATTACK_SPEED_MULTIPLIER = doubleValue(builder, "attack_speed_multiplier", 1.00D, 0.0D, 100.0D, "attack speed multiplier");
        // The bypass level is stored as a DoubleValue, 0 to 100, defaulting to 2.0.
        BLACK_SWORDSMAN_PHYSICAL_NULLIFICATION_BYPASS_LEVEL = doubleValue(builder, "physical_nullification_bypass_level", 2.0D, 0.0D, 100.0D,
                "physical nullification bypass level");
        // Rage caps may be 0, unlike the air strike charge caps, which have a floor of 1. The
        // defaults are 10 normal and 15 mastered.
        RAGE_NORMAL_MAX_STACKS = intValue(builder, "rage_normal_max_stacks", 10, 0, 1024, "rage normal max stacks");
        RAGE_MASTERED_MAX_STACKS = intValue(builder, "rage_mastered_max_stacks", 15, 0, 1024, "rage mastered max stacks");
        // Damage thresholds default to 0.60 normal and 0.35 mastered, so mastered has the lower
        // value. Both have no practical upper limit.
        RAGE_NORMAL_DAMAGE_THRESHOLD = doubleValue(builder, "rage_normal_damage_threshold", 0.60D, 0.0D, Double.MAX_VALUE, "rage normal damage threshold");
        RAGE_MASTERED_DAMAGE_THRESHOLD = doubleValue(builder, "rage_mastered_damage_threshold", 0.35D, 0.0D, Double.MAX_VALUE, "rage mastered damage threshold");
        // Per-stack values are bounded 0 to 10. Multiplied by the stack caps, the defaults give 10
        // × 0.020 = 0.20 and 15 × 0.020 = 0.30 outgoing, and 10 × 0.005 = 0.05 and 15 × 0.005 =
        // 0.075 incoming.
        RAGE_OUTGOING_DAMAGE_PER_STACK = doubleValue(builder, "rage_outgoing_damage_per_stack", 0.020D, 0.0D, 10.0D, "rage outgoing damage per stack");
        RAGE_INCOMING_DAMAGE_PER_STACK = doubleValue(builder, "rage_incoming_damage_per_stack", 0.005D, 0.0D, 10.0D, "rage incoming damage per stack");
        // Decay happens on a 600-tick interval, which is 30 seconds, with a floor of 1.
        RAGE_DECAY_INTERVAL_TICKS = intValue(builder, "rage_decay_interval_ticks", 600, 1, Integer.MAX_VALUE, "rage decay interval ticks");
        // The threat window is 300 ticks (15 seconds) and may be 0.
        BLACK_SWORDSMAN_PLAYER_THREAT_TICKS = intValue(builder, "player_threat_ticks", 300, 0, Integer.MAX_VALUE, "player threat ticks");
        // The tracking radius may reach 1024, four times the 256 cap used for most ranges in this
        // class.
        BLACK_SWORDSMAN_TRACKING_RADIUS = doubleValue(builder, "tracking_radius", 128.0D, 0.0D, 1024.0D, "tracking radius");
    }

    /**
     * Registers the Nindo group: shadow clones, rasengan, rasen shuriken, the Uzumaki and ninja
     * way passives, nine tails, and substitution.
     */
    static void defineNindo(ModConfigSpec.Builder builder) {
        // The swarm size is 30 normal and 50 mastered. Each is 1 to 1024.
        NINDO_NORMAL_SWARM_COUNT = intValue(builder, "normal_swarm_count", 30, 1, 1024, "normal swarm count");
        NINDO_MASTERED_SWARM_COUNT = intValue(builder, "mastered_swarm_count", 50, 1, 1024, "mastered swarm count");
        // Attack clones default to 4 normal and 8 mastered. They share the same 1 to 1024 range as
        // the swarm counts.
        NINDO_NORMAL_ATTACK_CLONE_COUNT = intValue(builder, "normal_attack_clone_count", 4, 1, 1024, "normal attack clone count");
        NINDO_MASTERED_ATTACK_CLONE_COUNT = intValue(builder, "mastered_attack_clone_count", 8, 1, 1024, "mastered attack clone count");
        // Swarm clones last 300 ticks (15 seconds) normal and 600 ticks (30 seconds) mastered.
        // Attack clones last 2400 ticks (2 minutes) and 4800 ticks (4 minutes).
        NINDO_NORMAL_SWARM_DURATION_TICKS = intValue(builder, "normal_swarm_duration_ticks", 300, 1, Integer.MAX_VALUE, "normal swarm duration ticks");
        NINDO_MASTERED_SWARM_DURATION_TICKS = intValue(builder, "mastered_swarm_duration_ticks", 600, 1, Integer.MAX_VALUE, "mastered swarm duration ticks");
        NINDO_NORMAL_ATTACK_DURATION_TICKS = intValue(builder, "normal_attack_duration_ticks", 2400, 1, Integer.MAX_VALUE, "normal attack duration ticks");
        NINDO_MASTERED_ATTACK_DURATION_TICKS = intValue(builder, "mastered_attack_duration_ticks", 4800, 1, Integer.MAX_VALUE,
                "mastered attack duration ticks");
        // Clone cooldowns are 60 and 45 seconds.
        NINDO_NORMAL_CLONE_COOLDOWN_SECONDS = intValue(builder, "normal_clone_cooldown_seconds", 60, 0, Integer.MAX_VALUE, "normal clone cooldown seconds");
        NINDO_MASTERED_CLONE_COOLDOWN_SECONDS = intValue(builder, "mastered_clone_cooldown_seconds", 45, 0, Integer.MAX_VALUE, "mastered clone cooldown seconds");
        // The cost fraction is capped at 1.0, while the attack clone damage fraction below may
        // reach 100.
        NINDO_CLONE_MAGICULE_COST_FRACTION = doubleValue(builder, "clone_magicule_cost_fraction", 0.15D, 0.0D, 1.0D, "clone magicule cost fraction");
        // Swarm damage is a flat 5.0, while attack clone damage is set as a fraction, 0.25.
        NINDO_SWARM_DAMAGE = doubleValue(builder, "swarm_damage", 5.0D, 0.0D, Double.MAX_VALUE, "swarm damage");
        NINDO_ATTACK_CLONE_DAMAGE_FRACTION = doubleValue(builder, "attack_clone_damage_fraction", 0.25D, 0.0D, 100.0D, "attack clone damage fraction");
        // The minimum attack interval has a floor of 1 tick, so it is never zero. The default is
        // 20 ticks, which is 1 second.
        NINDO_CLONE_MINIMUM_ATTACK_INTERVAL_TICKS = intValue(builder, "clone_minimum_attack_interval_ticks", 20, 1, Integer.MAX_VALUE,
                "clone minimum attack interval ticks");
        // The rasengan costs 3000 magicule and reaches 6 blocks.
        RASENGAN_MAGICULE_COST = doubleValue(builder, "rasengan_magicule_cost", 3000.0D, 0.0D, Double.MAX_VALUE, "rasengan magicule cost");
        RASENGAN_RANGE = doubleValue(builder, "rasengan_range", 6.0D, 0.0D, 256.0D, "rasengan range");
        // The defaults satisfy base + scaling = maximum: 50 + 400 = 450. The three entries are
        // bounded separately, so changing one does not adjust the others.
        RASENGAN_BASE_DAMAGE = doubleValue(builder, "rasengan_base_damage", 50.0D, 0.0D, Double.MAX_VALUE, "rasengan base damage");
        RASENGAN_SCALING_DAMAGE = doubleValue(builder, "rasengan_scaling_damage", 400.0D, 0.0D, Double.MAX_VALUE, "rasengan scaling damage");
        RASENGAN_MAXIMUM_DAMAGE = doubleValue(builder, "rasengan_maximum_damage", 450.0D, 0.0D, Double.MAX_VALUE, "rasengan maximum damage");
        // The maximum EP has a floor of 1.0, so it is never zero. 500_000.0D appears in the file
        // comment as "500000.0".
        RASENGAN_MAXIMUM_EP = doubleValue(builder, "rasengan_maximum_ep", 500_000.0D, 1.0D, Double.MAX_VALUE, "rasengan maximum ep");
        // Cooldowns are 60 seconds normal and 40 mastered.
        RASENGAN_NORMAL_COOLDOWN_SECONDS = intValue(builder, "rasengan_normal_cooldown_seconds", 60, 0, Integer.MAX_VALUE, "rasengan normal cooldown seconds");
        RASENGAN_MASTERED_COOLDOWN_SECONDS = intValue(builder, "rasengan_mastered_cooldown_seconds", 40, 0, Integer.MAX_VALUE,
                "rasengan mastered cooldown seconds");
        // The rasen shuriken costs 30000 magicule. Its charge takes 60 ticks, which is 3 seconds.
        RASEN_SHURIKEN_MAGICULE_COST = doubleValue(builder, "rasen_shuriken_magicule_cost", 30000.0D, 0.0D, Double.MAX_VALUE, "rasen shuriken magicule cost");
        RASEN_SHURIKEN_CHARGE_TICKS = intValue(builder, "rasen_shuriken_charge_ticks", 60, 0, Integer.MAX_VALUE, "rasen shuriken charge ticks");
        // The full cooldown is 480 seconds (8 minutes). The interrupted cooldown of 240 is half
        // that.
        RASEN_SHURIKEN_COOLDOWN_SECONDS = intValue(builder, "rasen_shuriken_cooldown_seconds", 480, 0, Integer.MAX_VALUE, "rasen shuriken cooldown seconds");
        RASEN_SHURIKEN_INTERRUPTED_COOLDOWN_SECONDS = intValue(builder, "rasen_shuriken_interrupted_cooldown_seconds", 240, 0, Integer.MAX_VALUE,
                "rasen shuriken interrupted cooldown seconds");
        // Flight is capped at 100 ticks (5 seconds) with a floor of 1, and the projectile speed is
        // 1.65.
        RASEN_SHURIKEN_MAX_FLIGHT_TICKS = intValue(builder, "rasen_shuriken_max_flight_ticks", 100, 1, Integer.MAX_VALUE, "rasen shuriken max flight ticks");
        RASEN_SHURIKEN_PROJECTILE_SPEED = doubleValue(builder, "rasen_shuriken_projectile_speed", 1.65D, 0.0D, 100.0D, "rasen shuriken projectile speed");
        // The radius is 6 blocks within 0 to 64.
        RASEN_SHURIKEN_RADIUS = doubleValue(builder, "rasen_shuriken_radius", 6.0D, 0.0D, 64.0D, "rasen shuriken radius");
        // With the defaults, 8 pulses × 75 = 600 pulse damage. Adding the 200 impact damage gives
        // a sum of 800.
        RASEN_SHURIKEN_IMPACT_DAMAGE = doubleValue(builder, "rasen_shuriken_impact_damage", 200.0D, 0.0D, Double.MAX_VALUE, "rasen shuriken impact damage");
        RASEN_SHURIKEN_PULSE_DAMAGE = doubleValue(builder, "rasen_shuriken_pulse_damage", 75.0D, 0.0D, Double.MAX_VALUE, "rasen shuriken pulse damage");
        // The pulse count is 1 to 1024. The 5-tick pulse interval has a floor of 1.
        RASEN_SHURIKEN_PULSES = intValue(builder, "rasen_shuriken_pulses", 8, 1, 1024, "rasen shuriken pulses");
        RASEN_SHURIKEN_PULSE_INTERVAL_TICKS = intValue(builder, "rasen_shuriken_pulse_interval_ticks", 5, 1, Integer.MAX_VALUE, "rasen shuriken pulse interval ticks");
        // The Uzumaki bonus is 0.10 (up to 10). The heal is 1.0 every 80 ticks, which is 4
        // seconds.
        NINDO_UZUMAKI_MAXIMUM_BONUS = doubleValue(builder, "uzumaki_maximum_bonus", 0.10D, 0.0D, 10.0D, "uzumaki maximum bonus");
        NINDO_UZUMAKI_HEAL_AMOUNT = doubleValue(builder, "uzumaki_heal_amount", 1.0D, 0.0D, Double.MAX_VALUE, "uzumaki heal amount");
        NINDO_UZUMAKI_HEAL_INTERVAL_TICKS = intValue(builder, "uzumaki_heal_interval_ticks", 80, 1, Integer.MAX_VALUE, "uzumaki heal interval ticks");
        // Magicule regeneration is 100 normal and 200 mastered, both doubles with no practical
        // ceiling.
        NINDO_NORMAL_MAGICULE_REGEN = doubleValue(builder, "normal_magicule_regen", 100.0D, 0.0D, Double.MAX_VALUE, "normal magicule regen");
        NINDO_MASTERED_MAGICULE_REGEN = doubleValue(builder, "mastered_magicule_regen", 200.0D, 0.0D, Double.MAX_VALUE, "mastered magicule regen");
        // The ninja way threshold is a fraction from 0 to 1, defaulting to 0.50. The bonuses are
        // 0.20 normal and 0.30 mastered, bounded to 10.
        NINDO_NINJA_WAY_THRESHOLD = doubleValue(builder, "ninja_way_threshold", 0.50D, 0.0D, 1.0D, "ninja way threshold");
        NINDO_NORMAL_NINJA_WAY_BONUS = doubleValue(builder, "normal_ninja_way_bonus", 0.20D, 0.0D, 10.0D, "normal ninja way bonus");
        NINDO_MASTERED_NINJA_WAY_BONUS = doubleValue(builder, "mastered_ninja_way_bonus", 0.30D, 0.0D, 10.0D, "mastered ninja way bonus");
        // The nine tails threshold of 0.25 is half the ninja way threshold of 0.50, but neither
        // bound links the two. The duration is 300 ticks, which is 15 seconds.
        NINDO_NINE_TAILS_THRESHOLD = doubleValue(builder, "nine_tails_threshold", 0.25D, 0.0D, 1.0D, "nine tails threshold");
        NINDO_NINE_TAILS_DURATION_TICKS = intValue(builder, "nine_tails_duration_ticks", 300, 1, Integer.MAX_VALUE, "nine tails duration ticks");
        // This cooldown is in ticks: 4800 ticks is 240 seconds, or 4 minutes.
        NINDO_NORMAL_NINE_TAILS_COOLDOWN_TICKS = intValue(builder, "normal_nine_tails_cooldown_ticks", 4800, 0, Integer.MAX_VALUE,
                "normal nine tails cooldown ticks");
        // The mastered cooldown of 3600 ticks is 180 seconds, or 3 minutes.
        NINDO_MASTERED_NINE_TAILS_COOLDOWN_TICKS = intValue(builder, "mastered_nine_tails_cooldown_ticks", 3600, 0, Integer.MAX_VALUE,
                "mastered nine tails cooldown ticks");
        // The heal fraction is 0.02. Speed and damage bonuses may reach 10.
        NINDO_NINE_TAILS_HEAL_FRACTION = doubleValue(builder, "nine_tails_heal_fraction", 0.02D, 0.0D, 1.0D, "nine tails heal fraction");
        NINDO_NINE_TAILS_SPEED_BONUS = doubleValue(builder, "nine_tails_speed_bonus", 0.20D, 0.0D, 10.0D, "nine tails speed bonus");
        NINDO_NINE_TAILS_DAMAGE_BONUS = doubleValue(builder, "nine_tails_damage_bonus", 0.25D, 0.0D, 10.0D, "nine tails damage bonus");
        // Knockback resistance is capped at 1.0 and defaults to 0.50.
        NINDO_NINE_TAILS_KNOCKBACK_RESISTANCE = doubleValue(builder, "nine_tails_knockback_resistance", 0.50D, 0.0D, 1.0D,
                "nine tails knockback resistance");
        // Substitution costs 1000 magicule.
        NINDO_SUBSTITUTION_MAGICULE_COST = doubleValue(builder, "substitution_magicule_cost", 1000.0D, 0.0D, Double.MAX_VALUE,
                "substitution magicule cost");
        // The prepared window is 100 ticks, which is 5 seconds, with a floor of 1.
        NINDO_SUBSTITUTION_PREPARED_TICKS = intValue(builder, "substitution_prepared_ticks", 100, 1, Integer.MAX_VALUE, "substitution prepared ticks");
        // Cooldowns are 90 seconds normal and 60 mastered.
        NINDO_SUBSTITUTION_NORMAL_COOLDOWN_SECONDS = intValue(builder, "substitution_normal_cooldown_seconds", 90, 0, Integer.MAX_VALUE,
                "substitution normal cooldown seconds");
        NINDO_SUBSTITUTION_MASTERED_COOLDOWN_SECONDS = intValue(builder, "substitution_mastered_cooldown_seconds", 60, 0, Integer.MAX_VALUE,
                "substitution mastered cooldown seconds");
        // The teleport distance defaults to 1.85 blocks within 0 to 64.
        NINDO_SUBSTITUTION_TELEPORT_DISTANCE = doubleValue(builder, "substitution_teleport_distance", 1.85D, 0.0D, 64.0D, "substitution teleport distance");
    }

    /**
     * Registers the Infinity group: the passive barrier and its upkeep, dodge and healing, and the
     * Blue, Red and Purple techniques. Keys such as "barrier_radius" carry no group prefix, so
     * they depend on the builder's current section to stay distinct.
     */
    static void defineInfinity(ModConfigSpec.Builder builder) {
        // Cost multipliers are 0.75 normal and 0.50 mastered, bounded 0 to 100.
        INFINITY_NORMAL_COST_MULTIPLIER = doubleValue(builder, "normal_cost_multiplier", 0.75D, 0.0D, 100.0D, "normal cost multiplier");
        INFINITY_MASTERED_COST_MULTIPLIER = doubleValue(builder, "mastered_cost_multiplier", 0.50D, 0.0D, 100.0D, "mastered cost multiplier");
        // The prodigy reward ratio is 0.02.
        INFINITY_PRODIGY_EP_REWARD_RATIO = doubleValue(builder, "prodigy_ep_reward_ratio", 0.02D, 0.0D, 100.0D, "prodigy ep reward ratio");
        // The barrier radius of 8 is capped at 256. The three inner radii are capped at 64.
        INFINITY_BARRIER_RADIUS = doubleValue(builder, "barrier_radius", 8.0D, 0.0D, 256.0D, "barrier radius");
        // The defaults nest as 2.0 < 2.35 < 5.5 < 8.0 for hard stop, navigation stop, heavy slow
        // and barrier. Each radius is bounded separately, so the spec does not hold this order.
        INFINITY_HARD_STOP_RADIUS = doubleValue(builder, "hard_stop_radius", 2.0D, 0.0D, 64.0D, "hard stop radius");
        INFINITY_HEAVY_SLOW_RADIUS = doubleValue(builder, "heavy_slow_radius", 5.5D, 0.0D, 64.0D, "heavy slow radius");
        INFINITY_NAVIGATION_STOP_RADIUS = doubleValue(builder, "navigation_stop_radius", 2.35D, 0.0D, 64.0D, "navigation stop radius");
        // Upkeep intervals have a floor of 1. The normal interval is 100 ticks (5 seconds) and the
        // mastered one is 400 ticks (20 seconds).
        INFINITY_NORMAL_UPKEEP_INTERVAL_TICKS = intValue(builder, "normal_upkeep_interval_ticks", 100, 1, Integer.MAX_VALUE, "normal upkeep interval ticks");
        INFINITY_MASTERED_UPKEEP_INTERVAL_TICKS = intValue(builder, "mastered_upkeep_interval_ticks", 400, 1, Integer.MAX_VALUE,
                "mastered upkeep interval ticks");
        // Upkeep ratios are fractions from 0 to 1, 0.10 normal and 0.08 mastered.
        INFINITY_NORMAL_UPKEEP_RATIO = doubleValue(builder, "normal_upkeep_ratio", 0.10D, 0.0D, 1.0D, "normal upkeep ratio");
        INFINITY_MASTERED_UPKEEP_RATIO = doubleValue(builder, "mastered_upkeep_ratio", 0.08D, 0.0D, 1.0D, "mastered upkeep ratio");
        // After a barrier break, the cooldown is 60 seconds.
        INFINITY_BARRIER_BREAK_COOLDOWN_SECONDS = intValue(builder, "barrier_break_cooldown_seconds", 60, 0, Integer.MAX_VALUE,
                "barrier break cooldown seconds");
        // Both denominators have a floor of 1, so they never hold 0. Taken as 1 / denominator, the
        // defaults give 1/15 ≈ 0.067 normal and 1/10 = 0.1 mastered.
        INFINITY_NORMAL_DODGE_DENOMINATOR = intValue(builder, "normal_dodge_denominator", 15, 1, Integer.MAX_VALUE, "normal dodge denominator");
        INFINITY_MASTERED_DODGE_DENOMINATOR = intValue(builder, "mastered_dodge_denominator", 10, 1, Integer.MAX_VALUE, "mastered dodge denominator");
        // The honored duration of 147 ticks is 147 / 20 = 7.35 seconds.
        INFINITY_HONORED_DURATION_TICKS = intValue(builder, "honored_duration_ticks", 147, 1, Integer.MAX_VALUE, "honored duration ticks");
        // Reverse cursed healing is 3.0 per second.
        INFINITY_REVERSE_CURSED_HEAL_PER_SECOND = doubleValue(builder, "reverse_cursed_heal_per_second", 3.0D, 0.0D, Double.MAX_VALUE,
                "reverse cursed heal per second");
        // The key is "technique_max_charge_ticks". The default 60 ticks is 3 seconds, with a floor
        // of 1.
        INFINITY_MAX_CHARGE_TICKS = intValue(builder, "technique_max_charge_ticks", 60, 1, Integer.MAX_VALUE, "technique max charge ticks");
        // The technique EP cap has a floor of 1.0, so it is never zero, and defaults to 350000.
        INFINITY_TECHNIQUE_EP_CAP = doubleValue(builder, "technique_ep_cap", 350_000.0D, 1.0D, Double.MAX_VALUE, "technique ep cap");
        // Blue costs 6000 with a 120-second cooldown. Its defaults satisfy base + scaling =
        // maximum: 150 + 350 = 500.
        BLUE_BASE_COST = doubleValue(builder, "blue_base_cost", 6000.0D, 0.0D, Double.MAX_VALUE, "blue base cost");
        BLUE_COOLDOWN_SECONDS = intValue(builder, "blue_cooldown_seconds", 120, 0, Integer.MAX_VALUE, "blue cooldown seconds");
        BLUE_BASE_DAMAGE = doubleValue(builder, "blue_base_damage", 150.0D, 0.0D, Double.MAX_VALUE, "blue base damage");
        BLUE_SCALING_DAMAGE = doubleValue(builder, "blue_scaling_damage", 350.0D, 0.0D, Double.MAX_VALUE, "blue scaling damage");
        BLUE_MAXIMUM_DAMAGE = doubleValue(builder, "blue_maximum_damage", 500.0D, 0.0D, Double.MAX_VALUE, "blue maximum damage");
        // Blue reaches 24 blocks and Red 32, both capped at 256.
        BLUE_RANGE = doubleValue(builder, "blue_range", 24.0D, 0.0D, 256.0D, "blue range");
        // Red costs 7000, with cooldowns of 150 seconds normal and 120 mastered. Its defaults give
        // 200 + 450 = 650.
        RED_BASE_COST = doubleValue(builder, "red_base_cost", 7000.0D, 0.0D, Double.MAX_VALUE, "red base cost");
        RED_NORMAL_COOLDOWN_SECONDS = intValue(builder, "red_normal_cooldown_seconds", 150, 0, Integer.MAX_VALUE, "red normal cooldown seconds");
        RED_MASTERED_COOLDOWN_SECONDS = intValue(builder, "red_mastered_cooldown_seconds", 120, 0, Integer.MAX_VALUE, "red mastered cooldown seconds");
        RED_BASE_DAMAGE = doubleValue(builder, "red_base_damage", 200.0D, 0.0D, Double.MAX_VALUE, "red base damage");
        RED_SCALING_DAMAGE = doubleValue(builder, "red_scaling_damage", 450.0D, 0.0D, Double.MAX_VALUE, "red scaling damage");
        RED_MAXIMUM_DAMAGE = doubleValue(builder, "red_maximum_damage", 650.0D, 0.0D, Double.MAX_VALUE, "red maximum damage");
        RED_RANGE = doubleValue(builder, "red_range", 32.0D, 0.0D, 256.0D, "red range");
        // Purple costs 50000 with a 720-second cooldown (12 minutes). It has no damage or range
        // entries in this group.
        PURPLE_BASE_COST = doubleValue(builder, "purple_base_cost", 50000.0D, 0.0D, Double.MAX_VALUE, "purple base cost");
        PURPLE_COOLDOWN_SECONDS = intValue(builder, "purple_cooldown_seconds", 720, 0, Integer.MAX_VALUE, "purple cooldown seconds");
    }

    /**
     * Registers the Malevolent group: the domain damage multipliers, binding vows and bind
     * bonuses, cooldown modifiers and healing, then the dismantle, cleave and fuga attacks.
     */
    static void defineMalevolent(ModConfigSpec.Builder builder) {
        // Damage multipliers default to 1.05 normal and 1.10 mastered, and 1.25 for bind vitality.
        MALEVOLENT_NORMAL_DAMAGE_MULTIPLIER = doubleValue(builder, "normal_damage_multiplier", 1.05D, 0.0D, 100.0D, "normal damage multiplier");
        MALEVOLENT_MASTERED_DAMAGE_MULTIPLIER = doubleValue(builder, "mastered_damage_multiplier", 1.10D, 0.0D, 100.0D, "mastered damage multiplier");
        BIND_VITALITY_DAMAGE_MULTIPLIER = doubleValue(builder, "bind_vitality_damage_multiplier", 1.25D, 0.0D, 100.0D, "bind vitality damage multiplier");
        // Resource caps are fractions from 0 to 1: 0.70 normal and 0.80 mastered. The file comment
        // for the normal one reads "binding vow normal health or Magicule cap. Default: 0.7".
        BINDING_VOW_NORMAL_RESOURCE_CAP =
                doubleValue(builder, "binding_vow_normal_resource_cap", 0.70D, 0.0D, 1.0D, "binding vow normal health or Magicule cap");
        BINDING_VOW_MASTERED_RESOURCE_CAP =
                doubleValue(builder, "binding_vow_mastered_resource_cap", 0.80D, 0.0D, 1.0D, "binding vow mastered health or Magicule cap");
        // Attack and sprint speed bonuses may reach 10, while the critical chance bonus is capped
        // at 1.0. Each defaults to 0.25.
        BIND_VITALITY_ATTACK_SPEED_BONUS = doubleValue(builder, "bind_vitality_attack_speed_bonus", 0.25D, 0.0D, 10.0D, "bind vitality attack speed bonus");
        BIND_VITALITY_SPRINT_SPEED_BONUS = doubleValue(builder, "bind_vitality_sprint_speed_bonus", 0.25D, 0.0D, 10.0D, "bind vitality sprint speed bonus");
        BIND_MANA_CRITICAL_CHANCE_BONUS = doubleValue(builder, "bind_mana_critical_chance_bonus", 0.25D, 0.0D, 1.0D, "bind mana critical chance bonus");
        // The bind mana cooldown and cast time multipliers default to 0.75. The king of curses
        // cooldown multiplier below defaults to 0.50.
        BIND_MANA_COOLDOWN_MULTIPLIER = doubleValue(builder, "bind_mana_cooldown_multiplier", 0.75D, 0.0D, 100.0D, "bind mana cooldown multiplier");
        BIND_MANA_CAST_TIME_MULTIPLIER = doubleValue(builder, "bind_mana_cast_time_multiplier", 0.75D, 0.0D, 100.0D, "bind mana cast time multiplier");
        KING_OF_CURSES_COOLDOWN_MULTIPLIER = doubleValue(builder, "king_of_curses_cooldown_multiplier", 0.50D, 0.0D, 100.0D,
                "king of curses cooldown multiplier");
        // The key "reverse_cursed_heal" is separate from Infinity's
        // "reverse_cursed_heal_per_second", though both default to 3.0.
        MALEVOLENT_REVERSE_CURSED_HEAL = doubleValue(builder, "reverse_cursed_heal", 3.0D, 0.0D, Double.MAX_VALUE, "reverse cursed heal");
        // Dismantle costs 5000. Damage is 60 normal and 120 mastered.
        DISMANTLE_MAGICULE_COST = doubleValue(builder, "dismantle_magicule_cost", 5000.0D, 0.0D, Double.MAX_VALUE, "dismantle magicule cost");
        DISMANTLE_NORMAL_DAMAGE = doubleValue(builder, "dismantle_normal_damage", 60.0D, 0.0D, Double.MAX_VALUE, "dismantle normal damage");
        DISMANTLE_MASTERED_DAMAGE = doubleValue(builder, "dismantle_mastered_damage", 120.0D, 0.0D, Double.MAX_VALUE, "dismantle mastered damage");
        // Cooldowns are 20 seconds normal and 15 mastered, and the range is 32 blocks.
        DISMANTLE_NORMAL_COOLDOWN_SECONDS = intValue(builder, "dismantle_normal_cooldown_seconds", 20, 0, Integer.MAX_VALUE, "dismantle normal cooldown seconds");
        DISMANTLE_MASTERED_COOLDOWN_SECONDS = intValue(builder, "dismantle_mastered_cooldown_seconds", 15, 0, Integer.MAX_VALUE,
                "dismantle mastered cooldown seconds");
        DISMANTLE_RANGE = doubleValue(builder, "dismantle_range", 32.0D, 0.0D, 256.0D, "dismantle range");
        // Hemorrhage is counted in seconds: 4 normal and 8 mastered. Its damage of 15 and 30 also
        // doubles between normal and mastered.
        DISMANTLE_NORMAL_HEMORRHAGE_SECONDS = intValue(builder, "dismantle_normal_hemorrhage_seconds", 4, 0, Integer.MAX_VALUE,
                "dismantle normal hemorrhage seconds");
        DISMANTLE_MASTERED_HEMORRHAGE_SECONDS = intValue(builder, "dismantle_mastered_hemorrhage_seconds", 8, 0, Integer.MAX_VALUE,
                "dismantle mastered hemorrhage seconds");
        DISMANTLE_NORMAL_HEMORRHAGE_DAMAGE = doubleValue(builder, "dismantle_normal_hemorrhage_damage", 15.0D, 0.0D, Double.MAX_VALUE,
                "dismantle normal hemorrhage damage");
        DISMANTLE_MASTERED_HEMORRHAGE_DAMAGE = doubleValue(builder, "dismantle_mastered_hemorrhage_damage", 30.0D, 0.0D, Double.MAX_VALUE,
                "dismantle mastered hemorrhage damage");
        // Cleave costs 15000 and targets within 2.0 blocks, though the bound allows up to 256.
        CLEAVE_MAGICULE_COST = doubleValue(builder, "cleave_magicule_cost", 15000.0D, 0.0D, Double.MAX_VALUE, "cleave magicule cost");
        CLEAVE_TARGET_RANGE = doubleValue(builder, "cleave_target_range", 2.0D, 0.0D, 256.0D, "cleave target range");
        // The EP cap has a floor of 1.0, so it is never zero. Damage runs from a minimum of 66 to
        // a maximum of 666. Those two bounds are independent of each other.
        CLEAVE_EP_CAP = doubleValue(builder, "cleave_ep_cap", 500_000.0D, 1.0D, Double.MAX_VALUE, "cleave ep cap");
        CLEAVE_MINIMUM_DAMAGE = doubleValue(builder, "cleave_minimum_damage", 66.0D, 0.0D, Double.MAX_VALUE, "cleave minimum damage");
        CLEAVE_MAXIMUM_DAMAGE = doubleValue(builder, "cleave_maximum_damage", 666.0D, 0.0D, Double.MAX_VALUE, "cleave maximum damage");
        // Health ratios default to 0.20 normal and 0.35 mastered and may reach 100.
        CLEAVE_NORMAL_HEALTH_RATIO = doubleValue(builder, "cleave_normal_health_ratio", 0.20D, 0.0D, 100.0D, "cleave normal health ratio");
        CLEAVE_MASTERED_HEALTH_RATIO = doubleValue(builder, "cleave_mastered_health_ratio", 0.35D, 0.0D, 100.0D, "cleave mastered health ratio");
        // Cooldowns are 90 seconds normal and 60 mastered. Hemorrhage lasts 10 seconds.
        CLEAVE_NORMAL_COOLDOWN_SECONDS = intValue(builder, "cleave_normal_cooldown_seconds", 90, 0, Integer.MAX_VALUE, "cleave normal cooldown seconds");
        CLEAVE_MASTERED_COOLDOWN_SECONDS = intValue(builder, "cleave_mastered_cooldown_seconds", 60, 0, Integer.MAX_VALUE, "cleave mastered cooldown seconds");
        CLEAVE_HEMORRHAGE_SECONDS = intValue(builder, "cleave_hemorrhage_seconds", 10, 0, Integer.MAX_VALUE, "cleave hemorrhage seconds");
        // Fuga costs 40000. Formation takes 30 ticks, which is 1.5 seconds, and the cooldown is
        // 300 seconds, or 5 minutes.
        FUGA_MAGICULE_COST = doubleValue(builder, "fuga_magicule_cost", 40000.0D, 0.0D, Double.MAX_VALUE, "fuga magicule cost");
        FUGA_FORMATION_TICKS = intValue(builder, "fuga_formation_ticks", 30, 0, Integer.MAX_VALUE, "fuga formation ticks");
        FUGA_COOLDOWN_SECONDS = intValue(builder, "fuga_cooldown_seconds", 300, 0, Integer.MAX_VALUE, "fuga cooldown seconds");
        // The range is 40 blocks. The EP cap has a floor of 1.0, so it is never zero.
        FUGA_RANGE = doubleValue(builder, "fuga_range", 40.0D, 0.0D, 256.0D, "fuga range");
        FUGA_EP_CAP = doubleValue(builder, "fuga_ep_cap", 500_000.0D, 1.0D, Double.MAX_VALUE, "fuga ep cap");
        // The blast radius is 6 blocks. The minimum falloff is a fraction from 0 to 1, defaulting
        // to 0.35.
        FUGA_BLAST_RADIUS = doubleValue(builder, "fuga_blast_radius", 6.0D, 0.0D, 64.0D, "fuga blast radius");
        FUGA_MINIMUM_FALLOFF = doubleValue(builder, "fuga_minimum_falloff", 0.35D, 0.0D, 1.0D, "fuga minimum falloff");
        // The base damage is 300 and the scaling damage 600, for a sum of 900. Fuga has no
        // separate maximum damage entry.
        FUGA_BASE_DAMAGE = doubleValue(builder, "fuga_base_damage", 300.0D, 0.0D, Double.MAX_VALUE, "fuga base damage");
        FUGA_SCALING_DAMAGE = doubleValue(builder, "fuga_scaling_damage", 600.0D, 0.0D, Double.MAX_VALUE, "fuga scaling damage");
        // The hemorrhage damage multiplier is 1.25, bounded 0 to 100.
        FUGA_HEMORRHAGE_DAMAGE_MULTIPLIER = doubleValue(builder, "fuga_hemorrhage_damage_multiplier", 1.25D, 0.0D, 100.0D,
                "fuga hemorrhage damage multiplier");
        // Fire is capped at 160 ticks, which is 8 seconds. The terrain radius is an IntValue from
        // 0 to 64, defaulting to 3.
        FUGA_MAXIMUM_FIRE_TICKS = intValue(builder, "fuga_maximum_fire_ticks", 160, 0, Integer.MAX_VALUE, "fuga maximum fire ticks");
        FUGA_TERRAIN_RADIUS = intValue(builder, "fuga_terrain_radius", 3, 0, 64, "fuga terrain radius");
    }

    /**
     * Registers the Witch Knight group: the weakling multipliers, Cor Leonis links, invisible
     * providence, return stocks and recovery, witch scent, shamak, and trauma stages.
     */
    static void defineWitchKnight(ModConfigSpec.Builder builder) {
        // The normal multiplier is 1.10. The mastered one is 1.05, lower than normal.
        WITCH_KNIGHT_NORMAL_WEAKLING_MULTIPLIER = doubleValue(builder, "normal_weakling_incoming_damage_multiplier", 1.10D, 0.0D, 100.0D,
                "normal weakling incoming damage multiplier");
        WITCH_KNIGHT_MASTERED_WEAKLING_MULTIPLIER = doubleValue(builder, "mastered_weakling_incoming_damage_multiplier", 1.05D, 0.0D, 100.0D,
                "mastered weakling incoming damage multiplier");
        // Link radii are IntValues, 24 normal and 32 mastered, up to 256.
        COR_LEONIS_NORMAL_LINK_RADIUS = intValue(builder, "cor_leonis_normal_link_radius", 24, 0, 256, "cor leonis normal link radius");
        COR_LEONIS_MASTERED_LINK_RADIUS = intValue(builder, "cor_leonis_mastered_link_radius", 32, 0, 256, "cor leonis mastered link radius");
        // Transfer fractions are 0 to 1, 0.25 normal and 0.35 mastered.
        COR_LEONIS_NORMAL_TRANSFER_FRACTION = doubleValue(builder, "cor_leonis_normal_transfer_fraction", 0.25D, 0.0D, 1.0D,
                "cor leonis normal transfer fraction");
        COR_LEONIS_MASTERED_TRANSFER_FRACTION = doubleValue(builder, "cor_leonis_mastered_transfer_fraction", 0.35D, 0.0D, 1.0D,
                "cor leonis mastered transfer fraction");
        // The shared triumph ratio is 0.06.
        COR_LEONIS_SHARED_TRIUMPH_EP_RATIO = doubleValue(builder, "cor_leonis_shared_triumph_ep_ratio", 0.06D, 0.0D, 100.0D,
                "cor leonis shared triumph ep ratio");
        // Invisible providence costs 2500.
        INVISIBLE_PROVIDENCE_MAGICULE_COST = doubleValue(builder, "invisible_providence_magicule_cost", 2500.0D, 0.0D, Double.MAX_VALUE,
                "invisible providence magicule cost");
        // The grab lasts 40 ticks (2 seconds) normal and 60 ticks (3 seconds) mastered.
        INVISIBLE_PROVIDENCE_NORMAL_GRAB_TICKS = intValue(builder, "invisible_providence_normal_grab_ticks", 40, 0, Integer.MAX_VALUE,
                "invisible providence normal grab ticks");
        INVISIBLE_PROVIDENCE_MASTERED_GRAB_TICKS = intValue(builder, "invisible_providence_mastered_grab_ticks", 60, 0, Integer.MAX_VALUE,
                "invisible providence mastered grab ticks");
        // Cooldowns are 20 seconds normal and 15 mastered.
        INVISIBLE_PROVIDENCE_NORMAL_COOLDOWN_SECONDS = intValue(builder, "invisible_providence_normal_cooldown_seconds", 20, 0, Integer.MAX_VALUE,
                "invisible providence normal cooldown seconds");
        INVISIBLE_PROVIDENCE_MASTERED_COOLDOWN_SECONDS = intValue(builder, "invisible_providence_mastered_cooldown_seconds", 15, 0, Integer.MAX_VALUE,
                "invisible providence mastered cooldown seconds");
        // Reach is 6 blocks normal and 10 mastered.
        INVISIBLE_PROVIDENCE_NORMAL_RANGE = doubleValue(builder, "invisible_providence_normal_range", 6.0D, 0.0D, 256.0D,
                "invisible providence normal range");
        INVISIBLE_PROVIDENCE_MASTERED_RANGE = doubleValue(builder, "invisible_providence_mastered_range", 10.0D, 0.0D, 256.0D,
                "invisible providence mastered range");
        // Damage is 50 normal and 80 mastered.
        INVISIBLE_PROVIDENCE_NORMAL_DAMAGE = doubleValue(builder, "invisible_providence_normal_damage", 50.0D, 0.0D, Double.MAX_VALUE,
                "invisible providence normal damage");
        INVISIBLE_PROVIDENCE_MASTERED_DAMAGE = doubleValue(builder, "invisible_providence_mastered_damage", 80.0D, 0.0D, Double.MAX_VALUE,
                "invisible providence mastered damage");
        // Recoil is 10 normal and 5 mastered, so mastered halves it.
        INVISIBLE_PROVIDENCE_NORMAL_RECOIL = doubleValue(builder, "invisible_providence_normal_recoil", 10.0D, 0.0D, Double.MAX_VALUE,
                "invisible providence normal recoil");
        INVISIBLE_PROVIDENCE_MASTERED_RECOIL = doubleValue(builder, "invisible_providence_mastered_recoil", 5.0D, 0.0D, Double.MAX_VALUE,
                "invisible providence mastered recoil");
        // Stock counts may be 0 and default to 3 normal and 5 mastered. Recovery has a floor of 1:
        // 3600 ticks (3 minutes) normal and 1800 ticks (90 seconds) mastered.
        RETURN_NORMAL_NATURAL_STOCKS = intValue(builder, "return_normal_natural_stocks", 3, 0, 1024, "return normal natural stocks");
        RETURN_MASTERED_NATURAL_STOCKS = intValue(builder, "return_mastered_natural_stocks", 5, 0, 1024, "return mastered natural stocks");
        RETURN_NORMAL_STOCK_RECOVERY_TICKS = intValue(builder, "return_normal_stock_recovery_ticks", 3600, 1, Integer.MAX_VALUE,
                "return normal stock recovery ticks");
        RETURN_MASTERED_STOCK_RECOVERY_TICKS = intValue(builder, "return_mastered_stock_recovery_ticks", 1800, 1, Integer.MAX_VALUE,
                "return mastered stock recovery ticks");
        // Restore fractions are 0.50 normal and 0.60 mastered, bounded 0 to 1.
        RETURN_NORMAL_RESTORE_FRACTION = doubleValue(builder, "return_normal_restore_fraction", 0.50D, 0.0D, 1.0D, "return normal restore fraction");
        RETURN_MASTERED_RESTORE_FRACTION = doubleValue(builder, "return_mastered_restore_fraction", 0.60D, 0.0D, 1.0D, "return mastered restore fraction");
        // The emergency threshold is 0.90 normal and 0.60 mastered, so mastered is lower.
        RETURN_NORMAL_EMERGENCY_THRESHOLD = doubleValue(builder, "return_normal_emergency_threshold", 0.90D, 0.0D, 1.0D,
                "return normal emergency threshold");
        RETURN_MASTERED_EMERGENCY_THRESHOLD = doubleValue(builder, "return_mastered_emergency_threshold", 0.60D, 0.0D, 1.0D,
                "return mastered emergency threshold");
        // Emergency magicule fractions are 0.50 normal and 0.40 mastered.
        RETURN_NORMAL_EMERGENCY_MAGICULE_FRACTION = doubleValue(builder, "return_normal_emergency_magicule_fraction", 0.50D, 0.0D, 1.0D,
                "return normal emergency magicule fraction");
        RETURN_MASTERED_EMERGENCY_MAGICULE_FRACTION = doubleValue(builder, "return_mastered_emergency_magicule_fraction", 0.40D, 0.0D, 1.0D,
                "return mastered emergency magicule fraction");
        // Invulnerability lasts 40 ticks (2 seconds). The mastery cooldown is in ticks, 600, which
        // is 30 seconds.
        RETURN_INVULNERABILITY_TICKS = intValue(builder, "return_invulnerability_ticks", 40, 0, Integer.MAX_VALUE, "return invulnerability ticks");
        RETURN_MASTERY_COOLDOWN_TICKS = intValue(builder, "return_mastery_cooldown_ticks", 600, 0, Integer.MAX_VALUE, "return mastery cooldown ticks");
        // The base radius is 12 normal and 8 mastered, so mastered is smaller.
        WITCH_SCENT_NORMAL_BASE_RADIUS = doubleValue(builder, "witch_scent_normal_base_radius", 12.0D, 0.0D, 256.0D, "witch scent normal base radius");
        WITCH_SCENT_MASTERED_BASE_RADIUS = doubleValue(builder, "witch_scent_mastered_base_radius", 8.0D, 0.0D, 256.0D, "witch scent mastered base radius");
        // Per-return growth is 1.0 normal and 0.5 mastered. Against the bonus cap of 8, that is 8
        // / 1.0 = 8 steps normal and 8 / 0.5 = 16 steps mastered.
        WITCH_SCENT_NORMAL_RADIUS_PER_RETURN = doubleValue(builder, "witch_scent_normal_radius_per_return", 1.0D, 0.0D, 64.0D,
                "witch scent normal radius per return");
        WITCH_SCENT_MASTERED_RADIUS_PER_RETURN = doubleValue(builder, "witch_scent_mastered_radius_per_return", 0.5D, 0.0D, 64.0D,
                "witch scent mastered radius per return");
        WITCH_SCENT_MAXIMUM_RETURN_RADIUS_BONUS = doubleValue(builder, "witch_scent_maximum_return_radius_bonus", 8.0D, 0.0D, 256.0D,
                "witch scent maximum return radius bonus");
        // Shamak costs 7500. The radius is 8 normal and 16 mastered.
        SHAMAK_MAGICULE_COST = doubleValue(builder, "shamak_magicule_cost", 7500.0D, 0.0D, Double.MAX_VALUE, "shamak magicule cost");
        SHAMAK_NORMAL_RADIUS = doubleValue(builder, "shamak_normal_radius", 8.0D, 0.0D, 256.0D, "shamak normal radius");
        SHAMAK_MASTERED_RADIUS = doubleValue(builder, "shamak_mastered_radius", 16.0D, 0.0D, 256.0D, "shamak mastered radius");
        // Durations are 100 ticks (5 seconds) normal and 200 ticks (10 seconds) mastered. Both may
        // be 0.
        SHAMAK_NORMAL_DURATION_TICKS = intValue(builder, "shamak_normal_duration_ticks", 100, 0, Integer.MAX_VALUE, "shamak normal duration ticks");
        SHAMAK_MASTERED_DURATION_TICKS = intValue(builder, "shamak_mastered_duration_ticks", 200, 0, Integer.MAX_VALUE, "shamak mastered duration ticks");
        // Cooldowns are 100 seconds normal and 50 mastered.
        SHAMAK_NORMAL_COOLDOWN_SECONDS = intValue(builder, "shamak_normal_cooldown_seconds", 100, 0, Integer.MAX_VALUE, "shamak normal cooldown seconds");
        SHAMAK_MASTERED_COOLDOWN_SECONDS = intValue(builder, "shamak_mastered_cooldown_seconds", 50, 0, Integer.MAX_VALUE,
                "shamak mastered cooldown seconds");
        // The stage thresholds default to 5, 10 and 15 returns. Each is 0 to 1024 on its own, so
        // the spec accepts them in any order.
        TRAUMA_NAUSEA_STAGE_RETURNS = intValue(builder, "trauma_nausea_stage_returns", 5, 0, 1024, "trauma nausea stage returns");
        TRAUMA_WEAKNESS_STAGE_RETURNS = intValue(builder, "trauma_weakness_stage_returns", 10, 0, 1024, "trauma weakness stage returns");
        TRAUMA_BREAKING_POINT_RETURNS = intValue(builder, "trauma_breaking_point_returns", 15, 0, 1024, "trauma breaking point returns");
        // Nausea lasts 300 ticks (15 seconds) and weakness 600 ticks (30 seconds).
        TRAUMA_NAUSEA_DURATION_TICKS = intValue(builder, "trauma_nausea_duration_ticks", 300, 0, Integer.MAX_VALUE, "trauma nausea duration ticks");
        TRAUMA_WEAKNESS_DURATION_TICKS = intValue(builder, "trauma_weakness_duration_ticks", 600, 0, Integer.MAX_VALUE, "trauma weakness duration ticks");
        // The breaking point lasts 900 ticks (45 seconds) normal and 600 ticks (30 seconds)
        // mastered.
        TRAUMA_NORMAL_BREAKING_POINT_TICKS = intValue(builder, "trauma_normal_breaking_point_ticks", 900, 0, Integer.MAX_VALUE, "trauma normal breaking point ticks");
        TRAUMA_MASTERED_BREAKING_POINT_TICKS = intValue(builder, "trauma_mastered_breaking_point_ticks", 600, 0, Integer.MAX_VALUE, "trauma mastered breaking point ticks");
    }

    /**
     * Builds the file comment by appending ". Default: " and the default to the description, then
     * defines the key in the inclusive range on the same builder. The builder's comment applies to
     * the next entry defined, so comment has to come directly before defineInRange. For example,
     * ("air_strike_orbit_shield_count", 8, 1, 64, "air strike orbit shield count") yields the
     * comment "air strike orbit shield count. Default: 8" and a range of 1 to 64.
     */
    private static ModConfigSpec.IntValue intValue(ModConfigSpec.Builder builder, String key, int defaultValue, int minimum, int maximum, String description) {
        return builder.comment(description + ". Default: " + defaultValue).defineInRange(key, defaultValue, minimum, maximum);
    }

    /**
     * Works like intValue but for doubles, so the default in the comment uses Java's double
     * formatting: 0.10D is written as "0.1" and 500_000.0D as "500000.0". A maximum of
     * Double.MAX_VALUE leaves only the lower bound in effect.
     */
    private static ModConfigSpec.DoubleValue doubleValue(ModConfigSpec.Builder builder, String key, double defaultValue, double minimum, double maximum, String description) {
        return builder.comment(description + ". Default: " + defaultValue).defineInRange(key, defaultValue, minimum, maximum);
    }

    /**
     * Prevents instantiation. Every member is static and is reached through the class name.
     */
    private UniqueSkillBalanceConfig() {
    }
}
