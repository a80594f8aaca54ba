/*
 * Supplies a geo layer renderer that draws one fixed model with one fixed texture, and decides
 * whether to draw it from the entity's black-form state.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;

import io.github.manasmods.tensura.client.layer.template.DefaultedHumanoidLayerModel;
import io.github.manasmods.tensura.client.layer.template.GeoHumanoidLayerRenderer;
import io.github.manasmods.tensura.client.layer.template.HandCoatGeo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class AntiMagicBlackFormRenderer extends GeoHumanoidLayerRenderer<HandCoatGeo> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "anti_magic_black_form");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tensura_lower",
                    "textures/models/layer/geo/anti_magic_black_form.png");

    public AntiMagicBlackFormRenderer() {
        // The model id goes to the defaulted layer model here, while the texture comes separately
        // from getTextureLocation.
        super(new DefaultedHumanoidLayerModel(MODEL));
    }

    @Override
    public ResourceLocation getTextureLocation(HandCoatGeo animatable) {
        return TEXTURE;
    }

    /**
     * Visibility depends only on the black-form check for the entity; the animatable passed to
     * getTextureLocation plays no part in it.
     */
    public boolean shouldRender(LivingEntity entity) {
        return AntiMagicStateHandler.isBlackFormActive(entity);
    }
}
