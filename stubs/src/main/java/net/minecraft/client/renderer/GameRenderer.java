// Stand-in for Minecraft 1.21.1's GameRenderer: draws a frame over a counting buffer: the level's entities and stages, the hands, then the HUD and the open screen.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final ItemInHandRenderer itemInHandRenderer;
    /** The GUI of the last frame, with what it drew. */
    public GuiGraphics lastGui;
    /** The entities outlined in the last frame, by id, with their outline colour. */
    public final Map<Integer, Integer> lastOutlines = new HashMap<>();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** One frame: the level stage by stage from the player's eyes, with its entities, then the hands, the HUD and the open screen. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.player, partialTick);
        if (renderLevel) {
            PoseStack poseStack = new PoseStack();
            Frustum frustum = new Frustum(mainCamera.getPosition());
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.IN_ORDER) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                    renderEntities(poseStack, frustum, buffers, partialTick);
                }
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, mainCamera, deltaTracker, frustum));
            }
            itemInHandRenderer.renderHandsWithItems(partialTick, poseStack, buffers, minecraft.player,
                    minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, partialTick));
            buffers.endBatch();
        }
        lastGui = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(lastGui, deltaTracker));
        minecraft.gui.render(lastGui, deltaTracker);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(lastGui, deltaTracker));
        if (minecraft.screen != null) {
            minecraft.screen.render(lastGui, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(), partialTick);
        }
    }

    /** Every entity but the player's own body, which first person does not show; glowing ones are outlined too. */
    private void renderEntities(PoseStack poseStack, Frustum frustum, MultiBufferSource.BufferSource buffers, float partialTick) {
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        Vec3 camera = mainCamera.getPosition();
        lastOutlines.clear();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == minecraft.player) {
                continue;
            }
            if (minecraft.shouldEntityAppearGlowing(entity)) {
                lastOutlines.put(entity.getId(), entity.getTeamColor());
            }
            if (!dispatcher.shouldRender(entity, frustum, camera.x, camera.y, camera.z)) {
                continue;
            }
            dispatcher.render(entity, Mth.lerp(partialTick, entity.xOld, entity.getX()) - camera.x,
                    Mth.lerp(partialTick, entity.yOld, entity.getY()) - camera.y,
                    Mth.lerp(partialTick, entity.zOld, entity.getZ()) - camera.z,
                    Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()), partialTick, poseStack, buffers,
                    dispatcher.getPackedLightCoords(entity, partialTick));
        }
        buffers.endBatch();
    }
}
