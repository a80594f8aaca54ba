/*
 * Periodically makes nearby hostile or neutral mobs target a Witch Knight holder, within a radius
 * that grows with the holder's returns this life. tick throttles itself, scans the area using
 * getRadius and isEligibleMob, and retargets each matching mob unless
 * shouldKeepCurrentWitchKnightTarget finds that another holder has a stronger claim. That check
 * reuses getRadius and isEligibleMob from the current target's side, so two holders compete for a
 * mob by distance, with a UUID tie-break.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.nindo.NindoCloneHandler;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowEntityHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

public final class WitchKnightScentHandler {
    /**
     * Each player scans once per this many ticks.
     */
    private static final int TARGET_REFRESH_INTERVAL_TICKS = 10;

    private WitchKnightScentHandler() {
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide() || !player.isAlive() || player.isSpectator()) {
            return;
        }
        // Adding the entity id staggers players so their scans fall on different ticks, and
        // floorMod keeps the result in 0..9 even if the sum is negative. For example, tickCount 23
        // and id 7 give 30, which is 0 mod 10, so that player scans on this tick.
        if (Math.floorMod(player.tickCount + player.getId(), TARGET_REFRESH_INTERVAL_TICKS) != 0) {
            return;
        }

        double radius = getRadius(instance, player);
        double radiusSquared = radius * radius;
        // The box is only a coarse prefilter; the predicate's squared-distance test trims it to a
        // sphere of the same radius.
        AABB searchArea = player.getBoundingBox().inflate(radius);
        for (Mob mob : player.serverLevel().getEntitiesOfClass(
                Mob.class,
                searchArea,
                candidate -> isEligibleMob(player, candidate) && candidate.distanceToSqr(player) <= radiusSquared
        )) {
            // Mobs already on this player are left alone. Any other target, including a non-player
            // one, is replaced unless another holder keeps the mob.
            if (mob.getTarget() != player && !shouldKeepCurrentWitchKnightTarget(mob, player)) {
                mob.setTarget(player);
            }
        }
    }

    /**
     * Returns the base radius plus a return bonus capped at a configured maximum, with separate
     * base and per-return values when mastered. With, say, base 8, 2 per return and a cap of 5,
     * three returns give min(5, 6) = 5 and a radius of 13. Null input gives 0.
     */
    public static double getRadius(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null) {
            return 0.0;
        }

        boolean mastered = isMastered(instance, player);
        double baseRadius = mastered
                ? UniqueSkillBalanceConfig.WITCH_SCENT_MASTERED_BASE_RADIUS.get()
                : UniqueSkillBalanceConfig.WITCH_SCENT_NORMAL_BASE_RADIUS.get();
        double radiusPerReturn = mastered
                ? UniqueSkillBalanceConfig.WITCH_SCENT_MASTERED_RADIUS_PER_RETURN.get()
                : UniqueSkillBalanceConfig.WITCH_SCENT_NORMAL_RADIUS_PER_RETURN.get();
        double returnBonus = Math.min(
                UniqueSkillBalanceConfig.WITCH_SCENT_MAXIMUM_RETURN_RADIUS_BONUS.get(),
                WitchKnightReturnHandler.getReturnsThisLife(player) * radiusPerReturn
        );
        return baseRadius + returnBonus;
    }

    /**
     * A mob qualifies only if it is alive, AI-driven, an Enemy or NeutralMob, not allied with the
     * player in either direction, able to attack them, not tamed, not a Nindo clone or shadow, and
     * has no subordinate owner.
     */
    private static boolean isEligibleMob(ServerPlayer player, Mob mob) {
        if (mob == null || !mob.isAlive() || mob.isRemoved() || mob.isSpectator() || mob.isNoAi()) {
            return false;
        }
        if (!(mob instanceof Enemy) && !(mob instanceof NeutralMob)) {
            return false;
        }
        if (player.isAlliedTo(mob) || mob.isAlliedTo(player) || !mob.canAttack(player)) {
            return false;
        }
        if (mob instanceof TamableAnimal tamable && tamable.isTame()) {
            return false;
        }
        if (NindoCloneHandler.isNindoClone(mob) || SovereignShadowEntityHelper.isShadow(mob)) {
            return false;
        }
        return SubordinateHelper.getSubordinateOwnerUUID(mob) == null;
    }

    /**
     * Returns true only when the mob's current target is a different player who holds Witch
     * Knight, is still an eligible target for this mob, and stands within their own scent radius.
     * That player must also be strictly closer than the proposed one, or tied on distance with a
     * UUID not above theirs.
     */
    private static boolean shouldKeepCurrentWitchKnightTarget(Mob mob, ServerPlayer proposedTarget) {
        LivingEntity currentTarget = mob.getTarget();
        if (!(currentTarget instanceof ServerPlayer currentPlayer) || currentPlayer == proposedTarget || !isEligibleMob(currentPlayer, mob)) {
            return false;
        }

        ManasSkillInstance currentInstance = SkillAPI.getSkillsFrom(currentPlayer)
                .getSkill(ModSkills.WITCH_KNIGHT.get())
                .orElse(null);
        if (currentInstance == null) {
            return false;
        }

        double currentRadius = getRadius(currentInstance, currentPlayer);
        double currentDistance = mob.distanceToSqr(currentPlayer);
        // Both sides compare squared distances, so no square root is needed.
        if (currentDistance > currentRadius * currentRadius) {
            return false;
        }

        double proposedDistance = mob.distanceToSqr(proposedTarget);
        int distanceComparison = Double.compare(currentDistance, proposedDistance);
        if (distanceComparison < 0) {
            return true;
        }
        if (distanceComparison > 0) {
            return false;
        }

        // Equal distance: the lower UUID keeps the mob's attention.
        return currentPlayer.getUUID().compareTo(proposedTarget.getUUID()) <= 0;
    }

    /**
     * Counts as mastered when the instance reports it, or when its raw mastery has reached the
     * skill's maximum.
     */
    private static boolean isMastered(ManasSkillInstance instance, ServerPlayer player) {
        return instance.isMastered(player) || instance.getMastery() >= ModSkills.WITCH_KNIGHT.get().getMaxMastery();
    }
}
