/*
 * Lists the demon sword types, maps each to its registered item, and wraps any integer onto a
 * type.
 */
package com.lanbetro.tensuralower.item;

import com.lanbetro.tensuralower.registry.ModItems;

import net.minecraft.world.item.Item;

public enum DemonSwordType {
    SLAYER,
    DWELLER,
    DESTROYER;

    public Item item() {
        return switch (this) {
            case SLAYER -> ModItems.DEMON_SLAYER_SWORD.get();
            case DWELLER -> ModItems.DEMON_DWELLER_SWORD.get();
            case DESTROYER -> ModItems.DEMON_DESTROYER_SWORD.get();
        };
    }

    /**
     * floorMod keeps negatives in range, so -1 gives DESTROYER and 3 gives SLAYER.
     */
    public static DemonSwordType byOrdinal(int value) {
        DemonSwordType[] values = values();
        return values[Math.floorMod(value, values.length)];
    }
}
