// Stand-in for Minecraft 1.21.1's PlayerList: who is logged in, login, logout and respawn.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Makes the profile an operator, at the server's operator level. */
    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** Puts the player at the overworld spawn and fires PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        ServerLevel level = server.overworld();
        // Fixed spot, unlike Minecraft, which uses saved player data or the world spawn.
        player.moveTo(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        level.addEntityDirect(player);
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Fires PlayerLoggedOutEvent and takes the player out of the world. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.level().removeEntity(player);
    }

    /**
     * Brings a dead player back at the overworld spawn: full health, no effects, then
     * PlayerRespawnEvent. The same player object lives on, as its data would be copied over.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean conqueredEnd) {
        player.restoreForRespawn();
        ServerLevel level = server.overworld();
        if (player.level() != level) {
            player.level().removeEntity(player);
            level.addEntityDirect(player);
        }
        player.moveTo(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        // Original and clone are one object here, so copying between them changes nothing.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, player, !conqueredEnd));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, conqueredEnd));
        return player;
    }
}
