/*
 * GeckoLib item renderer for the dragon slayer render item, built on a nested model. The model
 * takes its geo and animation locations from the defaulted "dragon_slayer" id in tensura_lower,
 * but its texture from a fixed dragon_slayer_model.png. Each construction writes one info line to
 * the mod logger, tagged with the revision constant.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.item.DragonSlayerRenderItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class DragonSlayerItemRenderer extends GeoItemRenderer<DragonSlayerRenderItem> {
    private static final String RENDER_REVISION = "DRAGON_SLAYER_VISUAL_REWORK_V1_2026_08_10";

    public DragonSlayerItemRenderer() {
        super(new DragonSlayerModel());
        TensuraLower.LOGGER.info("[{}] Loaded Dragon Slayer 3D renderer.", RENDER_REVISION);
    }

    private static final class DragonSlayerModel extends
            DefaultedItemGeoModel<DragonSlayerRenderItem> {
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower", "textures/item/dragon_slayer_model.png");

        private DragonSlayerModel() {
            // DefaultedItemGeoModel derives its resource paths from this id; only the texture is
            // replaced, by the override below.
            super(ResourceLocation.fromNamespaceAndPath("tensura_lower", "dragon_slayer"));
        }

        /**
         * Returns the same texture for every item instance, in place of the defaulted texture
         * path.
         */
        @Override
        public ResourceLocation getTextureResource(DragonSlayerRenderItem animatable) {
            return TEXTURE;
        }
    }
}
