/*
 * A single-stack candy whose flavor, recovery values, skill, owner and expiry are all read from
 * custom data keys. Only a player with the pink glutton skill enabled who matches the stored Owner
 * UUID can start eating it; the finished eat passes the stack to consumeCandy. On the server, a
 * held candy deletes itself once the overworld game time reaches Expires. Once a second it also
 * refreshes RecoveryMultiplier, based on whether the owner has the stored skill. A dropped candy
 * is discarded on expiry, and the tooltip shows values scaled by the stored multiplier.
 */
package com.lanbetro.tensuralower.item;

import com.lanbetro.tensuralower.config.PinkGluttonConfig;
import com.lanbetro.tensuralower.skill.pinkglutton.PinkGluttonHandler;
import com.lanbetro.tensuralower.skill.pinkglutton.PinkGluttonSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class PinkCandyItem extends Item {
    public PinkCandyItem(Properties properties) {
        // stacksTo(1) overrides the given properties, so each candy keeps its own data.
        super(properties.stacksTo(1));
    }

    @Override
    public Component getName(ItemStack stack) {
        // Flavor is wrapped with floorMod, so any int names a flavor. Without the key, the default
        // item name is used.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

        return tag.contains("Flavor")
                ? Component.translatable("item.tensura_lower.candy." + PinkCandyType.byIndex(tag.getInt("Flavor")).id)
                : super.getName(stack);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 20;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!PinkGluttonHandler.enabled(player)) {
            if (player instanceof ServerPlayer serverPlayer) {
                PinkGluttonHandler.message(serverPlayer, "candy_requires_skill");
            }
            return InteractionResultHolder.fail(stack);
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A candy with no Owner counts as someone else's.
        if (!tag.hasUUID("Owner") || !tag.getUUID("Owner").equals(player.getUUID())) {
            if (player instanceof ServerPlayer serverPlayer) {
                PinkGluttonHandler.message(serverPlayer, "candy_owner");
            }
            return InteractionResultHolder.fail(stack);
        }

        // Only starts the eating animation; the effects come in finishUsingItem.
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        if (user instanceof ServerPlayer player) {
            PinkGluttonHandler.consumeCandy(player, stack);
        }

        // The stack is returned unchanged here; any shrinking is left to consumeCandy.
        return stack;
    }

    /**
     * A stack without Expires counts as expired at once. Where there is no server, a stack that
     * has the key is never expired.
     */
    private static boolean expired(ItemStack stack, Level level) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return !tag.contains("Expires") || (level.getServer() != null
                && level.getServer().overworld().getGameTime() >= tag.getLong("Expires"));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.isClientSide() && expired(stack, level)) {
            // A count of zero empties the slot, and the return skips the multiplier refresh.
            stack.setCount(0);
            return;
        }

        // Runs once every 20 player ticks, and only when the holder is the owner.
        if (entity instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (!tag.hasUUID("Owner") || !tag.getUUID("Owner").equals(player.getUUID())) {
                return;
            }
            // Example: if the config value is 3 and the owner has the stored skill, the result is
            // 3; otherwise it is 1.
            int multiplier = PinkGluttonSkills.owns(player, tag.getString("Skill"))
                    ? PinkGluttonConfig.CANDY_DUPLICATE_MULTIPLIER.get()
                    : 1;
            // Writes only when the value changes, so the component is not replaced every second.
            if (multiplier != tag.getInt("RecoveryMultiplier")) {
                tag.putInt("RecoveryMultiplier", multiplier);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity item) {
        if (!item.level().isClientSide() && expired(stack, item.level())) {
            item.discard();
            // Returning true skips the item entity's normal update after the discard.
            return true;
        }

        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Clamped to 1 through 10, so a missing value of 0 shows as 1. A stored 3 with HP 20 shows
        // 60.0.
        int multiplier = Math.max(1, Math.min(10, tag.getInt("RecoveryMultiplier")));
        if (tag.contains("HP")) {
            tooltip.add(Component.translatable("tensura_lower.pink.candy_hp",
                    number(tag.getDouble("HP") * multiplier)).withStyle(ChatFormatting.RED));
            tooltip.add(Component.translatable("tensura_lower.pink.candy_mp",
                    number(tag.getDouble("MP") * multiplier)).withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.translatable("tensura_lower.pink.candy_ap",
                    number(tag.getDouble("AP") * multiplier)).withStyle(ChatFormatting.GOLD));
        } else {
            // Candies without an HP key show the legacy line instead of recovery values.
            tooltip.add(Component.translatable("tensura_lower.pink.candy_legacy"));
        }
        // EP is shown unscaled and only when it is positive.
        if (tag.getDouble("EP") > 0) {
            tooltip.add(Component.translatable("tensura_lower.pink.candy_ep",
                    number(tag.getDouble("EP"))).withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        String skillId = tag.getString("Skill");
        ManasSkill skill = PinkGluttonSkills.resolve(skillId);
        tooltip.add(Component.translatable("tensura_lower.pink.candy_skill",
                skill == null ? Component.translatable("tensura_lower.pink.none") : skill.getName())
                .withStyle(ChatFormatting.AQUA));
        if (skill != null) {
            // The hint line appears at a multiplier of 1; any higher value shows the active line.
            tooltip.add(Component.translatable(multiplier > 1
                            ? "tensura_lower.pink.candy_duplicate_active"
                            : "tensura_lower.pink.candy_duplicate_hint",
                    multiplier).withStyle(ChatFormatting.GRAY));
        }

        Level level = context.level();
        if (level != null) {
            // Remaining ticks are rounded up to seconds: 25 ticks gives (25+19)/20 = 2, shown as
            // 0:02 and in red, since 30 seconds or less is red. A missing Expires clamps to 0:00.
            long remaining = Math.max(0, (tag.getLong("Expires") - level.getGameTime() + 19L) / 20L);
            tooltip.add(Component.translatable("tensura_lower.pink.candy_time",
                    String.format(Locale.ROOT, "%d:%02d", remaining / 60L, remaining % 60L))
                    .withStyle(remaining <= 30L ? ChatFormatting.RED : ChatFormatting.YELLOW));
        }
        tooltip.add(Component.translatable("tensura_lower.pink.candy_owner_hint", tag.getString("OwnerName"))
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static String number(double value) {
        // Uses grouped thousands and one decimal place, so 12345.67 becomes 12,345.7.
        return String.format(Locale.ROOT, "%,.1f", value);
    }
}
