/*
 * Casts a single-target slash on the server. attemptCast checks cooldown slot 2, picks the entity
 * the player is looking at within the configured range, takes the magicule cost, starts the
 * cooldown and then deals damage through a severance damage source. The damage is the larger of an
 * EP-scaled value and a share of the target's max health, as computed by calculateAdaptiveDamage.
 * A hit that lands adds hemorrhage and mastery points. The sound and the emitSlash particle arc
 * play whether or not the hit landed, and failures before payment are shown on the player's action
 * bar.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CleaveHandler {
    /**
     * Dust colours and sizes for the slash: BRIGHT_RED_DUST forms the middle arc layer, BLACK_DUST
     * and RED_DUST alternate in the outer layers, and RED_DUST also fills the closing burst.
     */
    private static final DustParticleOptions RED_DUST = new DustParticleOptions(new Vector3f(0.92F, 0.0F, 0.04F), 1.25F);
    private static final DustParticleOptions BRIGHT_RED_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.04F, 0.01F), 1.75F);
    private static final DustParticleOptions BLACK_DUST = new DustParticleOptions(new Vector3f(0.025F, 0.0F, 0.005F), 1.45F);

    private CleaveHandler() {
    }

    public static void attemptCast(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(2)) {
            message(player, "tensura_lower.skill.malevolent.cooldown", ChatFormatting.RED, instance.getCoolDown(2));
            return;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
            player,
            UniqueSkillBalanceConfig.CLEAVE_TARGET_RANGE.get(),
            false
        );
        // The range is checked again against the real distance, and line of sight is required, so
        // nothing is paid for a target that fails either test.
        if (!MalevolentCombatHelper.isValidTarget(player, target)
            || player.distanceTo(target) > UniqueSkillBalanceConfig.CLEAVE_TARGET_RANGE.get()
            || !player.hasLineOfSight(target)) {
            message(player, "tensura_lower.skill.malevolent.cleave.no_target", ChatFormatting.RED, "");
            return;
        }

        // canPay only decides whether to show the shortfall message with the rounded-up actual
        // cost; if tryPay still fails, the cast ends with no message and no cooldown.
        if (!MalevolentEnergyHelper.canPay(player, UniqueSkillBalanceConfig.CLEAVE_MAGICULE_COST.get())) {
            message(player, "tensura_lower.skill.malevolent.not_enough_magicules", ChatFormatting.RED,
                (int) Math.ceil(MalevolentEnergyHelper.actualCost(player, UniqueSkillBalanceConfig.CLEAVE_MAGICULE_COST.get())));
            return;
        }
        if (!MalevolentEnergyHelper.tryPay(player, UniqueSkillBalanceConfig.CLEAVE_MAGICULE_COST.get())) {
            return;
        }

        boolean mastered = instance.isMastered(player);
        // The cooldown starts before damage is dealt, so a hit that the target does not take still
        // costs the full cooldown.
        MalevolentCooldownHelper.applyCooldown(instance, 2,
            mastered ? UniqueSkillBalanceConfig.CLEAVE_MASTERED_COOLDOWN_SECONDS.get()
                : UniqueSkillBalanceConfig.CLEAVE_NORMAL_COOLDOWN_SECONDS.get());
        float adaptiveDamage = calculateAdaptiveDamage(player, target, mastered);
        DamageSource source = MalevolentCombatHelper.severanceSource(player, instance,
            2, 2.0F, true);
        // Let the hit land regardless of the target's hurt cooldown, restoring it if the hit fails
        int oldInvulnerableTime = target.invulnerableTime;
        target.invulnerableTime = 0;
        boolean damaged = target.hurt(source, adaptiveDamage);
        if (!damaged) {
            target.invulnerableTime = oldInvulnerableTime;
        } else {
            HemorrhageHandler.applyCleave(target, UniqueSkillBalanceConfig.CLEAVE_HEMORRHAGE_SECONDS.get());
            instance.addMasteryPoint(player, 5.0D);
        }
        ModSounds.playFollowingPlayer(player, ModSounds.MALEVOLENT_CLEAVE, 1.65F, 1.0F);
        emitSlash(player.serverLevel(), player, target);
    }

    /**
     * Example: with minimum 10, maximum 50, cap 100000 and max EP 50000, epBranch is 10 + 0.5 * 40
     * = 30; a 200-health target at ratio 0.2 gives healthBranch 40, so 40 is dealt. EP above the
     * cap adds nothing, because the ratio is held at 1.
     */
    private static float calculateAdaptiveDamage(ServerPlayer player, LivingEntity target, boolean mastered) {
        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(player));
        double minimumDamage = UniqueSkillBalanceConfig.CLEAVE_MINIMUM_DAMAGE.get();
        double maximumDamage = UniqueSkillBalanceConfig.CLEAVE_MAXIMUM_DAMAGE.get();
        double epBranch = minimumDamage
            + Math.min(1.0D, ep / UniqueSkillBalanceConfig.CLEAVE_EP_CAP.get())
            * (maximumDamage - minimumDamage);
        double healthBranch = target.getMaxHealth() * (mastered
            ? UniqueSkillBalanceConfig.CLEAVE_MASTERED_HEALTH_RATIO.get()
            : UniqueSkillBalanceConfig.CLEAVE_NORMAL_HEALTH_RATIO.get());
        double result = Math.max(epBranch, healthBranch);
        // The result is clamped to between zero and the largest float, so a negative config value
        // or a huge health value can't produce a negative or infinite float.
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0D, result));
    }

    private static void emitSlash(ServerLevel level, ServerPlayer player, LivingEntity target) {
        Vec3 center = new Vec3(target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ());
        // Forward is the flat direction from player to target. If the two stand at the same X/Z,
        // it falls back to the player's flat look direction, and then to +Z if the player looks
        // straight up or down, so that normalize never gets a zero vector.
        Vec3 forward = new Vec3(target.getX() - player.getX(), 0.0D, target.getZ() - player.getZ());
        if (forward.lengthSqr() < 0.0001D) {
            Vec3 look = player.getLookAngle();
            forward = new Vec3(look.x, 0.0D, look.z);
        }
        if (forward.lengthSqr() < 0.0001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.normalize();
        // Rotating forward by 90 degrees in the horizontal plane gives the sideways axis of the
        // vertical plane the arc is drawn in.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // The arc radius is at least 2.35; for a 0.6 by 1.8 target, 1.02 and 1.62 both fall below
        // that, so 2.35 is used.
        double radius = Math.max(2.35D, Math.max(target.getBbWidth() * 1.7D, target.getBbHeight() * 0.9D));

        // There are three concentric layers: radius offsets of -0.13, 0 and +0.13 and depth
        // offsets of -0.10, 0 and +0.10 along forward, which give the arc thickness.
        for (int layer = 0; layer < 3; layer++) {
            double layerRadius = radius + (layer - 1) * 0.13D;
            double depth = (layer - 1) * 0.10D;
            for (int point = 0; point <= 52; point++) {
                double progress = point / 52.0D;
                // Each layer has 53 points, from 0 to 52 inclusive, sweeping evenly from -112 to
                // +112 degrees, a 224-degree crescent centred on the up direction.
                double angle = Math.toRadians(-112.0D + progress * 224.0D);
                Vec3 position = center
                    .add(right.scale(Math.cos(angle) * layerRadius))
                    .add(up.scale(Math.sin(angle) * layerRadius))
                    .add(forward.scale(depth));
                // The middle layer uses bright red throughout; in the outer layers every third
                // point is black.
                level.sendParticles(layer == 1 ? BRIGHT_RED_DUST : (point % 3 == 0 ? BLACK_DUST : RED_DUST),
                    position.x, position.y, position.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
            }
        }

        // Seven sweep particles lie on a diagonal through the centre, stepping 0.22 radius
        // sideways and 0.12 radius upward per blade, just in front of the arc.
        for (int blade = -3; blade <= 3; blade++) {
            Vec3 position = center
                .add(right.scale(blade * radius * 0.22D))
                .add(up.scale(blade * radius * 0.12D))
                .add(forward.scale(0.18D));
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, position.x, position.y, position.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        // A dust burst and a smoke burst, with spreads scaled by radius so they match the arc
        // size.
        level.sendParticles(RED_DUST, center.x, center.y, center.z, 42,
            radius * 0.42D, radius * 0.34D, radius * 0.18D, 0.12D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, 16,
            radius * 0.30D, radius * 0.25D, radius * 0.15D, 0.045D);
    }

    /**
     * Passing true to displayClientMessage shows the text on the action bar instead of in chat.
     */
    private static void message(ServerPlayer player, String key, ChatFormatting formatting, Object value) {
        player.displayClientMessage(Component.translatable(key, value).withStyle(formatting), true);
    }
}
