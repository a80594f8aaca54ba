/*
 * Fires the Dismantle projectile using cooldown slot 1. The cost is checked first, then the
 * projectile is configured, placed in front of the player and added to the level. Only after that
 * are magicules taken and the cooldown started, so a failed spawn costs nothing. Damage and
 * cooldown depend on mastery and come from config, and the projectile pierces entities and blocks
 * and ignores the target's hurt cooldown.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.entity.DismantleProjectileEntity;
import com.lanbetro.tensuralower.registry.ModEntities;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class DismantleHandler {
    private DismantleHandler() {}

    public static void attemptCast(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(1)) {
            message(player, "tensura_lower.skill.malevolent.cooldown", ChatFormatting.RED,
                instance.getCoolDown(1));
            return;
        }
        // This only checks that the player can afford the cast; the charge itself comes after the
        // entity is spawned.
        if (!MalevolentEnergyHelper.canPay(player, UniqueSkillBalanceConfig.DISMANTLE_MAGICULE_COST.get())) {
            message(player, "tensura_lower.skill.malevolent.not_enough_magicules", ChatFormatting.RED,
                (int) Math.ceil(MalevolentEnergyHelper.actualCost(
                    player,
                    UniqueSkillBalanceConfig.DISMANTLE_MAGICULE_COST.get()
                )
            ));
            return;
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        DismantleProjectileEntity projectile = new DismantleProjectileEntity(ModEntities.DISMANTLE.get(), level);
        projectile.setOwner(player);
        projectile.setSkill(player, instance, (TensuraSkill) ModSkills.MALEVOLENT.get(), 1);
        // Damage is fixed when the cast is made, from the mastered or normal config value.
        projectile.setDamage(instance.isMastered(player)
            ? UniqueSkillBalanceConfig.DISMANTLE_MASTERED_DAMAGE.get().floatValue()
            : UniqueSkillBalanceConfig.DISMANTLE_NORMAL_DAMAGE.get().floatValue());
        projectile.setSpeed(2.50F);
        projectile.setLife(30);
        projectile.setHitRadius(0.0F);
        projectile.setSize(1.45F);
        projectile.setVisualSize(1.45F);
        projectile.setPiercingEntity(true);
        projectile.setPiercingBlock(true);
        projectile.setIgnoreInvulnerabilityOnHit(true);
        projectile.setVisible(true);
        projectile.setNoGravity(true);
        Vec3 look = player.getLookAngle().normalize();
        // The delay vector is the look direction scaled by 2.5, the same figure used as the speed,
        // and it is paired with a 3-tick delay.
        projectile.setDelayVec(look.scale(2.50D));
        projectile.setDelayTick(3);
        // The projectile starts 2 blocks along the look direction and is lowered from eye height
        // by half its box height, which centres its box on the eye line.
        projectile.setPos(player.position()
            .add(look.scale(2.0D))
            .add(0.0D, player.getEyeHeight() - projectile.getBoundingBox().getYsize() * 0.5D, 0.0D));
        projectile.updateShootRotation();
        projectile.rememberLaunchPosition();
        // If the level refuses the entity, nothing has been paid or started yet.
        if (!level.addFreshEntity(projectile)) {
            return;
        }
        // Payment can still fail after the spawn, so the projectile is discarded and no free shot
        // stays in the world.
        if (!MalevolentEnergyHelper.tryPay(player, UniqueSkillBalanceConfig.DISMANTLE_MAGICULE_COST.get())) {
            projectile.discard();
            return;
        }
        MalevolentCooldownHelper.applyCooldown(instance, 1,
            instance.isMastered(player)
                ? UniqueSkillBalanceConfig.DISMANTLE_MASTERED_COOLDOWN_SECONDS.get()
                : UniqueSkillBalanceConfig.DISMANTLE_NORMAL_COOLDOWN_SECONDS.get());
        level.playSound(null, player.blockPosition(),
            SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.35F, 0.55F);
    }

    private static void message(ServerPlayer player, String key, ChatFormatting formatting, Object value) {
        player.displayClientMessage(Component.translatable(key, value).withStyle(formatting), true);
    }
}
