/*
 * Drives a summoned demon sword bound to its owner by UUID through a server-side state machine
 * whose state is synced to clients. A summoned sword rises out of the ground ahead of its owner; a
 * dropped sword falls from a point. Either one then stays planted, and while returning it flies to
 * the owner, where `AntiMagicArmoryHandler` turns it back into an inventory item. Summoned swords
 * start their own recall 30 ticks after planting; otherwise the owner recalls a sword by hitting
 * it. Every state change goes through `setState`, which resets the per-state tick counter and the
 * fall speed. Type, owner, state, landing height and the auto-recall flag are saved; `stateTicks`
 * and `fallSpeed` are not.
 */
package com.lanbetro.tensuralower.entity;

import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.registry.ModEntities;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicArmoryHandler;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SummonedDemonSwordEntity extends Entity {
    /**
     * These values are synced and saved as raw ints; `tick` routes any value other than 0, 2 or 3
     * to the planted handling.
     */
    public static final int STATE_SUMMONING = 0;
    public static final int STATE_PLANTED = 1;
    public static final int STATE_FALLING = 2;
    public static final int STATE_RETURNING = 3;

    private static final String NBT_SWORD_TYPE = "SwordType";
    private static final String NBT_OWNER = "Owner";
    private static final String NBT_STATE = "SwordState";
    private static final String NBT_FINAL_Y = "FinalY";
    private static final String NBT_AUTO_RECALL = "AutoRecallAfterSummon";
    private static final int AUTO_RECALL_DELAY_TICKS = 30;

    private static final EntityDataAccessor<Integer> SWORD_TYPE =
        SynchedEntityData.defineId(SummonedDemonSwordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
        SynchedEntityData.defineId(SummonedDemonSwordEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> SWORD_STATE =
        SynchedEntityData.defineId(SummonedDemonSwordEntity.class, EntityDataSerializers.INT);

    private static final DustParticleOptions DARK_DUST =
        new DustParticleOptions(new Vector3f(0.025F, 0.005F, 0.010F), 1.25F);
    private static final DustParticleOptions RED_DUST =
        new DustParticleOptions(new Vector3f(0.25F, 0.005F, 0.020F), 0.85F);
    private static final DustParticleOptions DWELLER_DUST =
        new DustParticleOptions(new Vector3f(0.08F, 0.55F, 0.16F), 0.82F);
    private static final DustParticleOptions DESTROYER_DUST =
        new DustParticleOptions(new Vector3f(0.48F, 0.24F, 0.04F), 0.88F);

    /**
     * `finalY` is the height that rising and falling both stop at, `fallSpeed` builds up only
     * while falling, and `stateTicks` counts ticks since the last `setState`.
     * `autoRecallAfterSummon` is set only by the summoning constructor.
     */
    private double finalY;
    private double fallSpeed;
    private int stateTicks;
    private boolean autoRecallAfterSummon;

    public SummonedDemonSwordEntity(EntityType<? extends SummonedDemonSwordEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /**
     * Places the sword 2.75 blocks ahead of the owner on the horizontal plane. `right` is the look
     * direction turned a quarter-turn to the owner's right (looking toward +Z gives -X), so
     * DWELLER sits 0.95 to the left, DESTROYER 0.95 to the right, and SLAYER in the centre.
     */
    public SummonedDemonSwordEntity(ServerLevel level, ServerPlayer owner, DemonSwordType type) {
        this(ModEntities.SUMMONED_DEMON_SWORD.get(), level);
        this.bind(owner, type);

        Vec3 flatLook = new Vec3(owner.getLookAngle().x, 0.0, owner.getLookAngle().z);
        // Looking almost straight up or down leaves a near-zero horizontal vector, so it falls
        // back to +Z before `normalize`.
        if (flatLook.lengthSqr() < 0.0001D) {
            flatLook = new Vec3(0.0, 0.0, 1.0);
        }

        flatLook = flatLook.normalize();
        Vec3 right = new Vec3(-flatLook.z, 0.0, flatLook.x);
        double formationOffset = switch (type) {
            case SLAYER -> 0.0D;
            case DWELLER -> -0.95D;
            case DESTROYER -> 0.95D;
        };
        Vec3 ahead = owner.position()
            .add(flatLook.scale(2.75D))
            .add(right.scale(formationOffset));
        // Probes from one block above the ahead point down 8 blocks, then starts the sword 1.05
        // below the landing height. At 0.055 per tick the rise takes about 20 ticks, within the
        // 30-tick cap in `tickSummoning`.
        this.finalY = findLandingY(level, ahead.add(0.0, 1.0, 0.0), 8.0D, owner);
        this.setPos(ahead.x, this.finalY - 1.05D, ahead.z);
        this.setYRot(owner.getYRot() + 180.0F);
        this.autoRecallAfterSummon = true;
        this.setState(STATE_SUMMONING);
    }

    public static SummonedDemonSwordEntity createDropped(
        ServerLevel level,
        ServerPlayer owner,
        DemonSwordType type,
        Vec3 dropPosition
    ) {
        SummonedDemonSwordEntity sword = new SummonedDemonSwordEntity(ModEntities.SUMMONED_DEMON_SWORD.get(), level);
        sword.bind(owner, type);
        sword.setPos(dropPosition.x, dropPosition.y, dropPosition.z);
        // The landing probe reaches 96 blocks below the drop point, far deeper than the 8 blocks
        // used for summoning.
        sword.finalY = findLandingY(level, dropPosition, 96.0D, owner);
        sword.setYRot(owner.getYRot() + 180.0F);
        sword.setState(STATE_FALLING);
        return sword;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SWORD_TYPE, 0);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(SWORD_STATE, STATE_SUMMONING);
    }

    private void bind(ServerPlayer owner, DemonSwordType type) {
        this.entityData.set(SWORD_TYPE, type.ordinal());
        this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
    }

    public DemonSwordType getSwordType() {
        return DemonSwordType.byOrdinal(this.entityData.get(SWORD_TYPE));
    }

    public ItemStack getDisplayStack() {
        return new ItemStack(this.getSwordType().item());
    }

    public Optional<UUID> getOwnerUuid() {
        return this.entityData.get(OWNER_UUID);
    }

    public int getSwordState() {
        return this.entityData.get(SWORD_STATE);
    }

    public boolean isReturning() {
        return this.getSwordState() == STATE_RETURNING;
    }

    public boolean isOwnedBy(ServerPlayer player) {
        return player != null && this.entityData.get(OWNER_UUID)
            .map(player.getUUID()::equals)
            .orElse(false);
    }

    /**
     * A recall is refused for non-owners, for owners without an anti-magic state, while the sword
     * is still summoning or already returning, and while an auto-recall is pending. Inventory room
     * is checked only here at the start; the item is granted on arrival, where that can still
     * fail.
     */
    public boolean beginRecall(ServerPlayer player) {
        if (!this.isOwnedBy(player) || AntiMagicStateHandler.getAntiMagic(player).isEmpty()
            || this.getSwordState() == STATE_SUMMONING || this.getSwordState() == STATE_RETURNING
            || this.autoRecallAfterSummon) {
            return false;
        }

        if (!AntiMagicArmoryHandler.canReceiveSummonedSword(player, this.getSwordType())) {
            AntiMagicArmoryHandler.displayNoInventorySpace(player);
            return false;
        }

        this.setState(STATE_RETURNING);
        this.level().playSound(null, this.blockPosition(), SoundEvents.TRIDENT_RETURN,
            SoundSource.PLAYERS, 0.9F, 0.55F);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            return;
        }

        // The counter increments before dispatch, so the first tick after `setState` handles
        // `stateTicks == 1`.
        this.stateTicks++;
        switch (this.getSwordState()) {
            case STATE_SUMMONING -> this.tickSummoning();
            case STATE_FALLING -> this.tickFalling();
            case STATE_RETURNING -> this.tickReturning();
            default -> this.tickPlanted();
        }
    }

    private void tickSummoning() {
        double remaining = this.finalY - this.getY();
        // Snaps to `finalY` once within 0.015 or after 30 ticks, so a sword whose rise stalls
        // still plants. The `Math.min` below keeps a step from overshooting `finalY`.
        if (remaining <= 0.015D || this.stateTicks >= 30) {
            this.setPos(this.getX(), this.finalY, this.getZ());
            this.setState(STATE_PLANTED);
            this.landEffects(0.55F);
            return;
        }

        double rise = Math.min(this.finalY, this.getY() + 0.055D);
        this.setPos(this.getX(), rise, this.getZ());
        this.setDeltaMovement(0.0, 0.055D, 0.0);
        if (this.stateTicks % 2 == 0) {
            this.trailEffects(this.position().add(0.0, 0.75D, 0.0), 3);
        }
    }

    private void tickFalling() {
        // Speed grows by 0.085 per tick up to 1.35, a cap reached on the 16th tick, since 16 ×
        // 0.085 = 1.36. Landing snaps to `finalY` as soon as the next step would reach or pass it.
        this.fallSpeed = Math.min(1.35D, this.fallSpeed + 0.085D);
        double nextY = this.getY() - this.fallSpeed;
        if (nextY <= this.finalY) {
            this.setPos(this.getX(), this.finalY, this.getZ());
            this.setDeltaMovement(Vec3.ZERO);
            this.setState(STATE_PLANTED);
            this.landEffects(1.15F);
            return;
        }

        this.setPos(this.getX(), nextY, this.getZ());
        this.setDeltaMovement(0.0, -this.fallSpeed, 0.0);
        this.trailEffects(this.position().add(0.0, 0.65D, 0.0), 2);
    }

    private void tickReturning() {
        ServerPlayer owner = this.ownerPlayer();
        // If the owner is offline or in another dimension, the return stops and the sword plants
        // where it is; a new recall is needed to move it again.
        if (owner == null || owner.level() != this.level()) {
            this.setState(STATE_PLANTED);
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }

        Vec3 destination = owner.getEyePosition()
            .add(owner.getLookAngle().scale(0.45D))
            .add(0.0, -0.45D, 0.0);
        Vec3 offset = destination.subtract(this.position());
        double distance = offset.length();
        // Within 1.05 blocks the item is handed over. If the inventory has filled since
        // `beginRecall`, the sword falls near the owner instead of vanishing.
        if (distance <= 1.05D) {
            if (!AntiMagicArmoryHandler.giveSummonedSword(owner, this.getSwordType())) {
                AntiMagicArmoryHandler.displayNoInventorySpace(owner);
                this.dropNearOwner(owner);
                return;
            }

            this.level().playSound(null, owner.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.8F, 0.7F);
            this.trailEffects(destination, 12);
            this.discard();
            return;
        }

        // Speed grows from 0.75 by 0.055 per tick, capped at 4 blocks per tick around tick 59; at
        // tick 10 it is 1.3. The step is also capped at the remaining distance, so the sword never
        // passes its destination.
        double speed = Math.min(4.0D, 0.75D + this.stateTicks * 0.055D);
        Vec3 movement = offset.normalize().scale(Math.min(distance, speed));
        this.setDeltaMovement(movement);
        this.setPos(this.getX() + movement.x, this.getY() + movement.y, this.getZ() + movement.z);
        // Turns the yaw to match the horizontal direction of travel.
        this.setYRot((float) Math.toDegrees(Math.atan2(-movement.x, movement.z)));
        this.trailEffects(this.position(), distance > 32.0D ? 5 : 3);
    }

    private void tickPlanted() {
        this.setDeltaMovement(Vec3.ZERO);
        // Fires only while the owner is online; otherwise the flag stays set and is retried every
        // tick. The flag is cleared before `beginRecall` because that method rejects while it is
        // set. If the recall still fails, for example with no inventory room, the sword stays
        // planted and must be recalled by hand.
        if (this.autoRecallAfterSummon && this.stateTicks >= AUTO_RECALL_DELAY_TICKS) {
            ServerPlayer owner = this.ownerPlayer();
            if (owner != null) {
                this.autoRecallAfterSummon = false;
                this.beginRecall(owner);
                return;
            }
        }

        if (this.stateTicks % 40 == 0) {
            this.trailEffects(this.position().add(0.0, 0.25D, 0.0), 1);
        }
    }

    /**
     * The drop point is 1.5 blocks along the owner's look and 0.75 up, with a 16-block landing
     * probe; the sword then re-enters the falling state.
     */
    private void dropNearOwner(ServerPlayer owner) {
        Vec3 drop = owner.position().add(owner.getLookAngle().scale(1.5D)).add(0.0, 0.75D, 0.0);
        this.setPos(drop.x, drop.y, drop.z);
        this.finalY = findLandingY(owner.serverLevel(), drop, 16.0D, owner);
        this.setState(STATE_FALLING);
    }

    private void setState(int state) {
        this.entityData.set(SWORD_STATE, state);
        this.stateTicks = 0;
        this.fallSpeed = 0.0D;
    }

    private void landEffects(float volume) {
        this.level().playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND,
            SoundSource.PLAYERS, volume, 0.68F);
        this.trailEffects(this.position().add(0.0, 0.12D, 0.0), 18);
    }

    private void trailEffects(Vec3 position, int count) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }

        level.sendParticles(DARK_DUST, position.x, position.y, position.z,
            count, 0.18D, 0.18D, 0.18D, 0.015D);
        // Accent dust is added only on every third state tick, at a third of `count` and never
        // fewer than 1.
        if (this.stateTicks % 3 == 0) {
            level.sendParticles(this.swordAccentDust(), position.x, position.y, position.z,
                Math.max(1, count / 3), 0.10D, 0.10D, 0.10D, 0.01D);
        }
    }

    private DustParticleOptions swordAccentDust() {
        return switch (this.getSwordType()) {
            case SLAYER -> RED_DUST;
            case DWELLER -> DWELLER_DUST;
            case DESTROYER -> DESTROYER_DUST;
        };
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        if (attacker instanceof ServerPlayer player) {
            this.beginRecall(player);
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    /**
     * Resolves only on the server, and returns null when the owner is offline or not a
     * `ServerPlayer`.
     */
    private ServerPlayer ownerPlayer() {
        if (!(this.level() instanceof ServerLevel level)) {
            return null;
        }

        return this.entityData.get(OWNER_UUID)
            .map(level::getPlayerByUUID)
            .filter(ServerPlayer.class::isInstance)
            .map(ServerPlayer.class::cast)
            .orElse(null);
    }

    /**
     * Casts a ray against block collision shapes, ignoring fluids, and lands 0.04 above the hit
     * surface. With no hit it uses the ray's end, clamped to one above the minimum build height;
     * from y 70 with `maxFall` 8 that gives 62.
     */
    private static double findLandingY(ServerLevel level, Vec3 start, double maxFall, Entity context) {
        Vec3 end = start.add(0.0, -Math.max(1.0D, maxFall), 0.0);
        BlockHitResult hit = level.clip(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            context
        ));

        if (hit.getType() == HitResult.Type.BLOCK) {
            return hit.getLocation().y + 0.04D;
        }

        return Math.max(level.getMinBuildHeight() + 1.0D, end.y);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing tags read as 0 or false. Because `stateTicks` is not saved, a reloaded sword
        // restarts its summon cap, auto-recall delay and return acceleration from zero.
        this.entityData.set(SWORD_TYPE, tag.getInt(NBT_SWORD_TYPE));
        if (tag.hasUUID(NBT_OWNER)) {
            this.entityData.set(OWNER_UUID, Optional.of(tag.getUUID(NBT_OWNER)));
        }
        this.entityData.set(SWORD_STATE, tag.getInt(NBT_STATE));
        this.finalY = tag.getDouble(NBT_FINAL_Y);
        this.autoRecallAfterSummon = tag.getBoolean(NBT_AUTO_RECALL);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt(NBT_SWORD_TYPE, this.entityData.get(SWORD_TYPE));
        this.entityData.get(OWNER_UUID).ifPresent(uuid -> tag.putUUID(NBT_OWNER, uuid));
        tag.putInt(NBT_STATE, this.entityData.get(SWORD_STATE));
        tag.putDouble(NBT_FINAL_Y, this.finalY);
        tag.putBoolean(NBT_AUTO_RECALL, this.autoRecallAfterSummon);
    }
}
