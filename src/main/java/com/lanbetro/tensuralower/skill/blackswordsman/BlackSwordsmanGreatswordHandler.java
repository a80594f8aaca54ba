/*
 * Applies great-sword passives for a server player. Each tick it keeps a transient attack-speed
 * modifier present only while the main hand holds an item tagged as a great sword, and about once
 * a second it offers the great-sword smithing schematic again. On outgoing player-attack hits with
 * a great sword it raises the damage source's resistance bypass level and multiplies the damage.
 * The modifier is found by the fixed id below: tick adds it, and tick or cleanup removes it, so no
 * other state is kept here.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraItemTags;
import io.github.manasmods.tensura.item.misc.SmithingSchematicItem;
import io.github.manasmods.tensura.registry.item.TensuraSmithingSchematicItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Great-sword passives for Black Swordsman.
 * <p>
 * This handler keeps the attack-speed boost limited to valid great swords, grants the great-sword
 * smithing schematic through the player storage, and multiplies player-originated great-sword hits.
 */
public final class BlackSwordsmanGreatswordHandler {
    /**
     * Fixed id shared by tick and cleanup, so removal needs no stored handle and removing before
     * adding keeps at most one copy on the attribute.
     */
    private static final ResourceLocation ATTACK_SPEED_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "black_swordsman_heap_of_iron_attack_speed");

    private BlackSwordsmanGreatswordHandler() {
    }

    /**
     * Returns early on the client side, when player data is missing, or when the schematic is
     * already known, so the unlock, markDirty and chat message happen only on the first grant.
     */
    public static void unlockGreatSwordSchematic(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }

        ITensuraPlayer tensuraPlayer = TensuraStorages.getPlayerDataFrom(player);
        if (tensuraPlayer == null) {
            return;
        }

        SmithingSchematicItem schematic = (SmithingSchematicItem) TensuraSmithingSchematicItems.GREAT_SWORD.get();
        if (tensuraPlayer.hasSchematic(schematic)) {
            return;
        }

        tensuraPlayer.unlockSchematic(schematic);
        tensuraPlayer.markDirty();
        player.sendSystemMessage(Component.translatable("tensura.schematic.unlocked"));
    }

    public static void tick(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }

        // Every 20 ticks (ticks 0, 20, 40 and so on) the unlock is retried, and once the schematic
        // is held the call returns at the hasSchematic check.
        if (player.tickCount % 20 == 0) {
            unlockGreatSwordSchematic(player);
        }

        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed == null) {
            return;
        }

        // Any other main-hand item, including an empty hand, strips the boost right away.
        if (!isGreatSword(player.getMainHandItem())) {
            attackSpeed.removeModifier(ATTACK_SPEED_MODIFIER_ID);
            return;
        }

        AttributeModifier existing = attackSpeed.getModifier(ATTACK_SPEED_MODIFIER_ID);
        double expected = UniqueSkillBalanceConfig.BLACK_SWORDSMAN_ATTACK_SPEED_MULTIPLIER.get();
        // The tolerance check stops the same modifier being removed and re-added every tick. A
        // changed config value fails the check, and the modifier is rebuilt with the new amount.
        if (existing != null && Math.abs(existing.amount() - expected) < 0.0001D) {
            return;
        }

        attackSpeed.removeModifier(ATTACK_SPEED_MODIFIER_ID);
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount): an amount of 0.5 turns a
        // total of 1.6 into 2.4. Transient modifiers are not saved, so tick has to restore this
        // one after a reload.
        attackSpeed.addTransientModifier(new AttributeModifier(
                ATTACK_SPEED_MODIFIER_ID,
                expected,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Removes the boost whatever the entity is holding; the skill calls it on death, respawn and
     * forgetting.
     */
    public static void cleanup(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.removeModifier(ATTACK_SPEED_MODIFIER_ID);
        }
    }

    public static void handleOutgoingDamage(LivingEntity owner, LivingEntity target, DamageSource source,
                                            Changeable<Float> damage) {
        // Only server-side player hits of type PLAYER_ATTACK made with a great sword in the main
        // hand qualify, and self-hits and non-positive damage are ignored.
        if (!(owner instanceof ServerPlayer player) || owner.level().isClientSide()) {
            return;
        }
        if (target == null || target == owner || source == null || damage == null) {
            return;
        }
        if (!source.is(DamageTypes.PLAYER_ATTACK) || !isGreatSword(player.getMainHandItem())) {
            return;
        }

        Float current = damage.get();
        if (current == null || current <= 0.0F) {
            return;
        }

        // Raises the bypass level to at least the configured value while keeping a higher one
        // already set: configured 2 against an existing 3 stays 3.
        try {
            TensuraDamageSource tensuraSource = (TensuraDamageSource) source;
            float bypassLevel = (float) (double)
                    UniqueSkillBalanceConfig.BLACK_SWORDSMAN_PHYSICAL_NULLIFICATION_BYPASS_LEVEL.get();
            tensuraSource.tensura$setResistanceBypassLevel(
                    Math.max(bypassLevel, tensuraSource.tensura$getResistanceBypassLevel()));
        } catch (ClassCastException ignored) {
            // Sources that are not a TensuraDamageSource keep their bypass level.
        }
        double multiplier = UniqueSkillBalanceConfig.BLACK_SWORDSMAN_GREATSWORD_DAMAGE_MULTIPLIER.get();
        // Capped at Float.MAX_VALUE so a huge multiplier gives the largest float instead of
        // infinity; with a multiplier of 1.5, a 10-damage hit becomes 15.
        damage.set((float) Math.min(Float.MAX_VALUE, current * multiplier));
    }

    /**
     * Handles null and empty stacks as not being great swords before the tag check.
     */
    public static boolean isGreatSword(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(TensuraItemTags.GREAT_SWORDS);
    }
}
