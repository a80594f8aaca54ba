// Stand-in for Minecraft 1.21.1's ServerPlayer: a logged-in player on the server, with what it was sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Records chat, action bar messages and notify sounds in public lists instead of sending packets
 * to a client.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** Everything shown in chat, in order. */
    public final List<Component> chatMessages = new ArrayList<>();
    /** Everything shown on the action bar, in order. */
    public final List<Component> actionBarMessages = new ArrayList<>();
    /** Sounds played to this player alone. */
    public final List<SoundEvent> notifySounds = new ArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        gameMode.getGameModeForPlayer().updatePlayerAbilities(getAbilities());
    }

    /** The source of the commands this player types, at the permission level the server gives them. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), this, server.getProfilePermissions(getGameProfile()), this::sendSystemMessage);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public void sendSystemMessage(Component message) {
        chatMessages.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        (overlay ? actionBarMessages : chatMessages).add(message);
    }

    @Override
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        notifySounds.add(sound);
    }

    /** Back to life for a respawn: full health, no effects, no fire, standing still. */
    public void restoreForRespawn() {
        // The game makes a new ServerPlayer on respawn, but here the same object is revived, so
        // its recorded lists and other fields carry over.
        dead = false;
        deathTime = 0;
        removeAllEffects();
        setHealth(getMaxHealth());
        clearFire();
        resetFallDistance();
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /** Moving to another level fires PlayerChangedDimensionEvent. */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        ResourceKey<Level> from = level().dimension();
        super.teleportTo(level, x, y, z, relative, yRot, xRot);
        if (from != level.dimension()) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
        }
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.<RelativeMovement>of(), yRot, xRot);
    }
}
