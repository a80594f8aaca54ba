/*
 * Chooses the item stack to draw for a held demon sword. While the holder's black form is active,
 * the sword is swapped for a black render item that matches its sword type. In every other case
 * the caller's stack comes back unchanged.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class AntiMagicClientRenderHelper {
    private AntiMagicClientRenderHelper() {
    }

    public static ItemStack resolveHeldRenderStack(LivingEntity holder, ItemStack actualStack,
            ItemStack previousRenderStack) {
        // Non-sword items and an inactive black form return previousRenderStack rather than
        // actualStack, so a substitution the caller already chose is kept.
        if (!(actualStack.getItem() instanceof DemonSwordItem swordItem)
                || !AntiMagicStateHandler.isBlackFormActive(holder)) {
            return previousRenderStack;
        }
        return resolveSwordRenderStack(holder, swordItem.getSwordType(), previousRenderStack);
    }

    public static ItemStack resolveSwordRenderStack(LivingEntity owner, DemonSwordType type,
            ItemStack ordinaryStack) {
        // A null owner or type falls back to ordinaryStack, and black form is checked again here
        // because this public method can be reached without going through resolveHeldRenderStack.
        if (!(owner != null && type != null && AntiMagicStateHandler.isBlackFormActive(owner))) {
            return ordinaryStack;
        }
        // The switch expression covers all three types, and each call builds a new stack; for
        // example, SLAYER yields the black divider render item.
        return switch (type) {
            case SLAYER -> new ItemStack(ModItems.BLACK_DIVIDER_RENDER_ITEM.get());
            case DWELLER -> new ItemStack(ModItems.BLACK_DWELLER_RENDER_ITEM.get());
            case DESTROYER -> new ItemStack(ModItems.BLACK_DESTROYER_RENDER_ITEM.get());
        };
    }
}
