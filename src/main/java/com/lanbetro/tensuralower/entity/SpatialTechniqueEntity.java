/*
 * Runs a spell projectile that exists in one of three techniques (blue, red, purple) and moves
 * through a phase value kept in synced entity data, with all behaviour on the server. A blue or
 * red preview orb floats beside its owner and pushes or pulls nearby targets while it is refreshed
 * by updatePreview, then launch switches it to flight. In flight, blue becomes a pulling anchor on
 * a living hit or when its range is spent, and red detonates on a block hit, a living hit or spent
 * range. Purple is built at a charging centre point, grows over a timed sequence, then flies along
 * the owner's gaze, damaging and breaking blocks in its path; satellite orbs are visual only and
 * converge on that centre. The struck-id set and the mastery flag are shared by every phase, so a
 * given entity damages each target at most once and grants mastery at most once.
 */
package com.lanbetro.tensuralower.entity;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.registry.ModEntities;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.infinity.InfinitySkill;
import com.lanbetro.tensuralower.skill.infinity.InfinityStateHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class SpatialTechniqueEntity extends Entity implements GeoEntity {
    /**
     * Technique ids stored in TECHNIQUE; the switches in emitParticles and getFlightSpeed treat
     * any value other than BLUE or RED as purple.
     */
    public static final int BLUE = 0;
    public static final int RED = 1;
    public static final int PURPLE = 2;

    /**
     * Phase ids stored in PHASE and dispatched in tick; any other value leaves the server tick
     * doing nothing beyond super.tick().
     */
    private static final int PREVIEW_PHASE = 0;
    private static final int FLIGHT_PHASE = 1;
    private static final int BLUE_ANCHOR_PHASE = 2;
    private static final int PURPLE_CINEMATIC_PHASE = 3;
    private static final int PURPLE_SATELLITE_PHASE = 4;

    /**
     * Synced to clients for rendering; the server also reads VISUAL_SCALE for particle spread and
     * CHARGE for pull and knockback strength.
     */
    private static final EntityDataAccessor<Integer> TECHNIQUE =
            SynchedEntityData.defineId(SpatialTechniqueEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(SpatialTechniqueEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> VISUAL_SCALE =
            SynchedEntityData.defineId(SpatialTechniqueEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CHARGE =
            SynchedEntityData.defineId(SpatialTechniqueEntity.class, EntityDataSerializers.FLOAT);

    private static final DustParticleOptions BLUE_DUST = new DustParticleOptions(new Vector3f(0.05F, 0.45F, 1.0F), 1.35F);
    private static final DustParticleOptions RED_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.08F, 0.04F), 1.35F);
    private static final DustParticleOptions PURPLE_DUST = new DustParticleOptions(new Vector3f(0.62F, 0.05F, 1.0F), 1.55F);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Ids of every entity damageOnce has attempted; the id is added before any other check, so a
     * target whose hurt call fails is still never retried by this entity.
     */
    private final Set<Integer> struckEntityIds = new HashSet<>();

    /**
     * Resolved to an online player every server tick; a null or unresolvable value makes the
     * entity discard itself.
     */
    @Nullable
    private UUID ownerUuid;
    /**
     * Unit flight direction; the default is replaced by launch or by the purple launch step.
     */
    private Vec3 direction = new Vec3(0.0D, 0.0D, 1.0D);
    private double maximumRange;
    private double distanceTravelled;
    private float damage;
    private double effectRadius;
    private int phaseTicks;
    /**
     * Game time of the last updatePreview call; a preview with no refresh for more than 5 ticks is
     * removed.
     */
    private long lastHeartbeat = Long.MIN_VALUE;
    private boolean masteryAwarded;
    @Nullable
    private Vec3 lastOpenPosition;
    @Nullable
    private Vec3 firstFlightSweepStart;

    public SpatialTechniqueEntity(EntityType<? extends SpatialTechniqueEntity> entityType, Level level) {
        super(entityType, level);
        // Flight moves the entity with setPos directly, so engine physics, gravity and damage are
        // turned off.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /**
     * Builds a preview orb at charge 0; it does not add the entity to the level.
     */
    public static SpatialTechniqueEntity createPreview(ServerLevel level, ServerPlayer owner, int technique) {
        SpatialTechniqueEntity entity = new SpatialTechniqueEntity(ModEntities.SPATIAL_TECHNIQUE.get(), level);
        entity.ownerUuid = owner.getUUID();
        entity.entityData.set(TECHNIQUE, technique);
        entity.entityData.set(PHASE, PREVIEW_PHASE);
        entity.updatePreview(owner, 0.0F);
        return entity;
    }

    /**
     * Purple damage comes from the owner's max EP, with a fixed 10-block range and 2.6-block hit
     * radius, and starts at a near-invisible scale in the cinematic phase.
     */
    public static SpatialTechniqueEntity createPurple(ServerLevel level, ServerPlayer owner) {
        SpatialTechniqueEntity entity = new SpatialTechniqueEntity(ModEntities.SPATIAL_TECHNIQUE.get(), level);
        entity.ownerUuid = owner.getUUID();
        entity.entityData.set(TECHNIQUE, PURPLE);
        entity.entityData.set(PHASE, PURPLE_CINEMATIC_PHASE);
        entity.entityData.set(VISUAL_SCALE, 0.05F);
        entity.maximumRange = 10.0D;
        entity.damage = calculatePurpleDamage(owner);
        entity.effectRadius = 2.6D;
        entity.followPurpleCenter(owner);
        return entity;
    }

    /**
     * Satellites only follow the owner and emit particles; tick removes them once phaseTicks
     * reaches 25, and they never deal damage.
     */
    public static SpatialTechniqueEntity createPurpleSatellite(ServerLevel level, ServerPlayer owner, int technique) {
        SpatialTechniqueEntity entity = new SpatialTechniqueEntity(ModEntities.SPATIAL_TECHNIQUE.get(), level);
        entity.ownerUuid = owner.getUUID();
        entity.entityData.set(TECHNIQUE, technique);
        entity.entityData.set(PHASE, PURPLE_SATELLITE_PHASE);
        entity.entityData.set(VISUAL_SCALE, 1.35F);
        entity.updatePurpleSatellite(owner);
        return entity;
    }

    /**
     * Ignored once the orb has left the preview phase. The charge is clamped to 0..1; blue grows
     * and red shrinks as it rises, e.g. charge 0.5 gives blue 0.75 + 0.60 = 1.35 and red 1.45 -
     * 0.325 = 1.125. Blue sits on side +1 and red on side -1 of the owner, and the heartbeat is
     * refreshed.
     */
    public void updatePreview(ServerPlayer owner, float normalizedCharge) {
        if (this.entityData.get(PHASE) != PREVIEW_PHASE) {
            return;
        }
        this.ownerUuid = owner.getUUID();
        float charge = Math.clamp(normalizedCharge, 0.0F, 1.0F);
        this.entityData.set(CHARGE, charge);
        this.entityData.set(VISUAL_SCALE, this.getTechnique() == BLUE
                ? 0.75F + 1.20F * charge
                : 1.45F - 0.65F * charge);
        this.setPos(sidePosition(owner, this.getTechnique() == BLUE ? 1.0D : -1.0D));
        this.lastHeartbeat = owner.level().getGameTime();
    }

    /**
     * Damage is floored at 0 and radius and range at 0.1. Velocity becomes the unit direction
     * times the technique's flight speed, e.g. 1.5 blocks per tick for red, and lastOpenPosition
     * is seeded with the launch point.
     */
    public void launch(ServerPlayer owner, Vec3 launchDirection, float normalizedCharge,
                       float launchDamage, double radius, double range) {
        this.ownerUuid = owner.getUUID();
        this.direction = safeDirection(launchDirection, owner);
        this.damage = Math.max(0.0F, launchDamage);
        this.effectRadius = Math.max(0.1D, radius);
        this.maximumRange = Math.max(0.1D, range);
        this.distanceTravelled = 0.0D;
        this.lastOpenPosition = this.position();
        this.firstFlightSweepStart = owner.getEyePosition();
        this.entityData.set(CHARGE, Math.clamp(normalizedCharge, 0.0F, 1.0F));
        this.entityData.set(PHASE, FLIGHT_PHASE);
        this.setDeltaMovement(this.direction.scale(this.getFlightSpeed()));
    }

    @Override
    public void tick() {
        // super.tick() runs on both sides, but all technique logic is server-only.
        super.tick();

        if (this.level().isClientSide()) {
            return;
        }

        if (!(this.level() instanceof ServerLevel level)) {
            this.discard();
            return;
        }

        // The orb is removed when its owner is offline, dead, or in a different level.
        ServerPlayer owner = this.resolveOwner(level);
        if (owner == null || !owner.isAlive() || owner.level() != level) {
            this.discard();
            return;
        }

        int phase = this.entityData.get(PHASE);
        if (phase == PREVIEW_PHASE) {
            // With the last heartbeat at game time 100, the orb survives through tick 105 and is
            // discarded at 106.
            if (level.getGameTime() - this.lastHeartbeat > 5L) {
                this.discard();
                return;
            }
            this.applyChargingField(level, owner);
            if (this.shouldEmitAmbientParticles()) {
                this.emitParticles(level, 4);
            }
            return;
        }

        if (phase == PURPLE_SATELLITE_PHASE) {
            this.updatePurpleSatellite(owner);
            if (this.shouldEmitAmbientParticles()) {
                this.emitParticles(level, 5);
            }
            this.phaseTicks++;
            if (this.phaseTicks >= 25) {
                this.discard();
            }
            return;
        }

        if (phase == PURPLE_CINEMATIC_PHASE) {
            this.tickPurpleCinematic(level, owner);
            return;
        }

        if (phase == BLUE_ANCHOR_PHASE) {
            this.tickBlueAnchor(level, owner);
            return;
        }

        if (phase == FLIGHT_PHASE) {
            this.tickFlight(level, owner);
        }
    }

    /**
     * Timeline counted by phaseTicks: ticks 1 to 17 hold scale 0.05; from tick 18 the scale jumps
     * to 0.30 and grows linearly to 3.0 at tick 40 ((40 - 18) / 22 = 1 gives 0.30 + 2.70); a
     * charge sound plays at 20; at 45 the orb takes the owner's current look direction and enters
     * flight. The position tracks the bobbing purple centre every tick.
     */
    private void tickPurpleCinematic(ServerLevel level, ServerPlayer owner) {
        this.followPurpleCenter(owner);
        this.phaseTicks++;

        if (this.phaseTicks < 18) {
            this.entityData.set(VISUAL_SCALE, 0.05F);
        } else {
            float merge = Math.min(1.0F, (this.phaseTicks - 18) / 22.0F);
            this.entityData.set(VISUAL_SCALE, 0.30F + 2.70F * merge);
        }

        if (this.shouldEmitAmbientParticles()) {
            this.emitParticles(level, this.phaseTicks < 18 ? 4 : 8);
        }

        if (this.phaseTicks == 20) {
            level.playSound(null, this.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                    SoundSource.PLAYERS, 1.4F, 0.55F);
        }

        if (this.phaseTicks >= 45) {
            this.direction = safeDirection(owner.getViewVector(1.0F), owner);
            this.entityData.set(PHASE, FLIGHT_PHASE);
            this.setDeltaMovement(this.direction.scale(this.getFlightSpeed()));
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 1.8F, 0.72F);
        }
    }

    /**
     * Advances one step of delta movement by hand. Only red ray-traces block colliders and stops
     * at the hit point; blue and purple pass through blocks.
     */
    private void tickFlight(ServerLevel level, ServerPlayer owner) {
        Vec3 oldPosition = this.position();
        Vec3 motion = this.getDeltaMovement();
        Vec3 next = oldPosition.add(motion);

        boolean hitBlock = false;
        if (this.getTechnique() == RED) {
            HitResult hit = level.clip(new ClipContext(oldPosition, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            hitBlock = hit.getType() != HitResult.Type.MISS;
            if (hitBlock) {
                next = hit.getLocation();
            }
        }

        this.setPos(next);
        if (this.getTechnique() == BLUE && level.noCollision(this, this.getBoundingBox())) {
            this.lastOpenPosition = this.position();
        }
        // The distance added is the length actually moved, so a red step cut short by a block
        // counts only up to the hit.
        this.distanceTravelled += oldPosition.distanceTo(next);

        if (this.shouldEmitAmbientParticles()) {
            this.emitParticles(level, this.getTechnique() == PURPLE ? 8 : 5);
        }

        // Purple never stops on a block or an entity: each tick it damages targets in radius and
        // breaks blocks, and it is discarded once the travelled distance reaches its range.
        if (this.getTechnique() == PURPLE) {
            this.damagePurplePath(level, owner);
            this.griefPurplePath(level, owner);
            if (this.distanceTravelled >= this.maximumRange) {
                this.discard();
            }
            return;
        }

        // Example: blue at scale 1.35 gives max(0.90, 0.945) = 0.945; red with radius 3.0 gives
        // max(0.85, 1.65) = 1.65.
        double directCollisionRadius = this.getTechnique() == BLUE
                ? Math.max(0.90D, this.getVisualScale() * 0.70D)
                : Math.max(0.85D, this.effectRadius * 0.55D);
        Vec3 sweepStart = this.firstFlightSweepStart != null ? this.firstFlightSweepStart : oldPosition;
        this.firstFlightSweepStart = null;
        SweptLivingHit sweptHit = this.findFirstSweptLivingHit(
                level, owner, sweepStart, next, directCollisionRadius);
        boolean struck = sweptHit != null;
        // The orb snaps back to the point where the sweep first touched a target, so any anchoring
        // or detonation happens there.
        if (struck) {
            this.setPos(sweptHit.hitPosition());
        }

        if (this.getTechnique() == BLUE) {
            // hitBlock is only set for red, so blue anchors on a living hit or once its range is
            // spent.
            if (hitBlock || struck || this.distanceTravelled >= this.maximumRange) {
                // If the anchor point lies inside blocks, blue returns to the last collision-free
                // flight position.
                if (!level.noCollision(this, this.getBoundingBox()) && this.lastOpenPosition != null) {
                    this.setPos(this.lastOpenPosition);
                }
                this.entityData.set(PHASE, BLUE_ANCHOR_PHASE);
                this.setDeltaMovement(Vec3.ZERO);
                this.phaseTicks = 0;
            }
            return;
        }

        // Red detonates and is removed on a block hit, a living hit, or spent range.
        if (hitBlock || struck || this.distanceTravelled >= this.maximumRange) {
            this.detonateRed(level, owner);
            this.discard();
        }
    }

    /**
     * Broad phase takes the segment's bounding box grown by radius + 1 and collects valid hostile
     * targets, excluding players the owner may not harm. Each target's box is grown by the
     * collision radius and slab-tested, and the smallest entry parameter wins, so the nearest
     * target along the path is returned, or null when none is crossed.
     */
    @Nullable
    private SweptLivingHit findFirstSweptLivingHit(ServerLevel level, ServerPlayer owner,
                                                   Vec3 start, Vec3 end, double collisionRadius) {
        double radius = Math.max(0.1D, collisionRadius);
        AABB broadphase = new AABB(
                Math.min(start.x, end.x),
                Math.min(start.y, end.y),
                Math.min(start.z, end.z),
                Math.max(start.x, end.x),
                Math.max(start.y, end.y),
                Math.max(start.z, end.z)
        ).inflate(radius + 1.0D);

        LivingEntity firstTarget = null;
        double firstT = Double.POSITIVE_INFINITY;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, broadphase,
                candidate -> InfinityStateHandler.isValidHostile(owner, candidate)
                        && (!(candidate instanceof Player player) || owner.canHarmPlayer(player)))) {
            AABB expandedTarget = target.getBoundingBox().inflate(radius);
            double hitT = segmentAabbEntryParameter(start, end, expandedTarget);
            if (hitT >= 0.0D && hitT < firstT) {
                firstT = hitT;
                firstTarget = target;
            }
        }

        if (firstTarget == null) {
            return null;
        }

        // An entry parameter of about 0 means the segment began inside the grown box; the target's
        // centre is then projected onto the segment instead. Example: start (0,0,0), end (2,0,0),
        // centre x 1.5 gives t = 1.5 / 4 * 2 = 0.75, so the hit is at (1.5,0,0).
        double impactT = Math.clamp(firstT, 0.0D, 1.0D);
        if (impactT <= 1.0E-6D) {
            Vec3 segment = end.subtract(start);
            double segmentLengthSqr = segment.lengthSqr();
            if (segmentLengthSqr > 1.0E-9D) {
                impactT = Math.clamp(firstTarget.getBoundingBox().getCenter()
                        .subtract(start).dot(segment) / segmentLengthSqr, 0.0D, 1.0D);
            }
        }
        Vec3 hitPosition = start.lerp(end, impactT);
        return new SweptLivingHit(firstTarget, hitPosition);
    }

    // Slab test: returns the segment parameter in [0, 1] where it enters the box, or -1 if it misses.
    private static double segmentAabbEntryParameter(Vec3 start, Vec3 end, AABB box) {
        Vec3 delta = end.subtract(start);
        double tMin = 0.0D;
        double tMax = 1.0D;

        double[] starts = {start.x, start.y, start.z};
        double[] deltas = {delta.x, delta.y, delta.z};
        double[] mins = {box.minX, box.minY, box.minZ};
        double[] maxs = {box.maxX, box.maxY, box.maxZ};

        for (int axis = 0; axis < 3; axis++) {
            double axisDelta = deltas[axis];
            double axisStart = starts[axis];
            // A segment parallel to this axis can only hit if its start already lies within the
            // box's slab.
            if (Math.abs(axisDelta) < 1.0E-9D) {
                if (axisStart < mins[axis] || axisStart > maxs[axis]) {
                    return -1.0D;
                }
            } else {
                // Entry and exit parameters for this slab; e.g. x from 0 to 4 against a box from 1
                // to 3 gives 0.25 and 0.75, swapped when the segment runs backwards.
                double inverse = 1.0D / axisDelta;
                double t1 = (mins[axis] - axisStart) * inverse;
                double t2 = (maxs[axis] - axisStart) * inverse;
                if (t1 > t2) {
                    double swap = t1;
                    t1 = t2;
                    t2 = swap;
                }

                // The running interval is the overlap of all slabs; an empty overlap means a miss,
                // and a start inside the box keeps tMin at 0.
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) {
                    return -1.0D;
                }
            }
        }

        return tMin;
    }

    private record SweptLivingHit(LivingEntity target, Vec3 hitPosition) {
    }

    /**
     * Lasts 40 ticks. Each tick every target has its velocity damped to 42% and then pulled toward
     * the orb by 0.16 + 0.22 × charge (0.38 at full charge), and damage is attempted only on the
     * first tick. Any target present on a tick counts as at least one success, so mastery can be
     * granted even when the damage attempts failed.
     */
    private void tickBlueAnchor(ServerLevel level, ServerPlayer owner) {
        this.phaseTicks++;
        List<LivingEntity> targets = this.getTargets(level, owner, this.effectRadius);
        int successful = 0;

        for (LivingEntity target : targets) {
            Vec3 pull = this.position().subtract(target.position());
            if (pull.lengthSqr() > 0.0001D) {
                double strength = 0.16D + 0.22D * this.entityData.get(CHARGE);
                target.setDeltaMovement(target.getDeltaMovement().scale(0.42D)
                        .add(pull.normalize().scale(strength)));
                target.hurtMarked = true;
            }
            if (this.phaseTicks == 1 && this.damageOnce(owner, target, this.damage, false)) {
                successful++;
            }
        }

        if (!targets.isEmpty()) {
            successful = Math.max(successful, 1);
        }
        this.awardMastery(owner, successful, 4.0D);

        if (this.shouldEmitAmbientParticles()) {
            this.emitParticles(level, 6);
        }
        if (this.phaseTicks >= 40) {
            level.sendParticles(ParticleTypes.SONIC_BOOM, this.getX(), this.getY(), this.getZ(),
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            this.discard();
        }
    }

    /**
     * Blue pulls toward the orb and red pushes away, both measured from the target's box centre.
     * At charge 1 blue uses radius 8.0 and strength 0.245, red radius 6.5 and strength 0.34. Every
     * third tick a thread particle is drawn 48% of the way from the orb to each target.
     */
    private void applyChargingField(ServerLevel level, ServerPlayer owner) {
        float charge = this.entityData.get(CHARGE);
        boolean blue = this.getTechnique() == BLUE;
        double radius = blue ? 3.5D + 4.5D * charge : 3.0D + 3.5D * charge;
        double strength = blue ? 0.075D + 0.17D * charge : 0.11D + 0.23D * charge;

        List<LivingEntity> targets = this.getTargets(level, owner, radius);
        for (LivingEntity target : targets) {
            Vec3 force = blue
                    ? this.position().subtract(target.getBoundingBox().getCenter())
                    : target.getBoundingBox().getCenter().subtract(this.position());
            if (force.lengthSqr() < 0.0001D) {
                continue;
            }

            Vec3 impulse = force.normalize().scale(strength);
            target.setDeltaMovement(target.getDeltaMovement()
                    .scale(blue ? 0.72D : 0.82D)
                    .add(impulse));
            target.hurtMarked = true;

            if (this.tickCount % 3 == 0) {
                Vec3 threadPoint = this.position().lerp(target.getBoundingBox().getCenter(), 0.48D);
                level.sendParticles(blue ? BLUE_DUST : RED_DUST, threadPoint.x, threadPoint.y, threadPoint.z,
                        1, 0.08D, 0.08D, 0.08D, 0.01D);
            }
        }
    }

    /**
     * Each target in radius gets one damage attempt and knockback away from the blast, falling
     * back to the flight direction when it sits on the centre. At charge 0 power is 1.45, giving
     * horizontal pushes of 1.45 and a vertical push of 0.42 + 0.3625 = 0.7825. Mastery of 5 is
     * granted only if at least one hurt call succeeded.
     */
    private void detonateRed(ServerLevel level, ServerPlayer owner) {
        List<LivingEntity> targets = this.getTargets(level, owner, this.effectRadius);
        int successful = 0;

        for (LivingEntity target : targets) {
            if (this.damageOnce(owner, target, this.damage, false)) {
                successful++;
            }
            Vec3 away = target.position().subtract(this.position());
            if (away.lengthSqr() < 0.0001D) {
                away = this.direction;
            } else {
                away = away.normalize();
            }
            double power = 1.45D + 1.25D * this.entityData.get(CHARGE);
            target.push(away.x * power, 0.42D + 0.25D * power, away.z * power);
            target.hurtMarked = true;
        }

        this.awardMastery(owner, successful, 5.0D);
        level.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY(), this.getZ(),
                2, this.effectRadius * 0.38D, this.effectRadius * 0.38D, this.effectRadius * 0.38D, 0.04D);
        level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY(), this.getZ(),
                6, this.effectRadius * 0.48D, this.effectRadius * 0.48D, this.effectRadius * 0.48D, 0.06D);
        level.sendParticles(RED_DUST, this.getX(), this.getY(), this.getZ(),
                14, this.effectRadius * 0.58D, this.effectRadius * 0.58D, this.effectRadius * 0.58D, 0.10D);
        level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.4F, 0.78F);
    }

    /**
     * Runs every flight tick; damageOnce keeps each target to a single hit over the whole flight.
     */
    private void damagePurplePath(ServerLevel level, ServerPlayer owner) {
        for (LivingEntity target : this.getTargets(level, owner, this.effectRadius)) {
            this.damageOnce(owner, target, this.damage, true);
        }
    }

    /**
     * Returns true only when hurt succeeds. Without an Infinity skill instance on the owner
     * nothing is dealt, but the id stays recorded. Purple uses the severance type with resistance,
     * barrier and dodge bypass applied, and a source that is not a TensuraDamageSource is used
     * without them.
     */
    private boolean damageOnce(ServerPlayer owner, LivingEntity target, float amount, boolean purple) {
        if (!this.struckEntityIds.add(target.getId())) {
            return false;
        }

        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.INFINITY.get())
                .orElse(null);
        if (instance == null) {
            return false;
        }

        InfinitySkill skill = (InfinitySkill) ModSkills.INFINITY.get();
        DamageSource source = skill.createSource(instance, owner,
                purple ? TensuraDamageTypes.SEVERANCE : TensuraDamageTypes.SPACE_ELEMENTAL,
                purple ? 3 : this.getTechnique() == BLUE ? 1 : 2);

        if (purple) {
            try {
                TensuraDamageSource tensuraSource = (TensuraDamageSource) source;
                tensuraSource.tensura$setResistanceBypassLevel(2.0F);
                tensuraSource.tensura$setBarrierBypassLevel(2.0F);
                tensuraSource.tensura$setDodgeBypass();
                TensuraDamageHelper.applyElementalResistanceDegradation(source);
            } catch (ClassCastException ignored) {
            }
        }

        // Zeroing invulnerableTime lets the hit land even just after other damage; the old value
        // is put back when hurt returns false so a failed hit leaves the target's cooldown
        // untouched.
        int oldInvulnerableTime = target.invulnerableTime;
        target.invulnerableTime = 0;
        boolean damaged = target.hurt(source, amount);
        if (!damaged) {
            target.invulnerableTime = oldInvulnerableTime;
        }
        return damaged;
    }

    /**
     * Only breaks blocks when the config option and the mobGriefing rule are both on. Every tick
     * it scans the 5×5×5 cube around the orb, keeps positions within squared distance 4, skips
     * air, unbreakable blocks (negative destroy speed) and any block with a block entity, and
     * destroys the rest with drops, attributed to the owner.
     */
    private void griefPurplePath(ServerLevel level, ServerPlayer owner) {
        if (!UniqueSkillsConfig.INFINITY_PURPLE_BLOCK_DAMAGE.get()
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return;
        }

        int radius = 2;
        BlockPos center = this.blockPosition();
        for (BlockPos cursor : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            if (cursor.distSqr(center) > radius * radius) {
                continue;
            }
            BlockState state = level.getBlockState(cursor);
            if (state.isAir() || state.getDestroySpeed(level, cursor) < 0.0F
                    || level.getBlockEntity(cursor) != null) {
                continue;
            }
            level.destroyBlock(cursor, true, owner);
        }
    }

    /**
     * The box query is followed by a spherical filter on the distance from each target's box
     * centre to this orb's position, together with the hostility and player-harm checks.
     */
    private List<LivingEntity> getTargets(ServerLevel level, ServerPlayer owner, double radius) {
        AABB area = this.getBoundingBox().inflate(radius);
        double radiusSquared = radius * radius;
        return level.getEntitiesOfClass(LivingEntity.class, area, target ->
                InfinityStateHandler.isValidHostile(owner, target)
                        && (!(target instanceof Player player) || owner.canHarmPlayer(player))
                        && target.getBoundingBox().getCenter().distanceToSqr(this.position()) <= radiusSquared);
    }

    /**
     * Grants mastery at most once per entity, and only when at least one target counted.
     */
    private void awardMastery(ServerPlayer owner, int successfulTargets, double amount) {
        if (this.masteryAwarded || successfulTargets <= 0) {
            return;
        }
        this.masteryAwarded = true;
        SkillAPI.getSkillsFrom(owner).getSkill(ModSkills.INFINITY.get())
                .ifPresent(instance -> instance.addMasteryPoint(owner, amount));
    }

    /**
     * Ambient particles are sent on even ticks only.
     */
    private boolean shouldEmitAmbientParticles() {
        return (this.tickCount & 1) == 0;
    }

    /**
     * Spread scales with the visual size but never drops below 0.28, e.g. scale 1.35 gives 0.567.
     * Each call sends dust, highlight, end-rod and technique-specific particles, and then a
     * rotating halo of 4 or 5 points (purple has 5), with red spinning the opposite way.
     */
    private void emitParticles(ServerLevel level, int count) {
        DustParticleOptions dust = switch (this.getTechnique()) {
            case BLUE -> BLUE_DUST;
            case RED -> RED_DUST;
            default -> PURPLE_DUST;
        };
        double spread = Math.max(0.28D, this.entityData.get(VISUAL_SCALE) * 0.42D);

        level.sendParticles(dust, this.getX(), this.getY(), this.getZ(),
                count, spread, spread, spread, 0.035D);
        int highlights = Math.max(1, count / 4);
        level.sendParticles(this.getTechnique() == PURPLE
                        ? ParticleTypes.DRAGON_BREATH
                        : ParticleTypes.ELECTRIC_SPARK,
                this.getX(), this.getY(), this.getZ(),
                highlights, spread * 0.72D, spread * 0.72D, spread * 0.72D,
                this.getTechnique() == PURPLE ? 0.025D : 0.065D);
        level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY(), this.getZ(),
                1, spread * 0.40D, spread * 0.40D, spread * 0.40D, 0.015D);
        level.sendParticles(this.getTechnique() == BLUE ? ParticleTypes.ENCHANT
                        : this.getTechnique() == RED ? ParticleTypes.FLAME
                        : ParticleTypes.REVERSE_PORTAL,
                this.getX(), this.getY(), this.getZ(),
                Math.max(1, count / 5), spread * 0.62D, spread * 0.62D, spread * 0.62D,
                this.getTechnique() == RED ? 0.018D : 0.035D);

        int haloPoints = this.getTechnique() == PURPLE ? 5 : 4;
        double rotation = this.tickCount * (this.getTechnique() == RED ? -0.34D : 0.30D);
        double haloRadius = spread * (this.getTechnique() == PURPLE ? 1.38D : 1.16D);
        for (int index = 0; index < haloPoints; index++) {
            double angle = rotation + (Math.PI * 2.0D * index / haloPoints);
            level.sendParticles(dust,
                    this.getX() + Math.cos(angle) * haloRadius,
                    this.getY() + Math.sin(angle * 2.0D) * haloRadius * 0.24D,
                    this.getZ() + Math.sin(angle) * haloRadius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            if ((index & 1) == 0) {
                level.sendParticles(dust,
                        this.getX() + Math.cos(angle) * haloRadius * 0.72D,
                        this.getY() + Math.sin(angle) * haloRadius,
                        this.getZ() + Math.cos(angle + rotation) * haloRadius * 0.52D,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Moves linearly from the technique's side point to the purple centre over 24 ticks and
     * shrinks from 1.35 to 0.90; at phaseTicks 12 it is halfway there at scale 1.125.
     */
    private void updatePurpleSatellite(ServerPlayer owner) {
        float convergence = Math.min(1.0F, this.phaseTicks / 24.0F);
        double side = this.getTechnique() == BLUE ? 1.0D : -1.0D;
        Vec3 sidePoint = sidePosition(owner, side);
        Vec3 centerPoint = purpleCenter(owner);
        Vec3 position = sidePoint.lerp(centerPoint, convergence);
        this.setPos(position);
        this.entityData.set(VISUAL_SCALE, 1.35F - 0.45F * convergence);
    }

    private void followPurpleCenter(ServerPlayer owner) {
        this.setPos(purpleCenter(owner));
    }

    /**
     * Horizontal sideways vector from the look direction; looking straight up or down leaves it
     * near zero, so +X is used instead. The point is 1.65 ahead of the eyes, 0.95 to the side and
     * 0.10 up.
     */
    private static Vec3 sidePosition(ServerPlayer owner, double side) {
        Vec3 look = safeDirection(owner.getViewVector(1.0F), owner);
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        if (right.lengthSqr() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        return owner.getEyePosition()
                .add(look.scale(1.65D))
                .add(right.scale(side * 0.95D))
                .add(0.0D, 0.10D, 0.0D);
    }

    /**
     * Lies 1.85 ahead of the eyes and sits 0.30 higher for the first 20 ticks of every 40-tick
     * game-time cycle, which makes the charging orb bob.
     */
    private static Vec3 purpleCenter(ServerPlayer owner) {
        Vec3 look = safeDirection(owner.getViewVector(1.0F), owner);
        double lower = (owner.level().getGameTime() % 40L) < 20L ? 0.30D : 0.0D;
        return owner.getEyePosition().add(look.scale(1.85D)).add(0.0D, lower, 0.0D);
    }

    /**
     * Null or near-zero vectors fall back to the owner's yaw on the horizontal plane, where yaw 0
     * gives +Z.
     */
    private static Vec3 safeDirection(Vec3 requested, ServerPlayer owner) {
        if (requested != null && requested.lengthSqr() > 1.0E-6D) {
            return requested.normalize();
        }
        double yaw = Math.toRadians(owner.getYRot());
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)).normalize();
    }

    /**
     * Speed in blocks per tick, applied as the length of the launch velocity.
     */
    private double getFlightSpeed() {
        return switch (this.getTechnique()) {
            case BLUE -> 1.20D;
            case RED -> 1.50D;
            default -> 0.90D;
        };
    }

    /**
     * Only players currently in the server's player list resolve; anyone else yields null.
     */
    @Nullable
    private ServerPlayer resolveOwner(ServerLevel level) {
        return this.ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(this.ownerUuid);
    }

    /**
     * Damage is 300 + 600 × min(1, EP / 500000): 250000 EP gives 600, and 500000 or more gives the
     * 900 cap.
     */
    private static float calculatePurpleDamage(ServerPlayer owner) {
        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(owner));
        return (float) Math.min(900.0D, 300.0D + 600.0D * Math.min(1.0D, ep / 500_000.0D));
    }

    @Nullable
    public UUID getOwnerUuid() {
        return this.ownerUuid;
    }

    public int getTechnique() {
        return this.entityData.get(TECHNIQUE);
    }

    public float getVisualScale() {
        return this.entityData.get(VISUAL_SCALE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TECHNIQUE, BLUE);
        builder.define(PHASE, PREVIEW_PHASE);
        builder.define(VISUAL_SCALE, 1.0F);
        builder.define(CHARGE, 0.0F);
    }

    /**
     * Nothing is saved, so an orb loaded from disk has no owner and removes itself on its first
     * server tick.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * The orb cannot be hit, attacked or pushed by players or other entities.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
