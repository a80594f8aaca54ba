/*
 * While a player's Deep Recovery skill reports that it is recovering, blocks that player from
 * attacking, interacting, using items and breaking blocks by cancelling the matching events. It
 * advances recovery on each server tick. It cancels recovery on dimension change, logout and
 * death, and passes true to cancelRecovery only for a dimension change. Every check goes through
 * the player's skill instance, and a player without the skill is never blocked.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.deeprecovery.DeepRecoverySkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class DeepRecoveryEvents {
    private DeepRecoveryEvents() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Recovery advances only on the server, once per post-tick for each player holding the
        // skill.
        getDeepRecoveryInstance(player).ifPresent(instance -> DeepRecoverySkill.tickRecovery(instance, player));
    }

    public static void onAttackEntity(AttackEntityEvent event) {
        // The blocking handlers accept any Player, not only a ServerPlayer, so they cancel the
        // action wherever the event fires.
        if (isRecovering(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isRecovering(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isRecovering(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (isRecovering(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isRecovering(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isRecovering(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        // This event fires for any living entity, so non-players are filtered out before the
        // recovery check.
        if (event.getEntity() instanceof Player player && isRecovering(player)) {
            event.setCanceled(true);
        }
    }

    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        // Block breaking is checked through the breaking player rather than the block.
        if (isRecovering(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Changing dimension ends recovery with the flag set to true, unlike logout and death,
        // which pass false.
        getDeepRecoveryInstance(player).ifPresent(instance -> DeepRecoverySkill.cancelRecovery(instance, player, true));
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        getDeepRecoveryInstance(player).ifPresent(instance -> DeepRecoverySkill.cancelRecovery(instance, player, false));
    }

    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        getDeepRecoveryInstance(player).ifPresent(instance -> DeepRecoverySkill.cancelRecovery(instance, player, false));
    }

    /**
     * Returns false when the player lacks the skill, so every blocking handler lets the action
     * through.
     */
    private static boolean isRecovering(Player player) {
        Optional<ManasSkillInstance> instance = getDeepRecoveryInstance(player);
        return instance.isPresent() && DeepRecoverySkill.isRecovering(instance.get());
    }

    private static Optional<ManasSkillInstance> getDeepRecoveryInstance(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DEEP_RECOVERY.get());
    }
}
