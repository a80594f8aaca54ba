/*
 * Performs a single heavy punch on the living entity under the player's crosshair, gated on
 * Divergent Fist being active and on the mode's cooldown. Once the physical hit lands, it adds
 * proportional spiritual damage and applies a Soul Wound through VesselSoulWoundHandler. It then
 * knocks the target away and plays effects. The cooldown is set only on that success path, so a
 * missing target, zero damage or a refused hit leave the punch ready.
 */
package com.lanbetro.tensuralower.skill.vessel;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Implements Soul Punch, mode index 2. The technique is only available while
 * Divergent Fist is active and has a 60 second cooldown.
 */
public final class VesselSoulPunchHandler {
    private static final int COOLDOWN_SECONDS = 60;
    /**
     * Soul Wound length in ticks, passed to VesselSoulWoundHandler; DAMAGE_MULTIPLIER scales the
     * attack damage attribute for the physical hit.
     */
    private static final int SOUL_WOUND_TICKS = 200;
    private static final double DAMAGE_MULTIPLIER = 2.0D;
    /**
     * Grows each candidate's box so that near misses along the view ray still count.
     */
    private static final double TARGET_BOX_INFLATION = 0.35D;
    private static final double HORIZONTAL_KNOCKBACK = 1.65D;
    private static final double VERTICAL_KNOCKBACK = 0.42D;

    private VesselSoulPunchHandler() {
    }

    public static void attemptSoulPunch(ManasSkillInstance instance, ServerPlayer player) {
        if (!VesselActivationHandler.isDivergentFistActive(instance)) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.vessel.soul_punch.requires_divergent"
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        if (instance.onCoolDown(VesselSkill.SOUL_PUNCH_MODE)) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.vessel.soul_punch.cooldown",
                    instance.getCoolDown(VesselSkill.SOUL_PUNCH_MODE)
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        Optional<LivingEntity> optionalTarget = findLookTarget(player);
        if (optionalTarget.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.vessel.soul_punch.no_target"
            ).withStyle(ChatFormatting.GRAY), true);
            return;
        }

        LivingEntity target = optionalTarget.get();
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        // Negative attribute values are floored at 0 before doubling, e.g. 6 attack damage gives
        // 12; a result of 0 ends the punch with no message.
        float physicalDamage = (float) Math.min(
                Float.MAX_VALUE,
                Math.max(0.0D, player.getAttributeValue(Attributes.ATTACK_DAMAGE)) * DAMAGE_MULTIPLIER
        );
        if (physicalDamage <= 0.0F) {
            return;
        }

        boolean physicallyDamaged = target.hurt(
                VesselDamageSources.soulPunch(level, player),
                physicalDamage
        );
        if (!physicallyDamaged) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.vessel.soul_punch.blocked"
            ).withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Spiritual damage is skipped if the physical hit killed the target, but the wound,
        // knockback, effects and cooldown still follow.
        if (target.isAlive()) {
            float spiritualDamage = VesselCombatHandler.calculateProportionalSpiritualDamage(
                    instance,
                    player,
                    target,
                    physicalDamage
            );
            TensuraDamageHelper.directSpiritualHurt(target, player, spiritualDamage);
        }

        VesselSoulWoundHandler.applySoulWound(target, SOUL_WOUND_TICKS);
        applyKnockback(player, target);
        VesselVfxHandler.soulPunch(level, player, target);
        instance.setCoolDown(COOLDOWN_SECONDS, VesselSkill.SOUL_PUNCH_MODE);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Finds the nearest living entity the view ray passes through, stopping the ray at the first
     * solid block so entities behind walls are excluded. Reach is the interaction range attribute,
     * but never less than 3 blocks.
     */
    private static Optional<LivingEntity> findLookTarget(ServerPlayer player) {
        double range = Math.max(3.0D, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 requestedEnd = start.add(look.scale(range));

        HitResult blockHit = player.level().clip(new ClipContext(
                start,
                requestedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS
                ? requestedEnd
                : blockHit.getLocation();

        // A broad box covering the whole ray plus one block, so only entities near the line get
        // the exact clip test.
        AABB searchBox = player.getBoundingBox()
                .expandTowards(end.subtract(start))
                .inflate(1.0D);

        List<LivingEntity> candidates = player.level().getEntitiesOfClass(
                LivingEntity.class,
                searchBox,
                target -> target != player && target.isAlive()
                        && !target.isSpectator()
                        && target.isPickable()
        );

        LivingEntity bestTarget = null;
        // The starting bound is the ray length squared plus a small margin, so a hit exactly at
        // the ray's end still qualifies; each nearer hit replaces the current best.
        double bestDistanceSquared = start.distanceToSqr(end) + 0.0001D;
        for (LivingEntity candidate : candidates) {
            AABB targetBox = candidate.getBoundingBox().inflate(TARGET_BOX_INFLATION);
            Optional<Vec3> hit = targetBox.clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }

            double distanceSquared = start.distanceToSqr(hit.get());
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                bestTarget = candidate;
            }
        }

        return Optional.ofNullable(bestTarget);
    }

    private static void applyKnockback(ServerPlayer player, LivingEntity target) {
        Vec3 direction = target.position().subtract(player.position());
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        // If the two stand on the same spot, the player's look direction is used instead,
        // flattened to horizontal.
        if (horizontal.lengthSqr() < 0.0001D) {
            horizontal = player.getLookAngle();
        }

        horizontal = new Vec3(horizontal.x, 0.0D, horizontal.z).normalize();
        target.push(
                horizontal.x * HORIZONTAL_KNOCKBACK,
                VERTICAL_KNOCKBACK,
                horizontal.z * HORIZONTAL_KNOCKBACK
        );
        // Marks the target so its new velocity is sent to clients.
        target.hurtMarked = true;
    }
}
