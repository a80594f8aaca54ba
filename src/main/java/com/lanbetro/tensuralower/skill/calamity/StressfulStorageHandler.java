/*
 * Turns 100 units of stored calamity pressure into one condensed pressure item bound to the
 * pressing player, with at most five such owned items held at a time. onPressed runs a chain of
 * checks (server side, mastery, not manifested, enough pressure, under the cap) and stops at the
 * first failure with a red action-bar message. Pressure is taken only after the new item has fully
 * entered the inventory, so a full inventory costs nothing. countOwnedCondensedPressure supplies
 * the count used for the cap, and canActivate gates activation on the seal state alone.
 */
package com.lanbetro.tensuralower.skill.calamity;

import com.lanbetro.tensuralower.item.CondensedPressureItem;
import com.lanbetro.tensuralower.registry.ModItems;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class StressfulStorageHandler {
    public static final double REQUIRED_PRESSURE = 100.0D;
    public static final int MAX_CONDENSED_PRESSURE = 5;

    private StressfulStorageHandler() {
    }

    /**
     * Activation is allowed whenever the instance is not sealed by critical mass; mastery,
     * pressure and the item cap are checked later in onPressed.
     */
    public static boolean canActivate(ManasSkillInstance instance, ServerPlayer player) {
        return !CalamityCriticalMassHandler.isSealed(instance);
    }

    public static void onPressed(ManasSkillInstance instance, ServerPlayer player) {
        if (player.level().isClientSide()) {
            return;
        }

        if (!instance.isMastered(player)) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.calamity.stressful_storage.not_mastered")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        if (DisasterManifestedHandler.isActive(instance)) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.calamity.stressful_storage.manifested")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        double currentPressure = CalamitySkill.getPressure(instance);
        // The message shows the rounded current value, so 99.6 pressure displays as 100 while
        // still being refused.
        if (currentPressure < REQUIRED_PRESSURE) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.calamity.stressful_storage.need_pressure",
                            (int) Math.round(currentPressure))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // The cap counts items summed over stacks, so a stack of 3 plus a stack of 2 already
        // reaches 5.
        int existing = countOwnedCondensedPressure(player);
        if (existing >= MAX_CONDENSED_PRESSURE) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.calamity.stressful_storage.limit")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        ItemStack condensed = new ItemStack((ItemLike) ModItems.CONDENSED_PRESSURE.get());
        // The stack is bound before insertion so that the copy placed in the inventory carries its
        // owner and is counted by countOwnedCondensedPressure.
        CondensedPressureItem.bindTo(condensed, player);

        boolean added = player.getInventory().add(condensed);
        // Inventory.add shrinks the passed stack as it places items, so an empty stack means the
        // whole item was stored; only then is pressure consumed.
        if (added && condensed.isEmpty()) {
            CalamitySkill.consumePressure(instance, REQUIRED_PRESSURE);
            player.displayClientMessage(Component.translatable("tensura_lower.skill.calamity.stressful_storage.created")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
            return;
        }

        player.displayClientMessage(Component.translatable("tensura_lower.skill.calamity.stressful_storage.inventory_full")
                .withStyle(ChatFormatting.RED), true);
    }

    public static int countOwnedCondensedPressure(ServerPlayer player) {
        int total = 0;
        // Scans every slot the inventory reports, not just the hotbar.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // Stacks of the same item bound to another player are skipped, so they do not count
            // toward this player's limit.
            if (!stack.isEmpty()
                    && stack.getItem() == ModItems.CONDENSED_PRESSURE.get()
                    && CondensedPressureItem.isOwnedBy(stack, player)) {
                total += stack.getCount();
            }
        }
        return total;
    }
}
