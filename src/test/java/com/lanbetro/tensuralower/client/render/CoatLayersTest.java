package com.lanbetro.tensuralower.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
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
        TestGame.player("Viewer");
        int calamityCoats = drawn("calamity_coat");
        int vesselCoats = drawn("vessel_divergent_coat");
        TestGame.tick(2);
        assertEquals(calamityCoats, drawn("calamity_coat"));
        assertEquals(vesselCoats, drawn("vessel_divergent_coat"));

        SkillStorage calamitySkills = SkillStorage.of(calamity);
        calamitySkills.learnSkill(ModSkills.CALAMITY.get());
        ManasSkillInstance manifested = calamitySkills.getSkill(ModSkills.CALAMITY.get()).orElseThrow();
        manifested.getOrCreateTag().putDouble("CalamityPressure", 100.0D);
        calamitySkills.pressSkill(manifested, 0, 1);
        TestGame.tick(1);
        assertTrue(drawn("calamity_coat") > calamityCoats);
        assertEquals(vesselCoats, drawn("vessel_divergent_coat"));

        SkillStorage vesselSkills = SkillStorage.of(vessel);
        vesselSkills.learnSkill(ModSkills.VESSEL.get());
        vessel.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000.0D);
        TensuraStorages.getExistenceFrom(vessel).setMagicule(10_000.0D);
        vesselSkills.pressSkill(vesselSkills.getSkill(ModSkills.VESSEL.get()).orElseThrow(), 0, 0);
        TestGame.tick(1);
        assertTrue(drawn("vessel_divergent_coat") > vesselCoats);
    }
}
