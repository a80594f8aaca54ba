// Stand-in for NeoForge 21.1's EntityRenderersEvent: mods register entity renderers, then add layers to built ones.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            providers.put(type, provider);
        }

        /**
         * NeoForge's event passes each provider to the game's renderer registry and has no such
         * getter; this stub only collects them, and a later entry for the same type replaces an
         * earlier one.
         */
        public Map<EntityType<?>, EntityRendererProvider<?>> getProviders() {
            return providers;
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final EntityRenderDispatcher dispatcher;

        public AddLayers(EntityRenderDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public Set<PlayerSkin.Model> getSkins() {
            return dispatcher.getSkinMap().keySet();
        }

        public PlayerRenderer getSkin(PlayerSkin.Model model) {
            return dispatcher.getSkinMap().get(model);
        }
    }
}
