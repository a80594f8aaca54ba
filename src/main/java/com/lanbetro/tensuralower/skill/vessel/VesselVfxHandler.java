/*
 * Server-side particle and sound effects for a set of punch abilities: activation and deactivation
 * bursts, a periodic aura around both hands, three impact effects, and a periodic effect on an
 * affected living entity. Each public method either checks for or receives a ServerLevel, computes
 * anchor points from the player and target, and passes them to private builders for rings, trails,
 * a spiral, a fist outline and branching lightning. Those builders share a few vector helpers that
 * turn a direction into a right/up frame, with fixed fallbacks for near-zero vectors. No state is
 * kept between calls, and the tick methods take their timing from the entity's own tickCount.
 */
package com.lanbetro.tensuralower.skill.vessel;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holder of static effect routines; every method only emits particles and sounds and returns
 * nothing.
 */
public final class VesselVfxHandler {
    /**
     * Aura timing in ticks: the hand aura fires when tickCount is a multiple of 4, and its extra
     * sparks fire when it is a multiple of 12.
     */
    private static final int AURA_INTERVAL_TICKS = 4;
    /**
     * Dust colour is an RGB triple in 0..1 followed by a size scale; this one is almost pure red
     * at 1.35 and is used only by the black-flash effect and its lightning helpers.
     */
    private static final ParticleOptions BLACK_FLASH_RED_LIGHTNING =
            new DustParticleOptions(new Vector3f(0.95F, 0.015F, 0.025F), 1.35F);
    /**
     * Near-black dust at scale 1.85, drawn larger than the red dust; both options are built once
     * and reused for every spawn.
     */
    private static final ParticleOptions BLACK_FLASH_BLACK_LIGHTNING =
            new DustParticleOptions(new Vector3f(0.01F, 0.0F, 0.015F), 1.85F);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private VesselVfxHandler() {
    }

    /**
     * Activation burst around the player: a low crimson spore ring 0.12 above the feet, a wider
     * spark ring 0.45 higher, smoke, and a single flash near chest height.
     */
    public static void divergentFistActivated(ServerPlayer player) {
        // On a client-side level the pattern match fails and nothing is spawned; every public
        // method that takes its level from an entity uses the same guard.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 center = player.position().add(0.0D, 0.12D, 0.0D);
        spawnHorizontalRing(level, ParticleTypes.CRIMSON_SPORE, center, 0.75D, 18);
        spawnHorizontalRing(level, ParticleTypes.ELECTRIC_SPARK, center.add(0.0D, 0.45D, 0.0D), 1.05D, 22);
        // The arguments after the position are count, per-axis spread and speed; here 12 puffs are
        // spread 0.35/0.55/0.35 around 55% of the bounding-box height.
        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.55D,
                player.getZ(),
                12,
                0.35D,
                0.55D,
                0.35D,
                0.025D
        );
        level.sendParticles(
                ParticleTypes.FLASH,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.62D,
                player.getZ(),
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );
    }

    /**
     * Fade-out burst of smoke and souls from one point at 58% of the player's height, with no ring
     * and no flash.
     */
    public static void divergentFistDeactivated(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        level.sendParticles(
                ParticleTypes.SMOKE,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.58D,
                player.getZ(),
                16,
                0.35D,
                0.55D,
                0.35D,
                0.025D
        );
        level.sendParticles(
                ParticleTypes.SOUL,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.58D,
                player.getZ(),
                6,
                0.25D,
                0.45D,
                0.25D,
                0.015D
        );
    }

    /**
     * Called every tick but returns early except on every fourth tick. It then places one small
     * aura at each hand, using the horizontal look direction, so the pair turns with the player's
     * yaw but ignores pitch.
     */
    public static void tickDivergentFistAura(ServerPlayer player) {
        // Only ticks 0, 4, 8 and so on get past this check.
        if (player.tickCount % AURA_INTERVAL_TICKS != 0 || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 forward = horizontalForward(player);
        // Gives the same horizontal perpendicular as perpendicularRight, (-z, 0, x); for forward
        // (0,0,1) this is (-1,0,0).
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        // The arm centre sits at 62% of the player's height and 0.18 ahead; the two hands are 0.34
        // to either side of it.
        Vec3 armCenter = player.position()
                .add(0.0D, player.getBbHeight() * 0.62D, 0.0D)
                .add(forward.scale(0.18D));
        spawnHandAura(level, armCenter.add(right.scale(0.34D)));
        spawnHandAura(level, armCenter.add(right.scale(-0.34D)));

        // Every third aura tick (multiples of 12) adds two sparks spread around both hands from
        // the shared arm centre.
        if (player.tickCount % (AURA_INTERVAL_TICKS * 3) == 0) {
            level.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    armCenter.x,
                    armCenter.y,
                    armCenter.z,
                    2,
                    0.38D,
                    0.28D,
                    0.38D,
                    0.015D
            );
        }
    }

    /**
     * Impact effect drawn from punchOrigin to the target's body: a tapering spiral along the path,
     * a fist outline just short of the target, two rings facing the punch, a burst and two sounds.
     */
    public static void divergentImpact(ServerPlayer player, LivingEntity target) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 impact = impactCenter(target);
        Vec3 start = punchOrigin(player);
        // If origin and impact coincide, the look vector is used, and +z if that is also
        // degenerate, so the helpers below always receive a unit vector.
        Vec3 attackDirection = normalizedDirection(start, impact, player.getLookAngle());
        spawnDivergentSpiralTrail(level, start, impact, attackDirection);
        // The fist is drawn 0.16 back along the attack direction, on the attacker's side of the
        // impact point.
        spawnDivergentFistShape(level, impact.subtract(attackDirection.scale(0.16D)), attackDirection);

        // The rings are pushed 0.04 and 0.08 past the impact along the direction, so they lie in
        // separate parallel planes perpendicular to the punch.
        spawnFacingRing(level, ParticleTypes.SOUL_FIRE_FLAME, impact.add(attackDirection.scale(0.04D)),
                attackDirection, 0.72D, 24);
        spawnFacingRing(level, ParticleTypes.ELECTRIC_SPARK, impact.add(attackDirection.scale(0.08D)),
                attackDirection, 0.46D, 18);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, impact.x, impact.y, impact.z,
                16, 0.32D, 0.40D, 0.32D, 0.14D);
        level.sendParticles(ParticleTypes.SOUL, impact.x, impact.y, impact.z,
                14, 0.34D, 0.42D, 0.34D, 0.07D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, impact.x, impact.y, impact.z,
                18, 0.40D, 0.46D, 0.40D, 0.12D);
        level.sendParticles(ParticleTypes.SMOKE, impact.x, impact.y, impact.z,
                8, 0.26D, 0.32D, 0.26D, 0.035D);
        level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);

        // Passing null as the player sends each sound to all nearby players, including the
        // attacker; pitches below 1 lower both sounds.
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.30F, 0.56F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.90F, 0.62F);
    }

    /**
     * Heavier impact effect in red and black dust: two straight trails, nine-bolt branching
     * lightning, layered rings in three orientations, a dense burst and three sounds.
     */
    public static void blackFlash(ServerPlayer player, LivingEntity target) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 impact = impactCenter(target);
        // The direction comes from punchOrigin, although the trails below start at a different
        // point under the eyes; it only orients the lightning and the facing rings.
        Vec3 attackDirection = normalizedDirection(punchOrigin(player), impact, player.getLookAngle());
        // The black trail uses 14 points and the red one 18, so most of their particles fall at
        // different spots on the same line; both end exactly at the impact.
        spawnAttackTrail(level, player, impact, BLACK_FLASH_BLACK_LIGHTNING, 14);
        spawnAttackTrail(level, player, impact, BLACK_FLASH_RED_LIGHTNING, 18);
        spawnBlackFlashLightning(level, impact, attackDirection);

        // Three rings face the punch, shrinking from radius 1.30 to 0.68 while stepping 0.035,
        // 0.065 and 0.09 forward.
        spawnFacingRing(level, BLACK_FLASH_BLACK_LIGHTNING, impact.add(attackDirection.scale(0.035D)),
                attackDirection, 1.30D, 34);
        spawnFacingRing(level, BLACK_FLASH_RED_LIGHTNING, impact.add(attackDirection.scale(0.065D)),
                attackDirection, 0.96D, 30);
        spawnFacingRing(level, ParticleTypes.ELECTRIC_SPARK, impact.add(attackDirection.scale(0.090D)),
                attackDirection, 0.68D, 24);
        // Horizontal rings lie flat in world X/Z, and the vertical rings lie in the world X/Y
        // plane whatever the attack direction.
        spawnHorizontalRing(level, BLACK_FLASH_RED_LIGHTNING, impact, 1.08D, 30);
        spawnHorizontalRing(level, BLACK_FLASH_BLACK_LIGHTNING, impact, 1.42D, 34);
        spawnHorizontalRing(level, ParticleTypes.LARGE_SMOKE, impact, 1.65D, 36);
        spawnVerticalRing(level, BLACK_FLASH_RED_LIGHTNING, impact, 1.00D, 28);
        spawnVerticalRing(level, BLACK_FLASH_BLACK_LIGHTNING, impact, 1.28D, 32);

        level.sendParticles(BLACK_FLASH_BLACK_LIGHTNING, impact.x, impact.y, impact.z,
                34, 0.72D, 0.82D, 0.72D, 0.045D);
        level.sendParticles(BLACK_FLASH_RED_LIGHTNING, impact.x, impact.y, impact.z,
                48, 0.70D, 0.80D, 0.70D, 0.070D);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, impact.x, impact.y, impact.z,
                38, 0.55D, 0.65D, 0.55D, 0.20D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, impact.x, impact.y, impact.z,
                34, 0.68D, 0.78D, 0.68D, 0.18D);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, impact.x, impact.y, impact.z,
                48, 0.65D, 0.75D, 0.65D, 0.12D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, impact.x, impact.y, impact.z,
                28, 0.62D, 0.72D, 0.62D, 0.10D);
        // Three flashes with a small 0.15 spread, unlike the single centred flash in the other
        // effects.
        level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z,
                3, 0.15D, 0.15D, 0.15D, 0.0D);

        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.75F, 0.58F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.45F, 0.45F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.15F, 1.35F);
    }

    /**
     * Unlike the other impact methods, this one receives its level from the caller and has no
     * client-side check, so it depends on the caller to pass a ServerLevel.
     */
    public static void soulPunch(ServerLevel level, ServerPlayer player, LivingEntity target) {
        Vec3 impact = impactCenter(target);
        spawnAttackTrail(level, player, impact, ParticleTypes.SOUL, 11);
        spawnHorizontalRing(level, ParticleTypes.CRIMSON_SPORE, impact, 0.90D, 22);
        spawnVerticalRing(level, ParticleTypes.SOUL, impact, 0.75D, 20);

        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, impact.x, impact.y, impact.z,
                22, 0.42D, 0.50D, 0.42D, 0.15D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, impact.x, impact.y, impact.z,
                16, 0.36D, 0.45D, 0.36D, 0.045D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, impact.x, impact.y, impact.z,
                10, 0.34D, 0.42D, 0.34D, 0.04D);
        level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);

        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.45F, 0.55F);
        // The heartbeat plays at the attacker's position, while the knockback sound plays at the
        // target.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.10F, 0.70F);
    }

    /**
     * Per-tick effect for a living entity: on every fifth tick it emits a few souls, spores and
     * one smoke puff at 55% of the entity's height.
     */
    public static void tickSoulWound(LivingEntity living) {
        if (living.tickCount % 5 != 0 || !(living.level() instanceof ServerLevel level)) {
            return;
        }

        double y = living.getY() + living.getBbHeight() * 0.55D;
        level.sendParticles(ParticleTypes.SOUL, living.getX(), y, living.getZ(),
                2, 0.20D, 0.30D, 0.20D, 0.012D);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, living.getX(), y, living.getZ(),
                3, 0.22D, 0.34D, 0.22D, 0.015D);
        level.sendParticles(ParticleTypes.SMOKE, living.getX(), y, living.getZ(),
                1, 0.16D, 0.24D, 0.16D, 0.010D);
    }

    /**
     * Builds nine jagged bolts that radiate from the impact across the attack direction. Each bolt
     * is a chain of straight segments, and even-numbered bolts get one side branch.
     */
    private static void spawnBlackFlashLightning(ServerLevel level, Vec3 center, Vec3 attackDirection) {
        Vec3 forward = attackDirection.lengthSqr() >= 0.0001D ? attackDirection.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 right = perpendicularRight(forward);
        // Right, up and forward form a frame, and the bolts fan out in the right/up plane.
        Vec3 up = right.cross(forward).normalize();

        int boltCount = 9;
        for (int boltIndex = 0; boltIndex < boltCount; boltIndex++) {
            // Bolts are 2π/9 (about 0.70 rad) apart, and odd bolts are turned a further 0.13 rad;
            // for example, bolt 3 sits at 2.094 + 0.13 = 2.224 rad.
            double angle = (Math.PI * 2.0D * boltIndex / boltCount) + boltIndex % 2 * 0.13D;
            Vec3 radial = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            // boltIndex % 3 gives 0, 1 or 2, so the push is -0.18, 0 or +0.18: the bolt tilts
            // back, stays in the plane or tilts forward.
            double forwardPush = (boltIndex % 3 - 1) * 0.18D;
            Vec3 direction = radial.add(forward.scale(forwardPush)).normalize();
            // Each bolt gets its own frame, so its zigzag and lift stay perpendicular to that bolt
            // rather than to the attack.
            Vec3 zigAxis = perpendicularRight(direction);
            Vec3 liftAxis = zigAxis.cross(direction).normalize();
            // Lengths cycle through 1.55, 1.85 and 2.15, and segment counts alternate between 5
            // and 6; for example, bolt 4 is 1.85 long with 5 segments and a zigzag amplitude of
            // 0.145.
            double length = 1.55D + boltIndex % 3 * 0.30D;
            int segments = 5 + boltIndex % 2;
            // Every bolt starts 0.03 ahead of the centre, so all first segments share one anchor
            // point.
            Vec3 previous = center.add(forward.scale(0.03D));

            for (int segmentIndex = 1; segmentIndex <= segments; segmentIndex++) {
                double progress = segmentIndex / (double) segments;
                // The sign flips on each segment and between neighbouring bolts, and the amplitude
                // shrinks linearly to 75% at the tip; the last point of bolt 4 is offset 0.145 ×
                // 0.75 ≈ 0.109 toward −zigAxis.
                double zigZag = ((segmentIndex + boltIndex) % 2 == 0 ? 1.0D : -1.0D)
                        * (0.12D + boltIndex % 3 * 0.025D)
                        * (1.0D - progress * 0.25D);
                // A small out-of-plane wobble of up to ±0.075 that varies with both segment and
                // bolt.
                double lift = Math.sin((segmentIndex + boltIndex) * 1.9D) * 0.075D;
                Vec3 point = center.add(direction.scale(length * progress)).add(zigAxis.scale(zigZag)).add(liftAxis.scale(lift));
                // Each segment starts at the previous point, so consecutive segments join without
                // gaps; 4 subdivisions give 5 sample points per segment.
                spawnBlackFlashLightningSegment(level, previous, point, 4);

                // Branches leave at the end of the second segment of bolts 0, 2, 4, 6 and 8. Bolts
                // 0, 4 and 8 branch toward +zigAxis, and bolts 2 and 6 toward −zigAxis.
                if (segmentIndex == 2 && boltIndex % 2 == 0) {
                    double branchSide = boltIndex % 4 < 2 ? 0.58D : -0.58D;
                    Vec3 branchDirection = direction.add(zigAxis.scale(branchSide)).add(liftAxis.scale(0.22D)).normalize();
                    // Branch length is 0.58 plus 0.09 per step of boltIndex % 3, giving 0.58,
                    // 0.76, 0.67, 0.58 and 0.76 for bolts 0 to 8.
                    Vec3 branchEnd = point.add(branchDirection.scale(0.58D + boltIndex % 3 * 0.09D));
                    spawnBlackFlashLightningSegment(level, point, branchEnd, 3);
                }

                previous = point;
            }
        }
    }

    /**
     * Draws one straight piece as points+1 evenly spaced black dust particles from start to end
     * inclusive, each with a red twin nudged sideways, plus a pair of sparks at the end.
     */
    private static void spawnBlackFlashLightningSegment(ServerLevel level, Vec3 start, Vec3 end, int points) {
        Vec3 segment = end.subtract(start);
        // Segments shorter than 0.01 emit nothing, including the end sparks.
        if (segment.lengthSqr() < 0.0001D) {
            return;
        }

        // The red twin alternates between +0.028 and −0.028 across the segment on even and odd
        // samples, forming a thin zigzag around the black line.
        Vec3 redOffset = perpendicularRight(segment.normalize()).scale(0.028D);
        for (int pointIndex = 0; pointIndex <= points; pointIndex++) {
            double progress = pointIndex / (double) points;
            Vec3 point = start.lerp(end, progress);
            level.sendParticles(BLACK_FLASH_BLACK_LIGHTNING, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            Vec3 redPoint = point.add(pointIndex % 2 == 0 ? redOffset : redOffset.scale(-1.0D));
            level.sendParticles(BLACK_FLASH_RED_LIGHTNING, redPoint.x, redPoint.y, redPoint.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (pointIndex == points) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                        2, 0.035D, 0.035D, 0.035D, 0.025D);
            }
        }
    }

    /**
     * Two spores and one smoke puff per hand; called twice per aura tick, once for each side.
     */
    private static void spawnHandAura(ServerLevel level, Vec3 center) {
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, center.x, center.y, center.z,
                2, 0.12D, 0.22D, 0.12D, 0.012D);
        level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z,
                1, 0.08D, 0.16D, 0.08D, 0.008D);
    }

    /**
     * Straight trail from 0.45 below the eyes to the end point. The index starts at 1, so the
     * start point itself is skipped and the last particle lands exactly on end.
     */
    private static void spawnAttackTrail(ServerLevel level, ServerPlayer player, Vec3 end,
                                         ParticleOptions particle, int points) {
        Vec3 start = player.getEyePosition().add(0.0D, -0.45D, 0.0D);
        for (int index = 1; index <= points; index++) {
            double progress = index / (double) points;
            Vec3 point = start.lerp(end, progress);
            level.sendParticles(particle, point.x, point.y, point.z,
                    1, 0.025D, 0.025D, 0.025D, 0.0D);
        }
    }

    /**
     * Two-turn spiral from start to end: the angle grows to 4π while the radius shrinks from about
     * 0.157 at the first point to 0.025 at the end, so the coil tightens onto the impact.
     */
    private static void spawnDivergentSpiralTrail(ServerLevel level, Vec3 start, Vec3 end, Vec3 forward) {
        Vec3 right = perpendicularRight(forward);
        Vec3 up = right.cross(forward).normalize();
        int points = 18;
        for (int index = 1; index <= points; index++) {
            double progress = index / (double) points;
            double angle = progress * Math.PI * 4.0D;
            double radius = 0.14D * (1.0D - progress) + 0.025D;
            Vec3 offset = right.scale(Math.cos(angle) * radius).add(up.scale(Math.sin(angle) * radius));
            Vec3 center = start.lerp(end, progress);
            Vec3 first = center.add(offset);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, first.x, first.y, first.z,
                    1, 0.01D, 0.01D, 0.01D, 0.0D);
            // On even points a spark goes on the opposite side of the axis, giving 9 sparks
            // against 18 flames.
            if (index % 2 == 0) {
                Vec3 second = center.subtract(offset);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, second.x, second.y, second.z,
                        1, 0.015D, 0.015D, 0.015D, 0.0D);
            }
        }
    }

    /**
     * Rough fist outline in the plane facing the attack: a flame core, four knuckle sparks in a
     * row 0.16 above it, and a thumb cluster lower and to the side.
     */
    private static void spawnDivergentFistShape(ServerLevel level, Vec3 center, Vec3 forward) {
        Vec3 right = perpendicularRight(forward);
        Vec3 up = right.cross(forward).normalize();
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, center.x, center.y, center.z,
                16, 0.14D, 0.12D, 0.12D, 0.025D);

        double[] knuckles = {-0.21D, -0.07D, 0.07D, 0.21D};
        for (double offset : knuckles) {
            Vec3 knuckle = center.add(right.scale(offset)).add(up.scale(0.16D));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, knuckle.x, knuckle.y, knuckle.z,
                    3, 0.035D, 0.035D, 0.035D, 0.012D);
        }

        Vec3 thumb = center.add(right.scale(0.19D)).add(up.scale(-0.07D));
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, thumb.x, thumb.y, thumb.z,
                4, 0.045D, 0.045D, 0.045D, 0.012D);
    }

    /**
     * Ring in the plane perpendicular to forward, using the same right/up frame as the other
     * oriented shapes; points are evenly spaced, starting on the right axis.
     */
    private static void spawnFacingRing(ServerLevel level, ParticleOptions particle, Vec3 center,
                                        Vec3 forward, double radius, int points) {
        Vec3 right = perpendicularRight(forward);
        Vec3 up = right.cross(forward).normalize();
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0D * index / points;
            Vec3 point = center.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
    }

    /**
     * Ring in the world X/Z plane at the centre's height; the first point sits +radius along X.
     */
    private static void spawnHorizontalRing(ServerLevel level, ParticleOptions particle, Vec3 center,
                                            double radius, int points) {
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0D * index / points;
            level.sendParticles(
                    particle,
                    center.x + Math.cos(angle) * radius,
                    center.y,
                    center.z + Math.sin(angle) * radius,
                    1,
                    0.01D,
                    0.01D,
                    0.01D,
                    0.0D
            );
        }
    }

    /**
     * Ring in the world X/Y plane, so it always faces along Z whichever way the player or attack
     * points.
     */
    private static void spawnVerticalRing(ServerLevel level, ParticleOptions particle, Vec3 center,
                                          double radius, int points) {
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0D * index / points;
            level.sendParticles(
                    particle,
                    center.x + Math.cos(angle) * radius,
                    center.y + Math.sin(angle) * radius,
                    center.z,
                    1,
                    0.01D,
                    0.01D,
                    0.01D,
                    0.0D
            );
        }
    }

    /**
     * Point at 55% of the target's bounding-box height above its feet, shared by every impact
     * effect.
     */
    private static Vec3 impactCenter(LivingEntity target) {
        return target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
    }

    /**
     * Hand-level origin 0.48 below the eyes, 0.28 ahead and 0.24 to the side, using the same
     * horizontal frame as the aura, so pitch does not move it.
     */
    private static Vec3 punchOrigin(ServerPlayer player) {
        Vec3 forward = horizontalForward(player);
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        return player.getEyePosition()
                .add(0.0D, -0.48D, 0.0D)
                .add(forward.scale(0.28D))
                .add(right.scale(0.24D));
    }

    /**
     * Returns a unit vector from start to end. A vector shorter than 0.01 (squared length below
     * 0.0001) falls back to the normalized fallback, and then to +z.
     */
    private static Vec3 normalizedDirection(Vec3 start, Vec3 end, Vec3 fallback) {
        Vec3 direction = end.subtract(start);
        if (direction.lengthSqr() >= 0.0001D) {
            return direction.normalize();
        }
        if (fallback.lengthSqr() >= 0.0001D) {
            return fallback.normalize();
        }
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    /**
     * Crossing with world up gives the horizontal vector (-z, 0, x); for forward (0,0,1) that is
     * (-1,0,0). A vertical forward crosses to zero, so +x is used instead. Callers then take right
     * × forward as up, for example (0,1,0) for forward +z.
     */
    private static Vec3 perpendicularRight(Vec3 forward) {
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return right.normalize();
    }

    /**
     * The look vector is flattened onto the ground plane; looking straight up or down leaves no
     * horizontal part, so +z is returned.
     */
    private static Vec3 horizontalForward(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() < 0.0001D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return horizontal.normalize();
    }
}
