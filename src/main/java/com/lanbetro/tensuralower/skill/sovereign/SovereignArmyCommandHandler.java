/*
 * Keeps an auto-summon flag in the Sovereign skill instance's tag, and while it is set, redeploys
 * stored shadows on every 20th player tick. Turning the flag on summons right away. retreatAll and
 * forceRetreatForMagiculeDepletion clear the flag before recalling, so the tick check cannot send
 * shadows straight back out. Shadow state is read from each stored tag by key (Deployed,
 * Recovering, RecoveryEndGameTime, EntityType). The summoning and retreating themselves are
 * delegated to SovereignSummonHandler by key.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Handles Army Command mode.
 *
 * <p>Once enabled, Sovereign automatically summons/redeploys every shadow stored in the
 * player's Shadow Storage that is not deployed or still recovering.</p>
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignArmyCommandHandler {
    /**
     * Boolean key in the skill instance tag; a missing key reads as false, so a fresh instance
     * starts with auto-summon off.
     */
    private static final String AUTO_SUMMON_TAG = "SovereignAutoSummon";
    /**
     * Ticks between checks, which is about once a second at the standard 20 ticks per second.
     */
    private static final int AUTO_SUMMON_CHECK_INTERVAL = 20;

    private SovereignArmyCommandHandler() {
    }

    public static boolean isAutoSummonEnabled(ManasSkillInstance sovereignInstance) {
        return sovereignInstance.getOrCreateTag().getBoolean(AUTO_SUMMON_TAG);
    }

    public static void setAutoSummonEnabled(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player,
            boolean enabled
    ) {
        CompoundTag tag = sovereignInstance.getOrCreateTag();
        tag.putBoolean(AUTO_SUMMON_TAG, enabled);
        markDirty(sovereignInstance, player);
    }

    public static void toggleAutoSummon(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        boolean enabled = !isAutoSummonEnabled(sovereignInstance);
        setAutoSummonEnabled(sovereignInstance, player, enabled);

        if (enabled) {
            player.displayClientMessage(
                    Component.literal("Auto Summon: ON")
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                    true
            );

            // Summons immediately so the player does not wait up to 20 ticks for the next periodic
            // check.
            summonAllAvailable(sovereignInstance, player);
        } else {
            player.displayClientMessage(
                    Component.literal("Auto Summon: OFF")
                            .withStyle(ChatFormatting.GRAY),
                    true
            );
        }
    }

    public static void retreatAll(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        // The flag is cleared before recalling; otherwise the next periodic check would redeploy
        // the shadows just recalled.
        setAutoSummonEnabled(sovereignInstance, player, false);
        retreatAllDeployedShadows(sovereignInstance, player);

        player.displayClientMessage(
                Component.literal("Shadow Legion recalled. Auto Summon: OFF")
                        .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD),
                true
        );
    }

    /**
     * Forces every currently deployed shadow back into storage when the player's Magicules
     * can no longer sustain the deployed Shadow Legion.
     *
     * <p>Unlike {@link #retreatAll}, the player is only notified when at least one shadow
     * was recalled.</p>
     */
    public static void forceRetreatForMagiculeDepletion(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        setAutoSummonEnabled(sovereignInstance, player, false);
        // Same order as retreatAll; the flag is turned off even when nothing was deployed, but the
        // message is skipped in that case.
        int recalled = retreatAllDeployedShadows(sovereignInstance, player);

        if (recalled <= 0) {
            return;
        }

        player.displayClientMessage(
                Component.literal("Your Magicules can no longer sustain the Shadow Legion. The legion has returned to storage.")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                false
        );
    }

    /**
     * Counts only retreats that SovereignSummonHandler reports as successful, so the result ranges
     * from 0 to the number of stored keys.
     */
    private static int retreatAllDeployedShadows(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        List<String> shadowKeys = SovereignShadowStorage.getStoredShadowKeys(sovereignInstance);
        int recalled = 0;

        for (String shadowKey : shadowKeys) {
            CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

            if (shadow == null || !shadow.getBoolean("Deployed")) {
                continue;
            }

            boolean success = SovereignSummonHandler.retreatShadowByKey(
                    sovereignInstance,
                    player,
                    shadowKey
            );

            if (success) {
                recalled++;
            }
        }

        return recalled;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The player tick event is handled only for server players; client players stop here.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Uses the player's own tick count, so each player is checked on ticks 0, 20, 40 and so on
        // of their own counter.
        if (player.tickCount % AUTO_SUMMON_CHECK_INTERVAL != 0) {
            return;
        }

        // Players without the Sovereign skill are skipped before the tag is read.
        Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.SOVEREIGN.get());

        if (optionalSovereign.isEmpty()) {
            return;
        }

        ManasSkillInstance sovereignInstance = optionalSovereign.get();

        if (!isAutoSummonEnabled(sovereignInstance)) {
            return;
        }

        summonAllAvailable(sovereignInstance, player);
    }

    private static void summonAllAvailable(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        List<String> shadowKeys = SovereignShadowStorage.getStoredShadowKeys(sovereignInstance);

        if (shadowKeys.isEmpty()) {
            return;
        }

        // Read once and compared against each shadow's recovery end time.
        long currentGameTime = player.serverLevel().getGameTime();

        for (String shadowKey : shadowKeys) {
            CompoundTag shadow = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

            if (shadow == null) {
                continue;
            }

            if (shadow.getBoolean("Deployed")) {
                continue;
            }

            // A recovering shadow is only held back while its end time is still in the future:
            // with an end of 5000 and a current time of 5000, it is summoned. The Recovering flag
            // itself is not cleared here.
            if (shadow.getBoolean("Recovering")) {
                long recoveryEnd = shadow.getLong("RecoveryEndGameTime");

                if (recoveryEnd > currentGameTime) {
                    continue;
                }
            }

            String entityType = shadow.getString("EntityType");
            // A missing EntityType reads as an empty string, which isBlank rejects, so shadows
            // without a type are never summoned.
            if (entityType == null || entityType.isBlank()) {
                continue;
            }

            // The result is not checked; a shadow still not marked Deployed is considered again at
            // the next periodic check.
            SovereignSummonHandler.summonShadowByKey(sovereignInstance, player, shadowKey);
        }
    }

    /**
     * Every write of the flag goes through here, which marks both this instance and the player's
     * whole skill collection.
     */
    private static void markDirty(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        sovereignInstance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }
}
