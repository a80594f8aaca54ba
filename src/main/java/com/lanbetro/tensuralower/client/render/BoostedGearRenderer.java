/*
 * Geo layer renderer for the boosted gear hand coat, with the model and texture chosen by names
 * given to the constructor in the tensura_lower namespace. The texture is fixed per instance.
 * shouldRender combines the config switch with BoostStateHandler's per-entity check.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.skill.boost.BoostStateHandler;

import io.github.manasmods.tensura.client.layer.template.DefaultedHumanoidLayerModel;
import io.github.manasmods.tensura.client.layer.template.GeoHumanoidLayerRenderer;
import io.github.manasmods.tensura.client.layer.template.HandCoatGeo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class BoostedGearRenderer extends GeoHumanoidLayerRenderer<HandCoatGeo> {
    private final ResourceLocation texture;

    /**
     * textureName becomes a full path, e.g. "boosted_gear_tier5" gives
     * tensura_lower:textures/models/layer/geo/boosted_gear_tier5.png, while modelName goes to the
     * defaulted layer model as an id.
     */
    public BoostedGearRenderer(String modelName, String textureName) {
        super(new DefaultedHumanoidLayerModel(ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", modelName)));
        this.texture = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", "textures/models/layer/geo/" + textureName + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(HandCoatGeo animatable) {
        // Returns the same texture for every animatable, so all entities share one skin per tier.
        return this.texture;
    }

    /**
     * The config switch is read first, and the && short-circuit means the handler is not queried
     * while rendering is switched off.
     */
    public boolean shouldRender(LivingEntity entity) {
        return UniqueSkillsConfig.BOOSTED_GEAR_RENDER_ENABLED.get()
                && BoostStateHandler.shouldRenderBoostedGear(entity);
    }
}
