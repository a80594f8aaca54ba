/*
 * Runs the Invisible Providence ability on the server: a short press strikes the nearest enemy
 * along the player's line of sight, and a hold grabs that enemy and restrains it. Each player has
 * at most one UseState in ACTIVE_USES. beginUse creates it and onHeld heartbeats keep it alive. It
 * is removed by onRelease, by interrupt, by a failed grab payment, or by tick when heartbeats
 * stop, the target becomes invalid or out of range, or the grab time runs out. beginUse only
 * checks cooldown slot 1, health against recoil and magicules; commitUse charges them once a
 * target is found. Client visuals are driven by payload modes 0 (strike), 1 (grab start) and 2
 * (grab end).
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.network.WitchKnightProvidencePayload;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class WitchKnightInvisibleProvidenceHandler {
    /**
     * A release after fewer held ticks than this counts as a strike; reaching it commits the use
     * to a grab attempt.
     */
    private static final int HOLD_THRESHOLD_TICKS = 7;
    // Ticks a use survives without a new hold heartbeat.
    private static final int HELD_HEARTBEAT_GRACE_TICKS = 5;
    /**
     * Keyed by player UUID and mutated only through the methods in this class.
     */
    private static final Map<UUID, UseState> ACTIVE_USES = new HashMap<>();

    private WitchKnightInvisibleProvidenceHandler() {
    }

    /**
     * Interrupts first, so a new press drops any earlier use and ends its grab visual. All checks
     * here are read-only; nothing is paid or put on cooldown until commitUse.
     */
    public static void beginUse(ManasSkillInstance skill, ServerPlayer player) {
        if (!isUsablePlayer(player) || skill == null) return;
        interrupt(player);
        int cooldown = WitchKnightCooldownHelper.getCooldown(
                skill, 1
        );
        if (cooldown > 0) { message(player, "tensura_lower.skill.witch_knight.providence.cooldown", cooldown); return; }
        boolean mastered = isMastered(skill, player);
        float recoil = mastered ? UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MASTERED_RECOIL.get().floatValue()
                : UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_NORMAL_RECOIL.get().floatValue();
        // Health must be strictly above the recoil. With a recoil of 4, a player at exactly 4
        // health is refused.
        if (player.getHealth() <= recoil) { message(player, "tensura_lower.skill.witch_knight.providence.recoil_too_low", (int) recoil); return; }
        if (!WitchKnightEnergyHelper.canPay(player, UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MAGICULE_COST.get()))
        { message(player, "tensura_lower.skill.witch_knight.providence.not_enough_magicules", (int) Math.ceil(WitchKnightEnergyHelper.actualCost(player, UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MAGICULE_COST.get()))); return; }
        long now = player.level().getGameTime();
        ACTIVE_USES.put(player.getUUID(), new UseState(now, now, null, 0L));
    }

    /**
     * Returns false when no use is active. Once ticks reach the threshold, holdCommitted is set
     * and a grab is tried on every heartbeat until one finds a target. A hold that never finds a
     * target therefore ends with a message instead of a strike.
     */
    public static boolean onHeld(ManasSkillInstance skill, ServerPlayer player, int ticks) {
        UseState state = ACTIVE_USES.get(player.getUUID());
        if (state == null || !isUsablePlayer(player) || skill == null) return false;
        long now = player.level().getGameTime();
        state.lastHeldTick = now;
        if (ticks >= HOLD_THRESHOLD_TICKS && state.targetUuid == null) {
            state.holdCommitted = true;
            attemptGrab(skill, player, state, now);
        }
        return true;
    }

    /**
     * Removes the state before branching, so a later tick finds nothing. For example, a release at
     * 5 ticks with no committed hold strikes, while a release at 9 ticks with no grabbed target
     * only shows no_target.
     */
    public static void onRelease(ManasSkillInstance skill, ServerPlayer player, int ticks) {
        UseState state = ACTIVE_USES.remove(player.getUUID());
        // endGrabVisual accepts a null state, so this branch is safe to reach without an active
        // use.
        if (state == null || skill == null || !isUsablePlayer(player)) { endGrabVisual(player, state); return; }
        if (state.targetUuid != null) { endGrabVisual(player, state); return; }
        if (!state.holdCommitted && ticks < HOLD_THRESHOLD_TICKS) attemptStrike(skill, player);
        else message(player, "tensura_lower.skill.witch_knight.providence.no_target");
    }

    /**
     * Ends the use if heartbeats stop. With a 5-tick grace, a last heartbeat at tick 100 still
     * survives at tick 105 but is interrupted at tick 106.
     */
    public static void tick(ManasSkillInstance skill, ServerPlayer player) {
        UseState state = ACTIVE_USES.get(player.getUUID());
        if (state == null) return;
        long now = player.level().getGameTime();
        if (!isUsablePlayer(player) || skill == null
                || now - state.lastHeldTick > HELD_HEARTBEAT_GRACE_TICKS) {
            // The use ends once the player can no longer use it or stopped holding.
            interrupt(player); return;
        }
        // Until a grab has taken hold, there is nothing to sustain.
        if (state.targetUuid == null) return;
        LivingEntity target = resolveTarget(player, state.targetUuid);
        boolean mastered = isMastered(skill, player);
        double range = mastered ? UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MASTERED_RANGE.get()
                : UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_NORMAL_RANGE.get();
        int duration = mastered ? UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MASTERED_GRAB_TICKS.get()
                : UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_NORMAL_GRAB_TICKS.get();
        // The range is checked against the current positions every tick.
        if (target == null || !WitchKnightCombatHelper.isValidEnemy(player, target)
                || player.distanceToSqr(target) > range * range || now - state.grabStartedTick >= duration)
        { interrupt(player); return; }
        restrainTarget(player, target);
    }

    /**
     * Safe to call with no active use or a null player; only a grab that had a target sends the
     * end visual.
     */
    public static void interrupt(ServerPlayer player) {
        if (player == null) return;
        UseState state = ACTIVE_USES.remove(player.getUUID());
        endGrabVisual(player, state);
    }

    /**
     * The target is found before anything is paid, so a miss costs nothing. After commitUse has
     * charged the costs and cooldown, a hurt call that returns false still only reports no_target.
     */
    private static void attemptStrike(ManasSkillInstance skill, ServerPlayer player) {
        boolean mastered = isMastered(skill, player);
        double range = mastered ? UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MASTERED_RANGE.get()
                : UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_NORMAL_RANGE.get();
        LivingEntity target = findLookTarget(player, range).orElse(null);
        if (target == null) { message(player, "tensura_lower.skill.witch_knight.providence.no_target"); return; }
        float damage = mastered ? UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MASTERED_DAMAGE.get().floatValue()
                : UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_NORMAL_DAMAGE.get().floatValue();
        if (!commitUse(skill, player, mastered, false)) return;
        if (!target.hurt(player.damageSources().playerAttack(player), damage)) { message(player, "tensura_lower.skill.witch_knight.providence.no_target"); return; }
        skill.addMasteryPoint(player, 2.0D);
        target.stopUsingItem();
        if (target instanceof Mob mob) mob.getNavigation().stop();
        // Knockback is horizontal only. It is skipped when the target is almost straight above or
        // below, where normalizing would divide by near zero.
        Vec3 away = target.position().subtract(player.position());
        Vec3 knockback = new Vec3(away.x, 0.0D, away.z);
        if (knockback.lengthSqr() > 0.000001D) {
            knockback = knockback.normalize();
            target.push(knockback.x * 1.35D, 0.28D, knockback.z * 1.35D);
            // Marks the target so its changed motion is sent to clients.
            target.hurtMarked = true;
        }
        PacketDistributor.sendToPlayer(player, new WitchKnightProvidencePayload(0, target.getId()));
        player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.85F, 1.45F);
        message(player, "tensura_lower.skill.witch_knight.providence.strike");
    }

    /**
     * Fails silently with no target, so later heartbeats keep retrying. If payment fails, the
     * whole use is removed without a message.
     */
    private static void attemptGrab(ManasSkillInstance skill, ServerPlayer player, UseState state, long now) {
        boolean mastered = isMastered(skill, player);
        double range = mastered ? UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MASTERED_RANGE.get()
                : UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_NORMAL_RANGE.get();
        LivingEntity target = findLookTarget(player, range).orElse(null);
        if (target == null) return;
        if (!commitUse(skill, player, mastered, true)) { ACTIVE_USES.remove(player.getUUID()); return; }
        state.targetUuid = target.getUUID();
        state.grabStartedTick = now;
        restrainTarget(player, target);
        PacketDistributor.sendToPlayer(player, new WitchKnightProvidencePayload(1, target.getId()));
        player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.65F, 0.58F);
        message(player, "tensura_lower.skill.witch_knight.providence.grab");
    }

    /**
     * The health check short-circuits before tryPay, so no magicules are taken when health is too
     * low. Because health is above the recoil, the max to 1 only lifts small remainders; for
     * example, 4.5 health minus a 4 recoil gives 0.5, which becomes 1.
     */
    private static boolean commitUse(ManasSkillInstance skill, ServerPlayer player, boolean mastered, boolean grantMastery) {
        float recoil = mastered ? UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MASTERED_RECOIL.get().floatValue()
                : UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_NORMAL_RECOIL.get().floatValue();
        if (player.getHealth() <= recoil || !WitchKnightEnergyHelper.tryPay(player, UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MAGICULE_COST.get()))
            return false;
        player.setHealth(Math.max(1.0F, player.getHealth() - recoil));
        WitchKnightCooldownHelper.applyCooldown(skill, 1,
                mastered ? UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_MASTERED_COOLDOWN_SECONDS.get()
                        : UniqueSkillBalanceConfig.INVISIBLE_PROVIDENCE_NORMAL_COOLDOWN_SECONDS.get());
        // Only grabs gain mastery here; a strike adds its own points after the hit lands.
        if (grantMastery) skill.addMasteryPoint(player, 2.0D);
        return true;
    }

    private static void restrainTarget(ServerPlayer player, LivingEntity target) {
        target.stopUsingItem();
        // A short Slowness, refreshed every tick while grabbed.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 4, 5, false, false, false));
        // Mobs also lose their path and their current attack target.
        if (target instanceof Mob mob) { mob.getNavigation().stop(); mob.setTarget(null); }

        // Existing motion is damped and the target is pulled toward a point
        // in front of the player.
        Vec3 anchor = player.getEyePosition().add(player.getViewVector(1.0F).normalize().scale(2.35D));
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        Vec3 pull = anchor.subtract(center);
        if (pull.lengthSqr() > 0.000001D) {
            // The pull grows with distance but is capped. At 2 blocks the force is 0.07; at 10
            // blocks it would be 0.35, so it is capped to 0.16.
            double force = Math.min(0.16D, pull.length() * 0.035D);
            pull = pull.normalize().scale(force);
        } else pull = Vec3.ZERO;
        // Only 12% of the previous velocity is kept, so the pull dominates the target's own
        // movement.
        target.setDeltaMovement(target.getDeltaMovement().scale(0.12D).add(pull));
        target.hurtMarked = true;
    }

    /**
     * Casts from the eyes up to the given range and stops at the first block collider, ignoring
     * fluids, so enemies behind walls are not picked. Candidates come from the swept box; each
     * one's box is grown by 0.45 and clipped against the ray, and the hit nearest the eyes wins.
     */
    private static Optional<LivingEntity> findLookTarget(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 requestedEnd = start.add(player.getViewVector(1.0F).normalize().scale(range));
        HitResult wall = player.level().clip(new ClipContext(start, requestedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = wall.getType() == HitResult.Type.MISS ? requestedEnd : wall.getLocation();
        AABB box = player.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0D);
        return player.level().getEntitiesOfClass(LivingEntity.class, box, target -> WitchKnightCombatHelper.isValidEnemy(player, target)).stream()
                .map(entity -> new TargetHit(entity, entity.getBoundingBox().inflate(0.45D).clip(start, end)))
                .filter(hit -> hit.location().isPresent())
                .min(Comparator.comparingDouble(hit -> start.distanceToSqr(hit.location().get())))
                .map(TargetHit::target);
    }

    /**
     * Returns null outside a server level or when the UUID no longer resolves to a living entity
     * in this level.
     */
    @Nullable private static LivingEntity resolveTarget(ServerPlayer player, UUID uuid) {
        if (!(player.level() instanceof ServerLevel level)) return null;
        return level.getEntity(uuid) instanceof LivingEntity living ? living : null;
    }

    /**
     * Sends mode 2 only for a use that had grabbed a target, with -1 as the id when that target
     * can no longer be found.
     */
    private static void endGrabVisual(ServerPlayer player, @Nullable UseState state) {
        if (player == null || state == null || state.targetUuid == null) return;
        LivingEntity target = resolveTarget(player, state.targetUuid);
        PacketDistributor.sendToPlayer(player, new WitchKnightProvidencePayload(2, target == null ? -1 : target.getId()));
    }

    /**
     * Also false during a return transition, so the next tick ends any running use.
     */
    private static boolean isUsablePlayer(ServerPlayer player) {
        return player != null && !player.level().isClientSide() && player.isAlive()
                && !player.isSpectator() && !WitchKnightReturnHandler.isTransitionActive(player);
    }

    /**
     * Uses the same mastery rule as the weakling multiplier.
     */
    private static boolean isMastered(ManasSkillInstance skill, ServerPlayer player) {
        return skill.isMastered(player) || skill.getMastery() >= ModSkills.WITCH_KNIGHT.get().getMaxMastery();
    }

    /**
     * Shown in the action bar rather than in chat, because displayClientMessage is called with
     * true.
     */
    private static void message(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable(key, args).withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Mutable per-use state. targetUuid stays null until a grab succeeds, and tick uses that to
     * tell a pending hold from an active grab.
     */
    private static final class UseState {
        private final long startedTick; private long lastHeldTick; private boolean holdCommitted;
        @Nullable private UUID targetUuid; private long grabStartedTick;
        private UseState(long startedTick, long lastHeldTick, @Nullable UUID targetUuid, long grabStartedTick) {
            this.startedTick = startedTick; this.lastHeldTick = lastHeldTick;
            this.targetUuid = targetUuid; this.grabStartedTick = grabStartedTick;
        }
    }

    /**
     * Pairs a candidate with the point where the look ray enters its grown box; the location is
     * empty when the ray misses.
     */
    private record TargetHit(LivingEntity target, Optional<Vec3> location) {}
}
