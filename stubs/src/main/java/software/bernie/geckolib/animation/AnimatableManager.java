// Stand-in for GeckoLib 4's AnimatableManager: the animation controllers of one animatable.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final List<Object> controllers = new ArrayList<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    public List<Object> getAnimationControllers() {
        return controllers;
    }

    public record ControllerRegistrar(List<Object> controllers) {
        /**
         * Takes any objects, where GeckoLib takes only animation controllers.
         */
        public ControllerRegistrar add(Object... added) {
            controllers.addAll(List.of(added));
            return this;
        }
    }
}
