// Stand-in for Minecraft 1.21.1's GameRenderer: draws a frame by firing the render events over a counting buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    /** The GUI of the last frame, with what it drew. */
    public GuiGraphics lastGui;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** One frame: the level stage by stage from the player's eyes, then the GUI. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        mainCamera.setup(minecraft.player, deltaTracker.getGameTimeDeltaPartialTick(true));
        if (renderLevel) {
            PoseStack poseStack = new PoseStack();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.IN_ORDER) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, mainCamera, deltaTracker));
            }
        }
        lastGui = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(lastGui, deltaTracker));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(lastGui, deltaTracker));
    }
}
