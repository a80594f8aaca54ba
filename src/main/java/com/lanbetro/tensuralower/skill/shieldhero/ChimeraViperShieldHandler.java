/*
 * Runs a timed transformation that moves the cardinal shield from the offhand into the selected
 * hotbar slot and turns it into a poisoning melee weapon, then puts everything back when it ends.
 * attemptTransform checks the cooldown and conflicts, saves the displaced hotbar item, adds
 * engravings and writes all state into the skill instance's tag. tick ends the mode on death,
 * expiry or a lost shield, and keeps the shield pinned to its slot. The damage listeners clamp
 * damage and apply poison and first-hit paralysis. cleanup, reached from tick or from the death,
 * logout and dimension events, restores the saved item and the offhand shield and then wipes the
 * tag keys.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.item.CardinalShieldItem;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3f;

/**
 * Every member is static and no instance is ever built, so all per-player state lives in the skill
 * instance's tag and survives between calls and through saving.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class ChimeraViperShieldHandler {
    /**
     * Reason passed to cleanup; it only changes which status message is shown, or whether any is,
     * and not how the inventory is restored.
     */
    public enum EndReason {
        EXPIRED,
        DEATH,
        LOGOUT,
        DIMENSION_CHANGE,
        SKILL_FORGOTTEN,
        RESPAWN,
        SHIELD_MISSING
    }

    /**
     * 200 ticks is ten seconds at the normal twenty ticks per second.
     */
    public static final int ACTIVE_DURATION_TICKS = 200;
    /**
     * Cooldowns are in seconds and start at activation, so 600 seconds is ten minutes and 420 is
     * seven minutes from the start of the mode.
     */
    public static final int NORMAL_COOLDOWN_SECONDS = 600;
    public static final int MASTERED_COOLDOWN_SECONDS = 420;
    public static final double BASE_DAMAGE = 12.0D;
    public static final double DAMAGE_PER_SQRT_EP = 0.238D;
    public static final double MAXIMUM_DAMAGE = 250.0D;
    /**
     * 100 ticks is five seconds; amplifier 1 is the second potion level, since amplifiers count
     * from zero.
     */
    public static final int POISON_DURATION_TICKS = 100;
    public static final int POISON_AMPLIFIER = 1;
    public static final int PARALYSIS_DURATION_TICKS = 40;

    /**
     * Added once per damaging hit that passes the melee check, and only until the skill is
     * mastered.
     */
    private static final double MASTERY_PER_SUCCESSFUL_HIT = 1.0D;
    /**
     * Keys in the skill instance's tag; clearState removes all six, so any new key must be added
     * there as well.
     */
    private static final String ACTIVE_TAG = "ShieldHeroChimeraViperActiveV25";
    private static final String END_TICK_TAG = "ShieldHeroChimeraViperEndTickV25";
    private static final String HOTBAR_SLOT_TAG = "ShieldHeroChimeraViperHotbarSlotV25";
    private static final String STORED_ITEM_PRESENT_TAG = "ShieldHeroChimeraViperStoredItemPresentV25";
    private static final String STORED_ITEM_TAG = "ShieldHeroChimeraViperStoredItemV25";
    private static final String PARALYZED_TARGETS_TAG = "ShieldHeroChimeraViperParalyzedTargetsV25";

    private static final DustParticleOptions VIPER_GREEN_DUST = new DustParticleOptions(new Vector3f(0.04F, 0.78F, 0.34F), 1.15F);
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(0.95F, 0.68F, 0.18F), 0.9F);

    private ChimeraViperShieldHandler() {
    }

    public static void attemptTransform(ManasSkillInstance instance, ServerPlayer player) {
        long currentTick = player.level().getGameTime();
        if (isActive(instance, player)) {
            // Rounds up, so 21 ticks left shows as 2 seconds.
            int remaining = ticksToSeconds(instance.getOrCreateTag().getLong(END_TICK_TAG) - currentTick);
            message(player,
                    "tensura_lower.skill.shield_hero.chimera_viper.already_active",
                    remaining);
            return;
        }
        // The flag is still set but isActive is false, meaning the end tick has passed without a
        // tick cleanup, so the old transformation is restored before a new one begins.
        if (instance.getOrCreateTag().getBoolean(ACTIVE_TAG)) {
            cleanup(instance, player, EndReason.EXPIRED);
        }

        // The same mode index 4 is passed to applyModeCooldown below, so both calls must keep
        // matching.
        int cooldownRemaining = ShieldHeroCooldownHelper.getCooldown(instance, 4);
        if (cooldownRemaining > 0) {
            message(player,
                    "tensura_lower.skill.shield_hero.chimera_viper.cooldown",
                    cooldownRemaining);
            return;
        }
        if (DogBiteShieldHandler.isVisualActive(player)) {
            message(player, "tensura_lower.skill.shield_hero.chimera_viper.dog_bite_active");
            return;
        }

        // May place a shield in the offhand before it is read; the check after it still rejects a
        // missing one.
        ShieldHeroPassiveHandler.ensureCardinalShield(instance, player);
        ItemStack shield = player.getOffhandItem();
        if (!ShieldHeroPassiveHandler.isCardinalShield(shield)) {
            message(player, "tensura_lower.skill.shield_hero.chimera_viper.no_shield");
            return;
        }

        int hotbarSlot = sanitizeHotbarSlot(player.getInventory().selected);
        // Copied before the slot is cleared, so the saved tag holds the item and not a stack
        // reference that later writes to the slot could change.
        ItemStack displaced = player.getInventory().getItem(hotbarSlot).copy();
        CompoundTag tag = instance.getOrCreateTag();
        storeDisplacedItem(player, tag, displaced);
        player.getInventory().setItem(hotbarSlot, ItemStack.EMPTY);
        // The offhand is emptied before the same stack object goes into the hotbar, so the shield
        // is never in two slots at once.
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        ensureWeaponEngravings(player, shield);
        // Only one transformed look can be active, so the other render flag is turned off first.
        CardinalShieldItem.setDogBiteRenderActive(shield, false);
        CardinalShieldItem.setChimeraViperRenderActive(shield, true);
        player.getInventory().setItem(hotbarSlot, shield);
        player.getInventory().selected = hotbarSlot;

        tag.putBoolean(ACTIVE_TAG, true);
        // Example: activating at game time 1000 stores 1200; isActive stays true through 1199, and
        // tick ends the mode at 1200.
        tag.putLong(END_TICK_TAG, currentTick + ACTIVE_DURATION_TICKS);
        tag.putInt(HOTBAR_SLOT_TAG, hotbarSlot);
        // Clearing the list lets each target be paralysed once again in this new activation.
        tag.remove(PARALYZED_TARGETS_TAG);
        ShieldHeroPassiveHandler.setMainHandTransformation(instance, true);
        ShieldHeroCooldownHelper.applyModeCooldown(instance, 4,
                instance.isMastered(player) ? MASTERED_COOLDOWN_SECONDS : NORMAL_COOLDOWN_SECONDS);
        instance.markDirty();
        syncInventory(player);
        spawnTransformationEffects(player.serverLevel(), player);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_SCREAM, SoundSource.PLAYERS, 0.55F, 1.65F);
        player.displayClientMessage(Component.translatable(
                        "tensura_lower.skill.shield_hero.chimera_viper.activated",
                        formatDamage(calculateDamage(player)))
                .withStyle(ChatFormatting.DARK_GREEN), true);
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE_TAG)) {
            return;
        }
        if (!player.isAlive()) {
            cleanup(instance, player, EndReason.DEATH);
            return;
        }
        // Uses >=, the exact opposite of isActive's <, so the mode cannot be both expired here and
        // active there in the same tick.
        if (player.level().getGameTime() >= tag.getLong(END_TICK_TAG)) {
            cleanup(instance, player, EndReason.EXPIRED);
            return;
        }

        // Checked before the slot test below, because a missing shield ends the mode instead of
        // being recreated.
        ItemStack shield = getTransformedShield(instance, player);
        if (!ShieldHeroPassiveHandler.isCardinalShield(shield)) {
            cleanup(instance, player, EndReason.SHIELD_MISSING);
            return;
        }
        int hotbarSlot = sanitizeHotbarSlot(tag.getInt(HOTBAR_SLOT_TAG));
        ItemStack slotStack = player.getInventory().getItem(hotbarSlot);
        // The stack is compared by identity. If the slot holds anything other than the tracked
        // shield stack, any stray shield copies are removed, the shield is placed back, and a
        // foreign item is then moved out.
        if (slotStack != shield) {
            // The slot content is copied before setItem overwrites it, and another cardinal shield
            // is not kept, because every shield is removed on the next line.
            ItemStack foreign = !slotStack.isEmpty() && !ShieldHeroPassiveHandler.isCardinalShield(slotStack)
                    ? slotStack.copy() : ItemStack.EMPTY;
            removeCardinalShieldsFromInventory(player);
            player.getInventory().setItem(hotbarSlot, shield);
            moveToInventoryOrDrop(player, foreign);
        }
        // Set again every tick so the melee check in isChimeraMeleeSource keeps passing even if
        // the flag was cleared on the stack elsewhere.
        CardinalShieldItem.setChimeraViperRenderActive(shield, true);

        // Every tenth tick, about twice a second, keeps particle traffic low.
        if (player.tickCount % 10 == 0) {
            spawnActiveEffects(player.serverLevel(), player);
        }
        player.getInventory().setChanged();
    }

    // Deal 12 + (0.238 x sqrt EP), capped at 250
    public static boolean tryEmpowerStrike(ManasSkillInstance instance, ServerPlayer player, LivingEntity target,
                                           DamageSource source, Changeable<Float> damage) {
        // Requires an unexpired mode, a direct player melee hit and the shield in the main hand;
        // otherwise the damage is left alone and false is returned.
        if (!isActive(instance, player) || !isChimeraMeleeSource(player, source)
                || !ShieldHeroPassiveHandler.isCardinalShield(player.getMainHandItem())) {
            return false;
        }
        Float currentDamage = damage.get();
        // Zero or cancelled hits stay at zero, so the empowered value never turns a blocked hit
        // into damage.
        if (currentDamage == null || currentDamage <= 0.0F) {
            return false;
        }
        // Replaces the incoming damage outright instead of adding to it, so weapon and strength
        // bonuses in the old value are dropped.
        damage.set((float) calculateDamage(player));
        return true;
    }

    public static boolean isActive(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Both parts are needed: a leftover flag with a past end tick counts as inactive.
        return tag.getBoolean(ACTIVE_TAG) && player.level().getGameTime() < tag.getLong(END_TICK_TAG);
    }

    public static ItemStack getTransformedShield(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || !instance.getOrCreateTag().getBoolean(ACTIVE_TAG)) {
            return ItemStack.EMPTY;
        }
        // Slot is clamped to 0 to 8, so a missing key reads as 0 and becomes the first hotbar
        // slot.
        int hotbarSlot = sanitizeHotbarSlot(instance.getOrCreateTag().getInt(HOTBAR_SLOT_TAG));
        ItemStack expected = player.getInventory().getItem(hotbarSlot);
        // Search order: the saved slot, main hand, offhand, then each inventory slot, and the
        // first cardinal shield found wins.
        if (ShieldHeroPassiveHandler.isCardinalShield(expected)) {
            return expected;
        }
        if (ShieldHeroPassiveHandler.isCardinalShield(player.getMainHandItem())) {
            return player.getMainHandItem();
        }
        if (ShieldHeroPassiveHandler.isCardinalShield(player.getOffhandItem())) {
            return player.getOffhandItem();
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (ShieldHeroPassiveHandler.isCardinalShield(candidate)) {
                return candidate;
            }
        }
        return ItemStack.EMPTY;
    }

    public static double calculateDamage(LivingEntity entity) {
        // Example: 10000 EP gives sqrt 100, so 12 + 23.8 = 35.8; the 250 cap is reached at sqrt
        // 1000, which is 1,000,000 EP.
        double scaled = BASE_DAMAGE + DAMAGE_PER_SQRT_EP * Math.sqrt(Math.max(0.0D, getStableEp(entity)));
        // The lower bound keeps the result at 12 or more, so no value of EP can take damage under
        // the base.
        return Math.max(BASE_DAMAGE, Math.min(MAXIMUM_DAMAGE, scaled));
    }

    public static void cleanup(ManasSkillInstance instance, ServerPlayer player, EndReason reason) {
        if (instance == null || player == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // A saved item with no active flag still counts, so an item left from a half-finished
        // transformation is returned.
        boolean hadTransformation = tag.getBoolean(ACTIVE_TAG)
                || tag.getBoolean(STORED_ITEM_PRESENT_TAG)
                || tag.contains(STORED_ITEM_TAG);
        if (!hadTransformation) {
            // With nothing to restore, only the main-hand flag is reset, so it cannot stay on by
            // itself.
            ShieldHeroPassiveHandler.setMainHandTransformation(instance, false);
            return;
        }

        ItemStack shield = getTransformedShield(instance, player);
        if (ShieldHeroPassiveHandler.isCardinalShield(shield)) {
            CardinalShieldItem.setChimeraViperRenderActive(shield, false);
        } else {
            // A shield that cannot be found is replaced by a fresh default stack, which lacks the
            // engravings that ensureWeaponEngravings added.
            shield = new ItemStack(ModItems.CARDINAL_SHIELD.get());
        }

        ItemStack storedItem = readStoredItem(player, tag);
        int hotbarSlot = sanitizeHotbarSlot(tag.getInt(HOTBAR_SLOT_TAG));
        // All copies are removed before one shield goes into the offhand, so the player ends with
        // exactly one.
        removeCardinalShieldsFromInventory(player);

        ItemStack currentOffhand = player.getOffhandItem();
        // A foreign offhand item is moved out first, because setting the offhand below would
        // overwrite it and lose it.
        if (!currentOffhand.isEmpty() && !ShieldHeroPassiveHandler.isCardinalShield(currentOffhand)) {
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            moveToInventoryOrDrop(player, currentOffhand.copy());
        }
        // Runs after the shields are removed, so the saved slot is usually empty and the item
        // returns to where it was.
        restoreStoredItem(player, hotbarSlot, storedItem);
        player.setItemSlot(EquipmentSlot.OFFHAND, shield);
        // State is cleared only after the inventory has been restored, so a failed restore step
        // never happens with the record already gone.
        clearState(tag);
        ShieldHeroPassiveHandler.setMainHandTransformation(instance, false);
        instance.markDirty();
        player.getInventory().setChanged();
        syncInventory(player);

        if (hadTransformation && reason != EndReason.LOGOUT
                && reason != EndReason.SKILL_FORGOTTEN && reason != EndReason.RESPAWN) {
            // An expiry shows the ended message; death, dimension change and a missing shield show
            // the restored message.
            player.displayClientMessage(Component.translatable(reason == EndReason.EXPIRED
                    ? "tensura_lower.skill.shield_hero.chimera_viper.ended"
                    : "tensura_lower.skill.shield_hero.chimera_viper.restored")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Lowest priority runs after other listeners, so this 250 cap holds against any bonuses they
     * add.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || player.level().isClientSide() || !isChimeraMeleeSource(player, event.getSource())) {
            return;
        }
        Optional<ManasSkillInstance> optional = getShieldHeroInstance(player);
        if (optional.isEmpty() || !isActive(optional.get(), player)) {
            return;
        }
        // Only lowers damage: a 300 hit becomes 250 and a 40 hit stays 40.
        event.setNewDamage((float) Math.min(MAXIMUM_DAMAGE, event.getNewDamage()));
    }

    /**
     * Highest priority applies poison and paralysis before other post-damage listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || player.level().isClientSide() || !isChimeraMeleeSource(player, event.getSource())) {
            return;
        }
        Optional<ManasSkillInstance> optional = getShieldHeroInstance(player);
        if (optional.isEmpty() || !isActive(optional.get(), player)) {
            return;
        }

        ManasSkillInstance instance = optional.get();
        LivingEntity target = event.getEntity();
        target.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_DURATION_TICKS, POISON_AMPLIFIER, false, true, true), player);
        // True only on the first damaging hit on each target per activation, so paralysis lands
        // once while poison lands on every hit.
        if (markFirstStrike(instance, target)) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                    PARALYSIS_DURATION_TICKS, 0, false, true, true), player);
        }
        if (!instance.isMastered(player)) {
            instance.addMasteryPoint(player, MASTERY_PER_SUCCESSFUL_HIT);
        }
        spawnStrikeEffects(player.serverLevel(), target);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Highest priority restores the inventory before lower-priority death listeners see it.
        if (event.getEntity() instanceof ServerPlayer player) {
            getShieldHeroInstance(player).ifPresent(instance -> cleanup(instance, player, EndReason.DEATH));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            getShieldHeroInstance(player).ifPresent(instance -> cleanup(instance, player, EndReason.LOGOUT));
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            getShieldHeroInstance(player).ifPresent(instance -> cleanup(instance, player, EndReason.DIMENSION_CHANGE));
        }
    }

    private static boolean markFirstStrike(ManasSkillInstance instance, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        // Target UUID strings are stored as boolean keys in a sub-tag; getCompound returns a new
        // empty tag when the key is absent, which is why it is written back.
        CompoundTag targets = tag.getCompound(PARALYZED_TARGETS_TAG);
        String targetId = target.getUUID().toString();
        if (targets.getBoolean(targetId)) {
            return false;
        }
        targets.putBoolean(targetId, true);
        tag.put(PARALYZED_TARGETS_TAG, targets);
        instance.markDirty();
        return true;
    }

    private static boolean isChimeraMeleeSource(ServerPlayer player, DamageSource source) {
        // Requiring the direct entity to be the player excludes projectiles and other indirect
        // damage; the render flag ties the check to an active transformation.
        return source != null && source.is(DamageTypes.PLAYER_ATTACK)
                && source.getEntity() == player && source.getDirectEntity() == player
                && ShieldHeroPassiveHandler.isCardinalShield(player.getMainHandItem())
                && CardinalShieldItem.isChimeraViperRenderActive(player.getMainHandItem());
    }

    private static void ensureWeaponEngravings(ServerPlayer player, ItemStack shield) {
        // Each engraving is only raised to its listed level and never lowered, and it stays on the
        // shield after the mode ends.
        addEngraving(player, shield, TensuraEnchantments.SEVERANCE, 1);
        addEngraving(player, shield, TensuraEnchantments.SOUL_EATER, 1);
        addEngraving(player, shield, TensuraEnchantments.SLOTTING, 3);
        addEngraving(player, shield, TensuraEnchantments.ELEMENTAL_BOOST, 2);
        addEngraving(player, shield, TensuraEnchantments.INTANGIBILITY, 1);
    }

    private static void addEngraving(ServerPlayer player, ItemStack shield,
                                     ResourceKey<Enchantment> engraving,
                                     int requiredLevel) {
        int existing = TensuraEnchantmentHelper.getEnchantmentLevel(player.level(), engraving, shield);
        // Example: Slotting at 2 is raised to 3, while Slotting at 4 is left alone.
        if (existing >= requiredLevel) {
            return;
        }
        shield.enchant(player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(engraving), requiredLevel);
    }

    private static void storeDisplacedItem(ServerPlayer player, CompoundTag tag, ItemStack displaced) {
        // The presence flag records an empty slot clearly, and the old item tag is removed first
        // so a stale item is never restored.
        tag.putBoolean(STORED_ITEM_PRESENT_TAG, !displaced.isEmpty());
        tag.remove(STORED_ITEM_TAG);
        if (!displaced.isEmpty()) {
            tag.put(STORED_ITEM_TAG, displaced.save(player.registryAccess()));
        }
    }

    private static ItemStack readStoredItem(ServerPlayer player, CompoundTag tag) {
        // Both the flag and the data are required; either one alone gives nothing to restore.
        if (!tag.getBoolean(STORED_ITEM_PRESENT_TAG) || !tag.contains(STORED_ITEM_TAG)) {
            return ItemStack.EMPTY;
        }
        try {
            return ItemStack.parseOptional(player.registryAccess(), tag.getCompound(STORED_ITEM_TAG));
        } catch (RuntimeException exception) {
            TensuraLower.LOGGER.error("Failed to restore Chimera Viper's displaced item for {}.",
                    player.getGameProfile().getName(), exception);
            return ItemStack.EMPTY;
        }
    }

    private static void restoreStoredItem(ServerPlayer player, int hotbarSlot, ItemStack storedItem) {
        if (storedItem.isEmpty()) {
            return;
        }
        ItemStack current = player.getInventory().getItem(hotbarSlot);
        // If something else now fills the saved slot, that item stays and the saved item goes to
        // the inventory or the ground instead.
        if (!current.isEmpty() && !ShieldHeroPassiveHandler.isCardinalShield(current)) {
            moveToInventoryOrDrop(player, storedItem);
            return;
        }
        player.getInventory().setItem(hotbarSlot, storedItem);
    }

    private static void moveToInventoryOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Inventory.add shrinks the stack by however much fit, so anything left over is dropped at
        // the player's feet.
        player.getInventory().add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    private static void removeCardinalShieldsFromInventory(ServerPlayer player) {
        // Scans every container slot, including armour and offhand, and clears each cardinal
        // shield found.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (ShieldHeroPassiveHandler.isCardinalShield(player.getInventory().getItem(slot))) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        if (ShieldHeroPassiveHandler.isCardinalShield(player.getOffhandItem())) {
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    private static void clearState(CompoundTag tag) {
        tag.remove(ACTIVE_TAG);
        tag.remove(END_TICK_TAG);
        tag.remove(HOTBAR_SLOT_TAG);
        tag.remove(STORED_ITEM_PRESENT_TAG);
        tag.remove(STORED_ITEM_TAG);
        tag.remove(PARALYZED_TARGETS_TAG);
    }

    private static Optional<ManasSkillInstance> getShieldHeroInstance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SHIELD_HERO.get());
    }

    private static double getStableEp(LivingEntity entity) {
        double existenceEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        double capacityEp = sanitize(EnergyHelper.getMaxAura(entity)) + sanitize(EnergyHelper.getMaxMagicule(entity));
        // Uses the larger of the existence EP and the sum of maximum aura and magicule. Example:
        // existence 500 against 300 + 400 = 700 gives 700.
        return Math.max(existenceEp, capacityEp);
    }

    private static double sanitize(double value) {
        // NaN, infinite and negative values count as 0, so Math.sqrt in calculateDamage always
        // gets a finite, non-negative number.
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    private static int sanitizeHotbarSlot(int slot) {
        // Clamps to the nine hotbar slots: 12 becomes 8 and -1 becomes 0.
        return Math.max(0, Math.min(8, slot));
    }

    private static int ticksToSeconds(long ticks) {
        // Adds 19 to round up: 20 ticks gives 1 second, 21 gives 2, and 0 or fewer gives 0.
        return (int) Math.max(0L, (ticks + 19L) / 20L);
    }

    private static String formatDamage(double damage) {
        // Locale.ROOT always prints a dot, so 35.8 shows as "35.8" in every client language.
        return String.format(Locale.ROOT, "%.1f", damage);
    }

    private static void syncInventory(ServerPlayer player) {
        if (player.containerMenu != null) {
            player.containerMenu.broadcastFullState();
        }
        // The player's inventory menu is sent separately only when it is not already the open
        // menu, so it is not sent twice.
        if (player.inventoryMenu != null && player.inventoryMenu != player.containerMenu) {
            player.inventoryMenu.broadcastFullState();
        }
    }

    private static void message(ServerPlayer player, String translationKey, Object... arguments) {
        player.displayClientMessage(Component.translatable(translationKey, arguments).withStyle(ChatFormatting.RED), true);
    }

    private static void spawnTransformationEffects(ServerLevel level, ServerPlayer player) {
        // 36 points around one turn; every third (12 of them) is gold and the other 24 are green.
        // The height climbs 0.045 per step, from 0.35 to 1.925 above the feet.
        for (int index = 0; index < 36; index++) {
            double angle = Math.PI * 2.0D * index / 36.0D;
            // Radius swings between 0.47 and 0.83 twice per turn.
            double radius = 0.65D + 0.18D * Math.sin(angle * 2.0D);
            double y = player.getY() + 0.35D + index * 0.045D;
            level.sendParticles(index % 3 == 0 ? GOLD_DUST : VIPER_GREEN_DUST,
                    player.getX() + Math.cos(angle) * radius, y, player.getZ() + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnActiveEffects(ServerLevel level, ServerPlayer player) {
        // 0.34 radians per tick; since the effect runs every tenth tick, each burst is 3.4 radians
        // further round.
        double angle = player.tickCount * 0.34D;
        // Multiplying by -1 and 1 places two puffs on opposite sides of the player at radius 0.42.
        for (int side : new int[]{-1, 1}) {
            level.sendParticles(VIPER_GREEN_DUST,
                    player.getX() + Math.cos(angle) * 0.42D * side, player.getY() + 1.0D,
                    player.getZ() + Math.sin(angle) * 0.42D * side,
                    2, 0.04D, 0.12D, 0.04D, 0.0D);
        }
    }

    private static void spawnStrikeEffects(ServerLevel level, LivingEntity target) {
        double x = target.getX();
        // 55 percent of the target's hitbox height puts the burst at about mid-body for any size
        // of mob.
        double y = target.getY() + target.getBbHeight() * 0.55D;
        double z = target.getZ();
        level.sendParticles(ParticleTypes.ITEM_SLIME, x, y, z, 18, 0.35D, 0.45D, 0.35D, 0.12D);
        level.sendParticles(ParticleTypes.CRIT, x, y, z, 8, 0.25D, 0.30D, 0.25D, 0.08D);
        level.playSound(null, target.blockPosition(), SoundEvents.SPIDER_HURT, SoundSource.PLAYERS, 0.9F, 0.62F);
    }
}
