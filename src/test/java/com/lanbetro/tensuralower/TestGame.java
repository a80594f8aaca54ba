package com.lanbetro.tensuralower;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;

/**
 * One loaded game per test JVM: the mods load once and one server runs; each test logs in its
 * own fresh player.
 */
public final class TestGame {
    private static MinecraftServer server;

    private TestGame() {}

    public static synchronized MinecraftServer server() {
        if (server == null) {
            ModLoader.load();
            server = new MinecraftServer();
            server.start();
        }
        return server;
    }

    /** Logs out any player of that name, then logs a new one in at spawn, the client playing them. */
    public static ServerPlayer player(String name) {
        MinecraftServer game = server();
        ServerPlayer old = game.getPlayerList().getPlayerByName(name);
        if (old != null) {
            game.getPlayerList().remove(old);
        }
        return Main.logIn(game, name);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().tick();
        }
    }
}
