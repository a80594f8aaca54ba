// Stand-in for NeoForge 21.1's PacketDistributor: sends payloads between the server and the client.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** To one player's client; the client in this JVM plays that player when it is the one connected. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft client = Minecraft.getInstance();
        // Only a player whose UUID matches this JVM's client player gets the payloads; NeoForge
        // sends over that player's own connection.
        if (client.player == null || !client.player.getUUID().equals(player.getUUID())) {
            return;
        }
        NetworkRegistry.deliver(payload, NetworkRegistry.Direction.TO_CLIENT, client.player, player.registryAccess());
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.deliver(next, NetworkRegistry.Direction.TO_CLIENT, client.player, player.registryAccess());
        }
    }

    /** To every player in the entity's level, the entity too if it is one: the stand-in tracks each entity level-wide. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    /** From the client to the server, received as sent by the client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = MinecraftServer.getCurrent();
        if (client.player == null || server == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
        NetworkRegistry.deliver(payload, NetworkRegistry.Direction.TO_SERVER, sender, server.registryAccess());
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.deliver(next, NetworkRegistry.Direction.TO_SERVER, sender, server.registryAccess());
        }
    }
}
