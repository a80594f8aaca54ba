/*
 * Draws a second, tinted copy of each entity that the shadow visual client has marked. After
 * entities are rendered, each marked living entity in view is drawn again through a buffer
 * wrapper. The wrapper replaces every vertex colour with a fixed dark purple and forces
 * full-bright lighting. A static flag blocks reentry while this pass runs, and dispatcher shadow
 * and hitbox settings are turned off for it and put back afterwards. Entities leaving the level
 * are unmarked, so stale ids do not stay in the set.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.client.SovereignShadowVisualClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class SovereignShadowRenderHandler {
    // Dark purple tint applied to every vertex of a shadow body.
    private static final int SHADOW_RED = 28;
    private static final int SHADOW_GREEN = 10;
    private static final int SHADOW_BLUE = 70;
    private static final int SHADOW_ALPHA = 230;

    /**
     * True only while the pass is running. A nested level-stage event fired during rendering then
     * returns at once instead of drawing shadows again.
     */
    private static boolean renderingShadows;

    private SovereignShadowRenderHandler() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only one stage triggers the pass, and it is skipped when no entity is marked.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || renderingShadows
                || !SovereignShadowVisualClient.hasShadows()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        PoseStack poseStack = event.getPoseStack();
        // Without a level or pose stack there is nothing to draw into.
        if (level == null || poseStack == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        ShadowBufferSource shadowBuffers = new ShadowBufferSource(buffers);

        // The hitbox setting is saved so it can be put back exactly; the shadow setting is instead
        // restored from the game options.
        boolean previousHitBoxes = dispatcher.shouldRenderHitBoxes();
        renderingShadows = true;
        // Ground shadows and hitboxes would otherwise be drawn as part of the tinted copy.
        dispatcher.setRenderShadow(false);
        dispatcher.setRenderHitBoxes(false);
        try {
            for (int entityId : SovereignShadowVisualClient.snapshot()) {
                Entity entity = level.getEntity(entityId);
                // Ids with no loaded entity, non-living or removed entities, and entities outside
                // the frustum are skipped.
                if (entity instanceof LivingEntity && !entity.isRemoved()
                        && dispatcher.shouldRender(entity, event.getFrustum(),
                        cameraPosition.x, cameraPosition.y, cameraPosition.z)) {
                    renderShadowBody(entity, cameraPosition, partialTick,
                            poseStack, dispatcher, shadowBuffers);
                }
            }
            // Flushes the main buffer source now, so the tinted geometry is drawn during this
            // stage.
            buffers.endBatch();
        } finally {
            // The finally block restores the dispatcher and clears the flag even if rendering
            // throws, so a failure cannot leave shadows off or the pass locked.
            dispatcher.setRenderShadow(minecraft.options.entityShadows().get());
            dispatcher.setRenderHitBoxes(previousHitBoxes);
            renderingShadows = false;
        }
    }

    private static void renderShadowBody(Entity entity, Vec3 cameraPosition,
                                         float partialTick, PoseStack poseStack,
                                         EntityRenderDispatcher dispatcher,
                                         MultiBufferSource shadowBuffers) {
        // The custom name is hidden so no nametag appears in the tinted copy; the original
        // visibility is put back in the finally block.
        boolean nameWasVisible = entity.isCustomNameVisible();
        entity.setCustomNameVisible(false);
        poseStack.pushPose();
        try {
            // Position is interpolated between ticks and made relative to the camera. With
            // partialTick 0.5, xOld 10, x 12 and camera x 5, the x offset is 11 - 5 = 6. The
            // packed light 15728880 is 240 << 16 | 240, the same full value the vertex wrapper
            // forces.
            dispatcher.render(
                    entity,
                    Mth.lerp(partialTick, entity.xOld, entity.getX()) - cameraPosition.x,
                    Mth.lerp(partialTick, entity.yOld, entity.getY()) - cameraPosition.y,
                    Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cameraPosition.z,
                    Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()),
                    partialTick,
                    poseStack,
                    shadowBuffers,
                    15728880
            );
        } finally {
            poseStack.popPose();
            entity.setCustomNameVisible(nameWasVisible);
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Uses the entity id, matching the ids read from the snapshot during rendering.
        SovereignShadowVisualClient.unmarkShadow(event.getEntity().getId());
    }

    /**
     * Wraps every buffer the renderer asks for, whatever its render type, so every vertex goes
     * through the tint.
     */
    private record ShadowBufferSource(MultiBufferSource parent) implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new ShadowVertexConsumer(parent.getBuffer(renderType));
        }
    }

    private static final class ShadowVertexConsumer extends VertexConsumerWrapper {
        private ShadowVertexConsumer(VertexConsumer parent) {
            super(parent);
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // The incoming colour is ignored, so the model's own vertex colours never show.
            return parent.setColor(SHADOW_RED, SHADOW_GREEN, SHADOW_BLUE, SHADOW_ALPHA);
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Always full brightness.
            return parent.setUv2(240, 240);
        }
    }
}
