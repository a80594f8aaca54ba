/*
 * Runs a forced race evolution for a server-side player. If the player has tracked an evolution
 * that is valid for their current race, it evolves them at once. If they have not, but next
 * evolutions exist, it stores a pending entry with an expiry time and sends a selection payload.
 * finishPendingEvolution completes that entry later, once a valid choice has been tracked. The
 * static PENDING_EVOLUTIONS map links the prompt to its completion. Entries are dropped on expiry,
 * on a race change, on success, or through clearPendingEvolution.
 */
package com.lanbetro.tensuralower.race;

import com.lanbetro.tensuralower.network.OpenEvolutionSelectionPayload;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ForcedEvolutionHelper {
    /**
     * 20 ticks per second times 60 seconds times 5 gives 6000 ticks, so a pending choice lasts
     * five minutes of game time.
     */
    private static final long SELECTION_TIMEOUT_TICKS = 20L * 60L * 5L;
    /**
     * Keyed by player UUID, so each player has at most one pending entry, and a new prompt
     * overwrites the old one.
     */
    private static final Map<UUID, PendingEvolution> PENDING_EVOLUTIONS = new HashMap<>();

    private ForcedEvolutionHelper() {
    }

    public static Boolean tryForcedEvolution(LivingEntity entity, boolean triggerRewards) {
        return chooseTrackedEvolution(entity, null, triggerRewards);
    }

    /**
     * A false result means the player was prompted, and the fallback is not applied. The fallback
     * runs here only when the shared logic returns null, for example when the entity is not a
     * server player or has no race.
     */
    public static boolean evolveAfterNaming(LivingEntity entity, ManasRace fallbackEvolution, boolean triggerRewards) {
        Boolean tracked = chooseTrackedEvolution(entity, fallbackEvolution, triggerRewards);
        return tracked != null
                ? tracked
                : RaceHelper.evolveRace(entity, fallbackEvolution, triggerRewards);
    }

    // Returns null when the evolution was not handled here, false when the player was prompted to choose.
    private static Boolean chooseTrackedEvolution(LivingEntity entity, ManasRace fallbackEvolution, boolean triggerRewards) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return null;
        }
        ManasRaceInstance currentRace = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
        if (currentRace == null) {
            return null;
        }
        List<ManasRace> nextEvolutions = currentRace.getNextEvolutions(entity);
        ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(entity);
        ManasRace tracked = playerData.getTrackedEvolution();
        // A tracked evolution that is no longer among the current race's next evolutions is
        // ignored, and the player is prompted again instead.
        if (tracked != null && nextEvolutions.contains(tracked)) {
            return RaceHelper.evolveRace(entity, tracked, triggerRewards);
        }
        if (!nextEvolutions.isEmpty()) {
            promptForEvolution(player, currentRace.getRace(), triggerRewards);
            return false;
        }
        // Reached only when the race has no next evolutions. With a null fallback, the caller
        // receives null.
        return fallbackEvolution != null ? RaceHelper.evolveRace(entity, fallbackEvolution, triggerRewards) : null;
    }

    public static void finishPendingEvolution(ServerPlayer player) {
        PendingEvolution pending = PENDING_EVOLUTIONS.get(player.getUUID());
        if (pending == null) {
            return;
        }
        // The comparison is strict, so at exactly expiresAtGameTime the entry is still valid. For
        // example, a prompt at tick 1000 expires at 7000 and is discarded from tick 7001 on.
        if (player.serverLevel().getGameTime() > pending.expiresAtGameTime()) {
            clearPendingEvolution(player);
            return;
        }
        ManasRaceInstance currentRace = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        // If the race changed after the prompt, the stored choice context is stale, so the entry
        // is discarded without evolving.
        if (currentRace == null || !currentRace.getRace().equals(pending.originalRace())) {
            clearPendingEvolution(player);
            return;
        }
        ManasRace tracked = TensuraStorages.getPlayerDataFrom(player).getTrackedEvolution();
        // With no valid tracked choice yet, the entry is kept, so a later call can still complete
        // it before expiry.
        if (tracked != null && currentRace.getNextEvolutions(player).contains(tracked)) {
            // The entry is removed before evolveRace runs, so a repeated call finds nothing
            // pending and cannot evolve twice.
            clearPendingEvolution(player);
            RaceHelper.evolveRace(player, tracked, pending.triggerRewards());
        }
    }

    public static void clearPendingEvolution(ServerPlayer player) {
        PENDING_EVOLUTIONS.remove(player.getUUID());
    }

    private static void promptForEvolution(ServerPlayer player, ManasRace originalRace, boolean triggerRewards) {
        // The expiry is the current game time plus the timeout, for example 1000 + 6000 = 7000.
        PENDING_EVOLUTIONS.put(player.getUUID(), new PendingEvolution(
                originalRace,
                triggerRewards,
                player.serverLevel().getGameTime() + SELECTION_TIMEOUT_TICKS
        ));
        player.sendSystemMessage(Component.translatable("tensura_lower.evolution.select_prompt")
                .withStyle(ChatFormatting.GOLD));
        // The payload goes only to this player; the chat message above is also shown only to them.
        PacketDistributor.sendToPlayer(player, new OpenEvolutionSelectionPayload(true));
    }

    private record PendingEvolution(ManasRace originalRace, boolean triggerRewards, long expiresAtGameTime) {
    }
}
