// Stand-in for Minecraft 1.21.1's client: the client player and level, the open screen, and its ticks and frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemRenderer);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** The stand-in has no Glowing effect or spectator outlines, so no entity glows of itself. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        return false;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }

    /** One game tick in single-player: the integrated server's, then the client's, then a frame. */
    public void runTick(boolean renderLevel) {
        // The game's integrated server ticks on its own thread; here it ticks first, in step.
        MinecraftServer server = getSingleplayerServer();
        if (server != null) {
            server.tick();
        }
        tick();
        gameRenderer.render(DeltaTracker.ONE, renderLevel);
    }

    public void tick() {
        if (level != null) {
            level.syncPlayers();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) {
            player.input.tick();
        }
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The integrated server this client plays on, as in single-player. */
    public MinecraftServer getSingleplayerServer() {
        return MinecraftServer.getCurrent();
    }

    /** Joins as the given server player, as the integrated server's own client does. */
    public void connect(ServerPlayer serverPlayer) {
        level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.registryAccess());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        player.setId(serverPlayer.getId());
        player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        level.addEntityDirect(player);
    }

    public void disconnect() {
        setScreen(null);
        player = null;
        level = null;
    }

    /** Closes the old screen and opens the new one (null for none) at the window's size. */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            // Fixed size here; the game passes the window's GUI-scaled width and height.
            newScreen.init(this, 427, 240);
        }
    }
}
