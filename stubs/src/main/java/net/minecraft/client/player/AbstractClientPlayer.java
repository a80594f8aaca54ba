// Stand-in for Minecraft 1.21.1's AbstractClientPlayer: a player as the client sees it; what it holds, its attributes and effects are synced from the integrated server.
package net.minecraft.client.player;

import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The server's copy of this player: in one JVM the server sends its own state. */
    public Player serverCopy() {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null || getUUID() == null ? null : server.getPlayerList().getPlayer(getUUID());
    }

    @Override
    public boolean isCreative() {
        return getAbilities().instabuild;
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {}

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        Player serverCopy = serverCopy();
        return serverCopy == null ? super.getItemBySlot(slot) : serverCopy.getItemBySlot(slot);
    }

    @Override
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        Player serverCopy = serverCopy();
        return serverCopy == null ? super.getAttribute(attribute) : serverCopy.getAttribute(attribute);
    }

    @Override
    public Map<MobEffect, MobEffectInstance> getActiveEffectsMap() {
        Player serverCopy = serverCopy();
        return serverCopy == null ? super.getActiveEffectsMap() : serverCopy.getActiveEffectsMap();
    }
}
