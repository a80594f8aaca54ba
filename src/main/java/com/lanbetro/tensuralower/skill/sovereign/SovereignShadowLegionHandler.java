/*
 * When a server player who has the Sovereign skill kills a mob that was hostile to them, a
 * lingering shadow may be left behind. The mob must not be a player or a shadow, and the killer's
 * stable EP must be at least twice the victim's. A random roll then succeeds at 1 in 20, or 1 in
 * 15 once the skill is mastered. The record keeps the victim's type, display name, EP, captured
 * entity data, position and the killer's dimension, and is stored in a static in-memory map keyed
 * by the killer's UUID. Each player tick drops that player's expired records and, on even game
 * ticks, redraws smoke for records in the player's current dimension; other code reads records
 * through getLingeringShadows or findNearestLingeringShadow and removes a used one with
 * removeLingeringShadow.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowLegionHandler {
    /**
     * 400 ticks, which is 20 seconds at the standard 20 ticks per second.
     */
    public static final int LINGERING_SHADOW_LIFETIME_TICKS = 20 * 20;

    /**
     * A roll succeeds when nextInt(denominator) returns 0: 1 in 20 normally, 1 in 15 when
     * mastered.
     */
    private static final int NORMAL_LINGER_DENOMINATOR = 20;
    private static final int MASTERED_LINGER_DENOMINATOR = 15;
    /**
     * The sovereign's EP must be at least this many times the victim's EP.
     */
    private static final double REQUIRED_EP_MULTIPLE = 2.0;
    private static final int PARTICLE_INTERVAL_TICKS = 2;

    /**
     * One list per sovereign UUID; a list is removed from the map once it becomes empty, so a
     * present key always has at least one record.
     */
    private static final Map<UUID, List<LingeringShadowData>> ACTIVE_LINGERING_SHADOWS =
            new HashMap<>();

    private SovereignShadowLegionHandler() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();

        // Runs only on the logical server, where the skill data and the map are kept.
        if (victim.level().isClientSide()) {
            return;
        }

        if (victim instanceof Player) {
            return;
        }

        // Shadows never produce new lingering shadows.
        if (SovereignShadowEntityHelper.isShadow(victim)) {
            return;
        }

        // getEntity is the responsible entity rather than the direct one, so a kill by the
        // player's projectile also counts.
        Entity attacker = event.getSource().getEntity();

        if (!(attacker instanceof ServerPlayer sovereign)) {
            return;
        }

        Optional<ManasSkillInstance> optionalSovereign =
                SkillAPI.getSkillsFrom(sovereign)
                        .getSkill(ModSkills.SOVEREIGN.get());

        if (optionalSovereign.isEmpty()) {
            return;
        }

        ManasSkillInstance sovereignInstance = optionalSovereign.get();

        if (!hadHostileIntent(victim, sovereign)) {
            return;
        }

        double sovereignEp = SovereignEpHelper.getStableEp(sovereign);
        double targetEp = SovereignEpHelper.getStableEp(victim);

        // Example: sovereign EP 150 against target EP 80 needs 160 and fails; against target EP 75
        // it needs exactly 150 and passes, because only strictly lower EP is rejected.
        if (sovereignEp < targetEp * REQUIRED_EP_MULTIPLE) {
            return;
        }

        boolean mastered = sovereignInstance.isMastered(sovereign);
        int denominator = mastered
                ? MASTERED_LINGER_DENOMINATOR
                : NORMAL_LINGER_DENOMINATOR;

        // nextInt(n) returns 0 to n−1, so only one value in n passes: 5% normally, about 6.7% when
        // mastered.
        if (sovereign.getRandom().nextInt(denominator) != 0) {
            return;
        }

        createLingeringShadow(sovereign, victim, targetEp);
    }

    /**
     * Every Enemy counts as hostile whatever it was targeting; any other Mob counts only if it was
     * targeting this sovereign when it died; living entities that are not mobs never count.
     */
    private static boolean hadHostileIntent(LivingEntity victim, ServerPlayer sovereign) {
        if (victim instanceof Enemy) {
            return true;
        }

        if (victim instanceof Mob mob) {
            return mob.getTarget() == sovereign;
        }

        return false;
    }

    private static void createLingeringShadow(
            ServerPlayer sovereign,
            LivingEntity victim,
            double targetEp
    ) {
        // Game time and dimension come from the sovereign's level, while the position below comes
        // from the victim.
        ServerLevel level = sovereign.serverLevel();

        long creationTime = level.getGameTime();
        long expirationTime = creationTime + LINGERING_SHADOW_LIFETIME_TICKS;

        ResourceLocation entityTypeId =
                BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());

        CompoundTag entityData = SovereignEntityDataHelper.captureEntityData(victim);

        // The shadow's height is raised by 0.05 above the victim's feet, and the ground ring is
        // drawn another 0.03 higher.
        LingeringShadowData shadow = new LingeringShadowData(
                sovereign.getUUID(),
                entityTypeId,
                victim.getDisplayName().getString(),
                targetEp,
                entityData,
                victim.getX(),
                victim.getY() + 0.05,
                victim.getZ(),
                level.dimension(),
                creationTime,
                expirationTime
        );

        ACTIVE_LINGERING_SHADOWS
                .computeIfAbsent(sovereign.getUUID(), ignored -> new ArrayList<>())
                .add(shadow);

        // The first draw uses the larger burst counts so the shadow appears clearly on the tick it
        // is created.
        renderLingeringShadow(level, shadow, true);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sovereign)) {
            return;
        }

        List<LingeringShadowData> shadows =
                ACTIVE_LINGERING_SHADOWS.get(sovereign.getUUID());

        if (shadows == null || shadows.isEmpty()) {
            return;
        }

        ServerLevel currentLevel = sovereign.serverLevel();
        long currentGameTime = currentLevel.getGameTime();

        // An explicit iterator lets expired records be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<LingeringShadowData> iterator = shadows.iterator();

        while (iterator.hasNext()) {
            LingeringShadowData shadow = iterator.next();

            // Expiry is checked before the dimension, so records in another dimension still expire
            // on time.
            if (shadow.isExpired(currentGameTime)) {
                iterator.remove();
                continue;
            }

            if (!shadow.getDimension().equals(currentLevel.dimension())) {
                continue;
            }

            // Uses the shared game time, so all of this player's shadows redraw together on even
            // ticks.
            if ((currentGameTime % PARTICLE_INTERVAL_TICKS) != 0L) {
                continue;
            }

            renderLingeringShadow(currentLevel, shadow, false);
        }

        // Drops the emptied list so the map does not keep keys for sovereigns with no shadows.
        if (shadows.isEmpty()) {
            ACTIVE_LINGERING_SHADOWS.remove(sovereign.getUUID());
        }
    }

    /**
     * Draws a ground ring of smoke, a large-smoke cloud around the body and a thinner smoke column
     * above it; a burst uses 10 and 8 particles for the two clouds, and a normal redraw uses 3 and
     * 2.
     */
    private static void renderLingeringShadow(
            ServerLevel level,
            LingeringShadowData shadow,
            boolean initialBurst
    ) {
        double x = shadow.getX();
        double y = shadow.getY();
        double z = shadow.getZ();

        double radius = 0.85;
        int points = 16;

        // Ring of smoke on the ground around the shadow
        for (int i = 0; i < points; i++) {
            // 16 points spaced 2π/16 apart, which is 22.5°, on a circle of radius 0.85 around the
            // shadow.
            double angle = (Math.PI * 2.0 * i) / points;

            double particleX = x + Math.cos(angle) * radius;
            double particleZ = z + Math.sin(angle) * radius;

            // A count of 1 with zero spread and zero speed puts each particle exactly on its ring
            // point.
            level.sendParticles(
                    ParticleTypes.SMOKE,
                    particleX,
                    y + 0.03,
                    particleZ,
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
        }

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                x,
                y + 0.45,
                z,
                initialBurst ? 10 : 3,
                0.32,
                0.45,
                0.32,
                0.008
        );

        level.sendParticles(
                ParticleTypes.SMOKE,
                x,
                y + 1.00,
                z,
                initialBurst ? 8 : 2,
                0.22,
                0.50,
                0.22,
                0.004
        );
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the live list; a sovereign with no
     * records gets an empty list.
     */
    public static List<LingeringShadowData> getLingeringShadows(ServerPlayer sovereign) {
        List<LingeringShadowData> shadows =
                ACTIVE_LINGERING_SHADOWS.get(sovereign.getUUID());

        if (shadows == null) {
            return List.of();
        }

        return List.copyOf(shadows);
    }

    /**
     * Returns the closest record in the sovereign's current dimension that lies within
     * maximumDistance, or null if there is none. Distances are compared squared to avoid square
     * roots.
     */
    public static LingeringShadowData findNearestLingeringShadow(
            ServerPlayer sovereign,
            double maximumDistance
    ) {
        List<LingeringShadowData> shadows =
                ACTIVE_LINGERING_SHADOWS.get(sovereign.getUUID());

        if (shadows == null || shadows.isEmpty()) {
            return null;
        }

        double maximumDistanceSqr = maximumDistance * maximumDistance;
        LingeringShadowData nearest = null;
        // Starting the best distance at the limit means only records within range can be chosen.
        double nearestDistanceSqr = maximumDistanceSqr;

        for (LingeringShadowData shadow : shadows) {
            if (!shadow.getDimension().equals(sovereign.level().dimension())) {
                continue;
            }

            double distanceSqr = shadow.distanceToSqr(
                    sovereign.getX(),
                    sovereign.getY(),
                    sovereign.getZ()
            );

            // With <=, a record exactly at the limit is accepted, and on a tie the later record in
            // the list wins.
            if (distanceSqr <= nearestDistanceSqr) {
                nearest = shadow;
                nearestDistanceSqr = distanceSqr;
            }
        }

        return nearest;
    }

    /**
     * Removes the record with List.remove, which matches by equals, and drops the list once it is
     * empty.
     */
    public static void removeLingeringShadow(
            ServerPlayer sovereign,
            LingeringShadowData shadow
    ) {
        List<LingeringShadowData> shadows =
                ACTIVE_LINGERING_SHADOWS.get(sovereign.getUUID());

        if (shadows == null) {
            return;
        }

        shadows.remove(shadow);

        if (shadows.isEmpty()) {
            ACTIVE_LINGERING_SHADOWS.remove(sovereign.getUUID());
        }
    }
}
