/*
 * Boots the mod through the loader, then compares the mod's entries in each registry with fixed
 * lists. These cover skills, items, effects, entity types, data components, sound events and
 * network payloads. The test then reads the common config from disk and checks both the written
 * TOML text and the loaded config value.
 */
package com.lanbetro.tensuralower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.lanbetro.tensuralower.config.TensuraLowerConfig;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/**
 * Loading the mod through the loader registers exactly the first version's content and writes
 * the common config.
 */
class TensuraLowerLoadTest {
    /**
     * Keeps only ids in the mod's namespace and reduces them to their paths, sorted, so that each
     * comparison depends on neither registration order nor other mods' content.
     */
    private static List<String> ids(Iterable<ResourceLocation> ids) {
        return java.util.stream.StreamSupport.stream(ids.spliterator(), false)
                .filter(id -> id.getNamespace().equals(TensuraLower.MODID))
                .map(ResourceLocation::getPath)
                .sorted()
                .toList();
    }

    /**
     * Overload for a registry: it checks the registry's key set through the same filter.
     */
    private static List<String> ids(Registry<?> registry) {
        return ids(registry.keySet());
    }

    @Test
    void loadingRegistersTheModsContentAndWritesItsConfig() throws Exception {
        // Must run before any registry is read; otherwise the lists below would be compared with
        // empty registries.
        ModLoader.load();

        // An exact comparison, so any skill added or removed fails here until this list is
        // updated, and the same holds for every list below.
        assertEquals(List.of("anti_magic", "black_swordsman", "boost", "calamity", "deep_recovery", "infinity", "malevolent", "nindo", "ore_detector", "pink_glutton", "presence_sense", "shield_hero", "sovereign",
                "symbol_of_peace", "tempter", "vessel", "witch_knight"), ids(SkillAPI.getSkillRegistry().getIds()));
        assertEquals(List.of("black_destroyer_render_item", "black_divider_render_item", "black_dweller_render_item", "cardinal_shield",
                "condensed_pressure", "demon_destroyer_sword", "demon_dweller_sword", "demon_slayer_sword", "dragon_slayer_render_item",
                "pink_candy", "sacrifice_brand_marker", "slave_crest_marker",
                "spirit_recovery_core", "spirit_recovery_potion", "unrefined_spirit_recovery_core"), ids(BuiltInRegistries.ITEM));
        assertEquals(List.of("anti_skill", "disorientation", "embers", "hemorrhage", "magical_interference", "plus_ultra", "pure_blindness", "true_fear",
                "will_suppression"), ids(BuiltInRegistries.MOB_EFFECT));
        assertEquals(List.of("air_strike_shield", "anti_magic_lightning", "anti_magic_slash", "dismantle", "dragon_shot_beam", "fuga",
                "shamak_field", "spatial_technique",
                "summoned_demon_sword"),
                ids(BuiltInRegistries.ENTITY_TYPE));
        // The mod's only data component type is the owner of condensed pressure.
        assertEquals(List.of("condensed_pressure_owner"), ids(BuiltInRegistries.DATA_COMPONENT_TYPE));
        assertEquals(List.of("anti_magic_armory_summon", "anti_magic_black_form", "anti_magic_black_hurricane",
                "anti_magic_meteorite_impact", "anti_magic_slayer_landing", "boost_call_one", "boost_call_two",
                "boost_dragon_shot_charge", "boost_dragon_shot_fire", "infinity_honored_one", "malevolent_binding_vow", "malevolent_cleave",
                "malevolent_fuga", "nindo_shadow_clone", "nindo_substitution", "pink_glutton_ball_charge", "pink_glutton_ball_flight", "pink_glutton_ball_impact",
                "pink_glutton_candy_impact", "pink_glutton_candy_shot", "pink_glutton_consume", "pink_glutton_digest",
                "pink_glutton_release", "presence_sense_scan", "sovereign_arise", "symbol_of_peace_embers", "symbol_of_peace_plus_ultra",
                "witch_knight_return_by_death"),
                ids(BuiltInRegistries.SOUND_EVENT));
        // Payloads are read from NetworkRegistry, since they are not kept in a BuiltInRegistries
        // registry.
        assertEquals(List.of("black_form_propulsion", "black_form_propulsion_boost", "black_swordsman_threats", "infinity_six_eyes", "magic_sense_night_vision",
                "open_evolution_selection", "ore_detector_state", "pink_glutton_visual", "presence_sense_scan", "recall_demon_sword",
                "sovereign_army_command", "sovereign_release_shadow", "sovereign_retreat_shadow", "sovereign_shadow_exchange",
                "sovereign_shadow_exchange_action", "sovereign_shadow_storage", "sovereign_shadow_visual", "sovereign_summon_shadow", "tempter_analysis",
                "witch_knight_cor_leonis", "witch_knight_invisible_providence", "witch_knight_return_visual"),
                ids(NetworkRegistry.payloads().keySet()));

        // A relative path, so this resolves against the working directory the loader wrote the
        // config into.
        String config = Files.readString(Path.of("config", "tensura_lower-common.toml"));
        // The file text is passed as the failure message, so a wrong section or value shows the
        // whole file.
        assertTrue(config.contains("[tool_changes]") && config.contains("enable_low_magisteel_magic_ore_harvesting = true"),
                config);
        // The file's contents and the value the config holds must agree.
        assertTrue(TensuraLowerConfig.ENABLE_LOW_MAGISTEEL_MAGIC_ORE_HARVESTING.get());
    }
}
