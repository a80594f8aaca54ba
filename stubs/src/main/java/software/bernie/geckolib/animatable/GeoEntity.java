// Stand-in for GeckoLib 4's GeoEntity: an entity GeckoLib animates.
package software.bernie.geckolib.animatable;


public interface GeoEntity extends GeoAnimatable {}
