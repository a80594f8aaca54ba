// Stand-in for Minecraft 1.21.1's InteractionResult: how an interaction ended.
package net.minecraft.world;

/**
 * The game's SUCCESS_NO_ITEM_USED and CONSUME_PARTIAL are absent here.
 */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
