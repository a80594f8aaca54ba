// Stand-in for Tensura's DefaultedHumanoidLayerModel: a worn layer's model under geo/layer, textures/layer and animations/layer.
package io.github.manasmods.tensura.client.layer.template;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.DefaultedGeoModel;

public class DefaultedHumanoidLayerModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
    public DefaultedHumanoidLayerModel(ResourceLocation assetSubpath) {
        super(assetSubpath);
    }

    @Override
    protected String subtype() {
        return "layer";
    }
}
