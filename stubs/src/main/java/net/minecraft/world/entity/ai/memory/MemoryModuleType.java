// Stand-in for Minecraft 1.21.1's MemoryModuleType: a kind of thing a brain remembers.
package net.minecraft.world.entity.ai.memory;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<Object> ATTACK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> ANGRY_AT = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> WALK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<Object> LOOK_TARGET = new MemoryModuleType<>();

    private MemoryModuleType() {}
}
