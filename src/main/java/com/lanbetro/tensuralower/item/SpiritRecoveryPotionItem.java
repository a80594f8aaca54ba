/*
 * A potion-shaped consumable that resets the drinker's spirit cooldown to zero. use starts
 * drinking only while a cooldown is pending. Otherwise it fails, and the server tells the player
 * the prayer is ready. finishUsingItem clears the cooldown and, on the server, flags the spirit
 * storage as changed, awards the use statistic and fires the consume trigger. It then turns one
 * potion into a magic bottle. The name and tooltip ignore the potion contents.
 */
package com.lanbetro.tensuralower.item;

import io.github.manasmods.tensura.registry.item.TensuraConsumableItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public class SpiritRecoveryPotionItem extends PotionItem {
    private static final int DRINK_DURATION = 16;

    public SpiritRecoveryPotionItem(Properties properties) {
        // Gives every stack plain water contents by default, so the PotionItem base class has a
        // value to work with.
        super(properties.component(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER)));
    }

    @Override
    public String getDescriptionId(ItemStack stack) {
        // Uses the item's own translation key instead of one built from the potion contents.
        return this.getDescriptionId();
    }

    /**
     * Left empty so no potion effect lines are listed.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Drinking takes 16 ticks.
        return DRINK_DURATION;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ISpiritWielder spiritWielder = TensuraStorages.getSpiritFrom(player);

        // A cooldown of zero or less leaves nothing to reset, so the potion is refused rather than
        // used up. The message is sent only on the server side so it appears once.
        if (spiritWielder.getSpiritCooldown() <= 0) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable(
                        "tensura_lower.item.spirit_recovery_potion.prayer_ready")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            return InteractionResultHolder.fail(stack);
        }

        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        ISpiritWielder spiritWielder = TensuraStorages.getSpiritFrom(entity);

        // The reset runs on both sides. Only the server flags the storage as changed.
        spiritWielder.setSpiritCooldown(0);

        if (!level.isClientSide) {
            spiritWielder.markDirty();
            if (entity instanceof ServerPlayer player) {
                player.awardStat(Stats.ITEM_USED.get(this));
                CriteriaTriggers.CONSUME_ITEM.trigger(player, stack);
            }
        }

        // Players with infinite materials keep the potion and get no bottle.
        if (!entity.hasInfiniteMaterials()) {
            stack.shrink(1);

            // When this was the last potion, the bottle becomes the returned stack and replaces it
            // in hand.
            if (stack.isEmpty()) {
                entity.gameEvent(GameEvent.DRINK);
                return new ItemStack(TensuraConsumableItems.MAGIC_BOTTLE.get());
            }

            // With potions left, the bottle goes into the inventory or is dropped when the
            // inventory is full. Entities that are not players get no bottle.
            if (entity instanceof Player player) {
                ItemStack bottleStack = new ItemStack(TensuraConsumableItems.MAGIC_BOTTLE.get());
                boolean inventoryAdded = player.getInventory().add(bottleStack);

                if (!inventoryAdded) {
                    player.drop(bottleStack, false);
                }
            }
        }

        // Reached only when potions remain or materials are infinite. The empty-stack path above
        // emits its own DRINK event.
        entity.gameEvent(GameEvent.DRINK);
        return stack;
    }
}
