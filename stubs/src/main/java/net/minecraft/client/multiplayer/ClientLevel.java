// Stand-in for Minecraft 1.21.1's ClientLevel: the client's copy of the level it plays in, as the integrated server sends it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true);
        this.registryAccess = registryAccess;
    }

    private ServerLevel serverLevel() {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? null : server.getLevel(dimension());
    }

    /** The client has no server of its own. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** The client sees the blocks the integrated server sent it: the server level's own. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        ServerLevel source = serverLevel();
        return source == null ? super.getBlockState(pos) : source.getBlockState(pos);
    }

    /** The integrated server's time, which the client is sent. */
    @Override
    public long getGameTime() {
        ServerLevel source = serverLevel();
        return source == null ? super.getGameTime() : source.getGameTime();
    }

    /**
     * The client's own players first; other entities are sent with the server's ids, and in one
     * JVM the server's objects stand for them.
     */
    @Override
    public Entity getEntity(int id) {
        Entity entity = super.getEntity(id);
        ServerLevel source = serverLevel();
        return entity != null || source == null || source.getEntity(id) instanceof Player ? entity : source.getEntity(id);
    }

    /** What the client draws: its players, and every other entity the server has here. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> entities = new ArrayList<>();
        getAllEntities().forEach(entities::add);
        ServerLevel source = serverLevel();
        if (source != null) {
            source.getAllEntities().forEach(entity -> {
                if (!(entity instanceof Player)) {
                    entities.add(entity);
                }
            });
        }
        return entities;
    }

    /**
     * Where the server says its players are: the local player follows its server copy, with its
     * inventory, and every other player there has a RemotePlayer here, with the server's entity id.
     */
    public void syncPlayers() {
        ServerLevel source = serverLevel();
        if (source == null) {
            return;
        }
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer serverPlayer : source.players()) {
            present.add(serverPlayer.getUUID());
            Entity copy = getEntity(serverPlayer.getUUID());
            if (copy == null) {
                copy = new RemotePlayer(this, serverPlayer.getGameProfile());
                copy.setId(serverPlayer.getId());
                addEntityDirect(copy);
            }
            copy.xOld = copy.xo = copy.getX();
            copy.yOld = copy.yo = copy.getY();
            copy.zOld = copy.zo = copy.getZ();
            copy.yRotO = copy.getYRot();
            copy.xRotO = copy.getXRot();
            copy.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
            copy.setYRot(serverPlayer.getYRot());
            copy.setXRot(serverPlayer.getXRot());
            copy.setYHeadRot(serverPlayer.getYHeadRot());
            copy.tickCount = serverPlayer.tickCount;
            if (copy instanceof LocalPlayer localPlayer) {
                // The player's own inventory is sent too, as copies the client may change until the next sync.
                for (int slot = 0; slot < serverPlayer.getInventory().getContainerSize(); slot++) {
                    localPlayer.getInventory().setItem(slot, serverPlayer.getInventory().getItem(slot).copy());
                }
            }
        }
        for (Entity entity : getAllEntities()) {
            if (entity instanceof AbstractClientPlayer player && !present.contains(player.getUUID())) {
                entity.discard();
            }
        }
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
