/*
 * Renders a GeckoLib coat layer on a humanoid using one fixed model and texture. It is drawn only
 * for entities that the calamity skill handler reports as having a manifested scale.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.skill.calamity.DisasterManifestedHandler;

import io.github.manasmods.tensura.client.layer.template.DefaultedHumanoidLayerModel;
import io.github.manasmods.tensura.client.layer.template.GeoHumanoidLayerRenderer;
import io.github.manasmods.tensura.client.layer.template.HandCoatGeo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.texture.AnimatableTexture;
import software.bernie.geckolib.model.GeoModel;

public final class CalamityCoatRenderer extends GeoHumanoidLayerRenderer<HandCoatGeo> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "calamity_coat");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tensura_lower",
                    "textures/models/layer/geo/calamity_coat.png");

    public CalamityCoatRenderer() {
        super((GeoModel) new DefaultedHumanoidLayerModel(MODEL));
        // Registers the texture with GeckoLib's animated-texture handling before any frame uses
        // it.
        AnimatableTexture.setAndUpdate(TEXTURE);
    }

    @Override
    public ResourceLocation getTextureLocation(HandCoatGeo animatable) {
        return TEXTURE;
    }

    /**
     * Visibility rule for the layer: it depends only on the skill handler's check for the given
     * entity, with nothing cached here.
     */
    public boolean shouldRender(LivingEntity entity) {
        return DisasterManifestedHandler.hasManifestedScale(entity);
    }
}
