/*
 * Logs in two wearers at fixed spots and a third player, Viewer, whom the client plays, then
 * counts the vertices the client's buffer source has drawn for each coat texture. The counts are
 * taken before and after ticks: equal means nothing was drawn, larger means the layer drew. This
 * shows that each coat appears only once its skill state is set, that the Boosted Gear render
 * switch holds back the gear, and that Black Form is drawn only while it is toggled on.
 */
package com.lanbetro.tensuralower.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The coat layers ClientRenderEvents adds to the player renderers, as another player sees them. */
class CoatLayersTest {
    /**
     * Counts are read from the shared buffer source for the entityCutoutNoCull render type of one
     * texture, so the tests compare counts against a baseline rather than against zero.
     */
    private static int drawn(String coat) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        return buffers.drawnVertices(RenderType.entityCutoutNoCull(
                ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/models/layer/geo/" + coat + ".png")));
    }

    @Test
    void disasterManifestedAndDivergentFistEachDrawTheirCoat() {
        TestGame.reset();
        ServerPlayer calamity = TestGame.player("Calamity");
        calamity.moveTo(0.5D, 0.0D, 4.5D);
        ServerPlayer vessel = TestGame.player("Vessel");
        vessel.moveTo(2.5D, 0.0D, 4.5D);
        // Viewer logs in last, so the client plays Viewer, and Calamity and Vessel are seen as
        // other players.
        TestGame.player("Viewer");
        int calamityCoats = drawn("calamity_coat");
        int vesselCoats = drawn("vessel_divergent_coat");
        TestGame.tick(2);
        // Two ticks with neither skill learned leave both counts unchanged, which sets the
        // baseline.
        assertEquals(calamityCoats, drawn("calamity_coat"));
        assertEquals(vesselCoats, drawn("vessel_divergent_coat"));

        SkillStorage calamitySkills = SkillStorage.of(calamity);
        calamitySkills.learnSkill(ModSkills.CALAMITY.get());
        ManasSkillInstance manifested = calamitySkills.getSkill(ModSkills.CALAMITY.get()).orElseThrow();
        // The pressure is set to 100 before the press that manifests the disaster.
        manifested.getOrCreateTag().putDouble("CalamityPressure", 100.0D);
        calamitySkills.pressSkill(manifested, 0, 1);
        TestGame.tick(1);
        assertTrue(drawn("calamity_coat") > calamityCoats);
        // The Calamity coat does not draw the Vessel coat: its count stays at the baseline.
        assertEquals(vesselCoats, drawn("vessel_divergent_coat"));

        SkillStorage vesselSkills = SkillStorage.of(vessel);
        vesselSkills.learnSkill(ModSkills.VESSEL.get());
        // Both the cap and the current value are raised to 10,000 magicules, so that the press
        // that marks the player has enough to spend.
        vessel.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000.0D);
        TensuraStorages.getExistenceFrom(vessel).setMagicule(10_000.0D);
        vesselSkills.pressSkill(vesselSkills.getSkill(ModSkills.VESSEL.get()).orElseThrow(), 0, 0);
        TestGame.tick(1);
        assertTrue(drawn("vessel_divergent_coat") > vesselCoats);
    }

    @Test
    void boostedGearHonoursItsRenderSwitchAndBlackFormIsDrawnWhileItLasts() {
        TestGame.reset();
        ServerPlayer booster = TestGame.player("Booster");
        booster.moveTo(0.5D, 0.0D, 4.5D);
        ServerPlayer asta = TestGame.player("Asta");
        asta.moveTo(2.5D, 0.0D, 4.5D);
        TestGame.player("Viewer");
        SkillStorage boostSkills = SkillStorage.of(booster);
        boostSkills.learnSkill(ModSkills.BOOST.get());
        ManasSkillInstance boost = boostSkills.getSkill(ModSkills.BOOST.get()).orElseThrow();
        SkillStorage astaSkills = SkillStorage.of(asta);
        astaSkills.learnSkill(ModSkills.ANTI_MAGIC.get());
        ManasSkillInstance antiMagic = astaSkills.getSkill(ModSkills.ANTI_MAGIC.get()).orElseThrow();
        for (ServerPlayer user : new ServerPlayer[] {booster, asta}) {
            user.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(50_000.0D);
            TensuraStorages.getExistenceFrom(user).setMagicule(50_000.0D);
        }
        // The cooldown is cleared before each of the six presses, so that every press counts.
        for (int level = 0; level < 6; level++) {
            boost.setCoolDown(0, 0);
            boostSkills.pressSkill(boost, 0, 0);
        }
        // The Armory brings the Slayer to hand before Black Form.
        astaSkills.pressSkill(antiMagic, 0, 0);
        // The 60 ticks let the Armory summon finish before Black Form is toggled, and mastery 1000
        // is set after them.
        TestGame.tick(60);
        antiMagic.setMastery(1000);

        int gears = drawn("boosted_gear_tier5");
        int forms = drawn("anti_magic_black_form");
        // The toggle must succeed, or the Black Form count below would prove nothing.
        assertTrue(astaSkills.toggleSkill(antiMagic));
        UniqueSkillsConfig.BOOSTED_GEAR_RENDER_ENABLED.set(false);
        // The finally restores the switch even when the assertion fails, because the config is
        // shared with the later tests in the JVM.
        try {
            TestGame.tick(1);
            assertEquals(gears, drawn("boosted_gear_tier5"));
        } finally {
            UniqueSkillsConfig.BOOSTED_GEAR_RENDER_ENABLED.set(true);
        }
        // Black Form is drawn in the same tick in which the gear is held back, so the switch
        // affects only the gear.
        assertTrue(drawn("anti_magic_black_form") > forms);

        // Toggling again turns Black Form off, and the new form count is taken as the baseline for
        // the next tick.
        astaSkills.toggleSkill(antiMagic);
        forms = drawn("anti_magic_black_form");
        TestGame.tick(1);
        // With the switch back on, the gear is drawn again, while the unchanged form count shows
        // that Black Form has stopped.
        assertTrue(drawn("boosted_gear_tier5") > gears);
        assertEquals(forms, drawn("anti_magic_black_form"));
    }
}
