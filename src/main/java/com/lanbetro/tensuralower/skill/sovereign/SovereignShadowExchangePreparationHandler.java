/*
 * Tracks a per-player Shadow Exchange preparation that becomes ready 200 game ticks after
 * startPreparation, unless the player dies or loses health or absorption first. Sessions sit in a
 * static map keyed by player UUID. Each post-tick check compares current effective health with the
 * stored value and either cancels the session or saves the new value as the baseline. Once ready,
 * damage no longer cancels the session, and the entry stays until cancelPreparation or
 * consumePreparation removes it.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowExchangePreparationHandler {

    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    public static final int PREPARATION_TICKS = 200;

    /**
     * Drops smaller than this are ignored, so float noise does not cancel a session.
     */
    private static final float DAMAGE_EPSILON = 0.001F;

    /**
     * Held in memory only, so sessions do not survive a restart.
     */
    private static final Map<UUID, PreparationSession> ACTIVE_PREPARATIONS = new HashMap<>();

    private SovereignShadowExchangePreparationHandler() {
    }

    /**
     * Replaces any earlier session and restarts the wait, e.g. a start at game time 1000 is ready
     * at 1200.
     */
    public static void startPreparation(ServerPlayer player) {
        long currentGameTime = player.serverLevel().getGameTime();

        ACTIVE_PREPARATIONS.put(
                player.getUUID(),
                new PreparationSession(
                        currentGameTime + PREPARATION_TICKS,
                        getEffectiveHealth(player)
                )
        );
    }

    public static boolean hasPreparation(ServerPlayer player) {
        return ACTIVE_PREPARATIONS.containsKey(player.getUUID());
    }

    public static boolean isReady(ServerPlayer player) {
        PreparationSession session = ACTIVE_PREPARATIONS.get(player.getUUID());

        if (session == null) {
            return false;
        }

        return player.serverLevel().getGameTime() >= session.readyGameTime();
    }

    public static long getRemainingTicks(ServerPlayer player) {
        PreparationSession session = ACTIVE_PREPARATIONS.get(player.getUUID());

        if (session == null) {
            return 0L;
        }

        return Math.max(
                0L,
                session.readyGameTime() - player.serverLevel().getGameTime()
        );
    }

    public static void cancelPreparation(ServerPlayer player) {
        ACTIVE_PREPARATIONS.remove(player.getUUID());
    }

    public static void consumePreparation(ServerPlayer player) {
        ACTIVE_PREPARATIONS.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PreparationSession session = ACTIVE_PREPARATIONS.get(player.getUUID());

        if (session == null) {
            return;
        }

        if (!player.isAlive()) {
            cancelPreparation(player);
            return;
        }

        if (isReady(player)) {
            return;
        }

        float currentEffectiveHealth = getEffectiveHealth(player);

        // Any loss of health or absorption interrupts the preparation
        if (currentEffectiveHealth + DAMAGE_EPSILON < session.lastEffectiveHealth()) {
            cancelPreparation(player);

            player.displayClientMessage(
                    Component.literal("Shadow Exchange preparation was interrupted.")
                            .withStyle(ChatFormatting.RED),
                    true
            );

            return;
        }

        // Saving the current value lets healing raise the baseline, so a later drop from 20 to 19
        // cancels even if the session started at 15.
        ACTIVE_PREPARATIONS.put(
                player.getUUID(),
                new PreparationSession(
                        session.readyGameTime(),
                        currentEffectiveHealth
                )
        );
    }

    private static float getEffectiveHealth(ServerPlayer player) {
        return player.getHealth() + player.getAbsorptionAmount();
    }

    private record PreparationSession(
            long readyGameTime,
            float lastEffectiveHealth
    ) {
    }
}
