/*
 * Draws a hand-coat geo model on a player whose boost is active, picking one of three renderers
 * from the boost level compared with that player's safe level. render reads the boost skill
 * instance through BoostStateHandler and stops early when none exists or no levels are held. It
 * then picks a renderer and lets that renderer's shouldRender stop the draw. Otherwise it
 * delegates, passing the parent player model as a humanoid model.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.skill.boost.BoostStateHandler;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.client.layer.template.GeoHumanoidLayerRenderer;
import io.github.manasmods.tensura.client.layer.template.HandCoatGeo;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public final class BoostedGearLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * One HandCoatGeo instance serves as the animatable for every render call, whichever renderer
     * is chosen.
     */
    private final HandCoatGeo handCoat = new HandCoatGeo();
    /**
     * Each renderer is built once per layer; its model and texture names are the same string, so
     * each tier loads a matching pair of assets.
     */
    private final BoostedGearRenderer tierOneRenderer =
            new BoostedGearRenderer("boosted_gear", "boosted_gear");
    private final BoostedGearRenderer tierFiveRenderer =
            new BoostedGearRenderer("boosted_gear_tier5", "boosted_gear_tier5");
    private final BoostedGearRenderer overboostRenderer =
            new BoostedGearRenderer("boosted_gear_overboost", "boosted_gear_overboost");

    public BoostedGearLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // getBoost yields an Optional; orElse(null) plus the null check below turns a missing
        // boost into an early return.
        ManasSkillInstance instance = (ManasSkillInstance) BoostStateHandler.getBoost(player).orElse(null);
        if (instance == null) return;
        // Zero or negative levels both mean nothing is drawn.
        int levels = BoostStateHandler.getBoostedGearLevel(instance, player);
        if (levels <= 0) return;

        // safeLevel only matters from level 5 up, where it separates the tier-five look from the
        // overboost look.
        int safeLevel = BoostStateHandler.safeLevel(instance, player);
        // Example with safeLevel 8: levels 3 gives tier one, 6 gives tier five, 9 gives overboost.
        // With safeLevel 3, level 4 still gives tier one but level 5 jumps straight to overboost.
        BoostedGearRenderer renderer = levels < 5
                ? tierOneRenderer
                : levels <= safeLevel ? tierFiveRenderer : overboostRenderer;
        // The renderer also asks the config's render switch.
        if (!renderer.shouldRender(player)) return;

        ((GeoHumanoidLayerRenderer) renderer).render(poseStack, player, handCoat,
                (HumanoidModel) getParentModel(), bufferSource, packedLight,
                limbSwing, limbSwingAmount, partialTick, netHeadYaw, headPitch);
    }
}
