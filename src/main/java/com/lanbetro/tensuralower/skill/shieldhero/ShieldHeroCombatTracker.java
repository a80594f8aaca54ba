/*
 * Keeps one pending melee snapshot per player UUID in a static map shared by the event handlers.
 * onAttackEntity records target, dimension and game tick. isRecordedConventionalMelee later
 * accepts a damage source as that attack only for a direct player attack on the same target in the
 * same dimension within one tick. The snapshot is dropped in four cases: the matching damage
 * reaches Post, the player tick finds it older than one tick, the rainbow block fires, or clear is
 * called.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Small server-side tracker that records conventional melee attacks made by
 * Shield Hero players, so damage can be matched to the attack that caused it.
 * It also blocks Shield Hero players from attacking with Dead End Rainbow.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class ShieldHeroCombatTracker {
    /**
     * Keyed by attacker UUID, so each recorded attack replaces that player's previous snapshot.
     */
    private static final Map<UUID, AttackSnapshot> ATTACK_SNAPSHOTS = new HashMap<>();
    private static final ResourceLocation DEAD_END_RAINBOW_ID = ResourceLocation.fromNamespaceAndPath("tensura", "dead_end_rainbow");

    private ShieldHeroCombatTracker() {
    }

    /**
     * Highest priority makes the snapshot exist, or the swing get cancelled, before lower-priority
     * listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // Records only living targets attacked by players who hold the Shield Hero skill.
        if (!(event.getTarget() instanceof LivingEntity target) || !hasShieldHero(player)) {
            return;
        }

        // Shield Hero cannot attack with Dead End Rainbow; cancel the attack early.
        if (isDeadEndRainbow(player.getMainHandItem())) {
            event.setCanceled(true);
            // Dropping the snapshot keeps a cancelled swing from matching a later damage event.
            ATTACK_SNAPSHOTS.remove(player.getUUID());
            player.displayClientMessage(Component.translatable("tensura_lower.skill.shield_hero.dead_end_rainbow_blocked")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        ATTACK_SNAPSHOTS.put(player.getUUID(), new AttackSnapshot(
                target.getUUID(),
                player.level().dimension(),
                player.level().getGameTime()
        ));
    }

    /**
     * Swing at tick 100 matches damage at tick 100 or 101 but not 102. Any damage type other than
     * player attack, or an indirect source such as a projectile, never matches.
     */
    public static boolean isRecordedConventionalMelee(ServerPlayer player, LivingEntity target, DamageSource source) {
        if (source == null || !source.is(DamageTypes.PLAYER_ATTACK) || source.getEntity() != player || source.getDirectEntity() != player) {
            return false;
        }

        AttackSnapshot snapshot = ATTACK_SNAPSHOTS.get(player.getUUID());
        if (snapshot == null || !snapshot.targetUuid().equals(target.getUUID()) || !snapshot.dimension().equals(player.level().dimension())) {
            return false;
        }

        return player.level().getGameTime() - snapshot.attackTick() <= 1L;
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Consuming the snapshot means a single swing can match at most one damage event that
        // reaches Post.
        if (isRecordedConventionalMelee(player, event.getEntity(), event.getSource())) {
            ATTACK_SNAPSHOTS.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        AttackSnapshot snapshot = ATTACK_SNAPSHOTS.get(player.getUUID());
        // Uses the same one-tick limit as the matcher, so a snapshot is discarded as soon as it
        // can no longer match.
        if (snapshot != null && player.level().getGameTime() - snapshot.attackTick() > 1L) {
            ATTACK_SNAPSHOTS.remove(player.getUUID());
        }
    }

    /**
     * Does nothing when the player has no stored snapshot.
     */
    public static void clear(ServerPlayer player) {
        ATTACK_SNAPSHOTS.remove(player.getUUID());
    }

    private static boolean hasShieldHero(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SHIELD_HERO.get()).isPresent();
    }

    private static boolean isDeadEndRainbow(ItemStack stack) {
        // Matches by the registry id tensura:dead_end_rainbow, so no item class is referenced; an
        // empty stack never matches.
        return !stack.isEmpty() && DEAD_END_RAINBOW_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private record AttackSnapshot(UUID targetUuid, ResourceKey<Level> dimension, long attackTick) {
    }
}
