/*
 * Drives the Sovereign skill end to end in the test game. Each test starts from a reset game
 * holding one player who has just learned the skill. The test then kills zombies, presses the
 * skill through pressSkill and clicks buttons on whatever screen is open. Rolls in the kill and
 * arise paths are pinned by reseeding the player's random just before the call that draws from it.
 * Time passes only through TestGame.tick, and the screen helpers click by label and read back the
 * text left visible over the background.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntPredicate;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.client.screen.SovereignShadowExchangeScreen;
import com.lanbetro.tensuralower.client.screen.SovereignShadowStorageScreen;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sovereign through the host: kills, the skill keys and the client screens. */
class SovereignTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance sovereign;

    /**
     * Runs before every test, so player, skills and sovereign never carry over between tests.
     */
    @BeforeEach
    void learnSovereign() {
        TestGame.reset();
        player = TestGame.player("Monarch");
        // Far above a zombie's EP, so kills can linger and every arise is a Soldier.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.SOVEREIGN.get());
        // orElseThrow fails setup outright if learning the skill did not store it.
        sovereign = skills.getSkill(ModSkills.SOVEREIGN.get()).orElseThrow();
    }

    /** Seeds the player's random so its next roll passes the test. */
    private void forceNextRoll(IntPredicate seedPasses) {
        // Tries seeds from 0 upward and never returns if none passes. The predicate replays the
        // draws on a fresh java.util.Random, so the pin holds only if the player's random yields
        // the same sequence for that seed.
        for (int seed = 0; ; seed++) {
            if (seedPasses.test(seed)) {
                player.getRandom().setSeed(seed);
                return;
            }
        }
    }

    private void killZombieAndArise() {
        Zombie zombie = TestGame.zombie(0.5D, 2.0D, false);
        // Left at half a point of health so the player's single hit is expected to kill it.
        zombie.setHealth(0.5F);
        TestGame.tick(10);
        // The first draw the kill makes, nextInt(20), must come out 0.
        forceNextRoll(seed -> new Random(seed).nextInt(20) == 0);
        player.attack(zombie);
        // The arise sound takes a seed from the same random before the 50 % roll.
        forceNextRoll(seed -> {
            Random random = new Random(seed);
            // Discards the sound's long, so the double compared to 0.5 is the second draw, as in
            // the game.
            random.nextLong();
            return random.nextDouble() < 0.5D;
        });
        skills.pressSkill(sovereign, 0, 0);
    }

    private List<String> chat() {
        // Compares translation keys, not rendered text, so assertions do not depend on language
        // files.
        return player.chatMessages.stream().map(message -> TestGame.key(message)).toList();
    }

    /** A mouse click on the open screen's button of that label. */
    private void click(String label) {
        // Every widget is cast to Button, so another widget type throws here. orElseThrow fails
        // the test when no button has that label, e.g. "Summon" once the row shows DEPLOYED.
        Button button = Minecraft.getInstance().screen.renderables().stream()
                .map(Button.class::cast)
                .filter(candidate -> TestGame.key(candidate.getMessage()).equals(label))
                .findFirst()
                .orElseThrow();
        // Presses one pixel inside the button's corner through the mouse handler, so the open
        // screen routes the click as it would a real one.
        Minecraft.getInstance().mouseHandler.onPress(button.getX() + 1, button.getY() + 1, 0);
    }

    /** The text of the open screen still in sight once its background, which fills the screen, is painted. */
    private List<String> textOverTheBackground() {
        Screen screen = Minecraft.getInstance().screen;
        // Any fill covering the whole screen wipes the text recorded so far. What remains was
        // drawn after the last background, so a screen that drew text before super.render would
        // come back empty.
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public void fill(int minX, int minY, int maxX, int maxY, int color) {
                if (minX <= 0 && minY <= 0 && maxX >= screen.width && maxY >= screen.height) {
                    drawnText.clear();
                }
            }
        };
        screen.render(graphics, 0, 0, 0.0F);
        return graphics.drawnText;
    }

    private List<Entity> shadows() {
        List<Entity> shadows = new ArrayList<>();
        // Scans every entity in the player's level and keeps those owned by this player, so a
        // recalled shadow leaves the list.
        player.serverLevel().getAllEntities().forEach(entity -> {
            if (SovereignShadowEntityHelper.isShadowOwnedBy(entity, player.getUUID())) {
                shadows.add(entity);
            }
        });
        return shadows;
    }

    @Test
    void aSlainZombieRisesIntoStorageAndIsSummonedAndRecalledFromTheScreen() {
        killZombieAndArise();
        assertTrue(chat().getFirst().startsWith("tensura_lower.skill.sovereign.arise.success"));
        assertEquals(1, SovereignShadowStorage.getStoredShadowCount(sovereign));

        skills.pressSkill(sovereign, 0, 1);
        assertInstanceOf(SovereignShadowStorageScreen.class, Minecraft.getInstance().screen);
        TestGame.tick(1);
        // The frame drawn during the tick must already show the row, not only a render called
        // directly below.
        assertTrue(Minecraft.getInstance().gameRenderer.lastGui.drawnText.stream().anyMatch(row -> row.contains("STORED")));
        assertTrue(textOverTheBackground().stream().anyMatch(row -> row.contains("STORED")));
        click("Summon");
        TestGame.tick(60);
        assertEquals(1, shadows().size());
        assertTrue(shadows().getFirst().distanceTo(player) <= 7.0D);

        // Retreat exists only if the screen was rebuilt with the row as DEPLOYED or MISSING, the
        // only statuses that offer it.
        click("Retreat");
        TestGame.tick(30);
        assertTrue(shadows().isEmpty());

        // Reopens storage so the shadow, stored again, offers Release.
        skills.pressSkill(sovereign, 0, 1);
        click("Release");
        assertEquals(0, SovereignShadowStorage.getStoredShadowCount(sovereign));
    }

    @Test
    void ariseWithoutALingeringShadowNearbyIsRefused() {
        // No kill happens, so no shadow is left to raise and the press must be refused.
        TestGame.zombie(0.5D, 2.0D, false).setHealth(0.5F);
        skills.pressSkill(sovereign, 0, 0);
        assertEquals("tensura_lower.skill.sovereign.arise.no_shadow", TestGame.key(player.actionBarMessages.getLast()));
        assertEquals(0, SovereignShadowStorage.getStoredShadowCount(sovereign));
    }

    @Test
    void anExchangeAnchorSwapsPlacesWithTheSovereignOnceThePreparationEnds() {
        killZombieAndArise();
        TestGame.tick(220);
        // Shift is held only around this press; the later press of the same key without it opens
        // the exchange screen.
        player.setShiftKeyDown(true);
        skills.pressSkill(sovereign, 0, 2);
        player.setShiftKeyDown(false);
        LivingEntity anchor = (LivingEntity) shadows().getFirst();
        Vec3 anchorPosition = anchor.position();

        // Moves the player 20 blocks along x and z, so the swap shows in both coordinates.
        player.teleportTo(20.5D, 0.0D, 20.5D);
        skills.pressSkill(sovereign, 0, 2);
        assertInstanceOf(SovereignShadowExchangeScreen.class, Minecraft.getInstance().screen);
        // Checks the current count without fixing the maximum.
        assertTrue(textOverTheBackground().stream().anyMatch(row -> row.startsWith("Anchors 1 / ")));
        // 200 ticks is 10 seconds, long enough for the preparation countdown to run out before
        // Exchange is clicked.
        TestGame.tick(200);
        click("Exchange");
        // Only x and z are compared, so a swap that lands at a different height still passes.
        assertEquals(anchorPosition.x, player.getX(), 1.0E-6D);
        assertEquals(anchorPosition.z, player.getZ(), 1.0E-6D);
        assertEquals(20.5D, anchor.getX(), 1.0E-6D);
        assertEquals(20.5D, anchor.getZ(), 1.0E-6D);
    }

    @Test
    void theDomainDoublesTheMonarchsBlowsAndUnpaidUpkeepRecallsTheLegion() {
        sovereign.setMastery(1000);
        skills.pressSkill(sovereign, 0, 3);
        Zombie target = TestGame.zombie(0.5D, 2.0D, false);
        // Zero armor keeps the blow unreduced, so the damage can be checked exactly.
        target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        TestGame.tick(10);
        player.attack(target);
        // Expects 2 damage from one blow, twice the player's 1-point base attack, leaving 18 of
        // the zombie's 20 health.
        assertEquals(20.0F - 2.0F, target.getHealth(), 1.0E-4F);

        killZombieAndArise();
        skills.pressSkill(sovereign, 0, 1);
        click("Summon");
        TestGame.tick(60);
        assertFalse(shadows().isEmpty());
        // Zeroing both current and maximum magicules leaves nothing to pay upkeep with, even as
        // time regenerates.
        TensuraStorages.getExistenceFrom(player).setMagicule(0.0D);
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(0.0D);
        TestGame.tick(60);
        assertTrue(shadows().isEmpty());
    }
}
