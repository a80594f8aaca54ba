/*
 * Casts an area blindness spell for a Witch Knight user and draws its effects. attemptCast checks
 * cooldown slot 0, charges magicules and starts the cooldown. It then gathers living entities in a
 * sphere that pass WitchKnightCombatHelper's enemy test and isHostile, and gives each Pure
 * Blindness for a time that resolveBlindnessDuration may halve. Finally it spawns a
 * ShamakFieldEntity with the same radius and duration, sends particles and sound, and reports the
 * hit count. Radius, duration and cooldown come from configuration, with separate mastered values.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.entity.ShamakFieldEntity;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WitchKnightShamakHandler {
    /**
     * Colours are RGB in 0..1, and the second argument is the particle scale; both colour the
     * spherical shell drawn in emitCastVfx.
     */
    private static final DustParticleOptions DARK_DUST = new DustParticleOptions(new Vector3f(0.025F, 0.0F, 0.035F), 1.65F);
    private static final DustParticleOptions PURPLE_DUST = new DustParticleOptions(new Vector3f(0.24F, 0.0F, 0.38F), 1.3F);

    private WitchKnightShamakHandler() {
    }

    public static void attemptCast(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || !player.isAlive() || player.isSpectator() || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        // A positive value means the Shamak slot is still cooling. The value goes into the
        // message, and the cast stops before any cost is paid.
        int cooldown = WitchKnightCooldownHelper.getCooldown(instance, 0);
        if (cooldown > 0) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.witch_knight.shamak.cooldown",
                    cooldown
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        // Both calls get the same configured cost; actualCost is used only to show the amount in
        // the failure message, rounded up to a whole number.
        double actualCost = WitchKnightEnergyHelper.actualCost(player, UniqueSkillBalanceConfig.SHAMAK_MAGICULE_COST.get());
        if (!WitchKnightEnergyHelper.tryPay(player, UniqueSkillBalanceConfig.SHAMAK_MAGICULE_COST.get())) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.witch_knight.shamak.not_enough_magicules",
                    (int) Math.ceil(actualCost)
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        boolean mastered = isMastered(instance, player);
        double radius = mastered
                ? UniqueSkillBalanceConfig.SHAMAK_MASTERED_RADIUS.get()
                : UniqueSkillBalanceConfig.SHAMAK_NORMAL_RADIUS.get();
        int duration = mastered
                ? UniqueSkillBalanceConfig.SHAMAK_MASTERED_DURATION_TICKS.get()
                : UniqueSkillBalanceConfig.SHAMAK_NORMAL_DURATION_TICKS.get();
        int cooldownSeconds = mastered
                ? UniqueSkillBalanceConfig.SHAMAK_MASTERED_COOLDOWN_SECONDS.get()
                : UniqueSkillBalanceConfig.SHAMAK_NORMAL_COOLDOWN_SECONDS.get();
        // The cooldown starts once payment succeeds, whether or not any target is found.
        WitchKnightCooldownHelper.applyCooldown(instance, 0, cooldownSeconds);

        AABB area = player.getBoundingBox().inflate(radius);
        double radiusSquared = radius * radius;
        // The box is a prefilter; the predicate keeps only entities within the true radius that
        // pass both enemy checks.
        List<LivingEntity> targets = level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                candidate -> candidate.distanceToSqr(player) <= radiusSquared
                        && WitchKnightCombatHelper.isValidEnemy(player, candidate)
                        && isHostile(candidate, player)
        );

        for (LivingEntity target : targets) {
            // After the duration come amplifier 0, not ambient, particles hidden and icon shown.
            target.addEffect(new MobEffectInstance(
                    ModEffects.getReference(ModEffects.PURE_BLINDNESS),
                    resolveBlindnessDuration(player, target, duration),
                    0,
                    false,
                    false,
                    true
            ));
            // Only mobs get their perception cleared; players and other living entities receive
            // the effect alone.
            if (target instanceof Mob mob) {
                WitchKnightPureBlindnessHandler.clearMobPerception(mob);
            }
        }
        // Mastery is granted only when at least one entity was hit. An empty cast still costs
        // magicules and triggers the cooldown, but gives no mastery.
        if (!targets.isEmpty()) {
            instance.addMasteryPoint(player, 2.0D);
        }
        // The field uses the same radius as the blindness, cast to float, and the base duration.
        ShamakFieldEntity field = ShamakFieldEntity.create(level, player, (float) radius, duration);
        level.addFreshEntity(field);
        emitCastVfx(level, player.position().add(0.0D, 1.0D, 0.0D), radius);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.55F);

        // The reported count can be 0.
        player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.witch_knight.shamak.cast",
                targets.size()
        ).withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Non-player targets always get the base duration. A player whose sanitized max EP exceeds the
     * caster's and reaches at least 1.2 times it gets half, rounded up and never below 1. The
     * 0.000001 margins absorb floating-point error at the boundaries. For example, with base 100,
     * a caster at 1000 and a target at 1200 gives 50, and a target at 1100 keeps 100; a base of
     * 101 halves to 51.
     */
    private static int resolveBlindnessDuration(ServerPlayer caster, LivingEntity target, int baseDuration) {
        if (!(target instanceof Player)) {
            return baseDuration;
        }
        double casterEp = sanitize(EnergyHelper.getMaxEP(caster));
        double targetEp = sanitize(EnergyHelper.getMaxEP(target));
        boolean twentyPercentStronger = targetEp > casterEp + 0.000001D
                && targetEp + 0.000001D >= casterEp * 1.20D;
        return twentyPercentStronger ? Math.max(1, (baseDuration + 1) / 2) : baseDuration;
    }

    /**
     * Players and Enemy instances always count. Other mobs count if they have any target, or if
     * they and the caster were each other's last attacker; everything else is excluded.
     */
    private static boolean isHostile(LivingEntity target, ServerPlayer player) {
        if (target instanceof Player) {
            return true;
        }
        if (target instanceof Enemy) {
            return true;
        }
        if (target instanceof Mob mob) {
            return mob.getTarget() != null || mob.getLastHurtByMob() == player || player.getLastHurtByMob() == mob;
        }
        return false;
    }

    /**
     * Two scattered bursts fill the volume, then a shell of single particles outlines the sphere.
     */
    private static void emitCastVfx(ServerLevel level, Vec3 center, double radius) {
        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                center.x,
                center.y,
                center.z,
                90,
                radius * 0.32D,
                radius * 0.18D,
                radius * 0.32D,
                0.035D
        );
        level.sendParticles(
                ParticleTypes.PORTAL,
                center.x,
                center.y,
                center.z,
                72,
                radius * 0.24D,
                radius * 0.16D,
                radius * 0.24D,
                0.22D
        );

        int shellPoints = 96;
        // This is the golden angle in radians, about 2.4; stepping by it spreads points evenly
        // around the sphere.
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int index = 0; index < shellPoints; index++) {
            // Each index maps to a height y running from just under 1 down to just above -1, and
            // horizontal is the radius of the circle at that height.
            double normalized = (index + 0.5D) / shellPoints;
            double y = 1.0D - (2.0D * normalized);
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - (y * y)));
            double angle = goldenAngle * index;
            double x = Math.cos(angle) * horizontal;
            double z = Math.sin(angle) * horizontal;
            // index % 3 places the shell at 0.92, 1.0 or 1.08 of the radius, and every fourth
            // point uses the purple dust.
            double shellRadius = radius * (0.92D + (0.08D * (index % 3)));
            // A count of 1 with zero spread and speed puts each particle exactly at its computed
            // point.
            level.sendParticles(
                    index % 4 == 0 ? PURPLE_DUST : DARK_DUST,
                    center.x + x * shellRadius,
                    center.y + y * shellRadius,
                    center.z + z * shellRadius,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    private static boolean isMastered(ManasSkillInstance instance, ServerPlayer player) {
        return instance.isMastered(player) || instance.getMastery() >= ModSkills.WITCH_KNIGHT.get().getMaxMastery();
    }

    /**
     * NaN, infinite, zero and negative values all become 0. So a caster with no usable EP lets any
     * player with positive EP count as stronger.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }
}
