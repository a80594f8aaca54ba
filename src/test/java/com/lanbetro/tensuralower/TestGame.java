package com.lanbetro.tensuralower;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.fml.ModLoader;

/**
 * One loaded game per test JVM: the mods load once; a test resets to a fresh server and logs in
 * its own players.
 */
public final class TestGame {
    private static MinecraftServer server;

    private TestGame() {}

    public static synchronized MinecraftServer server() {
        // Synchronized so concurrent callers still load the mods and start the server only once.
        if (server == null) {
            ModLoader.load();
            server = new MinecraftServer();
            server.start();
        }
        return server;
    }

    /** A new server: fresh levels with their flat ground, no entities; the client leaves the old one, the mods stay loaded. */
    public static synchronized void reset() {
        // The client leaves before the old server stops.
        Minecraft.getInstance().disconnect();
        server().stop();
        // Only the server is replaced; ModLoader.load is not called again.
        server = new MinecraftServer();
        server.start();
        // Night, so zombies do not burn in the sun unless a test wants day.
        server.overworld().setDayTime(18000L);
    }

    /** A zombie standing at the spot; without AI it stays put and never strikes. */
    public static Zombie zombie(double x, double z, boolean ai) {
        Zombie zombie = EntityType.ZOMBIE.create(server().overworld());
        zombie.moveTo(x, 0.0D, z);
        zombie.setNoAi(!ai);
        server().overworld().addFreshEntity(zombie);
        return zombie;
    }

    /** Logs out any player of that name, then logs a new one in at spawn, the client playing them. */
    public static ServerPlayer player(String name) {
        MinecraftServer game = server();
        ServerPlayer old = game.getPlayerList().getPlayerByName(name);
        if (old != null) {
            // The old player is removed first, so a test can reuse a name without two players
            // holding it.
            game.getPlayerList().remove(old);
        }
        return Main.logIn(game, name);
    }

    /** Game ticks as in single-player: the server's, the client's and a frame each. */
    public static void tick(int ticks) {
        // Starts the game if needed before the client ticks.
        server();
        for (int i = 0; i < ticks; i++) {
            Minecraft.getInstance().runTick(true);
        }
    }

    /** A message as its translation keys, whatever the language file says: "key[argument, ...]", siblings after. */
    public static String key(Component message) {
        MutableComponent component = message.copy();
        // The siblings are copied, then cleared from the copy, so the component's own key is read
        // alone and each sibling is appended once after it. A translatable "x.y" with argument 3
        // and a literal sibling "!" gives "x.y[3]!".
        List<Component> siblings = List.copyOf(component.getSiblings());
        component.getSiblings().clear();
        // A literal has no key and is written as its text.
        StringBuilder out = new StringBuilder(component.getKey() == null ? component.getString() : component.getKey());
        if (component.getKey() != null && component.getArgs().length > 0) {
            out.append(Arrays.stream(component.getArgs()).map(argument -> argument instanceof Component c ? key(c) : String.valueOf(argument)).toList());
        }
        siblings.forEach(sibling -> out.append(key(sibling)));
        return out.toString();
    }
}
