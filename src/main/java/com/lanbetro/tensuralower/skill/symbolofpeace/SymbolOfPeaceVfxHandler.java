/*
 * Server-side particle effects for a power-up skill and the attacks that use it. Each public
 * method takes its anchor from a player's or target's position, eye point, view vector or bounding
 * box, then broadcasts bursts through ServerLevel.sendParticles with a count, per-axis spread and
 * speed. Where an ultra flag is present, it raises counts, spreads and speeds and swaps some
 * particle types. The tick methods throttle themselves with tickCount modulo checks, so callers
 * can run them every tick. Three private helpers draw rings and columns by sampling circles with
 * cos and sin, and no state is kept between calls.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SymbolOfPeaceVfxHandler {
    /**
     * The private constructor keeps the class uninstantiable, since every member is static.
     */
    private SymbolOfPeaceVfxHandler() {
    }

    /**
     * Plays a one-shot burst at mid-body, then adds ground rings and a rising column. Ultra
     * roughly doubles the counts, for example 6 flashes instead of 3 and 260 totem particles
     * instead of 150.
     */
    public static void playTransformation(ServerPlayer player, boolean ultra) {
        ServerLevel level = player.serverLevel();
        // Lifts the anchor by half the bounding-box height, so a player 1.8 blocks tall gets an
        // origin 0.9 above the feet.
        Vec3 origin = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
        level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y, origin.z, ultra ? 6 : 3, 0.4D, 0.7D, 0.4D, 0.0D);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, player.getX(), player.getY() + 0.2D, player.getZ(), ultra ? 2 : 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, origin.x, origin.y, origin.z, ultra ? 260 : 150, ultra ? 1.8D : 1.25D, ultra ? 2.6D : 1.8D, ultra ? 1.8D : 1.25D, ultra ? 0.5D : 0.3D);
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.15D, player.getZ(), ultra ? 240 : 140, ultra ? 2.3D : 1.6D, 0.35D, ultra ? 2.3D : 1.6D, ultra ? 0.28D : 0.18D);
        level.sendParticles(ultra ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD, origin.x, origin.y, origin.z, ultra ? 180 : 90, ultra ? 1.5D : 0.9D, ultra ? 2.4D : 1.5D, ultra ? 1.5D : 0.9D, ultra ? 0.35D : 0.12D);
        // Both helpers get the feet position rather than origin, so the rings and the column start
        // at ground level.
        spawnPressureRings(level, player.position(), ultra);
        spawnVerticalColumn(level, player.position(), ultra);
    }

    /**
     * Light looping aura that emits on one tick in four and adds fireworks in ultra mode.
     */
    public static void tickHeroicAura(ServerPlayer player, boolean ultra) {
        // A tickCount of 8 emits and 9 returns, so calling this every tick costs a quarter of the
        // particles.
        if (player.tickCount % 4 != 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.55D, 0.0D);
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.1D, player.getZ(), ultra ? 20 : 10, ultra ? 0.95D : 0.65D, 0.12D, ultra ? 0.95D : 0.65D, ultra ? 0.09D : 0.045D);
        level.sendParticles(ultra ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD, center.x, center.y, center.z, ultra ? 14 : 7, ultra ? 0.85D : 0.55D, ultra ? 1.15D : 0.75D, ultra ? 0.85D : 0.55D, ultra ? 0.16D : 0.045D);
        // Because 12 is a multiple of 4, this branch runs on every third emitting tick, once per
        // 12 ticks.
        if (ultra && player.tickCount % 12 == 0) {
            level.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, 18, 0.9D, 1.25D, 0.9D, 0.12D);
        }
    }

    /**
     * Unlike tickHeroicAura, the totem burst has no throttle and fires on every call, and only the
     * end-rod burst is gated to once per 20 ticks.
     */
    public static void tickPresenceAura(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The anchor sits at 65% of the bounding-box height, around chest level.
        double y = player.getY() + player.getBbHeight() * 0.65D;
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), y, player.getZ(), 9, 1.15D, 0.75D, 1.15D, 0.02D);
        if (player.tickCount % 20 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), y, player.getZ(), 12, 1.5D, 1.0D, 1.5D, 0.025D);
        }
    }

    /**
     * Draws a straight trail from just in front of the player's eyes to the target's center, then
     * an impact burst there.
     */
    public static void playDelaware(ServerLevel level, ServerPlayer player, LivingEntity target) {
        // Starting 0.75 blocks along the view vector keeps the trail's first particles out of the
        // player's own face.
        Vec3 start = player.getEyePosition().add(player.getViewVector(1.0F).scale(0.75D));
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        Vec3 path = targetCenter.subtract(start);
        // The 0.1 floor keeps the division below from dividing by zero when the start and the
        // target center coincide.
        double length = Math.max(0.1D, path.length());
        Vec3 direction = path.scale(1.0D / length);
        // Samples the path every 0.45 blocks. A length of 2.0 gives points at about 0, 0.45, 0.9,
        // 1.35 and 1.8, and the final stretch shorter than one step gets no point.
        for (double distance = 0.0D; distance <= length; distance += 0.45D) {
            Vec3 point = start.add(direction.scale(distance));
            level.sendParticles(ParticleTypes.CLOUD, point.x, point.y, point.z, 5, 0.16D, 0.16D, 0.16D, 0.12D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 2, 0.1D, 0.1D, 0.1D, 0.08D);
        }
        level.sendParticles(ParticleTypes.FLASH, targetCenter.x, targetCenter.y, targetCenter.z, 3, 0.2D, 0.2D, 0.2D, 0.0D);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, targetCenter.x, targetCenter.y, targetCenter.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.CLOUD, targetCenter.x, targetCenter.y, targetCenter.z, 180, 1.6D, 1.2D, 1.6D, 0.32D);
        level.sendParticles(ParticleTypes.CRIT, targetCenter.x, targetCenter.y, targetCenter.z, 100, 1.1D, 1.1D, 1.1D, 0.42D);
    }

    /**
     * Sprays a widening cone along the look direction, 14 one-block steps long, and ends with a
     * large explosion at the tip.
     */
    public static void playTexas(ServerLevel level, ServerPlayer player) {
        Vec3 origin = player.getEyePosition().add(0.0D, -0.35D, 0.0D);
        Vec3 direction = player.getViewVector(1.0F).normalize();
        level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y, origin.z, 4, 0.25D, 0.25D, 0.25D, 0.0D);
        for (int step = 1; step <= 14; step++) {
            double distance = step;
            // The width grows linearly from 4/14 at step 1 to 4.0 at step 14, and step 7 gives
            // 2.0.
            double width = 4.0D * distance / 14.0D;
            Vec3 point = origin.add(direction.scale(distance));
            // The count and speed grow with the step, from 18 clouds at step 1 to 44 at step 14,
            // so the far end looks denser.
            level.sendParticles(ParticleTypes.CLOUD, point.x, point.y, point.z, 16 + step * 2, width, 0.45D + width * 0.2D, width, 0.16D + step * 0.008D);
            // Integer division with a floor of 2 gives 2 sweeps for steps 1 to 5 and 7 at step 14.
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, point.x, point.y, point.z, Math.max(2, step / 2), width * 0.75D, 0.35D, width * 0.75D, 0.0D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 8 + step, width * 0.8D, 0.55D, width * 0.8D, 0.18D);
            // Adds explosion bursts only at steps 3, 6, 9 and 12.
            if (step % 3 == 0) {
                level.sendParticles(ParticleTypes.EXPLOSION, point.x, point.y, point.z, 4, width * 0.45D, 0.35D, width * 0.45D, 0.05D);
            }
        }
        // The tip lies 14 blocks out, matching the last loop step.
        Vec3 tip = origin.add(direction.scale(14.0D));
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, tip.x, tip.y, tip.z, 2, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Launch burst at the feet plus four stacked rings expanding outward.
     */
    public static void playUnitedStatesLaunch(ServerPlayer player, boolean ultra) {
        ServerLevel level = player.serverLevel();
        Vec3 origin = player.position().add(0.0D, 0.2D, 0.0D);
        level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y + 1.0D, origin.z, ultra ? 8 : 5, 0.8D, 1.3D, 0.8D, 0.0D);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, origin.x, origin.y, origin.z, ultra ? 3 : 2, 0.5D, 0.15D, 0.5D, 0.0D);
        level.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y, origin.z, ultra ? 420 : 300, 4.5D, 0.55D, 4.5D, ultra ? 0.52D : 0.38D);
        level.sendParticles(ultra ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD, origin.x, origin.y + 1.0D, origin.z, ultra ? 280 : 180, 2.6D, 4.5D, 2.6D, ultra ? 0.42D : 0.28D);
        // The rings have radii 2, 4, 6 and 8, and each sits 0.12 higher than the previous one, up
        // to 0.48.
        for (int index = 1; index <= 4; index++) {
            spawnRing(level, origin.add(0.0D, index * 0.12D, 0.0D), 2.0D * index, ultra ? 64 : 48, ultra ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CLOUD, ultra ? 3 : 2, ultra ? 0.24D : 0.16D);
        }
    }

    /**
     * Per-tick effect while charging or dropping. The caller's tick drives a rotating orbit of
     * sparks, and dropping widens the vertical spread, raises the orbit and adds explosions.
     */
    public static void tickUnitedStatesCharge(ServerPlayer player, int tick, boolean ultra, boolean dropping) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.getBoundingBox().getCenter();
        double spread = dropping ? 4.5D : 2.0D;
        level.sendParticles(dropping ? ParticleTypes.CLOUD : ParticleTypes.END_ROD, center.x, center.y, center.z, dropping ? 72 : 34, dropping ? 0.75D : 0.5D, spread, dropping ? 0.75D : 0.5D, dropping ? 0.38D : 0.18D);
        level.sendParticles(ultra ? ParticleTypes.FIREWORK : ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, dropping ? 54 : 30, 0.7D, spread, 0.7D, ultra ? 0.34D : 0.24D);
        // Advances 0.9 radians per tick, and the four sparks sit a quarter turn apart, so the
        // group spins around the center.
        double angle = tick * 0.9D;
        for (int index = 0; index < 4; index++) {
            double particleAngle = angle + index * Math.PI * 0.5D;
            double radius = dropping ? 1.4D : 0.9D;
            // While dropping, the orbit is 1.4 wide and lifted 1.8 above the center. Otherwise it
            // is 0.9 wide at center height.
            Vec3 point = center.add(Math.cos(particleAngle) * radius, dropping ? 1.8D : 0.0D, Math.sin(particleAngle) * radius);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, ultra ? 12 : 7, 0.12D, dropping ? 1.4D : 0.45D, 0.12D, 0.18D);
        }
        // Explosions depend on the parity of the caller-supplied tick, not on tickCount, so they
        // appear every second call only if tick advances by one.
        if (dropping && tick % 2 == 0) {
            level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 1.0D, center.z, ultra ? 8 : 5, 0.8D, 1.8D, 0.8D, 0.08D);
        }
    }

    /**
     * Large ground impact built from four layers: central bursts, radial rays along the ground, a
     * widening column and three ground rings.
     */
    public static void playUnitedStatesSmash(ServerLevel level, ServerPlayer player, boolean ultra) {
        Vec3 origin = player.position().add(0.0D, 0.35D, 0.0D);
        level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y + 1.0D, origin.z, ultra ? 36 : 26, 2.0D, 3.0D, 2.0D, 0.0D);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, origin.x, origin.y, origin.z, ultra ? 16 : 11, 3.8D, 1.2D, 3.8D, 0.0D);
        level.sendParticles(ParticleTypes.EXPLOSION, origin.x, origin.y + 0.6D, origin.z, ultra ? 180 : 125, 6.5D, 2.8D, 6.5D, ultra ? 0.24D : 0.18D);
        level.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y, origin.z, ultra ? 2100 : 1550, 14.0D, 4.2D, 14.0D, ultra ? 1.05D : 0.82D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, origin.x, origin.y + 0.3D, origin.z, ultra ? 620 : 430, 11.0D, 3.4D, 11.0D, ultra ? 0.32D : 0.24D);
        level.sendParticles(ultra ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD, origin.x, origin.y + 1.0D, origin.z, ultra ? 1450 : 980, 11.5D, 10.0D, 11.5D, ultra ? 0.82D : 0.58D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, origin.x, origin.y + 0.8D, origin.z, ultra ? 1600 : 1050, 13.0D, 7.5D, 13.0D, ultra ? 0.92D : 0.68D);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, origin.x, origin.y + 1.2D, origin.z, ultra ? 900 : 650, 9.5D, 8.0D, 9.5D, ultra ? 0.62D : 0.44D);
        level.sendParticles(ParticleTypes.CRIT, origin.x, origin.y + 0.8D, origin.z, ultra ? 1200 : 820, 12.0D, 5.5D, 12.0D, ultra ? 0.9D : 0.65D);
        // Spreads the rays evenly over a full turn, 18 degrees apart with 20 rays or 22.5 with 16.
        int rayCount = ultra ? 20 : 16;
        for (int ray = 0; ray < rayCount; ray++) {
            double angle = Math.PI * 2.0D * ray / rayCount;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            // Each ray has 12 points from 2 to 24 blocks out. Points at multiples of 4 use
            // explosions and the rest use clouds. The height rises 0.015 per block, so the point
            // at 24 sits 0.48 above origin.
            for (int step = 2; step <= 24; step += 2) {
                Vec3 point = origin.add(direction.scale(step));
                level.sendParticles(step % 4 == 0 ? ParticleTypes.EXPLOSION : ParticleTypes.CLOUD, point.x, origin.y + 0.12D + step * 0.015D, point.z, ultra ? 15 : 10, 0.42D, 0.30D, 0.42D, ultra ? 0.34D : 0.24D);
                // Extra sparks or fireworks appear at 6, 12, 18 and 24 blocks along each ray.
                if (step % 6 == 0) {
                    level.sendParticles(ultra ? ParticleTypes.FIREWORK : ParticleTypes.ELECTRIC_SPARK, point.x, origin.y + 0.35D, point.z, ultra ? 13 : 8, 0.34D, 0.62D, 0.34D, ultra ? 0.30D : 0.20D);
                }
            }
        }
        // A column of 25 layers 0.92 apart reaches about 22 blocks up. Its horizontal spread
        // widens by 0.16 per layer, from 1.8 at the base to 5.64 at the top.
        for (int step = 0; step <= 24; step++) {
            double y = origin.y + step * 0.92D;
            level.sendParticles(ultra ? ParticleTypes.FIREWORK : ParticleTypes.TOTEM_OF_UNDYING, origin.x, y, origin.z, ultra ? 92 : 64, 1.8D + step * 0.16D, 0.32D, 1.8D + step * 0.16D, ultra ? 0.58D : 0.40D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, origin.x, y, origin.z, ultra ? 70 : 46, 1.4D + step * 0.13D, 0.28D, 1.4D + step * 0.13D, ultra ? 0.52D : 0.36D);
        }
        // Three ground rings with radii 4, 8 and 12. The middle ring uses sweep particles and the
        // other two use sparks.
        for (int ring = 1; ring <= 3; ring++) {
            double radius = ring * 4.0D;
            spawnRing(level, origin.add(0.0D, 0.22D + ring * 0.06D, 0.0D), radius, ultra ? 40 : 32, ring % 2 == 0 ? ParticleTypes.SWEEP_ATTACK : ParticleTypes.ELECTRIC_SPARK, ultra ? 9 : 6, ultra ? 0.40D : 0.28D);
        }
    }

    /**
     * Aftershock rings at a caller-given radius. The rings stack upward and shrink slightly, so a
     * radius of 10 gives rings of 10, 9.6 and 9.0, plus 16 sweep bursts on the full radius.
     */
    public static void playUnitedStatesAftershock(ServerLevel level, Vec3 origin, double radius, boolean ultra) {
        int points = ultra ? 64 : 52;
        spawnRing(level, origin.add(0.0D, 0.18D, 0.0D), radius, points, ParticleTypes.CLOUD, ultra ? 8 : 6, ultra ? 0.52D : 0.38D);
        spawnRing(level, origin.add(0.0D, 0.45D, 0.0D), radius * 0.96D, points, ParticleTypes.ELECTRIC_SPARK, ultra ? 7 : 5, ultra ? 0.44D : 0.32D);
        spawnRing(level, origin.add(0.0D, 0.8D, 0.0D), radius * 0.9D, ultra ? 40 : 32, ultra ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD, ultra ? 6 : 4, ultra ? 0.40D : 0.28D);
        for (int index = 0; index < 16; index++) {
            double angle = Math.PI * 2.0D * index / 16.0D;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, origin.x + Math.cos(angle) * radius, origin.y + 0.5D, origin.z + Math.sin(angle) * radius, ultra ? 6 : 4, 0.42D, 0.34D, 0.42D, 0.0D);
        }
    }

    /**
     * On-hit burst at the target's center with three concentric rings. Point counts grow with the
     * radius, keeping the spacing near 0.31, 0.43 and 0.48 blocks.
     */
    public static void playPlusUltraHitShockwave(ServerLevel level, LivingEntity target) {
        Vec3 center = target.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 5, 0.45D, 0.45D, 0.45D, 0.0D);
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 18, 0.9D, 0.7D, 0.9D, 0.1D);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 14, 0.95D, 0.7D, 0.95D, 0.0D);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 140, 1.35D, 1.15D, 1.35D, 0.48D);
        level.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, 18, 1.15D, 1.35D, 1.15D, 0.42D);
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y, center.z, 125, 1.55D, 0.85D, 1.55D, 0.32D);
        spawnRing(level, center, 1.0D, 20, ParticleTypes.ELECTRIC_SPARK, 7, 0.30D);
        spawnRing(level, center, 1.9D, 28, ParticleTypes.CLOUD, 7, 0.22D);
        spawnRing(level, center, 2.75D, 36, ParticleTypes.SWEEP_ATTACK, 5, 0.0D);
    }

    /**
     * Takeoff burst at the feet plus a trail along the launch velocity.
     */
    public static void playSuperLeap(ServerPlayer player, Vec3 velocity) {
        ServerLevel level = player.serverLevel();
        Vec3 origin = player.position().add(0.0D, 0.2D, 0.0D);
        Vec3 direction = velocity.normalize();
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, origin.x, origin.y, origin.z, 3, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y, origin.z, 360, 3.4D, 0.65D, 3.4D, 0.58D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, origin.x, origin.y + 0.8D, origin.z, 220, 1.8D, 2.4D, 1.8D, 0.52D);
        // The trail covers 0.5 to 9.0 blocks in half-block steps, which makes 18 trail points.
        for (double distance = 0.5D; distance <= 9.0D; distance += 0.5D) {
            Vec3 point = origin.add(direction.scale(distance));
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 14, 0.32D, 0.32D, 0.32D, 0.20D);
        }
    }

    /**
     * Per-tick bleed effect on any living entity, emitted once every 5 of its ticks. The spread
     * scales with the target's bounding box, so larger mobs get a wider cloud.
     */
    public static void tickSeverance(LivingEntity target) {
        // The pattern match also binds level, and on a client-side level the method returns
        // without emitting anything.
        if (target.tickCount % 5 != 0 || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = target.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, center.x, center.y, center.z, 4, target.getBbWidth() * 0.45D, target.getBbHeight() * 0.35D, target.getBbWidth() * 0.45D, 0.05D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 3, target.getBbWidth() * 0.5D, target.getBbHeight() * 0.45D, target.getBbWidth() * 0.5D, 0.08D);
    }

    /**
     * Concentric cloud rings spaced 0.7 apart (three rings, out to 2.1) or 0.85 apart in ultra
     * (five rings, out to 4.25). Each ring is raised 0.08 above the one inside it.
     */
    private static void spawnPressureRings(ServerLevel level, Vec3 center, boolean ultra) {
        int rings = ultra ? 5 : 3;
        int points = ultra ? 32 : 24;
        for (int ring = 1; ring <= rings; ring++) {
            double radius = ring * (ultra ? 0.85D : 0.7D);
            for (int index = 0; index < points; index++) {
                double angle = Math.PI * 2.0D * index / points;
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                level.sendParticles(ParticleTypes.CLOUD, x, center.y + 0.12D + ring * 0.08D, z, 2, 0.05D, 0.06D, 0.05D, ultra ? 0.16D : 0.09D);
            }
        }
    }

    private static void spawnVerticalColumn(ServerLevel level, Vec3 center, boolean ultra) {
        int layers = ultra ? 9 : 6;
        // The loop bound is inclusive, so there are 7 or 10 layers, and the top one sits 3.9 or
        // 5.85 above the center.
        for (int layer = 0; layer <= layers; layer++) {
            double y = center.y + layer * 0.65D;
            level.sendParticles(ultra ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD, center.x, y, center.z, ultra ? 24 : 12, ultra ? 0.85D : 0.55D, 0.22D, ultra ? 0.85D : 0.55D, ultra ? 0.18D : 0.08D);
        }
    }

    /**
     * Places points evenly spaced around a horizontal circle at center.y, and each point emits a
     * small burst with fixed jitter. With zero points the loop never runs, so no division takes
     * place.
     */
    private static void spawnRing(ServerLevel level, Vec3 center, double radius, int points, ParticleOptions particle, int count, double speed) {
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0D * index / points;
            level.sendParticles(particle, center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius, count, 0.14D, 0.18D, 0.14D, speed);
        }
    }
}
