/*
 * Runs one entity in one of four behaviours, chosen by a synced mode value. In flight it moves in
 * a straight line and hurts living entities near its path. In orbit it circles an attached entity.
 * While charging it is a barrier held in front of the owner's view that absorbs attacks and pushes
 * intruders back. As a prison shield it is one of several shields placed in a ring around a
 * target. tick dispatches on the mode; flight collision and damage run on the server, while the
 * client only extrapolates position from velocity. The server heartbeat is refreshed only by
 * configureOrbit and configureChargingPreview, so an orbit or charging shield that is not
 * reconfigured within the grace period discards itself. Rendering reads the synced scale, mode and
 * attached entity id to interpolate position and facing between ticks.
 */
package com.lanbetro.tensuralower.entity;

import com.lanbetro.tensuralower.registry.ModEntities;
import com.lanbetro.tensuralower.skill.shieldhero.AirStrikeShieldHandler;
import com.lanbetro.tensuralower.skill.shieldhero.DogBiteShieldHandler;
import com.lanbetro.tensuralower.skill.shieldhero.ShieldHeroDamageSources;
import com.lanbetro.tensuralower.skill.shieldhero.ShieldHeroPassiveHandler;
import com.lanbetro.tensuralower.skill.shieldhero.ShieldPrisonHandler;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Server-authoritative Shield entity. In flight mode it travels in a straight line and
 * damages living entities around its path; it can also orbit its owner, act as a
 * charging barrier in front of its owner, or form part of a prison around a target.
 */
public final class AirStrikeShieldEntity extends Entity implements GeoEntity {

    /**
     * Values stored in the synced MODE field. 0 is also the default given in defineSynchedData, so
     * a freshly constructed entity starts in flight mode.
     */
    private static final int FLIGHT_MODE = 0;
    private static final int ORBIT_MODE = 1;
    private static final int CHARGING_MODE = 2;
    private static final int PRISON_MODE = 3;

    /**
     * Synced so that the client's tick dispatch and rendering follow the same mode as the server.
     */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(AirStrikeShieldEntity.class, EntityDataSerializers.INT);
    /**
     * Clamped to 0.1–3.0 by setVisualScale. It also sizes the charging barrier's hit box and sets
     * how far the preview sits from the owner's eyes.
     */
    private static final EntityDataAccessor<Float> VISUAL_SCALE =
            SynchedEntityData.defineId(AirStrikeShieldEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Network id of the entity this shield is attached to, resolved each time by getAttachedOwner.
     * It holds the owner in flight, orbit and charging modes, but the prison target in prison
     * mode.
     */
    private static final EntityDataAccessor<Integer> ORBIT_OWNER_ID =
            SynchedEntityData.defineId(AirStrikeShieldEntity.class, EntityDataSerializers.INT);
    /**
     * Slot of this shield among ORBIT_COUNT evenly spaced shields. Readers take it modulo the
     * count, and the count is kept at least 1.
     */
    private static final EntityDataAccessor<Integer> ORBIT_INDEX =
            SynchedEntityData.defineId(AirStrikeShieldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ORBIT_COUNT =
            SynchedEntityData.defineId(AirStrikeShieldEntity.class, EntityDataSerializers.INT);
    /**
     * Mirrors the blocking flag passed to configureOrbit; prison shields set it to true.
     */
    private static final EntityDataAccessor<Boolean> ORBIT_VISIBLE =
            SynchedEntityData.defineId(AirStrikeShieldEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Must be true for an orbiting shield's model to render; see shouldRenderModel.
     */
    private static final EntityDataAccessor<Boolean> ORBIT_ENABLED =
            SynchedEntityData.defineId(AirStrikeShieldEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Attacks absorbed by the charging barrier. At CHARGING_BARRIER_MAX_HITS the barrier counts as
     * broken and stops intercepting attacks. It is reset when a flight starts or when the entity
     * switches into charging mode.
     */
    private static final EntityDataAccessor<Integer> BARRIER_HITS =
            SynchedEntityData.defineId(AirStrikeShieldEntity.class, EntityDataSerializers.INT);

    /**
     * Blocks per tick in flight. Together with the 40-tick lifetime this caps a flight at about 40
     * × 1.35 = 54 blocks, even when maximumRange is larger.
     */
    private static final double DEFAULT_SPEED = 1.35D;
    private static final int MAX_LIFETIME_TICKS = 40;
    /**
     * Squared length at or below which a vector is treated as zero, so it is never normalized.
     */
    private static final double MINIMUM_VECTOR_LENGTH_SQUARED = 1.0E-8D;
    /**
     * Radians advanced per game tick, so one full circle takes about 2π / 0.055 ≈ 114 ticks.
     */
    private static final double ORBIT_ANGULAR_SPEED = 0.055D;
    private static final double ORBIT_RADIUS = 3.7D;
    private static final double ORBIT_VERTICAL_LIFT = 1.02D;
    /**
     * 100 ticks, which is 5 seconds at 20 ticks per second. It is measured from the last server
     * heartbeat before an orbit or charging shield discards itself.
     */
    private static final long ATTACHED_HEARTBEAT_GRACE_TICKS = 5L * 20L;
    /**
     * Added per partial tick to a charging preview's render scale, which is then capped at
     * MAXIMUM_CHARGE_SCALE.
     */
    private static final float CHARGE_SCALE_PER_TICK = 0.015F;
    private static final float MAXIMUM_CHARGE_SCALE = 1.6F;
    private static final int CHARGING_BARRIER_MAX_HITS = 5;
    /**
     * Half width and half height of the barrier per unit of visual scale. For example, scale 1.6
     * gives a half size of 1.2 blocks.
     */
    private static final double CHARGING_BARRIER_HALF_SIZE_PER_SCALE = 0.75D;
    /**
     * Half thickness of the barrier, measured along its horizontal normal.
     */
    private static final double CHARGING_BARRIER_THICKNESS = 0.32D;
    /**
     * How far the shield's bounding box is inflated when searching for projectiles and entities
     * near the barrier.
     */
    private static final double CHARGING_BARRIER_SEARCH_MARGIN = 2.25D;
    private static final DustParticleOptions GREEN_DUST =
            new DustParticleOptions(new Vector3f(0.15F, 1.0F, 0.35F), 1.0F);

    /**
     * GeckoLib animation cache, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Ids of targets already tested in the current flight. It keeps a target that lies in
     * consecutive tick segments from being hit twice. configureFlight clears it.
     */
    private final Set<Integer> struckEntityIds = new HashSet<>();

    /**
     * Owner identity used to find the ServerPlayer for damage attribution, messages and ownership
     * checks. It is neither synced nor saved, so only the server object that was configured holds
     * it.
     */
    @Nullable
    private UUID ownerUuid;
    /**
     * Flight parameters, clamped to non-negative values in configureFlight; maximumRange is at
     * least 0.1.
     */
    private float launchDamage;
    private double maximumRange;
    private double hitRadius;
    private double horizontalKnockback;
    private double verticalKnockback;
    /**
     * Sum of the distances actually moved each tick, compared against maximumRange.
     */
    private double distanceTravelled;
    /**
     * Count of targets whose hurt call succeeded, reported to the owner when the flight ends.
     */
    private int hitCount;
    /**
     * Ensures the end-of-flight message is sent once.
     */
    private boolean resultReported;
    /**
     * Game time of the last server heartbeat. MIN_VALUE means the shield was never refreshed, and
     * attachedHeartbeatExpired treats that as expired.
     */
    private long lastServerHeartbeatTick = Long.MIN_VALUE;
    /**
     * Tick and source id of the last absorbed barrier hit, used to count one source at most once
     * per tick.
     */
    private long lastBarrierHitTick = Long.MIN_VALUE;
    private int lastBarrierSourceId = Integer.MIN_VALUE;

    /**
     * Factory constructor, also used on the client. Physics and gravity are disabled because this
     * class moves the entity itself through setPos. noCulling keeps it rendered when its box is
     * outside the view.
     */
    public AirStrikeShieldEntity(final EntityType<? extends AirStrikeShieldEntity> entityType,
                                 final Level level) {
        super(entityType, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /**
     * Builds a shield and starts a flight right away.
     */
    public AirStrikeShieldEntity(final ServerLevel level,
                                 final ServerPlayer owner,
                                 final Vec3 start,
                                 final Vec3 direction,
                                 final double maximumRange,
                                 final double hitRadius,
                                 final float launchDamage,
                                 final double horizontalKnockback,
                                 final double verticalKnockback,
                                 final float visualScale) {
        this(ModEntities.AIR_STRIKE_SHIELD.get(), level);
        this.configureFlight(owner, start, direction, maximumRange, hitRadius,
                launchDamage, horizontalKnockback, verticalKnockback, visualScale);
    }

    /**
     * Resets all per-flight state, so an existing entity can be reused for a new launch. tickCount
     * is set back to zero, so the 40-tick lifetime counts from this call.
     */
    public void configureFlight(final ServerPlayer owner,
                                final Vec3 start,
                                final Vec3 direction,
                                final double maximumRange,
                                final double hitRadius,
                                final float launchDamage,
                                final double horizontalKnockback,
                                final double verticalKnockback,
                                final float visualScale) {
        // A zero direction falls back to the owner's look vector.
        final Vec3 normalizedDirection = direction.lengthSqr() > MINIMUM_VECTOR_LENGTH_SQUARED
                ? direction.normalize()
                : owner.getViewVector(1.0F).normalize();

        this.ownerUuid = owner.getUUID();
        this.maximumRange = Math.max(0.1D, maximumRange);
        this.hitRadius = Math.max(0.0D, hitRadius);
        this.launchDamage = Math.max(0.0F, launchDamage);
        this.horizontalKnockback = Math.max(0.0D, horizontalKnockback);
        this.verticalKnockback = Math.max(0.0D, verticalKnockback);
        this.entityData.set(MODE, FLIGHT_MODE);
        // Clears any barrier damage left from an earlier charging phase.
        this.entityData.set(BARRIER_HITS, 0);
        this.entityData.set(ORBIT_OWNER_ID, owner.getId());
        this.setVisualScale(visualScale);
        this.distanceTravelled = 0.0D;
        this.hitCount = 0;
        this.resultReported = false;
        this.struckEntityIds.clear();
        this.tickCount = 0;
        this.setPos(start.x, start.y, start.z);
        // The velocity is a unit direction times 1.35. Clients use it to extrapolate motion
        // between server updates, and hasImpulse asks for it to be sent.
        this.setDeltaMovement(normalizedDirection.scale(DEFAULT_SPEED));
        this.hasImpulse = true;
        this.setRotationFromDirection(normalizedDirection);
    }

    /**
     * Orbit constructor. The owner and mode are set before configureOrbit, which also records the
     * first heartbeat. The position is placed at once so the shield appears in its slot.
     */
    public AirStrikeShieldEntity(final ServerLevel level,
                                 final ServerPlayer owner,
                                 final int orbitIndex,
                                 final int orbitCount,
                                 final float visualScale,
                                 final boolean blocking,
                                 final boolean enabled) {
        this(ModEntities.AIR_STRIKE_SHIELD.get(), level);
        this.ownerUuid = owner.getUUID();
        this.entityData.set(MODE, ORBIT_MODE);
        this.entityData.set(ORBIT_OWNER_ID, owner.getId());
        this.configureOrbit(orbitIndex, orbitCount, visualScale, blocking, enabled);
        this.updateOrbitPosition(owner);
    }

    /**
     * Charging constructor. The default mode is flight, so configureChargingPreview sees the mode
     * change and resets the barrier hit state.
     */
    public AirStrikeShieldEntity(final ServerLevel level,
                                 final ServerPlayer owner,
                                 final float visualScale) {
        this(ModEntities.AIR_STRIKE_SHIELD.get(), level);
        this.configureChargingPreview(owner, visualScale);
    }

    /**
     * Places the shield once on a horizontal ring around the target, at 52% of the target's height
     * and at the radius given by ShieldPrisonHandler. It then faces inward; tickPrisonShield does
     * not move it afterwards. For example, count 4 and index 1 give angle π/2, an offset of (0, 0,
     * radius).
     */
    public AirStrikeShieldEntity(final ServerLevel level,
                                 final ServerPlayer owner,
                                 final LivingEntity prisonTarget,
                                 final int prisonIndex,
                                 final int prisonCount,
                                 final float visualScale) {
        this(ModEntities.AIR_STRIKE_SHIELD.get(), level);
        this.ownerUuid = owner.getUUID();
        this.entityData.set(MODE, PRISON_MODE);
        // In this mode the attached id points at the prison target, not at the owner.
        this.entityData.set(ORBIT_OWNER_ID, prisonTarget.getId());
        this.entityData.set(ORBIT_INDEX, Math.max(0, prisonIndex));
        this.entityData.set(ORBIT_COUNT, Math.max(1, prisonCount));
        this.entityData.set(ORBIT_VISIBLE, true);
        this.entityData.set(ORBIT_ENABLED, true);
        this.setVisualScale(visualScale);
        // Unlike the other modes, a prison shield is marked as not invulnerable.
        this.setInvulnerable(false);
        final int count = Math.max(1, prisonCount);
        final int index = Math.floorMod(prisonIndex, count);
        final double angle = index * Math.PI * 2.0D / count;
        final double radius = ShieldPrisonHandler.getShieldRadius(prisonTarget);
        final Vec3 center = prisonTarget.position().add(0.0D, prisonTarget.getBbHeight() * 0.52D, 0.0D);
        final Vec3 position = center.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
        this.setPos(position.x, position.y, position.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.setRotationFromDirection(center.subtract(position).normalize());
    }

    /**
     * The mode checks run in order: prison, orbit, charging, and flight as the fallback. A flight
     * entity with no velocity, such as one never configured, ends at once on the server.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.isPrisonShield()) {
            this.tickPrisonShield();
            return;
        }
        if (this.isOrbiting()) {
            this.tickOrbit();
            return;
        }
        if (this.isChargingPreview()) {
            this.tickChargingPreview();
            return;
        }

        final Vec3 movement = this.getDeltaMovement();
        if (movement.lengthSqr() <= MINIMUM_VECTOR_LENGTH_SQUARED) {
            if (!this.level().isClientSide()) {
                this.finishFlight((ServerLevel) this.level(), false);
            }
            return;
        }

        // The client only advances by velocity, with no block or entity checks; the server's
        // positions remain the ones that count.
        if (this.level().isClientSide()) {
            this.setPos(this.getX() + movement.x, this.getY() + movement.y, this.getZ() + movement.z);
            return;
        }

        final ServerLevel serverLevel = (ServerLevel) this.level();
        // Flight ends as soon as the range is used up or the lifetime is reached.
        final double remainingRange = this.maximumRange - this.distanceTravelled;
        if (remainingRange <= 0.0D || this.tickCount >= MAX_LIFETIME_TICKS) {
            this.finishFlight(serverLevel, false);
            return;
        }

        // The last step is shortened to the remaining range. For example, range 10 with 9.5
        // travelled and speed 1.35 gives a step of 0.5.
        final Vec3 step = movement.length() > remainingRange ? movement.normalize().scale(remainingRange) : movement;
        final Vec3 start = this.position();
        final Vec3 requestedEnd = start.add(step);
        // Ray-casts against block collision shapes and ignores fluids, so the shield stops at the
        // first solid block it meets.
        final var blockHit = serverLevel.clip(new ClipContext(
                start,
                requestedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));

        final Vec3 actualEnd = blockHit.getType() == HitResult.Type.MISS
                ? requestedEnd
                : blockHit.getLocation();
        // Damage uses the segment actually travelled, so targets beyond a blocking wall are not
        // hit. The direction passed is the unclipped unit velocity.
        this.damageTargetsAlongStep(serverLevel, start, actualEnd, movement.normalize());

        final double travelledThisTick = start.distanceTo(actualEnd);
        this.distanceTravelled += travelledThisTick;
        this.setPos(actualEnd.x, actualEnd.y, actualEnd.z);

        final boolean struckBlock = blockHit.getType() != HitResult.Type.MISS;
        // The 0.0001 tolerance absorbs floating-point error, so a flight that lands exactly on its
        // range ends in this tick rather than in the next one.
        if (struckBlock || this.distanceTravelled + 0.0001D >= this.maximumRange || this.tickCount >= MAX_LIFETIME_TICKS) {
            this.finishFlight(serverLevel, struckBlock);
        }
    }

    /**
     * Discards the shield once the target is gone or dead, or once the prison no longer belongs to
     * this owner. Otherwise it only holds still.
     */
    private void tickPrisonShield() {
        final LivingEntity target = this.getAttachedOwner();
        if (target == null || this.ownerUuid == null || !target.isAlive()
                || !ShieldPrisonHandler.isPrisonOwnedBy(target, this.ownerUuid)) {
            if (!this.level().isClientSide()) this.discard();
            return;
        }
        this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * On both sides, the shield follows its owner every tick. Only the server checks the
     * heartbeat.
     */
    private void tickOrbit() {
        final LivingEntity owner = this.getAttachedOwner();
        if (owner == null || !owner.isAlive() || owner.isRemoved()) {
            if (!this.level().isClientSide()) {
                this.discard();
            }
            return;
        }
        if (!this.level().isClientSide() && this.attachedHeartbeatExpired()) {
            this.discard();
            return;
        }
        this.updateOrbitPosition(owner);
        // Only the shield in slot 0 drives the physical orbit barrier, so the handler is not
        // called by every shield in the ring.
        if (!this.level().isClientSide()
                && this.entityData.get(ORBIT_INDEX) == 0
                && owner instanceof ServerPlayer serverOwner) {
            AirStrikeShieldHandler.tickPhysicalOrbitBarrier(serverOwner);
        }
    }

    /**
     * Keeps the preview in front of the owner's eyes. While the barrier is intact, the server also
     * enforces it against projectiles and intruders.
     */
    private void tickChargingPreview() {
        final LivingEntity owner = this.getAttachedOwner();
        if (owner == null || !owner.isAlive() || owner.isRemoved()) {
            if (!this.level().isClientSide()) {
                this.discard();
            }
            return;
        }

        if (!this.level().isClientSide() && this.attachedHeartbeatExpired()) {
            this.discard();
            return;
        }

        this.updateChargingPreviewPosition(owner);
        if (!this.level().isClientSide()
                && owner instanceof ServerPlayer serverOwner
                && !this.isChargingBarrierBroken()) {
            this.enforceChargingBarrier((ServerLevel) this.level(), serverOwner);
        }
    }

    /**
     * For example, a last heartbeat at 1000 with the game time at 1101 gives 101 > 100, so the
     * shield is expired.
     */
    private boolean attachedHeartbeatExpired() {
        return this.lastServerHeartbeatTick == Long.MIN_VALUE
                || this.level().getGameTime() - this.lastServerHeartbeatTick > ATTACHED_HEARTBEAT_GRACE_TICKS;
    }

    /**
     * The angle comes from game time plus an even slot offset, so all shields in a ring stay in
     * phase on server and client without syncing each position. For example, count 3 and index 1
     * add 2π/3. The bob swings ±0.12 blocks at twice the orbit frequency.
     */
    private void updateOrbitPosition(final LivingEntity owner) {
        final int orbitCount = Math.max(1, this.entityData.get(ORBIT_COUNT));
        final int orbitIndex = Math.floorMod(this.entityData.get(ORBIT_INDEX), orbitCount);
        final double angle = this.level().getGameTime() * ORBIT_ANGULAR_SPEED
                + orbitIndex * Math.PI * 2.0D / orbitCount;
        final double bob = Math.sin(angle * 2.0D + orbitIndex * 0.35D) * 0.12D;
        this.setDeltaMovement(Vec3.ZERO);
        this.setPos(owner.getX() + Math.cos(angle) * ORBIT_RADIUS,
                owner.getY() + owner.getBbHeight() * 0.52D + ORBIT_VERTICAL_LIFT + bob,
                owner.getZ() + Math.sin(angle) * ORBIT_RADIUS);
    }

    private void updateChargingPreviewPosition(final LivingEntity owner) {
        final Vec3 direction = owner.getViewVector(1.0F).normalize();
        final double distance = this.getChargingPreviewDistance(this.getVisualScale());
        final Vec3 position = owner.getEyePosition().add(direction.scale(distance));
        this.setDeltaMovement(Vec3.ZERO);
        this.setPos(position.x, position.y, position.z);
    }

    /**
     * Pushes larger shields further out. For example, scale 1.6 gives 1.35 + 0.6 × 0.55 = 1.68
     * blocks.
     */
    private double getChargingPreviewDistance(final float visualScale) {
        return 1.35D + Math.max(0.0F, visualScale - 1.0F) * 0.55D;
    }

    /**
     * Switches to orbit mode, or updates it. Every call also counts as a server heartbeat, which
     * keeps the shield from expiring.
     */
    public void configureOrbit(final int orbitIndex,
                               final int orbitCount,
                               final float visualScale,
                               final boolean blocking,
                               final boolean enabled) {
        this.entityData.set(MODE, ORBIT_MODE);
        this.entityData.set(ORBIT_INDEX, Math.max(0, orbitIndex));
        this.entityData.set(ORBIT_COUNT, Math.max(1, orbitCount));
        this.setVisualScale(visualScale);
        this.entityData.set(ORBIT_ENABLED, enabled);
        this.updateOrbitVisibility(blocking);
        this.refreshAttachedHeartbeat();
        this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The barrier hit count and dedupe state are reset only when the entity switches into charging
     * mode. Repeated calls while already charging keep the damage taken, but they do refresh the
     * heartbeat and the scale.
     */
    public void configureChargingPreview(final ServerPlayer owner, final float visualScale) {
        final boolean enteringChargingMode = !this.isChargingPreview();
        this.ownerUuid = owner.getUUID();
        this.entityData.set(MODE, CHARGING_MODE);
        this.entityData.set(ORBIT_OWNER_ID, owner.getId());
        if (enteringChargingMode) {
            this.entityData.set(BARRIER_HITS, 0);
            this.lastBarrierHitTick = Long.MIN_VALUE;
            this.lastBarrierSourceId = Integer.MIN_VALUE;
        }
        this.setVisualScale(visualScale);
        this.refreshAttachedHeartbeat();
        this.setDeltaMovement(Vec3.ZERO);
        this.updateChargingPreviewPosition(owner);
    }

    /**
     * Records server time only; expiry is also checked only on the server.
     */
    private void refreshAttachedHeartbeat() {
        if (!this.level().isClientSide()) {
            this.lastServerHeartbeatTick = this.level().getGameTime();
        }
    }

    /**
     * Visibility is synced data, so only the server writes it.
     */
    private void updateOrbitVisibility(final boolean blocking) {
        if (this.level().isClientSide()) {
            return;
        }
        if (this.entityData.get(ORBIT_VISIBLE) != blocking) {
            this.entityData.set(ORBIT_VISIBLE, blocking);
        }
    }

    public boolean isOrbiting() {
        return this.entityData.get(MODE) == ORBIT_MODE;
    }

    public boolean isChargingPreview() {
        return this.entityData.get(MODE) == CHARGING_MODE;
    }

    public boolean isPrisonShield() {
        return this.entityData.get(MODE) == PRISON_MODE;
    }

    /**
     * Matches the player either by network id or by the stored UUID.
     */
    public boolean isOrbitingFor(final ServerPlayer player) {
        return this.isOrbiting()
                && (this.entityData.get(ORBIT_OWNER_ID) == player.getId()
                || this.ownerUuid != null && this.ownerUuid.equals(player.getUUID()));
    }

    public boolean isChargingPreviewFor(final ServerPlayer player) {
        return this.isChargingPreview()
                && (this.entityData.get(ORBIT_OWNER_ID) == player.getId()
                || this.ownerUuid != null && this.ownerUuid.equals(player.getUUID()));
    }

    /**
     * Broken means charging mode with 5 or more absorbed hits. A broken barrier is neither
     * pickable nor attackable, and it intercepts nothing.
     */
    public boolean isChargingBarrierBroken() {
        return this.isChargingPreview() && this.entityData.get(BARRIER_HITS) >= CHARGING_BARRIER_MAX_HITS;
    }

    /**
     * Clamped to 0–5, so arithmetic on it stays in range.
     */
    public int getChargingBarrierHits() {
        return Math.max(0, Math.min(CHARGING_BARRIER_MAX_HITS, this.entityData.get(BARRIER_HITS)));
    }

    /**
     * Picks the responsible entity from the damage source. That is the source entity, else the
     * projectile's owner, else the direct entity. Attacks from entities subordinate to the owner
     * are ignored. The attack origin, relative to the shield, is then projected on the owner's
     * look. A value of −0.45 or more counts as in front of, or only just behind, the barrier
     * plane. For example, an origin one block straight behind the shield gives −1 and is not
     * intercepted.
     */
    public boolean canInterceptAttack(final ServerPlayer owner, final DamageSource source) {
        if (!this.isChargingPreview() || this.isChargingBarrierBroken() || source == null) {
            return false;
        }
        final Entity direct = source.getDirectEntity();
        Entity responsible = source.getEntity();
        if (responsible == null && direct instanceof Projectile projectile) {
            responsible = projectile.getOwner();
        }
        if (responsible == null) {
            responsible = direct;
        }
        if (responsible == null || AirStrikeShieldHandler.isSubordinateTo(owner, responsible)) {
            return false;
        }

        final Entity originEntity = direct != null ? direct : responsible;
        final Vec3 normal = owner.getViewVector(1.0F).normalize();
        final Vec3 toAttack = originEntity.getBoundingBox().getCenter().subtract(this.position());
        return toAttack.dot(normal) >= -0.45D;
    }

    /**
     * Returns true only when the hit is counted. A sourceless hit uses MIN_VALUE as its id, so two
     * sourceless hits in one tick count once. Absorbed projectiles are discarded.
     */
    public boolean absorbBarrierAttack(@Nullable final Entity attackEntity) {
        if (this.level().isClientSide() || !this.isChargingPreview() || this.isChargingBarrierBroken()) {
            return false;
        }
        final int sourceId = attackEntity == null ? Integer.MIN_VALUE : attackEntity.getId();
        final long currentTick = this.level().getGameTime();
        // The same source hitting twice in one tick counts only once.
        if (this.lastBarrierHitTick == currentTick && this.lastBarrierSourceId == sourceId) {
            return false;
        }
        this.lastBarrierHitTick = currentTick;
        this.lastBarrierSourceId = sourceId;
        // The count is capped at 5, so the hit that breaks the barrier cannot push the count past
        // it.
        final int hits = Math.min(CHARGING_BARRIER_MAX_HITS, this.getChargingBarrierHits() + 1);
        this.entityData.set(BARRIER_HITS, hits);
        if (attackEntity instanceof Projectile projectile) {
            projectile.discard();
        }
        this.chargingBarrierImpactVfx((ServerLevel) this.level(), hits);
        return true;
    }

    /**
     * A prison shield forwards damage to ShieldPrisonHandler. A charging barrier takes no damage
     * itself: an intercepted attack only adds to the hit count. On the client both report success
     * without changing any state.
     */
    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        if (this.isPrisonShield()) {
            if (this.level().isClientSide()) return true;
            final LivingEntity target = this.getAttachedOwner();
            return target != null && ShieldPrisonHandler.damagePrisonShield(target, source, amount);
        }
        if (!this.isChargingPreview()) {
            return false;
        }
        if (this.level().isClientSide()) {
            return true;
        }
        final ServerPlayer owner = this.getOwner((ServerLevel) this.level());
        if (owner != null && this.canInterceptAttack(owner, source)) {
            final Entity direct = source.getDirectEntity();
            return this.absorbBarrierAttack(direct != null ? direct : source.getEntity());
        }
        return false;
    }

    /**
     * Projectiles are stopped first, then intruders are pushed away.
     */
    private void enforceChargingBarrier(final ServerLevel level, final ServerPlayer owner) {
        final AABB searchArea = this.getBoundingBox().inflate(CHARGING_BARRIER_SEARCH_MARGIN);
        final Vec3 normal = this.getHorizontalBarrierNormal(owner);

        // Projectiles whose owners are subordinates are left alone. So are projectiles moving away
        // along the normal at 0.05 or faster. The rest are absorbed if they overlap the barrier
        // box.
        final List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class, searchArea,
                candidate -> !candidate.isRemoved()
                        && !this.isProtectedEntity(owner, candidate.getOwner())
                        && candidate.getDeltaMovement().dot(normal) < 0.05D
                        && this.intersectsChargingBarrier(candidate, normal));
        // Nearest first, so the closest projectiles use up the remaining hits. Each one is
        // discarded even when absorbBarrierAttack does not count it again within the same tick.
        projectiles.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(this)));
        for (final Projectile projectile : projectiles) {
            if (this.isChargingBarrierBroken()) {
                return;
            }
            this.absorbBarrierAttack(projectile);
            projectile.discard();
        }

        // Once broken, the barrier stops pushing entities in the same tick.
        if (this.isChargingBarrierBroken()) {
            return;
        }

        final List<LivingEntity> intruders = level.getEntitiesOfClass(LivingEntity.class, searchArea,
                candidate -> candidate.isAlive()
                        && !candidate.isSpectator()
                        && !AirStrikeShieldHandler.isSubordinateTo(owner, candidate)
                        && this.intersectsChargingBarrier(candidate, normal));
        for (final LivingEntity candidate : intruders) {
            this.moveEntityOutsideChargingBarrier(level, candidate, normal);
        }
    }

    /**
     * A null candidate, such as a projectile without an owner, is not protected.
     */
    private boolean isProtectedEntity(final ServerPlayer owner, @Nullable final Entity candidate) {
        return candidate != null && AirStrikeShieldHandler.isSubordinateTo(owner, candidate);
    }

    /**
     * Tests overlap in the barrier's own frame. The tangent is the horizontal normal rotated 90°,
     * and vertical is world y. Each limit is widened by the candidate's half size. For example, at
     * scale 1 with a candidate 0.6 wide, the lateral limit is 1.05 and the plane limit is 0.62.
     */
    private boolean intersectsChargingBarrier(final Entity candidate, final Vec3 normal) {
        final Vec3 tangent = new Vec3(-normal.z, 0.0D, normal.x);
        final Vec3 relative = candidate.getBoundingBox().getCenter().subtract(this.position());
        final double halfSize = CHARGING_BARRIER_HALF_SIZE_PER_SCALE * this.getVisualScale();
        final double planeDistance = relative.dot(normal);
        final double lateralDistance = Math.abs(relative.dot(tangent));
        final double verticalDistance = Math.abs(relative.y);
        return Math.abs(planeDistance) <= CHARGING_BARRIER_THICKNESS + candidate.getBbWidth() * 0.5D
                && lateralDistance <= halfSize + candidate.getBbWidth() * 0.5D
                && verticalDistance <= halfSize + candidate.getBbHeight() * 0.5D;
    }

    /**
     * Moves the candidate to the front side of the barrier, along the normal. The needed distance
     * is 0.32 + half width + 0.12. For example, width 0.6 at signed distance 0.1 needs 0.74, so
     * the candidate moves 0.64. The move is skipped if it would collide. The outward push of 0.4
     * and the small lift are applied either way, and hurtMarked sends the new velocity to the
     * client.
     */
    private void moveEntityOutsideChargingBarrier(final ServerLevel level, final LivingEntity candidate,
                                                  final Vec3 normal) {
        final double signedDistance = candidate.getBoundingBox().getCenter()
                .subtract(this.position())
                .dot(normal);
        final double requiredDistance = CHARGING_BARRIER_THICKNESS + candidate.getBbWidth() * 0.5D + 0.12D;
        final double correctionDistance = Math.max(0.0D, requiredDistance - signedDistance);
        final Vec3 correction = normal.scale(correctionDistance);
        final AABB movedBox = candidate.getBoundingBox().move(correction.x, 0.0D, correction.z);
        if (level.noCollision(candidate, movedBox)) {
            candidate.setPos(candidate.getX() + correction.x, candidate.getY(), candidate.getZ() + correction.z);
        }
        final Vec3 existingMovement = candidate.getDeltaMovement();
        candidate.setDeltaMovement(
                existingMovement.x + normal.x * 0.4D,
                Math.max(existingMovement.y, 0.05D),
                existingMovement.z + normal.z * 0.4D);
        candidate.hurtMarked = true;
    }

    /**
     * Looking straight up or down leaves no horizontal part, so +X is used instead.
     */
    private Vec3 getHorizontalBarrierNormal(final LivingEntity owner) {
        final Vec3 look = owner.getViewVector(1.0F);
        final Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        return horizontal.lengthSqr() > MINIMUM_VECTOR_LENGTH_SQUARED
                ? horizontal.normalize()
                : new Vec3(1.0D, 0.0D, 0.0D);
    }

    /**
     * The final hit gets a bigger burst and the shield-break sound. The pitch falls 0.08 per hit,
     * so hit 1 plays at 1.27 and hit 5 at 0.95. The action-bar text turns red once one hit or none
     * remains.
     */
    private void chargingBarrierImpactVfx(final ServerLevel level, final int hits) {
        final int remaining = Math.max(0, CHARGING_BARRIER_MAX_HITS - hits);
        level.sendParticles(GREEN_DUST, this.getX(), this.getY(), this.getZ(),
                hits >= CHARGING_BARRIER_MAX_HITS ? 64 : 30, 0.55D, 0.75D, 0.55D, 0.045D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY(), this.getZ(),
                hits >= CHARGING_BARRIER_MAX_HITS ? 30 : 12, 0.5D, 0.7D, 0.5D, 0.14D);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                hits >= CHARGING_BARRIER_MAX_HITS ? SoundEvents.SHIELD_BREAK : SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS,
                hits >= CHARGING_BARRIER_MAX_HITS ? 1.15F : 0.8F,
                1.35F - hits * 0.08F);
        final ServerPlayer owner = this.getOwner(level);
        if (owner != null) {
            owner.displayClientMessage(Component
                    .literal("AIR STRIKE BARRIER \u2014 " + remaining + "/5 HITS REMAINING")
                    .withStyle(remaining <= 1 ? ChatFormatting.RED : ChatFormatting.GREEN,
                            ChatFormatting.BOLD),
                    true);
        }
    }

    /**
     * Floors the scale at 0.1, so the derived barrier sizes stay positive.
     */
    public float getVisualScale() {
        return Math.max(0.1F, this.entityData.get(VISUAL_SCALE));
    }

    /**
     * A charging preview grows by 0.015 × partialTick within a frame, capped at 1.6. For example,
     * scale 1.0 at partial tick 0.5 gives 1.0075.
     */
    public float getRenderVisualScale(final float partialTick) {
        if (!this.isChargingPreview()) {
            return this.getVisualScale();
        }
        return Math.min(MAXIMUM_CHARGE_SCALE,
                this.getVisualScale() + CHARGE_SCALE_PER_TICK * Math.max(0.0F, partialTick));
    }

    /**
     * Models outside orbit mode are rendered. An orbiting one also needs ORBIT_ENABLED, a living
     * owner, no active Dog Bite visual, and the owner raising the cardinal shield.
     */
    public boolean shouldRenderModel() {
        if (!this.isOrbiting()) {
            return true;
        }
        final LivingEntity owner = this.getAttachedOwner();
        return this.entityData.get(ORBIT_ENABLED)
                && owner != null
                && owner.isAlive()
                && !DogBiteShieldHandler.isVisualActive(owner)
                && ShieldHeroPassiveHandler.isRaisingCardinalShield(owner);
    }

    /**
     * Difference between the smoothly computed attached position and the entity's interpolated
     * position. It is zero outside orbit and charging modes.
     */
    public Vec3 getSmoothRenderOffset(final float partialTick) {
        if (!this.isOrbiting() && !this.isChargingPreview()) {
            return Vec3.ZERO;
        }
        return this.getSmoothAttachedPosition(partialTick).subtract(this.getPosition(partialTick));
    }

    /**
     * The facing is chosen in order. A prison shield faces the target's center. An orbit shield
     * faces horizontally away from its owner. A charging shield faces along the owner's look.
     * Otherwise the shield faces its velocity, then its own view vector.
     */
    public Vec3 getRenderDirection(final float partialTick) {
        if (this.isPrisonShield()) {
            final LivingEntity target = this.getAttachedOwner();
            if (target != null) {
                final Vec3 inward = target.getBoundingBox().getCenter().subtract(this.getPosition(partialTick));
                if (inward.lengthSqr() > 1.0E-8D) return inward.normalize();
            }
        }
        if (this.isOrbiting()) {
            final LivingEntity owner = this.getAttachedOwner();
            if (owner != null) {
                final Vec3 shieldPosition = this.getSmoothAttachedPosition(partialTick);
                final Vec3 ownerPosition = owner.getPosition(partialTick);
                // The shield's own y is used for the owner point, so the outward vector stays
                // horizontal.
                final Vec3 outward = shieldPosition.subtract(ownerPosition.x, shieldPosition.y, ownerPosition.z);
                if (outward.lengthSqr() > MINIMUM_VECTOR_LENGTH_SQUARED) {
                    return outward.normalize();
                }
            }
        }
        if (this.isChargingPreview()) {
            final LivingEntity owner = this.getAttachedOwner();
            if (owner != null) {
                return owner.getViewVector(partialTick).normalize();
            }
        }

        final Vec3 movement = this.getDeltaMovement();
        if (movement.lengthSqr() > MINIMUM_VECTOR_LENGTH_SQUARED) {
            return movement.normalize();
        }
        return this.getViewVector(partialTick);
    }

    /**
     * Repeats the formulas of updateChargingPreviewPosition and updateOrbitPosition, using
     * fractional game time and the owner's interpolated position. This keeps the motion smooth
     * between ticks. With no owner it returns the entity's own interpolated position.
     */
    private Vec3 getSmoothAttachedPosition(final float partialTick) {
        final LivingEntity owner = this.getAttachedOwner();
        if (owner == null) {
            return this.getPosition(partialTick);
        }
        if (this.isChargingPreview()) {
            final Vec3 direction = owner.getViewVector(partialTick).normalize();
            return owner.getEyePosition(partialTick).add(
                    direction.scale(this.getChargingPreviewDistance(this.getRenderVisualScale(partialTick))));
        }
        final int orbitCount = Math.max(1, this.entityData.get(ORBIT_COUNT));
        final int orbitIndex = Math.floorMod(this.entityData.get(ORBIT_INDEX), orbitCount);
        final double angle = (this.level().getGameTime() + partialTick) * ORBIT_ANGULAR_SPEED
                + orbitIndex * Math.PI * 2.0D / orbitCount;
        final double bob = Math.sin(angle * 2.0D + orbitIndex * 0.35D) * 0.12D;
        final Vec3 ownerPosition = owner.getPosition(partialTick);
        return new Vec3(
                ownerPosition.x + Math.cos(angle) * ORBIT_RADIUS,
                ownerPosition.y + owner.getBbHeight() * 0.52D + ORBIT_VERTICAL_LIFT + bob,
                ownerPosition.z + Math.sin(angle) * ORBIT_RADIUS);
    }

    /**
     * A NaN or infinite scale becomes 1.0, and the result is clamped to 0.1–3.0.
     */
    private void setVisualScale(final float visualScale) {
        final float sanitizedScale = Float.isFinite(visualScale) ? visualScale : 1.0F;
        this.entityData.set(VISUAL_SCALE, Math.max(0.1F, Math.min(3.0F, sanitizedScale)));
    }

    /**
     * Returns null if the id resolves to nothing, or to an entity that is not living.
     */
    @Nullable
    private LivingEntity getAttachedOwner() {
        final Entity owner = this.level().getEntity(this.entityData.get(ORBIT_OWNER_ID));
        return owner instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    /**
     * Does nothing when the owner is offline or the damage is zero. An inflated box around the
     * segment selects candidates cheaply, and isInsideStep does the precise test.
     */
    private void damageTargetsAlongStep(final ServerLevel level,
                                        final Vec3 start,
                                        final Vec3 end,
                                        final Vec3 launchDirection) {
        final ServerPlayer owner = this.getOwner(level);
        if (owner == null || this.launchDamage <= 0.0F) {
            return;
        }

        final AABB searchArea = new AABB(start, end).inflate(this.hitRadius);
        final List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, searchArea,
                candidate -> candidate.isAlive()
                        && !candidate.isSpectator()
                        && !AirStrikeShieldHandler.isSubordinateTo(owner, candidate)
                        && !this.struckEntityIds.contains(candidate.getId()));
        // Sorted by distance along the path, so nearer targets are hurt and knocked back first.
        targets.sort(Comparator.comparingDouble(target ->
                projectionAlongStep(start, launchDirection, target)));
        final double segmentLength = start.distanceTo(end);

        for (final LivingEntity target : targets) {
            if (!this.isInsideStep(start, launchDirection, segmentLength, target)) {
                continue;
            }

            // The id is recorded before hurt, so a target whose hurt fails is not tried again
            // later in the flight.
            this.struckEntityIds.add(target.getId());
            final boolean damaged = target.hurt(
                    ShieldHeroDamageSources.airStrikeShield(level, owner),
                    this.launchDamage);
            if (!damaged) {
                continue;
            }

            this.hitCount++;
            // Horizontal knockback follows the launch direction, and vertical knockback is a fixed
            // upward push.
            target.push(launchDirection.x * this.horizontalKnockback,
                    this.verticalKnockback,
                    launchDirection.z * this.horizontalKnockback);
            target.hurtMarked = true;
            level.sendParticles(ParticleTypes.CRIT, target.getX(),
                    target.getY() + target.getBbHeight() * 0.55D, target.getZ(),
                    12, 0.4D, 0.5D, 0.4D, 0.12D);
            level.sendParticles(GREEN_DUST, target.getX(),
                    target.getY() + target.getBbHeight() * 0.55D, target.getZ(),
                    18, 0.45D, 0.55D, 0.45D, 0.025D);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.8F, 1.35F);
        }
    }

    /**
     * The removed check makes a second call do nothing. The owner hears the hit count once, then
     * the entity is discarded.
     */
    private void finishFlight(final ServerLevel level, final boolean struckBlock) {
        if (this.isRemoved()) {
            return;
        }

        level.sendParticles(GREEN_DUST, this.getX(), this.getY(), this.getZ(),
                struckBlock ? 28 : 14, 0.35D, 0.45D, 0.35D, 0.025D);
        if (struckBlock) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.7F, 1.6F);
        }

        if (!this.resultReported) {
            this.resultReported = true;
            final ServerPlayer owner = this.getOwner(level);
            if (owner != null) {
                owner.displayClientMessage(Component.translatable(
                                "tensura_lower.skill.shield_hero.air_strike.launched",
                                this.hitCount)
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), true);
            }
        }

        this.discard();
    }

    /**
     * Resolves the owner by UUID among the level's players. It returns null when the UUID is unset
     * or the player is not present.
     */
    @Nullable
    private ServerPlayer getOwner(final ServerLevel level) {
        if (this.ownerUuid == null) {
            return null;
        }
        final Entity player = level.getPlayerByUUID(this.ownerUuid);
        return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }

    /**
     * Signed distance of the target's center along the unit direction from start.
     */
    private static double projectionAlongStep(final Vec3 start,
                                              final Vec3 direction,
                                              final LivingEntity target) {
        return target.getBoundingBox().getCenter().subtract(start).dot(direction);
    }

    /**
     * A capsule-like test. The center must project within [0, segmentLength], and its
     * perpendicular distance must be at most hitRadius plus half the target's width. For example,
     * hitRadius 1 and width 0.6 give an allowed squared distance of 1.69.
     */
    private boolean isInsideStep(final Vec3 start,
                                 final Vec3 direction,
                                 final double segmentLength,
                                 final LivingEntity target) {
        final Vec3 center = target.getBoundingBox().getCenter();
        final double projection = center.subtract(start).dot(direction);
        if (projection < 0.0D || projection > segmentLength) {
            return false;
        }
        final Vec3 closestPoint = start.add(direction.scale(projection));
        final double allowedRadius = this.hitRadius + target.getBbWidth() * 0.5D;
        return center.distanceToSqr(closestPoint) <= allowedRadius * allowedRadius;
    }

    /**
     * Yaw is atan2(z, x) in degrees, and pitch is the negated elevation angle. The
     * previous-rotation fields are set too, so rendering does not interpolate from an old angle.
     */
    private void setRotationFromDirection(final Vec3 direction) {
        final double horizontalLength = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        final float yaw = (float) Math.toDegrees(Math.atan2(direction.z, direction.x));
        final float pitch = (float) -Math.toDegrees(Math.atan2(direction.y, horizontalLength));
        this.setYRot(yaw);
        this.setXRot(pitch);
        this.yRotO = yaw;
        this.xRotO = pitch;
    }

    /**
     * The defaults are flight mode, scale 1, attached id −1 and a ring of one.
     */
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(MODE, 0);
        builder.define(VISUAL_SCALE, 1.0F);
        builder.define(ORBIT_OWNER_ID, -1);
        builder.define(ORBIT_INDEX, 0);
        builder.define(ORBIT_COUNT, 1);
        builder.define(ORBIT_VISIBLE, false);
        builder.define(ORBIT_ENABLED, false);
        builder.define(BARRIER_HITS, 0);
    }

    /**
     * No extra fields are read or written, so none of this class's state is stored in save data.
     */
    @Override
    protected void readAdditionalSaveData(final CompoundTag compoundTag) {
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag compoundTag) {
    }

    /**
     * Pickable and attackable only as a prison shield or an unbroken charging barrier, so players
     * can target these.
     */
    @Override
    public boolean isPickable() {
        return this.isPrisonShield() || (this.isChargingPreview() && !this.isChargingBarrierBroken());
    }

    @Override
    public boolean isAttackable() {
        return this.isPrisonShield() || (this.isChargingPreview() && !this.isChargingBarrierBroken());
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * No animation controllers are registered.
     */
    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
