// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl: a player's connection; the packets sent down it are recorded.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Every packet sent to the player, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Moves the player and has their client take the spot and rotation; in one JVM it is the same player. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Sends no position packet and awaits no confirmation.
        player.moveTo(x, y, z, yRot, xRot);
    }
}
