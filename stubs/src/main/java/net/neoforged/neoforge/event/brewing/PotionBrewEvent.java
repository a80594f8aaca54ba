// Stand-in for NeoForge 21.1's PotionBrewEvent: a brewing stand brews; Pre may do the brewing itself and cancel.
package net.neoforged.neoforge.event.brewing;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PotionBrewEvent extends Event {
    private final List<ItemStack> stacks;

    protected PotionBrewEvent(List<ItemStack> stacks) {
        this.stacks = stacks;
    }

    public ItemStack getItem(int index) {
        return index >= 0 && index < stacks.size() ? stacks.get(index) : ItemStack.EMPTY;
    }

    public void setItem(int index, ItemStack stack) {
        if (index >= 0 && index < stacks.size()) {
            stacks.set(index, stack);
        }
    }

    public int getLength() {
        return stacks.size();
    }

    public static class Pre extends PotionBrewEvent implements ICancellableEvent {
        public Pre(List<ItemStack> stacks) {
            super(stacks);
        }
    }

    public static class Post extends PotionBrewEvent {
        public Post(List<ItemStack> stacks) {
            super(stacks);
        }
    }
}
