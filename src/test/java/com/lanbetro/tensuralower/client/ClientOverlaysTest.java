/*
 * Runs real client ticks against a fresh daytime server and reads what the game renderer recorded
 * for the last frame, both the outline colours by entity id and the GUI draw calls. The tests show
 * the colours that Black Swordsman, Witch Knight and Tempter give to entities. Pure Blindness
 * clears every outline and draws its own HUD text, and learning Anti Magic swaps the mana bar
 * texture.
 */
package com.lanbetro.tensuralower.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the client draws over the world and the HUD: highlight outlines, the AMP bar and Pure Blindness. */
class ClientOverlaysTest {
    /**
     * Reassigned in logIn, after the server reset, so each test uses its own player and skill
     * storage.
     */
    private ServerPlayer player;
    private SkillStorage skills;

    @BeforeEach
    void logIn() {
        TestGame.reset();
        // By day, so Black Swordsman raises no night wave.
        TestGame.server().overworld().setDayTime(1_000L);
        player = TestGame.player("Viewer");
        skills = SkillStorage.of(player);
    }

    /**
     * Maps entity id to RGB outline colour, as recorded for the last frame drawn.
     */
    private Map<Integer, Integer> outlines() {
        return Minecraft.getInstance().gameRenderer.lastOutlines;
    }

    private GuiGraphics gui() {
        // The GUI of the last frame, with its fills, its drawn text and its blits in draw order.
        return Minecraft.getInstance().gameRenderer.lastGui;
    }

    @Test
    void threatsAndCorLeonisAlliesAreOutlinedInTheirColourUntilPureBlindness() {
        skills.learnSkill(ModSkills.BLACK_SWORDSMAN.get());
        // The zombie has AI and stands 6 blocks south of spawn, so it can be counted as a threat,
        // which is shown in red.
        Zombie hunter = TestGame.zombie(0.5D, 6.5D, true);
        TestGame.tick(20);
        // After 20 ticks the hunter's outline is 0xFF2020.
        assertEquals(0xFF2020, outlines().get(hunter.getId()));

        skills.learnSkill(ModSkills.WITCH_KNIGHT.get());
        Zombie ally = TestGame.zombie(3.5D, 0.5D, false);
        // With the player as its permanent owner, the AI-less zombie counts as an ally once Witch
        // Knight is toggled on, and it is outlined in 0xFFD34E.
        TensuraStorages.getExistenceFrom(ally).setPermanentOwner(player.getUUID());
        skills.toggleSkill(skills.getSkill(ModSkills.WITCH_KNIGHT.get()).orElseThrow());
        TestGame.tick(12);
        assertEquals(0xFFD34E, outlines().get(ally.getId()));

        // 50 ticks is 2.5 seconds at 20 ticks a second, which matches the "2.5s" expected below
        // after the single tick.
        player.addEffect(new MobEffectInstance(ModEffects.getReference(ModEffects.PURE_BLINDNESS), 50));
        TestGame.tick(1);
        // Pure Blindness removes both earlier outlines in the same frame.
        assertTrue(outlines().isEmpty());
        // At least five fills are drawn while Pure Blindness lasts.
        assertTrue(gui().fillCount() >= 5);
        assertTrue(gui().drawnText.contains("Pure blindness: 2.5s"), gui().drawnText.toString());
    }

    @Test
    void anAntiMagicUsersManaBarIsTheAmpBar() {
        TestGame.tick(1);
        // The first blit of a frame is the mana bar, which starts on Tensura's own texture.
        assertEquals("tensura:textures/player_hud/mana_bar.png", gui().blits.getFirst().texture().toString());
        skills.learnSkill(ModSkills.ANTI_MAGIC.get());
        TestGame.tick(1);
        // One tick after Anti Magic is learned, that same first blit uses the mod's AMP bar
        // texture instead.
        assertEquals("tensura_lower:textures/player_hud/anti_magic_bar.png", gui().blits.getFirst().texture().toString());
    }

    @Test
    void desireAnalysisWritesTempterReadingIntoTheHostsAnalysis() {
        Zombie watched = TestGame.zombie(0.5D, 5.5D, false);
        skills.learnSkill(ModSkills.TEMPTER.get());
        skills.toggleSkill(skills.getSkill(ModSkills.TEMPTER.get()).orElseThrow());
        // Tempter's reading and the outline come from 10 ticks with the skill toggled on, while
        // the zombie stands 5 blocks away.
        TestGame.tick(10);
        assertTrue(gui().drawnText.contains("Resolve: Focusing..."),
                gui().drawnText.toString());
        assertEquals(0xD84CFF, outlines().get(watched.getId()));
    }
}
