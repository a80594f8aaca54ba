// Stand-in for GeckoLib 4's DefaultedGeoModel: a model whose files follow GeckoLib's folder layout.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;

    protected DefaultedGeoModel(ResourceLocation assetSubpath) {
        String kind = subtype();
        this.model = assetSubpath.withPath("geo/" + kind + "/" + assetSubpath.getPath() + ".geo.json");
        this.texture = assetSubpath.withPath("textures/" + kind + "/" + assetSubpath.getPath() + ".png");
        this.animation = assetSubpath.withPath("animations/" + kind + "/" + assetSubpath.getPath() + ".animation.json");
    }

    /** The folder under geo/, textures/ and animations/: "item", "entity", ... */
    protected abstract String subtype();

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }
}
