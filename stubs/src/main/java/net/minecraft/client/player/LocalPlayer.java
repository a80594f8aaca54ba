// Stand-in for Minecraft 1.21.1's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public final Input input = new Input(Minecraft.getInstance().options);

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
