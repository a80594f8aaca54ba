// Stand-in for Minecraft 1.21.1's Display entities: render-only entities configured by NBT.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final String[] DISPLAY_FIELDS = {"billboard", "item_display", "view_range", "shadow_radius",
        "shadow_strength", "width", "height", "brightness", "transformation", "glow_color_override"};

    /** The display fields (billboard, transformation, brightness, ...) as last loaded. */
    private CompoundTag displayData = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public CompoundTag getDisplayData() {
        return displayData;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        CompoundTag fields = new CompoundTag();
        for (String key : DISPLAY_FIELDS) {
            if (tag.contains(key)) {
                fields.put(key, tag.get(key).copy());
            }
        }
        displayData = fields;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        displayData.getAllKeys().forEach(key -> tag.put(key, displayData.get(key).copy()));
    }

    public static class ItemDisplay extends Display {
        /**
         * The held item is neither saved nor loaded here, unlike vanilla, which stores it under
         * "item".
         */
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return item;
        }

        public SlotAccess getSlot(int slot) {
            // Other slots give null here, where vanilla gives SlotAccess.NULL.
            return slot != 0 ? null : new SlotAccess() {
                @Override
                public ItemStack get() {
                    return item;
                }

                @Override
                public boolean set(ItemStack stack) {
                    item = stack;
                    return true;
                }
            };
        }
    }
}
