/*
 * Renders a GeckoLib coat layer on a humanoid using one fixed model and texture. It is drawn only
 * for entities that the vessel activation handler reports as carrying the divergent fist coat
 * marker.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.skill.vessel.VesselActivationHandler;

import io.github.manasmods.tensura.client.layer.template.DefaultedHumanoidLayerModel;
import io.github.manasmods.tensura.client.layer.template.GeoHumanoidLayerRenderer;
import io.github.manasmods.tensura.client.layer.template.HandCoatGeo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.texture.AnimatableTexture;
import software.bernie.geckolib.model.GeoModel;

public final class VesselDivergentCoatRenderer extends GeoHumanoidLayerRenderer<HandCoatGeo> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "vessel_divergent_coat");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tensura_lower",
                    "textures/models/layer/geo/vessel_divergent_coat.png");

    public VesselDivergentCoatRenderer() {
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
     * Visibility rule for the layer: it depends only on the activation handler's marker check for
     * the given entity, with nothing stored here.
     */
    public boolean shouldRender(LivingEntity entity) {
        return VesselActivationHandler.hasDivergentFistCoatMarker(entity);
    }
}
