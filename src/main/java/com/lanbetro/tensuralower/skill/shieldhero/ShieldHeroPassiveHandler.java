/*
 * Keeps a player's passive Shield Hero state on the server: a flat armor bonus and exactly one
 * Cardinal Shield. Both initialize and tick run the shield check and then hand off to
 * AirStrikeShieldHandler; tick refreshes the armor only every 20 ticks, while initialize applies
 * it at once. ensureCardinalShield first honours a main-hand transformation flagged in the skill
 * instance tag. Otherwise it swaps a shield into the offhand from the cursor, then the open menu,
 * then the inventory, and only builds a new one after a short countdown also stored in that tag.
 * Successful paths strip other copies and resync menus, and cleanup undoes all of it.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.registry.ModItems;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Maintains the passive Shield Hero state: the armor bonus and a single
 * Cardinal Shield kept in the offhand (or in the main hand while transformed).
 */
public final class ShieldHeroPassiveHandler {
    /**
     * Added flat (ADD_VALUE) to the armor attribute.
     */
    private static final double ARMOR_BONUS = 30.0D;
    /**
     * One fixed id lets the modifier be found, compared and replaced rather than stacked, and
     * removed in cleanup.
     */
    private static final ResourceLocation ARMOR_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "shield_hero_armor");
    /**
     * Skill-tag key whose true value means the main-hand transformed shield should be kept instead
     * of an offhand one.
     */
    private static final String MAIN_HAND_TRANSFORMATION_TAG = "ShieldHeroCardinalMainHandTransformation";
    /**
     * Skill-tag key counting consecutive ticks in which no shield could be found anywhere.
     */
    private static final String MISSING_SHIELD_RECOVERY_TICKS_TAG = "ShieldHeroMissingShieldRecoveryTicks";
    /**
     * With 2, the counter reads 0, then 1 on the first two missing ticks, and the shield is
     * withheld; on the third consecutive tick it reads 2 and a replacement is created.
     */
    private static final int MISSING_SHIELD_RECOVERY_DELAY_TICKS = 2;

    private ShieldHeroPassiveHandler() {
    }

    /**
     * Used on learn and respawn so the armor is present immediately rather than at the next
     * 20-tick check.
     */
    public static void initialize(ManasSkillInstance instance, ServerPlayer player) {
        ensureArmorModifier(player);
        ensureCardinalShield(instance, player);
        AirStrikeShieldHandler.initialize(instance, player);
    }

    /**
     * The shield is checked every tick, but the armor only when tickCount is a multiple of 20,
     * e.g. at 40 but not at 41.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        ensureCardinalShield(instance, player);
        if (player.tickCount % 20 == 0) {
            ensureArmorModifier(player);
        }
        AirStrikeShieldHandler.tick(instance, player);
    }

    /**
     * A true result makes the caller zero the damage. Ability damage is exempt before anything
     * else. Recorded conventional melee is then suppressed even without the owner check. Past
     * that, only damage credited to this player and delivered by an arrow, firework rocket or
     * thrown item projectile is suppressed.
     */
    public static boolean shouldSuppressOutgoingDamage(ServerPlayer player, LivingEntity target, DamageSource source) {
        // Shield Hero ability damage bypasses the passive weapon-damage suppression.
        if (ShieldHeroDamageSources.isShieldHeroAbilityDamage(source)) {
            return false;
        }
        if (ShieldHeroCombatTracker.isRecordedConventionalMelee(player, target, source)) {
            return true;
        }
        if (source == null || source.getEntity() != player) {
            return false;
        }
        Entity direct = source.getDirectEntity();
        return direct instanceof AbstractArrow
            || direct instanceof FireworkRocketEntity
            || direct instanceof ThrowableItemProjectile;
    }

    /**
     * Priority order: a legitimate transformation, then an offhand shield, then cursor, menu and
     * inventory copies, and only then a fresh shield.
     */
    public static void ensureCardinalShield(ManasSkillInstance instance, ServerPlayer player) {
        ItemStack transformedShield = getLegitimateMainHandTransformation(instance, player);
        // While transformed, the main-hand stack is the one kept and the offhand is left
        // untouched.
        if (!transformedShield.isEmpty()) {
            clearMissingShieldRecovery(instance);
            removeDuplicateCardinalShields(player, transformedShield);
            removeCardinalShieldsFromOpenMenu(player, transformedShield);
            return;
        }

        ItemStack offhand = player.getOffhandItem();
        if (isCardinalShield(offhand)) {
            clearMissingShieldRecovery(instance);
            sanitizeCardinalShieldState(player, offhand);
            return;
        }

        // Each restore step swaps the current offhand item into the place the shield came from, so
        // that item is not lost.
        ItemStack restored = restoreCursorShieldToOffhand(player, offhand);
        if (restored.isEmpty()) {
            restored = restoreMenuShieldToOffhand(player, offhand);
        }
        if (restored.isEmpty()) {
            restored = restoreInventoryShieldToOffhand(player, offhand);
        }
        if (restored.isEmpty()) {
            // Returns without a shield while the countdown is still running.
            if (!prepareSafeReplacement(instance, player, offhand)) {
                return;
            }
            restored = createReplacementShield(player);
        }

        // The counter is reset once a shield is in place, so a later loss starts a fresh
        // countdown.
        clearMissingShieldRecovery(instance);
        sanitizeCardinalShieldState(player, restored);
        syncMenus(player);
    }

    /**
     * Takes the stack held on the menu cursor and puts the displaced offhand item there instead.
     */
    private static ItemStack restoreCursorShieldToOffhand(ServerPlayer player, ItemStack displacedOffhand) {
        if (player.containerMenu == null) {
            return ItemStack.EMPTY;
        }

        ItemStack carried = player.containerMenu.getCarried();
        if (!isCardinalShield(carried)) {
            return ItemStack.EMPTY;
        }

        // Forces a stacked cursor shield down to a single item.
        carried.setCount(1);
        player.containerMenu.setCarried(displacedOffhand);
        player.setItemSlot(EquipmentSlot.OFFHAND, carried);
        return carried;
    }

    /**
     * Uses the first matching slot of the open menu, which receives the displaced offhand item.
     */
    private static ItemStack restoreMenuShieldToOffhand(ServerPlayer player, ItemStack displacedOffhand) {
        if (player.containerMenu == null) {
            return ItemStack.EMPTY;
        }

        for (Slot slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (!isCardinalShield(stack)) {
                continue;
            }

            stack.setCount(1);
            slot.set(displacedOffhand);
            player.setItemSlot(EquipmentSlot.OFFHAND, stack);
            return stack;
        }

        return ItemStack.EMPTY;
    }

    /**
     * Scans the inventory slots in index order and uses the first shield found.
     */
    private static ItemStack restoreInventoryShieldToOffhand(ServerPlayer player, ItemStack displacedOffhand) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!isCardinalShield(stack)) {
                continue;
            }

            stack.setCount(1);
            player.getInventory().setItem(slot, displacedOffhand);
            player.setItemSlot(EquipmentSlot.OFFHAND, stack);
            return stack;
        }

        return ItemStack.EMPTY;
    }

    /**
     * Empties the offhand before checking the countdown, so the offhand is clear even on ticks
     * that withhold the shield.
     */
    private static boolean prepareSafeReplacement(ManasSkillInstance instance, ServerPlayer player,
                                                  ItemStack displacedOffhand) {
        if (!displacedOffhand.isEmpty()) {
            moveDisplacedOffhandItemSafely(player, displacedOffhand);
        }

        // A missing key reads as 0, so the first missing tick starts the count from zero.
        int recoveryTicks = instance.getOrCreateTag().getInt(MISSING_SHIELD_RECOVERY_TICKS_TAG);
        if (recoveryTicks < MISSING_SHIELD_RECOVERY_DELAY_TICKS) {
            instance.getOrCreateTag().putInt(MISSING_SHIELD_RECOVERY_TICKS_TAG, recoveryTicks + 1);
            instance.markDirty();
            syncMenus(player);
            return false;
        }

        return true;
    }

    /**
     * Inventory.add shrinks the given stack by whatever it stored, so what is left in remainder
     * did not fit and is dropped.
     */
    private static void moveDisplacedOffhandItemSafely(ServerPlayer player, ItemStack displacedOffhand) {
        // Clearing the offhand first keeps the item from sitting in both the offhand and the
        // inventory.
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        ItemStack remainder = displacedOffhand;
        player.getInventory().add(remainder);
        if (!remainder.isEmpty()) {
            player.drop(remainder, false);
        }
        player.getInventory().setChanged();
    }

    private static ItemStack createReplacementShield(ServerPlayer player) {
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        ItemStack replacement = new ItemStack(ModItems.CARDINAL_SHIELD.get());
        player.setItemSlot(EquipmentSlot.OFFHAND, replacement);
        return replacement;
    }

    /**
     * Marks the instance dirty only when the key existed, so ticks with a shield present cause no
     * change flag.
     */
    private static void clearMissingShieldRecovery(ManasSkillInstance instance) {
        if (!instance.getOrCreateTag().contains(MISSING_SHIELD_RECOVERY_TICKS_TAG)) {
            return;
        }
        instance.getOrCreateTag().remove(MISSING_SHIELD_RECOVERY_TICKS_TAG);
        instance.markDirty();
    }

    /**
     * Identity (==) decides which stack survives, so other copies with identical contents are
     * still removed.
     */
    private static void sanitizeCardinalShieldState(ServerPlayer player, ItemStack authoritativeShield) {
        authoritativeShield.setCount(1);
        removeDuplicateCardinalShields(player, authoritativeShield);
        removeCardinalShieldsFromOpenMenu(player, authoritativeShield);
        player.getInventory().setChanged();
    }

    /**
     * The inventory menu is broadcast separately only when it is a different object from the open
     * menu, avoiding a double send.
     */
    private static void syncMenus(ServerPlayer player) {
        if (player.containerMenu != null) {
            player.containerMenu.broadcastFullState();
        }
        if (player.inventoryMenu != null && player.inventoryMenu != player.containerMenu) {
            player.inventoryMenu.broadcastFullState();
        }
    }

    public static boolean isCardinalShield(ItemStack stack) {
        return stack != null && stack.is(ModItems.CARDINAL_SHIELD.get());
    }

    /**
     * True only when the shield is really raised and the Dog Bite visual is not active.
     */
    public static boolean isRaisingCardinalShield(LivingEntity entity) {
        return isPhysicallyRaisingCardinalShield(entity) && !DogBiteShieldHandler.isVisualActive(entity);
    }

    /**
     * The real vanilla shield pose. Unlike {@link #isRaisingCardinalShield}, this
     * deliberately remains truthful while Dog Bite Shield suppresses the normal
     * vanilla shield visual.
     */
    public static boolean isPhysicallyRaisingCardinalShield(LivingEntity entity) {
        return entity.isUsingItem() && isCardinalShield(entity.getUseItem());
    }

    /**
     * Only sets the flag; getLegitimateMainHandTransformation still checks the actual stack each
     * tick.
     */
    public static void setMainHandTransformation(ManasSkillInstance instance, boolean active) {
        if (active) {
            instance.getOrCreateTag().putBoolean(MAIN_HAND_TRANSFORMATION_TAG, true);
        } else {
            instance.getOrCreateTag().remove(MAIN_HAND_TRANSFORMATION_TAG);
        }
        instance.markDirty();
    }

    /**
     * Non-player entities only lose the modifier and tag keys; players also lose every Cardinal
     * Shield in the inventory and hands, plus their combat tracker state.
     */
    public static void cleanup(ManasSkillInstance instance, LivingEntity entity) {
        removeModifier(entity, Attributes.ARMOR, ARMOR_MODIFIER_ID);
        instance.getOrCreateTag().remove(MAIN_HAND_TRANSFORMATION_TAG);
        instance.getOrCreateTag().remove(MISSING_SHIELD_RECOVERY_TICKS_TAG);
        if (entity instanceof ServerPlayer player) {
            removeAllCardinalShields(player);
            ShieldHeroCombatTracker.clear(player);
        }
        instance.markDirty();
    }

    /**
     * The flag alone is not enough: if the transformed stack is not a Cardinal Shield, this
     * returns empty and normal offhand handling runs.
     */
    private static ItemStack getLegitimateMainHandTransformation(ManasSkillInstance instance,
                                                                 ServerPlayer player) {
        if (!instance.getOrCreateTag().getBoolean(MAIN_HAND_TRANSFORMATION_TAG)) {
            return ItemStack.EMPTY;
        }

        ItemStack transformedShield = ChimeraViperShieldHandler.getTransformedShield(instance, player);
        return isCardinalShield(transformedShield) ? transformedShield : ItemStack.EMPTY;
    }

    /**
     * The modifier is transient and is reapplied from initialize and tick. An existing amount
     * within 0.0001 of 30 is left alone; any other amount, e.g. 25, is replaced.
     */
    private static void ensureArmorModifier(LivingEntity entity) {
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor == null) {
            return;
        }

        AttributeModifier existing = armor.getModifier(ARMOR_MODIFIER_ID);
        if (existing != null && Math.abs(existing.amount() - ARMOR_BONUS) < 0.0001D) {
            return;
        }

        armor.removeModifier(ARMOR_MODIFIER_ID);
        armor.addTransientModifier(new AttributeModifier(ARMOR_MODIFIER_ID, ARMOR_BONUS,
            AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Keeps only the preserved stack by reference and empties every other Cardinal Shield slot.
     */
    private static void removeDuplicateCardinalShields(ServerPlayer player, ItemStack preserved) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack == preserved || !isCardinalShield(stack)) {
                continue;
            }
            player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        player.getInventory().setChanged();
    }

    private static void removeAllCardinalShields(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isCardinalShield(player.getInventory().getItem(slot))) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }

        // The hands are checked separately after the inventory scan.
        if (isCardinalShield(player.getMainHandItem())) {
            player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        if (isCardinalShield(player.getOffhandItem())) {
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }

        player.getInventory().setChanged();
    }

    /**
     * Clears shields from both the cursor and the open menu slots, and broadcasts only when
     * something was removed.
     */
    private static void removeCardinalShieldsFromOpenMenu(ServerPlayer player, ItemStack preserved) {
        if (player.containerMenu == null) {
            return;
        }

        boolean changed = false;
        ItemStack carried = player.containerMenu.getCarried();
        if (carried != preserved && isCardinalShield(carried)) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            changed = true;
        }

        for (Slot slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (stack == preserved || !isCardinalShield(stack)) {
                continue;
            }
            slot.set(ItemStack.EMPTY);
            changed = true;
        }

        if (changed) {
            player.containerMenu.broadcastFullState();
        }
    }

    /**
     * An entity without the attribute is skipped.
     */
    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute,
                                       ResourceLocation modifierId) {
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance != null) {
            attributeInstance.removeModifier(modifierId);
        }
    }
}
