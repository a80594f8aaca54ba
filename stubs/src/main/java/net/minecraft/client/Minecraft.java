// Stand-in for Minecraft 1.21.1's client: the client player and level, and the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The integrated server this client plays on, as in single-player. */
    public MinecraftServer getSingleplayerServer() {
        return MinecraftServer.getCurrent();
    }

    /** Joins as the given server player, as the integrated server's own client does. */
    public void connect(ServerPlayer serverPlayer) {
        level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.registryAccess());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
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
            newScreen.init(this, 427, 240);
        }
    }
}
