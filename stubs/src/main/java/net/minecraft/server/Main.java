// Stand-in for Minecraft 1.21.1's server main: a console that loads the mods, logs one player in and runs commands.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class Main {
    private Main() {}

    /** Usage: Main [player name]; then one command per line on standard input, "stop" to end. */
    public static void main(String[] args) throws IOException {
        String playerName = args.length > 0 ? args[0] : "Dev";
        ModLoader.load();
        MinecraftServer server = new MinecraftServer();
        server.start();
        ServerPlayer player = logIn(server, playerName);
        System.out.println(player.getGameProfile().getName() + " joined the game");
        printRegistered();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack(message -> System.out.println(message.getString())), line);
        }
        System.out.println("Stopping the server");
        server.stop();
    }

    /** A player joins as an offline player would, and the client in this JVM connects as them. */
    public static ServerPlayer logIn(MinecraftServer server, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        server.getPlayerList().placeNewPlayer(player);
        Minecraft.getInstance().connect(player);
        return player;
    }

    /** Every entry the loaded mods (not the host) added, registry by registry, then their payloads. */
    private static void printRegistered() {
        for (ModContainer mod : ModList.get().getSortedMods()) {
            String namespace = mod.getModId();
            if (!mod.getClass().equals(ModContainer.class) || isHost(namespace)) {
                continue;
            }
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                var ids = registry.keySet().stream().filter(id -> id.getNamespace().equals(namespace))
                        .map(ResourceLocation::toString).sorted().toList();
                if (!ids.isEmpty()) {
                    System.out.println(registry.key().location() + ": " + String.join(", ", ids));
                }
            }
            var payloads = NetworkRegistry.payloads().keySet().stream().filter(id -> id.getNamespace().equals(namespace))
                    .map(ResourceLocation::toString).toList();
            System.out.println("payloads: " + String.join(", ", payloads));
        }
    }

    private static boolean isHost(String modId) {
        return modId.equals("manascore") || modId.equals("tensura");
    }
}
