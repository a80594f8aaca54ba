/*
 * Renders the cardinal shield item with one of three GeckoLib models chosen for each stack as it
 * is drawn. The item's two static checks on the current stack pick the model: chimera viper first,
 * then dog bite, otherwise cardinal. Each model pairs its own geometry resource with one fixed
 * texture, ignoring the animatable. The three models are built once in the public constructor and
 * logged together on load.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.item.CardinalShieldItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class CardinalShieldItemRenderer extends GeoItemRenderer<CardinalShieldItem> {
    /**
     * Tag written into the load log line to identify this renderer build.
     */
    private static final String RENDER_REVISION = "CHIMERA_VIPER_SHIELD_V25_2026_08_06";

    private final GeoModel<CardinalShieldItem> cardinalModel;
    private final GeoModel<CardinalShieldItem> dogBiteModel;
    private final GeoModel<CardinalShieldItem> chimeraViperModel;

    public CardinalShieldItemRenderer() {
        this(new CardinalShieldModel(), new DogBiteShieldModel(), new ChimeraViperShieldModel());
    }

    private CardinalShieldItemRenderer(
            GeoModel<CardinalShieldItem> cardinalModel,
            GeoModel<CardinalShieldItem> dogBiteModel,
            GeoModel<CardinalShieldItem> chimeraViperModel
    ) {
        // The cardinal model goes to the superclass as its default model; the other two are
        // reachable only through the override below.
        super(cardinalModel);
        this.cardinalModel = cardinalModel;
        this.dogBiteModel = dogBiteModel;
        this.chimeraViperModel = chimeraViperModel;
        TensuraLower.LOGGER.info(
                "[{}] Loaded Cardinal, Dog Bite, and Chimera Viper 3D geometry.",
                RENDER_REVISION
        );
    }

    /**
     * Chimera viper is checked first, so a stack for which both checks are true renders with the
     * chimera viper model. A stack matching neither check falls back to the cardinal model.
     */
    public GeoModel<CardinalShieldItem> getGeoModel() {
        if (CardinalShieldItem.isChimeraViperRenderActive(getCurrentItemStack())) {
            return chimeraViperModel;
        }
        return CardinalShieldItem.isDogBiteRenderActive(getCurrentItemStack())
                ? dogBiteModel
                : cardinalModel;
    }

    /**
     * Geometry and animations come from the default item paths for the resource name; only the
     * texture is overridden to a fixed path.
     */
    private static final class CardinalShieldModel extends DefaultedItemGeoModel<CardinalShieldItem> {
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower",
                "textures/item/cardinal_shield_model_final_v4.png"
        );

        private CardinalShieldModel() {
            super(ResourceLocation.fromNamespaceAndPath(
                    "tensura_lower",
                    "cardinal_shield_final_v4"
            ));
        }

        @Override
        public ResourceLocation getTextureResource(CardinalShieldItem animatable) {
            return TEXTURE;
        }
    }

    /**
     * Same layout as the cardinal model, with its own geometry resource and texture.
     */
    private static final class DogBiteShieldModel extends DefaultedItemGeoModel<CardinalShieldItem> {
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower",
                "textures/item/dog_bite_shield_model_v23.png"
        );

        private DogBiteShieldModel() {
            super(ResourceLocation.fromNamespaceAndPath(
                    "tensura_lower",
                    "dog_bite_shield_v23"
            ));
        }

        @Override
        public ResourceLocation getTextureResource(CardinalShieldItem animatable) {
            return TEXTURE;
        }
    }

    /**
     * Same layout again, for the chimera viper geometry and texture.
     */
    private static final class ChimeraViperShieldModel extends DefaultedItemGeoModel<CardinalShieldItem> {
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "tensura_lower",
                "textures/item/chimera_viper_shield_model_v25.png"
        );

        private ChimeraViperShieldModel() {
            super(ResourceLocation.fromNamespaceAndPath(
                    "tensura_lower",
                    "chimera_viper_shield_v25"
            ));
        }

        @Override
        public ResourceLocation getTextureResource(CardinalShieldItem animatable) {
            return TEXTURE;
        }
    }
}
