/*
 * An item drawn by GeckoLib through a custom item renderer, with no animations. Its render
 * provider builds the renderer lazily on first request and then reuses it. The animatable cache is
 * created once per item instance.
 */
package com.lanbetro.tensuralower.item;

import com.lanbetro.tensuralower.client.render.DragonSlayerItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class DragonSlayerRenderItem extends Item implements GeoItem {
    /**
     * GeckoLib looks up this item's animation state through this cache, so it is built once in the
     * field initializer.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DragonSlayerRenderItem(Properties properties) {
        super(properties);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private DragonSlayerItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on first request rather than when the provider is created,
                // and the same instance is returned afterwards.
                if (this.renderer == null) {
                    this.renderer = new DragonSlayerItemRenderer();
                }

                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers are registered.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
