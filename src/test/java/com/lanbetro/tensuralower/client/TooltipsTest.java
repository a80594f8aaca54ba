/*
 * Builds tooltips through Screen.getTooltipFromItem and reduces each line to its translation key
 * and arguments with TestGame.key, so the checks do not depend on the wording of the language
 * file. The demon sword gains two damage lines only once its reader knows Anti Magic, and those
 * lines follow the reader's EP. A pink candy lists the HP, MP and AP values held in its custom
 * data.
 */
package com.lanbetro.tensuralower.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

/** The tooltips a screen shows: a demon sword's damage lines and a pink candy's stored values. */
class TooltipsTest {
    private static List<String> tooltip(ItemStack stack) {
        // Each line becomes "key[arguments]", so the arguments can be compared exactly.
        return Screen.getTooltipFromItem(Minecraft.getInstance(), stack).stream().map(line -> TestGame.key(line)).toList();
    }

    @Test
    void demonSwordsShowTheirDamageOnlyToAntiMagicUsersAndCandyShowsItsStore() {
        TestGame.reset();
        ServerPlayer player = TestGame.player("Reader");
        ItemStack sword = new ItemStack(ModItems.DEMON_SLAYER_SWORD.get());
        // Before Anti Magic is learned, the sword shows only its name line.
        assertEquals(1, tooltip(sword).size());
        SkillStorage.of(player).learnSkill(ModSkills.ANTI_MAGIC.get());
        List<String> lines = tooltip(sword);
        assertTrue(lines.get(1).startsWith("tensura_lower.tooltip.demon_sword.scaled_damage["), lines.toString());
        assertTrue(lines.get(2).startsWith("tensura_lower.tooltip.demon_sword.ep_bonus["), lines.toString());
        // The client reads the EP the server has now.
        TensuraStorages.getExistenceFrom(player).setEP(250_000.0D);
        // With EP set to 250,000, the EP bonus line carries the argument 48.0.
        assertEquals("tensura_lower.tooltip.demon_sword.ep_bonus[48.0]", tooltip(sword).get(2));

        // The keys HP, MP, AP and OwnerName make up the record a candy's tooltip reads from its
        // custom data.
        CompoundTag record = new CompoundTag();
        record.putDouble("HP", 2.5D);
        record.putDouble("MP", 185.0D);
        record.putDouble("AP", 133.0D);
        record.putString("OwnerName", "Reader");
        ItemStack candy = new ItemStack(ModItems.PINK_CANDY.get());
        candy.set(DataComponents.CUSTOM_DATA, CustomData.of(record));
        // containsAll is used because the candy's tooltip holds other lines as well, such as its
        // name, whose positions are not checked.
        assertTrue(tooltip(candy).containsAll(List.of("tensura_lower.pink.candy_hp[2.5]", "tensura_lower.pink.candy_mp[185.0]",
                "tensura_lower.pink.candy_ap[133.0]")), tooltip(candy).toString());
    }
}
