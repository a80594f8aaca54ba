// Stand-in for Minecraft 1.21.1's LocalPlayer: the player this client controls; what it holds and wears is synced from the integrated server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The slot as the server last sent it, which in one JVM is the server player's own. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        Player serverPlayer = server == null ? null : server.getPlayerList().getPlayer(getUUID());
        return serverPlayer == null ? super.getItemBySlot(slot) : serverPlayer.getItemBySlot(slot);
    }
}
