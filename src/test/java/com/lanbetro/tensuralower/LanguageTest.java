/*
 * Checks the English language file from two sides. The first test gathers every key it can find,
 * from quoted literals in the main sources, the damage type JSON files, the mod's registered
 * items, effects, entities and skills, and the candy flavours, and it fails with the list of keys
 * that have no entry. The second test presses real skills on a logged-in player and compares the
 * text the player receives with English sentences.
 */
package com.lanbetro.tensuralower;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.lanbetro.tensuralower.item.PinkCandyType;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

/** The language file: English for every key the code uses and every registered name, as players read it. */
class LanguageTest {
    /**
     * Group 1 must end in a letter, digit or underscore, so a prefix literal such as
     * "tensura_lower.pink." that the code completes at run time is not collected as a key.
     */
    private static final Pattern KEY = Pattern.compile("\"(tensura_lower\\.[a-z0-9_.]*[a-z0-9_])\"");
    /** Pink Glutton's message and chat helpers take the key's last part. */
    private static final Pattern PINK_KEY = Pattern.compile("\"([a-z_]+)\"");

    @Test
    void everyKeyTheCodeUsesAndEveryRegisteredNameHasAnEntry() throws IOException {
        // Loads the game so that the registries and Language.getInstance() are filled before they
        // are read below.
        TestGame.server();
        // A TreeSet removes duplicates and keeps the keys sorted, so a failure lists the missing
        // keys in order.
        Set<String> keys = new TreeSet<>();
        // Surefire runs in target/test-run and names the project's directory.
        Path project = Path.of(System.getProperty("basedir", "."));
        try (Stream<Path> files = Files.walk(project.resolve("src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                boolean pink = file.toString().contains("pinkglutton");
                for (String line : Files.readAllLines(file)) {
                    KEY.matcher(line).results().forEach(match -> keys.add(match.group(1)));
                    // In pinkglutton sources, every quoted lowercase-and-underscore word on a
                    // message( or chat( line is taken as a key tail; for example, message("full")
                    // adds tensura_lower.pink.full.
                    if (pink && (line.contains("message(") || line.contains("chat("))) {
                        PINK_KEY.matcher(line).results().forEach(match -> keys.add("tensura_lower.pink." + match.group(1)));
                    }
                }
            }
        }
        try (Stream<Path> damageTypes = Files.list(project.resolve("src/main/resources/data/tensura_lower/damage_type"))) {
            for (Path file : damageTypes.toList()) {
                // Each damage type file gives one message_id, and the game needs two keys for it:
                // the plain death message and the .item variant.
                String messageId = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("message_id").getAsString();
                keys.addAll(List.of("death.attack." + messageId, "death.attack." + messageId + ".item"));
            }
        }
        for (Item item : BuiltInRegistries.ITEM) {
            // Only the mod's own namespace counts, so the vanilla and Tensura entries in the
            // shared registry are skipped.
            if (BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(TensuraLower.MODID)) keys.add(item.getDescriptionId());
        }
        for (MobEffect effect : BuiltInRegistries.MOB_EFFECT) {
            if (BuiltInRegistries.MOB_EFFECT.getKey(effect).getNamespace().equals(TensuraLower.MODID)) keys.add(effect.getDescriptionId());
        }
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals(TensuraLower.MODID)) keys.add(type.getDescriptionId());
        }
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            // The cast assumes that every registered skill name is a MutableComponent that has a
            // translation key; any other kind of name would throw here.
            String name = ((net.minecraft.network.chat.MutableComponent) skill.getName()).getKey();
            // A skill needs both its name and a .description entry.
            if (name.startsWith(TensuraLower.MODID)) keys.addAll(List.of(name, name + ".description"));
        }
        for (PinkCandyType flavor : PinkCandyType.values()) {
            keys.add("item.tensura_lower.candy." + flavor.id);
        }
        Language english = Language.getInstance();
        // Comparing the list with an empty one prints the missing keys themselves on failure,
        // rather than a bare false.
        assertEquals(List.of(), keys.stream().filter(key -> !english.has(key)).toList());
    }

    @Test
    void playersReadEnglishNotKeys() {
        TestGame.reset();
        ServerPlayer player = TestGame.player("Reader");
        SkillStorage skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.NINDO.get());
        ManasSkillInstance nindo = skills.getSkill(ModSkills.NINDO.get()).orElseThrow();
        // With zero magicules, the press below must be refused, and that refusal produces the
        // message tested.
        TensuraStorages.getExistenceFrom(player).setMagicule(0.0D);
        skills.pressSkill(nindo, 0, 2);
        // This checks the action-bar text as rendered, argument included, so a missing entry would
        // show here as the raw key.
        assertEquals("Not enough magicules for Rasengan (3000 needed)", player.actionBarMessages.getLast().getString());
        assertEquals("Nindo", nindo.getSkill().getName().getString());

        skills.learnSkill(ModSkills.PINK_GLUTTON.get());
        ManasSkillInstance glutton = skills.getSkill(ModSkills.PINK_GLUTTON.get()).orElseThrow();
        // The 12 set here reappears as "12s" in the expected cooldown message.
        glutton.setCoolDown(12, 1);
        skills.pressSkill(glutton, 0, 1);
        assertEquals("On cooldown (12s)", player.actionBarMessages.getLast().getString());
    }
}
