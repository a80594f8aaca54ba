/*
 * Tracks which entities threaten each player who holds the Black Swordsman skill and keeps that
 * player's client told of them. Damage events record player attackers, each with an expiry game
 * time. On every fifth tick of an owner, syncing gathers into one sorted, capped id set the mobs
 * in range whose target is the owner and the unexpired player attackers in range. The list is sent
 * only when it differs from the last one sent, which LAST_SYNCED keeps per owner. Losing the
 * skill, changing dimension or logging out clears both maps, and in the first two cases an empty
 * list is sent if the client held a non-empty one.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tensura_lower")
public final class BlackSwordsmanThreatHandler {
    /**
     * Syncing runs only when the player's tickCount is a multiple of this, so at 20 ticks per
     * second each owner's list refreshes four times a second.
     */
    private static final int SYNC_INTERVAL_TICKS = 5;
    /**
     * Upper bound on ids gathered per sync, across mobs and player attackers together.
     */
    private static final int MAX_THREATS = 256;

    /**
     * Owner UUID to attacker UUID to the game time at which that attacker stops counting; expired
     * entries are pruned only during a sync.
     */
    private static final Map<UUID, Map<UUID, Long>> PLAYER_THREATS = new HashMap<>();
    /**
     * Last id list sent to each owner; an absent entry means nothing has been sent since the last
     * clear.
     */
    private static final Map<UUID, List<Integer>> LAST_SYNCED = new HashMap<>();

    private BlackSwordsmanThreatHandler() {
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer victim) || !hasBlackSwordsman(victim)) {
            return;
        }

        ServerPlayer attacker = resolveAttackingPlayer(event.getSource());
        if (attacker == null || attacker == victim) {
            return;
        }

        // A repeat hit overwrites the expiry, extending the window: hit at game time 1000 with a
        // configured 200 ticks gives 1200, and the attacker is listed until game time reaches
        // 1200.
        PLAYER_THREATS.computeIfAbsent(victim.getUUID(), ignored -> new HashMap<>())
                .put(attacker.getUUID(), victim.level().getGameTime()
                        + UniqueSkillBalanceConfig.BLACK_SWORDSMAN_PLAYER_THREAT_TICKS.get());
    }

    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer owner)) {
            return;
        }
        // Because tickCount belongs to each player, different owners sync on different ticks.
        if (owner.tickCount % SYNC_INTERVAL_TICKS != 0) {
            return;
        }

        // Skill loss is only noticed on a sync tick, so clearing can trail it by up to four ticks.
        if (!hasBlackSwordsman(owner)) {
            clearOwner(owner, true);
            return;
        }

        syncThreats(owner);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer owner) {
            // No packet is sent because the player is leaving.
            clearOwner(owner, false);
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer owner) {
            // Ids gathered in the old level no longer apply, so the client is emptied and the next
            // sync tick rebuilds from the new level.
            clearOwner(owner, true);
        }
    }

    private static void syncThreats(ServerPlayer owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            clearOwner(owner, true);
            return;
        }

        // The sorted, de-duplicated set makes the same threats always produce an equal list, which
        // lets sendIfChanged skip resends with a plain equals.
        TreeSet<Integer> threats = new TreeSet<>();
        double radius = UniqueSkillBalanceConfig.BLACK_SWORDSMAN_TRACKING_RADIUS.get();
        // Mobs are found inside this box, a cube reaching the radius past the owner's bounding
        // box, while player attackers get a spherical distance check.
        AABB range = owner.getBoundingBox().inflate(radius);

        List<Mob> attackingMobs = level.getEntitiesOfClass(
                Mob.class,
                range,
                entity -> entity.isAlive()
                        && !entity.isSpectator()
                        && entity.getTarget() == owner
        );
        for (Mob mob : attackingMobs) {
            // Mobs past the cap are dropped, and the order returned by the entity lookup decides
            // which.
            if (threats.size() >= MAX_THREATS) {
                break;
            }
            threats.add(mob.getId());
        }

        addRecentPlayerAttackers(owner, threats);
        sendIfChanged(owner, new ArrayList<>(threats));
    }

    private static void addRecentPlayerAttackers(ServerPlayer owner, TreeSet<Integer> threats) {
        Map<UUID, Long> entries = PLAYER_THREATS.get(owner.getUUID());
        if (entries == null || entries.isEmpty()) {
            return;
        }

        long gameTime = owner.level().getGameTime();
        Iterator<Map.Entry<UUID, Long>> iterator = entries.entrySet().iterator();
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return;
        }

        double radiusSqr = UniqueSkillBalanceConfig.BLACK_SWORDSMAN_TRACKING_RADIUS.get()
                * UniqueSkillBalanceConfig.BLACK_SWORDSMAN_TRACKING_RADIUS.get();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // Expired entries are removed even when the attacker is offline or far away.
            if (entry.getValue() <= gameTime) {
                iterator.remove();
                continue;
            }

            ServerPlayer attacker = server.getPlayerList().getPlayer(entry.getKey());
            // Offline, dead or other-dimension attackers are skipped but kept until they expire.
            if (attacker == null || !attacker.isAlive() || attacker.level() != owner.level()) {
                continue;
            }
            // Squared distances avoid a square root: a radius of 16 compares against 256.
            if (attacker.distanceToSqr(owner) > radiusSqr) {
                continue;
            }
            if (threats.size() < MAX_THREATS) {
                threats.add(attacker.getId());
            }
        }

        // Drops the owner's empty inner map so PLAYER_THREATS does not keep it.
        if (entries.isEmpty()) {
            PLAYER_THREATS.remove(owner.getUUID());
        }
    }

    private static void sendIfChanged(ServerPlayer owner, List<Integer> ids) {
        List<Integer> copy = List.copyOf(ids);
        List<Integer> previous = LAST_SYNCED.get(owner.getUUID());
        // With no previous list, equals against null is false, so the first sync always sends,
        // even an empty list.
        if (copy.equals(previous)) {
            return;
        }

        LAST_SYNCED.put(owner.getUUID(), copy);
        PacketDistributor.sendToPlayer(owner, new com.lanbetro.tensuralower.network.BlackSwordsmanThreatPayload(copy));
    }

    private static void clearOwner(ServerPlayer owner, boolean notifyClient) {
        PLAYER_THREATS.remove(owner.getUUID());
        List<Integer> previous = LAST_SYNCED.remove(owner.getUUID());
        // An empty list is sent only if the client last received something non-empty.
        if (notifyClient && previous != null && !previous.isEmpty()) {
            PacketDistributor.sendToPlayer(owner,
                    new com.lanbetro.tensuralower.network.BlackSwordsmanThreatPayload(List.of()));
        }
    }

    /**
     * The causing entity is checked first, then the direct entity, then the owner of a projectile;
     * a non-player attacker gives null.
     */
    private static ServerPlayer resolveAttackingPlayer(DamageSource source) {
        if (source == null) {
            return null;
        }

        Entity causing = source.getEntity();
        if (causing instanceof ServerPlayer player) {
            return player;
        }

        Entity direct = source.getDirectEntity();
        if (direct instanceof ServerPlayer player) {
            return player;
        }

        if (direct instanceof Projectile projectile
                && projectile.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    private static boolean hasBlackSwordsman(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.BLACK_SWORDSMAN.get()).isPresent();
    }
}
