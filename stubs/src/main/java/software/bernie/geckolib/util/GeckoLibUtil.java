// Stand-in for GeckoLib 4's GeckoLibUtil.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.GeoAnimatable;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // GeckoLib picks a singleton or per-instance cache from the animatable's kind, but this
        // stub always builds one plain cache.
        return new AnimatableInstanceCache(animatable);
    }
}
