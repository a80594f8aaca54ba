// Stand-in for Minecraft 1.21.1's Options: the client options the mod reads, at their defaults.
package net.minecraft.client;

/**
 * Default bindings and options, never read from a file; attack has no key code, unlike Minecraft's
 * left-mouse binding.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68);
    public final KeyMapping keyAttack = new KeyMapping("key.attack");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 70);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81);
    /** Keys 1 to 9. */
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>(true);

    public Options() {
        for (int slot = 0; slot < keyHotbarSlots.length; slot++) {
            keyHotbarSlots[slot] = new KeyMapping("key.hotbar." + (slot + 1), 49 + slot);
        }
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Boolean> entityShadows() {
        return entityShadows;
    }
}
