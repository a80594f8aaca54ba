// Stand-in for Minecraft 1.21.1's PlayerSkin: a player's skin; here only its two arm models.
package net.minecraft.client.resources;

public final class PlayerSkin {
    private PlayerSkin() {}

    public enum Model {
        SLIM,
        WIDE
    }
}
