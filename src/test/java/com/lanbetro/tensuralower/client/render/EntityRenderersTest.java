/*
 * Walks the entity registry, keeps only types whose key namespace is tensura_lower, and creates
 * each one in the server level of a freshly made player. For each entity it checks that the
 * client's render dispatcher returns a renderer, renders the entity into a new buffer source, and
 * requires that at least one vertex was drawn. The viewer player is made first because its server
 * level is where every entity is created.
 */
package com.lanbetro.tensuralower.client.render;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** Every entity type the mod registers gets a renderer from ClientRenderEvents, and draws. */
class EntityRenderersTest {
    @Test
    void everyModEntityTypeHasARendererThatDrawsIt() {
        TestGame.reset();
        ServerPlayer viewer = TestGame.player("Viewer");
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Host, vanilla and other mod types share this registry, so anything outside the
            // tensura_lower namespace is skipped.
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("tensura_lower")) {
                continue;
            }
            Entity entity = type.create(viewer.serverLevel());
            assertNotNull(dispatcher.getRenderer(entity), type.toString());
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            // The entity is drawn three blocks along z with a partial tick of 1. The packed light
            // 15 << 20 puts 15 in the sky-light half and 0 in the block-light half.
            dispatcher.render(entity, 0.0D, 0.0D, 3.0D, 0.0F, 1.0F, new PoseStack(), buffers, 15 << 20);
            // The batch is ended before counting, so geometry still buffered is flushed first.
            buffers.endBatch();
            assertTrue(buffers.drawnVertices() > 0, type.toString());
        }
    }
}
