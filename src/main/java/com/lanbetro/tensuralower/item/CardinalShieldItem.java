/*
 * A shield item with GeckoLib rendering that stays where it is put and always shows the
 * enchantment glint. It refuses to be placed or merged by the cursor in either direction, refuses
 * to be dropped by the player, refuses replacement by pick-block, and cannot go inside container
 * items. Each blocked cursor click and each blocked drop is logged with the player's name. Two
 * boolean render flags are kept in the stack's custom data component. Static checks read them, and
 * the setters write through one shared helper that only rewrites the component when the value
 * actually changes.
 */
package com.lanbetro.tensuralower.item;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.client.render.CardinalShieldItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class CardinalShieldItem extends ShieldItem implements GeoItem {
    /**
     * Prefix written at the start of every log line for a blocked shield action.
     */
    private static final String FIX_MARKER = "SHIELD_LOCK_FIX_2026_08_01_ITEM_HOOK";
    /**
     * Custom-data keys for the two render flags. A key is stored as true while its flag is on and
     * removed when the flag is off.
     */
    private static final String DOG_BITE_RENDER_TAG = "TensuraLowerDogBiteShieldRenderV22";
    private static final String CHIMERA_VIPER_RENDER_TAG = "TensuraLowerChimeraViperShieldRenderV25";

    /**
     * Built once per item instance and handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CardinalShieldItem(Properties properties) {
        super(properties);
    }

    /**
     * Glint shows on every stack, whatever its enchantments.
     */
    @Override
    public boolean isFoil(net.minecraft.world.item.ItemStack stack) {
        return true;
    }

    /**
     * Returns false for a null or empty stack or one with no custom data. A missing key also reads
     * as false, because CompoundTag.getBoolean defaults to false. The check reads a copied tag, so
     * the stack is never changed.
     */
    public static boolean isDogBiteRenderActive(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData != null && customData.copyTag().getBoolean(DOG_BITE_RENDER_TAG);
    }

    /**
     * Returns true only when the stored flag actually changed.
     */
    public static boolean setDogBiteRenderActive(net.minecraft.world.item.ItemStack stack, boolean active) {
        return setRenderFlag(stack, DOG_BITE_RENDER_TAG, active);
    }

    public static boolean isChimeraViperRenderActive(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData != null && customData.copyTag().getBoolean(CHIMERA_VIPER_RENDER_TAG);
    }

    public static boolean setChimeraViperRenderActive(net.minecraft.world.item.ItemStack stack, boolean active) {
        return setRenderFlag(stack, CHIMERA_VIPER_RENDER_TAG, active);
    }

    /**
     * Returns false for a null or empty stack, and when the flag already equals active, leaving
     * the component untouched. Example: with the key absent and active false, previous is false,
     * so nothing is written.
     */
    private static boolean setRenderFlag(net.minecraft.world.item.ItemStack stack, String renderTag, boolean active) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag gives a separate tag, so edits take effect only once stack.set stores it back
        // below.
        CompoundTag tag = customData == null ? new CompoundTag() : customData.copyTag();
        boolean previous = tag.getBoolean(renderTag);

        if (previous == active) {
            return false;
        }

        // Turning a flag off removes the key rather than storing false. The readers treat an
        // absent key as false.
        if (active) {
            tag.putBoolean(renderTag, true);
        } else {
            tag.remove(renderTag);
        }

        // Replaces the whole component, carrying over the copied tag's other keys unchanged.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is created on the first request and then reused for later requests from
        // this provider.
        consumer.accept(new GeoRenderProvider() {
            private CardinalShieldItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (this.renderer == null) {
                    this.renderer = new CardinalShieldItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers are registered for this shield.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Returning true marks the click as handled, so a shield held on the cursor is never put into
     * or merged with the target slot.
     */
    @Override
    public boolean overrideStackedOnOther(
            net.minecraft.world.item.ItemStack shieldStack,
            Slot targetSlot,
            ClickAction clickAction,
            Player player
    ) {
        logBlocked("SHIELD_ON_CURSOR", targetSlot, player);
        return true;
    }

    /**
     * Returning true likewise consumes any carried item clicked onto the shield's slot, so neither
     * stack moves.
     */
    @Override
    public boolean overrideOtherStackedOnMe(
            net.minecraft.world.item.ItemStack shieldStack,
            net.minecraft.world.item.ItemStack carriedStack,
            Slot shieldSlot,
            ClickAction clickAction,
            Player player,
            SlotAccess carriedSlotAccess
    ) {
        logBlocked("ITEM_ON_SHIELD", shieldSlot, player);
        return true;
    }

    /**
     * Returning false cancels the drop. The shield stays with the player.
     */
    @Override
    public boolean onDroppedByPlayer(net.minecraft.world.item.ItemStack shieldStack, Player player) {
        TensuraLower.LOGGER.info(
                "[{}] Blocked Cardinal Shield drop for {}.",
                FIX_MARKER,
                player.getGameProfile().getName()
        );
        return false;
    }

    /**
     * Returning true stops pick-block from swapping the shield out of its inventory slot.
     */
    @Override
    public boolean isNotReplaceableByPickAction(
            net.minecraft.world.item.ItemStack shieldStack,
            Player player,
            int inventorySlot
    ) {
        return true;
    }

    /**
     * Keeps the shield out of bundles and other items that hold items.
     */
    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    /**
     * The slot may be null, and both indices then log as -1. menuSlot is the slot's index in the
     * open menu; inventorySlot is its index in the backing container.
     */
    private static void logBlocked(String path, Slot slot, Player player) {
        TensuraLower.LOGGER.info(
                "[{}] Blocked {} for {} at menuSlot={}, inventorySlot={}.",
                FIX_MARKER,
                path,
                player.getGameProfile().getName(),
                slot == null ? -1 : slot.index,
                slot == null ? -1 : slot.getSlotIndex()
        );
    }
}
