/*
 * Defines the three demon swords as owner-bound magisteel weapons whose stats and right-click
 * abilities depend on their type. Ownership is a player UUID in the stack's custom data under a
 * fixed key: createBound writes it and adds the type's signature enchantment, and use and
 * releaseUsing act only for the bound player. A bound player with anti-magic gets a type-specific
 * action. Black-form Slayer calls fireBlackDivider, Destroyer calls useDemonDestroyer at once, and
 * the others start a held use that only Dweller acts on when released. Several inventory hooks
 * return fixed values to block stacking, swapping and container storage.
 */
package com.lanbetro.tensuralower.item;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicCombatHandler;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;

import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.item.weapon.TensuraSwordItem;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class DemonSwordItem extends TensuraSwordItem {
    /**
     * Key for the owner UUID in the stack's custom data. bind and isBoundTo must share it, and a
     * stack bound under any other key reads as unbound.
     */
    private static final String OWNER_TAG = "TensuraLowerDemonSwordOwnerV1";

    private final DemonSwordType swordType;
    /**
     * Holds the same per-type numbers as baseDamage; getAttackDamageModifier adds the tier bonus
     * to it.
     */
    private final int baseAttackBonus;

    public DemonSwordItem(DemonSwordType swordType, Item.Properties properties) {
        // The stats come from static helpers because the super call must come first in a
        // constructor. The three fixed doubles are the same for every type.
        super(TensuraToolTiers.PURE_MAGISTEEL, baseDamage(swordType), attackSpeed(swordType), reach(swordType),
                0.5D, 0.05D, 0.5D, properties);
        this.swordType = swordType;
        // Duplicates the baseDamage switch, so both must change together.
        this.baseAttackBonus = switch (swordType) {
            case SLAYER -> 8;
            case DWELLER -> 6;
            case DESTROYER -> 5;
        };
    }

    private static int baseDamage(DemonSwordType swordType) {
        return switch (swordType) {
            case SLAYER -> 8;
            case DWELLER -> 6;
            case DESTROYER -> 5;
        };
    }

    private static float attackSpeed(DemonSwordType swordType) {
        return switch (swordType) {
            case SLAYER -> -3.2F;
            case DWELLER -> -2.9F;
            case DESTROYER -> -2.7F;
        };
    }

    /**
     * Slayer pairs the slowest attack-speed value with the longest reach, and Destroyer the
     * reverse.
     */
    private static double reach(DemonSwordType swordType) {
        return switch (swordType) {
            case SLAYER -> 2.0D;
            case DWELLER -> 1.5D;
            case DESTROYER -> 1.0D;
        };
    }

    public DemonSwordType getSwordType() {
        return swordType;
    }

    /**
     * Example: Slayer gives 8 plus the Pure Magisteel tier bonus, which is read from the tier on
     * each call.
     */
    public double getAttackDamageModifier() {
        return (double) baseAttackBonus + TensuraToolTiers.PURE_MAGISTEEL.getAttackDamageBonus();
    }

    /**
     * Builds a stack of the type's registered item and binds it. owner must be non-null because
     * its UUID is read before ensureSignatureEngraving's null check.
     */
    public static ItemStack createBound(DemonSwordType type, Player owner) {
        ItemStack stack = new ItemStack(type.item());
        bind(stack, owner.getUUID());
        ensureSignatureEngraving(owner, stack);
        return stack;
    }

    /**
     * Adds level 1 of the type's engraving only when it is missing, so repeated calls never raise
     * the level. Null owners and non-demon-sword stacks are left unchanged.
     */
    public static void ensureSignatureEngraving(Player owner, ItemStack stack) {
        if (owner == null || !(stack.getItem() instanceof DemonSwordItem swordItem)) {
            return;
        }
        ResourceKey<Enchantment> engraving = switch (swordItem.getSwordType()) {
            case SLAYER -> TensuraEnchantments.INTANGIBILITY;
            case DWELLER -> TensuraEnchantments.SOUL_EATER;
            case DESTROYER -> TensuraEnchantments.SEVERANCE;
        };
        if (TensuraEnchantmentHelper.getEnchantmentLevel(owner.level(), engraving, stack) >= 1) {
            return;
        }
        // getOrThrow throws if the engraving key is not present in the owner's enchantment
        // registry.
        Holder<Enchantment> holder = owner.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(engraving);
        stack.enchant(holder, 1);
    }

    /**
     * Keeps any other custom data keys but overwrites an earlier owner, so a stack holds at most
     * one owner.
     */
    public static void bind(ItemStack stack, UUID owner) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.putUUID(OWNER_TAG, owner);
        // copyTag returns a copy, so the edited tag must be written back as a new component for
        // the stack to change.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Returns false for other items, for stacks without the key, and for a different player's
     * UUID.
     */
    public static boolean isBoundTo(ItemStack stack, Player player) {
        if (!(stack.getItem() instanceof DemonSwordItem)) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? null : data.copyTag();
        return tag != null && tag.hasUUID(OWNER_TAG) && player.getUUID().equals(tag.getUUID(OWNER_TAG));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Unbound stacks, other holders, and players with an empty anti-magic state fail before
        // any cooldown check.
        if (!isBoundTo(stack, player) || AntiMagicStateHandler.getAntiMagic(player).isEmpty()) {
            return InteractionResultHolder.fail(stack);
        }

        // Black-form Slayer takes its own branch and never reaches the held-use path below.
        boolean blackFormSlayer = swordType == DemonSwordType.SLAYER
                && AntiMagicStateHandler.isBlackFormActive(player);
        if (blackFormSlayer) {
            if (player.getCooldowns().isOnCooldown(this)) {
                return InteractionResultHolder.fail(stack);
            }
            // The client reports consume without running the ability, which is fired only on the
            // server.
            if (level.isClientSide()) {
                return InteractionResultHolder.consume(stack);
            }
            if (player instanceof ServerPlayer serverPlayer) {
                AntiMagicCombatHandler.fireBlackDivider(serverPlayer, stack);
                return InteractionResultHolder.consume(stack);
            }
            return InteractionResultHolder.fail(stack);
        }

        // Same cooldown and side checks as the black-form branch, for the normal path.
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }
        if (level.isClientSide()) {
            return InteractionResultHolder.consume(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (swordType == DemonSwordType.DESTROYER) {
                AntiMagicCombatHandler.useDemonDestroyer(serverPlayer, stack);
                return InteractionResultHolder.consume(stack);
            }
            // Non-black-form Slayer and Dweller start a held use. Only Dweller does anything when
            // it is released.
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity livingEntity, int timeCharged) {
        // Acts only on the server, only for Dweller, and only for the bound player. The charge
        // time is ignored.
        if (!level.isClientSide() && swordType == DemonSwordType.DWELLER
                && livingEntity instanceof ServerPlayer player && isBoundTo(stack, player)) {
            AntiMagicCombatHandler.releaseDemonDweller(player, stack);
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks keeps the use running until the player lets go, the same length vanilla
        // shields use.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    /**
     * Returning true marks the click as handled, so vanilla does not stack or swap the sword with
     * the slot's contents.
     */
    @Override
    public boolean overrideStackedOnOther(ItemStack sword, Slot slot, ClickAction action, Player player) {
        return true;
    }

    /**
     * Likewise marks the click as handled when another stack is clicked onto the sword.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack sword, ItemStack carried, Slot slot, ClickAction action,
                                            Player player, SlotAccess carriedAccess) {
        return true;
    }

    /**
     * Prevents pick-block from replacing the sword in its inventory slot.
     */
    @Override
    public boolean isNotReplaceableByPickAction(ItemStack stack, Player player, int inventorySlot) {
        return true;
    }

    /**
     * Keeps the sword out of container items such as bundles.
     */
    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    /**
     * Suppresses the enchantment glint, even though the signature engraving is present.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }
}
