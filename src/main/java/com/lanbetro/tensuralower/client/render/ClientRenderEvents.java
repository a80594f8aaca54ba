/*
 * Client-only mod-bus subscriber that wires up this mod's rendering. It binds each custom entity
 * type to its renderer factory and adds five extra render layers to every player skin renderer. It
 * also places two full-screen overlays for witch knight effects above the whole GUI.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.client.WitchKnightClientEffects;
import com.lanbetro.tensuralower.registry.ModEntities;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The mod bus carries the registration events below, and the client dist keeps this class off
 * dedicated servers.
 */
@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientRenderEvents {
    private ClientRenderEvents() {}

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory receives the renderer context, so renderers are built when the game creates
        // entity renderers rather than here.
        event.registerEntityRenderer(ModEntities.AIR_STRIKE_SHIELD.get(),
                AirStrikeShieldRenderer::new);
        event.registerEntityRenderer(ModEntities.SUMMONED_DEMON_SWORD.get(), SummonedDemonSwordRenderer::new);
        event.registerEntityRenderer(ModEntities.ANTI_MAGIC_SLASH.get(), AntiMagicSlashRenderer::new);
        event.registerEntityRenderer(ModEntities.ANTI_MAGIC_LIGHTNING.get(), AntiMagicLightningRenderer::new);
        event.registerEntityRenderer(ModEntities.SPATIAL_TECHNIQUE.get(), SpatialTechniqueRenderer::new);
        event.registerEntityRenderer(ModEntities.DRAGON_SHOT_BEAM.get(), DragonShotBeamRenderer::new);
        event.registerEntityRenderer(ModEntities.DISMANTLE.get(), DismantleProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.FUGA.get(), FugaProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.SHAMAK_FIELD.get(), ShamakFieldRenderer::new);
    }

    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // One renderer exists per player skin model (for example wide and slim arms), so each one
        // needs its own copy of the layers.
        for (PlayerSkin.Model skinModel : event.getSkins()) {
            PlayerRenderer playerRenderer = event.getSkin(skinModel);
            // A skin model with no renderer is skipped instead of failing the whole event.
            if (playerRenderer == null) {
                continue;
            }

            // Layers draw in the order they are added, so later layers here can draw over earlier
            // ones. The raw cast matches the parent type each layer constructor expects.
            playerRenderer.addLayer(new CalamityCoatLayer((RenderLayerParent) playerRenderer));
            playerRenderer.addLayer(new VesselDivergentCoatLayer((RenderLayerParent) playerRenderer));
            playerRenderer.addLayer(new BoostedGearLayer((RenderLayerParent) playerRenderer));
            playerRenderer.addLayer(new AntiMagicBlackFormLayer((RenderLayerParent) playerRenderer));
            playerRenderer.addLayer(new DragonSlayerHeldRenderLayer((RenderLayerParent) playerRenderer));
        }
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Each above-all registration goes on top of those already present, so the return-by-death
        // overlay draws over the pure-blindness overlay.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("tensura_lower", "witch_knight_pure_blindness"),
                WitchKnightClientEffects::renderPureBlindness);
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("tensura_lower", "witch_knight_return_by_death"),
                WitchKnightClientEffects::renderReturnByDeath);
    }
}
