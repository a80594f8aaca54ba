// Stand-in for GeckoLib 4's AnimatableInstanceCache: the per-animatable animation state.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private AnimatableManager<?> manager;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    /** Built on first use: the animatable registers its controllers into it. */
    public AnimatableManager<?> getManagerForId(long uniqueId) {
        // Ignores uniqueId, unlike GeckoLib's per-id item caches.
        if (manager == null) {
            manager = new AnimatableManager<>(animatable);
        }
        return manager;
    }
}
