/*
 * Adds a layer to the player renderer that, on each render call, first asks its
 * AntiMagicBlackFormRenderer whether this player should show the form, and returns if not.
 * Otherwise it draws the geo model through the GeoHumanoidLayerRenderer template, posed by the
 * parent PlayerModel cast to HumanoidModel, and then passes the same pose stack, buffers, light
 * and age to AntiMagicFormAppendageRenderer.
 */
package com.lanbetro.tensuralower.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.client.layer.template.GeoHumanoidLayerRenderer;
import io.github.manasmods.tensura.client.layer.template.HandCoatGeo;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Draws Anti Magic's Black Form on players while it is active: the geo layer, then the coat,
 * wing and horn that follow the player model's bones.
 */
public final class AntiMagicBlackFormLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Made once per layer and handed to every render call; the layer keeps no other state between
     * frames.
     */
    private final HandCoatGeo handCoat = new HandCoatGeo();
    private final AntiMagicBlackFormRenderer renderer = new AntiMagicBlackFormRenderer();

    public AntiMagicBlackFormLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!renderer.shouldRender(player)) return;

        ((GeoHumanoidLayerRenderer) renderer).render(poseStack, player, handCoat,
                (HumanoidModel) getParentModel(), bufferSource, packedLight,
                limbSwing, limbSwingAmount, partialTick, netHeadYaw, headPitch);
        // Reached only after the shouldRender check, so the appendages never appear without the
        // form. ageInTicks goes only to this call, while the geo render takes the limb, tick and
        // head angles instead.
        AntiMagicFormAppendageRenderer.render(poseStack, bufferSource, packedLight, getParentModel(), ageInTicks);
    }
}
