package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.registry.ModEntities;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Mod-bus subscriber on the client only; renderer and layer registration are mod-lifecycle events.
 */
@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientRenderEvents {
    private ClientRenderEvents() {}

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.AIR_STRIKE_SHIELD.get(),
                AirStrikeShieldRenderer::new);
    }

    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skinModel : event.getSkins()) {
            PlayerRenderer playerRenderer = event.getSkin(skinModel);
            // A skin model with no renderer is skipped instead of failing the whole loop.
            if (playerRenderer == null) {
                continue;
            }

            // Both coat layers are added to every player skin model; each layer decides per entity
            // whether to draw.
            playerRenderer.addLayer(new CalamityCoatLayer((RenderLayerParent) playerRenderer));
            playerRenderer.addLayer(new VesselDivergentCoatLayer((RenderLayerParent) playerRenderer));
        }
    }
}
