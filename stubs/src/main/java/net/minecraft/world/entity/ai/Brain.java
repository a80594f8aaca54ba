// Stand-in for Minecraft 1.21.1's Brain: what a brain-driven mob remembers; the stand-in's mobs run on goals, so nothing fills it.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public void eraseMemory(MemoryModuleType<?> type) {
        memories.remove(type);
    }
}
