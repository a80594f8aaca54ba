/*
 * Registers a model item property on the Cardinal Shield during client setup, so item models can
 * switch to a blocking look. The property reads 1.0 while the holding entity is actively using
 * that exact stack and 0.0 otherwise, including when there is no entity.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.registry.ModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers the Cardinal Shield's blocking item property used by client-side rendering.
 */
@EventBusSubscriber(modid = TensuraLower.MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CardinalShieldClientEvents {
    private static final String RENDER_REVISION = "CARDINAL_SHIELD_RENDER_V3_DIRECT_AXIS";
    /**
     * Item model overrides must reference this same namespaced id for the blocking state to show.
     */
    private static final ResourceLocation BLOCKING_PROPERTY =
            ResourceLocation.fromNamespaceAndPath(TensuraLower.MODID, "cardinal_blocking_v3");

    private CardinalShieldClientEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread, because client setup listeners
        // may run in parallel and ItemProperties is a shared static registry.
        event.enqueueWork(() -> {
            // The stack check is by reference, so a different shield stack being used still reads
            // as 0.0.
            ItemProperties.register(
                    ModItems.CARDINAL_SHIELD.get(),
                    BLOCKING_PROPERTY,
                    (stack, level, livingEntity, seed) -> livingEntity != null
                            && livingEntity.isUsingItem()
                            && livingEntity.getUseItem() == stack ? 1.0F : 0.0F
            );
            TensuraLower.LOGGER.info("[{}] Registered Cardinal Shield blocking property {}.",
                    RENDER_REVISION,
                    BLOCKING_PROPERTY);
        });
    }
}
