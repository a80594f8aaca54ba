/*
 * Manages the anti-magic skill's demon swords: choosing which sword type is selected, spawning or
 * recalling the sword entity, placing a recalled sword into the hotbar as a bound item, and
 * removing swords that should not exist. The selected type is stored as an ordinal in the skill
 * instance's tag under one key, which activate, cycleSelection and selected all share; every write
 * is followed by markDirty. A sword counts as already present when a bound item of that type is
 * anywhere in the player's inventory, or when an owned entity of that type is inside a box sized
 * by the recall-range config. Inventory changes are planned on copies first and written back only
 * when the whole plan fits.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.entity.SummonedDemonSwordEntity;
import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class AntiMagicArmoryHandler {
    /**
     * Player inventory slots 0 to 8 form the hotbar and slots 9 to 35 the main inventory;
     * createInsertionPlan copies these ranges and giveSummonedSword writes them back.
     */
    private static final int HOTBAR_SIZE = 9;
    private static final int MAIN_INVENTORY_END = 36;

    private AntiMagicArmoryHandler() {
    }

    /**
     * Sneaking either stores the held bound sword as the selection or cycles the selection.
     * Without sneaking, the selected type is checked in order: first an inventory copy, then a
     * nearby entity to recall, and only then is a new entity spawned.
     */
    public static void activate(ManasSkillInstance instance, ServerPlayer player) {
        if (player.isShiftKeyDown()) {
            ItemStack held = player.getMainHandItem();
            if (held.getItem() instanceof DemonSwordItem sword && DemonSwordItem.isBoundTo(held, player)) {
                DemonSwordType stored = sword.getSwordType();
                // The held sword's type becomes the selection before the item is deleted, so the
                // next non-sneak activation summons that same type.
                instance.getOrCreateTag().putInt("TensuraLowerSelectedDemonSwordV1", stored.ordinal());
                instance.markDirty();
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.displayClientMessage(Component.translatable(
                        "tensura_lower.skill.anti_magic.armory.stored",
                        held.getHoverName()).withStyle(ChatFormatting.DARK_PURPLE), true);
                return;
            }
            // Reached when sneaking with anything other than a sword bound to this player,
            // including an empty hand.
            cycleSelection(instance, player);
            return;
        }

        DemonSwordType selected = selected(instance);
        // A stored selection can point at a type that has since become locked; it falls back to
        // SLAYER, which isUnlocked always accepts, and the fallback is saved.
        if (!isUnlocked(instance, player, selected)) {
            selected = DemonSwordType.SLAYER;
            instance.getOrCreateTag().putInt("TensuraLowerSelectedDemonSwordV1", selected.ordinal());
            instance.markDirty();
        }
        // A bound copy anywhere in the inventory, not only in the hotbar, blocks a second summon
        // of the same type.
        if (hasBoundSword(player, selected)) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.anti_magic.armory.already_summoned").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Recalling the nearest existing entity stops a second entity of the same type from being
        // spawned. The method returns here even when beginRecall refuses, so it never spawns while
        // an owned sword of that type is in range.
        SummonedDemonSwordEntity existing = findNearestOwnedSword(player, selected);
        if (existing != null) {
            if (existing.beginRecall(player)) {
                boolean blackForm = AntiMagicStateHandler.isBlackFormActive(instance);
                AntiMagicCombatHandler.renderArmoryInvocation(player, player.position().add(0, 1, 0), blackForm);
                ModSounds.playFollowingPlayer(player, ModSounds.ANTI_MAGIC_ARMORY_SUMMON,
                        blackForm ? 1.2F : 1.0F, blackForm ? 0.9F : 1.0F);
                player.displayClientMessage(Component.translatable(
                        "tensura_lower.skill.anti_magic.armory.recalling").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
            return;
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        SummonedDemonSwordEntity sword = new SummonedDemonSwordEntity(level, player, selected);
        // The circle is drawn 1.12 above the new entity's position. Black form makes it larger and
        // longer-lasting (2.25 and 44 instead of 1.6 and 30), and the sound louder and
        // lower-pitched.
        Vec3 circlePosition = sword.position().add(0, 1.12, 0);
        boolean blackForm = AntiMagicStateHandler.isBlackFormActive(instance);
        MagicCircle.castMagicCircle(
                blackForm ? 2.25F : 1.6F,
                blackForm ? 44 : 30,
                circlePosition,
                MagicCircleVariant.DARK,
                player,
                ModSkills.ANTI_MAGIC.get(),
                0,
                Pair.of(0D, 0D));
        // Effects play only when the world accepted the entity, so a rejected spawn stays silent.
        if (level.addFreshEntity(sword)) {
            AntiMagicCombatHandler.renderArmoryInvocation(player, circlePosition, blackForm);
            ModSounds.playFollowingPlayer(player, ModSounds.ANTI_MAGIC_ARMORY_SUMMON,
                    blackForm ? 1.2F : 1.0F, blackForm ? 0.9F : 1.0F);
        }
    }

    /**
     * Picks the owned sword nearest to the player's line of sight and starts its recall. Returns
     * false when the player has no anti-magic skill, no sword passes the cone test, or beginRecall
     * refuses.
     */
    public static boolean recallLookedAtSword(ServerPlayer player) {
        if (player == null || AntiMagicStateHandler.getAntiMagic(player).isEmpty()) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        SummonedDemonSwordEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (SummonedDemonSwordEntity sword : findOwnedSwords(player)) {
            // The aim point is 0.9 above the entity's position, and the offset runs from the eyes
            // to that point.
            Vec3 offset = sword.position().add(0, 0.9, 0).subtract(eye);
            double distance = offset.length();
            // A sword practically at the eye position has no usable direction and is taken at
            // once.
            if (distance < 0.001D) {
                best = sword;
                break;
            }
            double forward = offset.dot(look);
            // Swords at or behind the plane through the eyes, perpendicular to the look direction,
            // are ignored.
            if (forward <= 0D) {
                continue;
            }
            // Distance from the look ray, found by Pythagoras from the offset length and its
            // projection. The max guards against a tiny negative value caused by rounding.
            double perpendicular = Math.sqrt(Math.max(0D, offset.lengthSqr() - forward * forward));
            // The allowed miss grows with range so far swords stay selectable: at 10 blocks it is
            // 1.85, at 40 blocks 2.9.
            double tolerance = 1.5D + distance * 0.035D;
            if (perpendicular > tolerance) {
                continue;
            }
            // Score is mostly how far off-axis a sword is relative to its tolerance, with distance
            // as a small tie-breaker. Example: 0.5 off at 10 blocks scores 0.5/1.85 + 0.001 ≈
            // 0.271, which beats 0.6 off at 5 blocks (0.6/1.675 + 0.0005 ≈ 0.359).
            double score = perpendicular / tolerance + distance * 0.0001D;
            if (score < bestScore) {
                bestScore = score;
                best = sword;
            }
        }
        return best != null && best.beginRecall(player);
    }

    public static boolean canReceiveSummonedSword(ServerPlayer player, DemonSwordType type) {
        if (player == null || type == null || hasBoundSword(player, type)) {
            return false;
        }
        // A dry run with a plain unbound stack. Only whether a plan exists matters; nothing is
        // written.
        return createInsertionPlan(player, new ItemStack(type.item()), type) != null;
    }

    public static boolean giveSummonedSword(ServerPlayer player, DemonSwordType type) {
        if (player == null || type == null || hasBoundSword(player, type)) {
            return false;
        }
        // The stack that is actually inserted is bound to this player, so later isBoundTo checks
        // recognise it.
        ItemStack stack = DemonSwordItem.createBound(type, player);
        InventoryPlan plan = createInsertionPlan(player, stack, type);
        if (plan == null) {
            return false;
        }
        // The plan covers all 36 slots, so every hotbar and main-inventory slot is overwritten
        // from the copies; slots 36 and above are left alone.
        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            player.getInventory().setItem(slot, plan.hotbar().get(slot));
        }
        for (int slot = HOTBAR_SIZE; slot < MAIN_INVENTORY_END; slot++) {
            player.getInventory().setItem(slot, plan.mainInventory().get(slot - HOTBAR_SIZE));
        }
        player.getInventory().selected = plan.selectedSlot();
        player.getInventory().setChanged();
        // Marking the inventory changed does not by itself update an open menu, so the full menu
        // state is broadcast as well.
        syncInventory(player);
        return true;
    }

    public static void displayNoInventorySpace(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.anti_magic.armory.no_space").withStyle(ChatFormatting.RED), true);
    }

    /**
     * Turns a bound sword stack into a dropped sword entity at the given position. The stack
     * itself is left untouched; the caller decides what happens to it based on whether the entity
     * was added.
     */
    public static boolean dropBoundSword(ServerPlayer player, ItemStack stack, Vec3 position) {
        if (!(player.level() instanceof ServerLevel level)
                || !(stack.getItem() instanceof DemonSwordItem item)
                || !DemonSwordItem.isBoundTo(stack, player)
                || AntiMagicStateHandler.getAntiMagic(player).isEmpty()) {
            return false;
        }
        SummonedDemonSwordEntity dropped = SummonedDemonSwordEntity.createDropped(
                level, player, item.getSwordType(), position);
        return level.addFreshEntity(dropped);
    }

    /**
     * Keeps at most one sword of each unlocked type: the first valid bound item found in slot
     * order, otherwise one nearby entity. Anything else is removed, and every kept item is fully
     * repaired.
     */
    public static void sanitizeInventory(ManasSkillInstance instance, ServerPlayer player) {
        EnumSet<DemonSwordType> represented = EnumSet.noneOf(DemonSwordType.class);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!(stack.getItem() instanceof DemonSwordItem sword)) {
                continue;
            }
            DemonSwordType type = sword.getSwordType();
            // represented.add is evaluated last, so a later duplicate of a type already kept fails
            // the check and is cleared, while locked or unbound swords never claim their type.
            boolean valid = instance != null
                    && DemonSwordItem.isBoundTo(stack, player)
                    && isUnlocked(instance, player, type)
                    && represented.add(type);
            if (valid) {
                stack.setDamageValue(0);
            } else {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }

        // Inventory is scanned first, so an inventory copy wins over a nearby entity of the same
        // type; entities also compete with each other through the same set. A null instance
        // discards them all.
        for (SummonedDemonSwordEntity summoned : findOwnedSwords(player)) {
            DemonSwordType type = summoned.getSwordType();
            if (instance == null || !isUnlocked(instance, player, type) || !represented.add(type)) {
                summoned.discard();
            }
        }
    }

    /**
     * Empties demon swords from every slot of an open menu that does not belong to the player's
     * own inventory. Each emptied sword returns to the inventory only when it is bound, unlocked
     * and has no other copy; otherwise it is simply deleted.
     */
    public static void enforceExternalContainer(
            ManasSkillInstance instance,
            ServerPlayer player,
            AbstractContainerMenu menu) {
        if (menu == null) {
            return;
        }
        for (Slot slot : menu.slots) {
            if (slot.container == player.getInventory() || !(slot.getItem().getItem() instanceof DemonSwordItem sword)) {
                continue;
            }
            // The stack is copied before the slot is cleared, because the slot's own stack is
            // replaced by EMPTY.
            ItemStack stored = slot.getItem().copy();
            slot.set(ItemStack.EMPTY);
            boolean valid = instance != null
                    && DemonSwordItem.isBoundTo(stored, player)
                    && isUnlocked(instance, player, sword.getSwordType());
            DemonSwordType type = sword.getSwordType();
            if (valid && !hasBoundSword(player, type) && findNearestOwnedSword(player, type) == null) {
                player.getInventory().add(stored);
            }
        }
    }

    /**
     * Removes every demon sword item whatever its binding, and discards every owned sword entity
     * within recall range.
     */
    public static void removeAllBoundSwords(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).getItem() instanceof DemonSwordItem) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        findOwnedSwords(player).forEach(Entity::discard);
    }

    private static void cycleSelection(ManasSkillInstance instance, ServerPlayer player) {
        DemonSwordType current = selected(instance);
        DemonSwordType next = current;
        // Steps forward by ordinal at most once per type, stopping at the first type isUnlocked
        // accepts; if none is accepted, the last type reached is stored.
        for (int tries = 0; tries < DemonSwordType.values().length; tries++) {
            next = DemonSwordType.byOrdinal(next.ordinal() + 1);
            if (isUnlocked(instance, player, next)) {
                break;
            }
        }
        instance.getOrCreateTag().putInt("TensuraLowerSelectedDemonSwordV1", next.ordinal());
        instance.markDirty();
        player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.anti_magic.armory.selected",
                Component.translatable("item.tensura_lower." + next.name().toLowerCase()
                        .replace("slayer", "demon_slayer_sword")
                        .replace("dweller", "demon_dweller_sword")
                        .replace("destroyer", "demon_destroyer_sword")))
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Builds the inventory that would result from adding the sword, or null when an item pushed
     * off the hotbar has nowhere to go. Bound swords already in the hotbar are lifted out, leaving
     * holes, and other items keep their slots.
     */
    private static InventoryPlan createInsertionPlan(
            ServerPlayer player,
            ItemStack summonedSword,
            DemonSwordType summonedType) {
        List<ItemStack> hotbar = copyInventoryRange(player, 0, HOTBAR_SIZE);
        List<ItemStack> mainInventory = copyInventoryRange(player, HOTBAR_SIZE, MAIN_INVENTORY_END);

        List<HotbarEntry> swords = new ArrayList<>();
        List<HotbarEntry> workingHotbar = new ArrayList<>(HOTBAR_SIZE);
        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            ItemStack stack = hotbar.get(slot);
            if (stack.isEmpty()) {
                workingHotbar.add(null);
                continue;
            }
            DemonSwordType type = boundSwordType(stack, player);
            HotbarEntry entry = new HotbarEntry(stack.copy(), slot, type);
            if (type == null) {
                workingHotbar.add(entry);
            } else {
                swords.add(entry);
                workingHotbar.add(null);
            }
        }

        // With no bound sword on the hotbar, the new sword simply takes the first empty slot and
        // the selection stays the same. If the hotbar is full, this falls through to the push
        // logic.
        if (swords.isEmpty()) {
            for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
                if (!hotbar.get(slot).isEmpty()) {
                    continue;
                }
                hotbar.set(slot, summonedSword.copy());
                return new InventoryPlan(hotbar, mainInventory, player.getInventory().selected);
            }
        }

        swords.add(new HotbarEntry(summonedSword.copy(), -1, summonedType));
        // Sorting descending by swordPriority pushes DESTROYER first and SLAYER last. Because each
        // push lands in slot 0, the result is SLAYER, DWELLER, DESTROYER in slots 0, 1 and 2.
        swords.sort(Comparator.comparingInt((HotbarEntry entry) -> swordPriority(entry.swordType())).reversed());

        // Each sword is pushed into slot 0, so the highest priority sword ends up first.
        HotbarEntry overflow = null;
        for (HotbarEntry sword : swords) {
            // Each push shifts entries right only up to the first hole, so unrelated items beyond
            // it stay put. The holes left by lifted swords cover all but the new sword, so at most
            // the final push can find no hole and drop slot 8.
            int emptySlot = workingHotbar.indexOf(null);
            int shiftEnd = emptySlot >= 0 ? emptySlot : HOTBAR_SIZE - 1;
            if (emptySlot < 0) {
                overflow = workingHotbar.get(HOTBAR_SIZE - 1);
            }
            for (int slot = shiftEnd; slot > 0; slot--) {
                workingHotbar.set(slot, workingHotbar.get(slot - 1));
            }
            workingHotbar.set(0, sword);
        }

        if (overflow != null && !insertIntoMainInventory(mainInventory, overflow.stack())) {
            return null;
        }

        List<ItemStack> rebuiltHotbar = new ArrayList<>(HOTBAR_SIZE);
        // The selection follows the stack that was selected, using sourceSlot. The new sword has
        // source -1, so it never matches.
        int selectedSlot = player.getInventory().selected;
        boolean selectedStackRelocated = false;
        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            HotbarEntry entry = workingHotbar.get(slot);
            if (entry != null) {
                rebuiltHotbar.add(entry.stack().copy());
                if (entry.sourceSlot() == player.getInventory().selected) {
                    selectedSlot = slot;
                    selectedStackRelocated = true;
                }
            } else {
                rebuiltHotbar.add(ItemStack.EMPTY);
            }
        }
        // The selected stack was non-empty but is no longer on the hotbar, because it was pushed
        // into the main inventory; the selection moves one slot right, capped at slot 8.
        if (!selectedStackRelocated && !player.getInventory().getItem(player.getInventory().selected).isEmpty()) {
            selectedSlot = Math.min(HOTBAR_SIZE - 1, selectedSlot + 1);
        }

        return new InventoryPlan(rebuiltHotbar, mainInventory, selectedSlot);
    }

    private static List<ItemStack> copyInventoryRange(ServerPlayer player, int start, int end) {
        List<ItemStack> copies = new ArrayList<>(Math.max(0, end - start));
        for (int slot = start; slot < end; slot++) {
            copies.add(player.getInventory().getItem(slot).copy());
        }
        return copies;
    }

    /**
     * Works on the plan's copied list. It first tops up matching stacks up to their maximum size,
     * then puts the rest into the first empty slot, and reports whether everything fitted.
     */
    private static boolean insertIntoMainInventory(List<ItemStack> mainInventory, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (ItemStack stored : mainInventory) {
            if (remaining.isEmpty()) {
                return true;
            }
            if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, remaining)) {
                continue;
            }
            // A full matching stack gives 0 here and is skipped, so stacks of size 1 always go to
            // an empty slot.
            int available = Math.max(0, stored.getMaxStackSize() - stored.getCount());
            int moved = Math.min(available, remaining.getCount());
            if (moved <= 0) {
                continue;
            }
            stored.grow(moved);
            remaining.shrink(moved);
        }
        for (int slot = 0; slot < mainInventory.size(); slot++) {
            if (remaining.isEmpty()) {
                return true;
            }
            if (mainInventory.get(slot).isEmpty()) {
                mainInventory.set(slot, remaining.copy());
                remaining = ItemStack.EMPTY;
            }
        }
        return remaining.isEmpty();
    }

    /**
     * Returns the sword type only for a demon sword bound to this player; null means the stack is
     * treated as an ordinary item.
     */
    private static DemonSwordType boundSwordType(ItemStack stack, ServerPlayer player) {
        if (stack.getItem() instanceof DemonSwordItem sword && DemonSwordItem.isBoundTo(stack, player)) {
            return sword.getSwordType();
        }
        return null;
    }

    /**
     * Ordering used by the hotbar push: a higher value is pushed earlier and therefore ends
     * further right.
     */
    private static int swordPriority(DemonSwordType type) {
        return switch (type) {
            case SLAYER -> 1;
            case DWELLER -> 2;
            case DESTROYER -> 3;
        };
    }

    /**
     * The inventory menu is broadcast separately only when a different menu is open, so the same
     * menu is never sent twice.
     */
    private static void syncInventory(ServerPlayer player) {
        if (player.containerMenu != null) {
            player.containerMenu.broadcastFullState();
        }
        if (player.inventoryMenu != null && player.inventoryMenu != player.containerMenu) {
            player.inventoryMenu.broadcastFullState();
        }
    }

    private record HotbarEntry(ItemStack stack, int sourceSlot, DemonSwordType swordType) {
    }

    private record InventoryPlan(List<ItemStack> hotbar, List<ItemStack> mainInventory, int selectedSlot) {
    }

    private static DemonSwordType selected(ManasSkillInstance instance) {
        // A tag without the key reads as 0 and therefore gives the type with ordinal 0.
        return DemonSwordType.byOrdinal(instance.getOrCreateTag().getInt("TensuraLowerSelectedDemonSwordV1"));
    }

    private static boolean isUnlocked(
            ManasSkillInstance instance,
            ServerPlayer player,
            DemonSwordType type) {
        return switch (type) {
            case SLAYER -> true;
            case DWELLER -> AntiMagicStateHandler.isDwellerUnlocked(instance);
            case DESTROYER -> AntiMagicStateHandler.isDestroyerUnlocked(instance, player);
        };
    }

    private static boolean hasBoundSword(ServerPlayer player, DemonSwordType type) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof DemonSwordItem sword
                    && sword.getSwordType() == type
                    && DemonSwordItem.isBoundTo(stack, player)) {
                return true;
            }
        }
        return false;
    }

    private static List<SummonedDemonSwordEntity> findOwnedSwords(ServerPlayer player) {
        double range = UniqueSkillsConfig.DEMON_SWORD_RECALL_RANGE.get();
        // The search area is the player's bounding box grown by the config range on every axis, a
        // box rather than a sphere, and only entities whose isOwnedBy accepts the player are kept.
        return player.level().getEntitiesOfClass(
                SummonedDemonSwordEntity.class,
                player.getBoundingBox().inflate(range),
                sword -> sword.isOwnedBy(player));
    }

    private static SummonedDemonSwordEntity findNearestOwnedSword(ServerPlayer player, DemonSwordType type) {
        return findOwnedSwords(player).stream()
                .filter(sword -> sword.getSwordType() == type)
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }
}
