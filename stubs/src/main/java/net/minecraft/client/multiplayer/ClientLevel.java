// Stand-in for Minecraft 1.21.1's ClientLevel: the client's copy of the level it plays in.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true);
        this.registryAccess = registryAccess;
    }

    /** The client has no server of its own. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** The client sees the blocks the integrated server sent it: the server level's own. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? super.getBlockState(pos) : server.getLevel(dimension()).getBlockState(pos);
    }

    /** The integrated server's time, which the client is sent. */
    @Override
    public long getGameTime() {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? super.getGameTime() : server.getLevel(dimension()).getGameTime();
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
