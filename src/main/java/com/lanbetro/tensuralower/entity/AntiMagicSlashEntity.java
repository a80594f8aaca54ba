/*
 * A space-cut projectile that keeps its parent's flight and hit logic but routes every damage
 * source it builds through AntiMagicCombatHandler.configureSwordBypass. A hit also applies the
 * sword-interference effect when three things hold: the hit deals damage, the owner is a server
 * player holding the anti-magic skill, and the target is living. Clients draw a dark red dust
 * trail.
 */
package com.lanbetro.tensuralower.entity;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicCombatHandler;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;

import io.github.manasmods.tensura.entity.projectile.magic.SpaceCutProjectile;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public final class AntiMagicSlashEntity extends SpaceCutProjectile {
    private static final DustParticleOptions BLACK_RED =
            new DustParticleOptions(new Vector3f(0.12F, 0.0F, 0.04F), 1.5F);

    public AntiMagicSlashEntity(EntityType<? extends AntiMagicSlashEntity> type, Level level) {
        super(type, level);
        setElementalAttack(false);
    }

    @Override
    public DamageSource getDamageSource(ResourceKey<DamageType> damageType, float costMultiplier) {
        return AntiMagicCombatHandler.configureSwordBypass(
                super.getDamageSource(damageType, costMultiplier));
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // The interference runs only after the parent reports damage, and the parent's result is
        // returned unchanged either way.
        boolean damaged = super.dealDamage(target);
        if (damaged && getOwner() instanceof ServerPlayer player
                && target instanceof LivingEntity living) {
            // An owner without the skill gets no extra effect, since the Optional is then empty.
            AntiMagicStateHandler.getAntiMagic(player).ifPresent(skill ->
                    AntiMagicCombatHandler.applyBlackFormSwordInterference(
                            skill, player, living, getDamageSource()));
        }
        return damaged;
    }

    @Override
    public void flyingParticles() {
        if (level().isClientSide()) {
            // Each particle is jittered up to 0.225 blocks either way on every axis, from
            // (nextDouble() - 0.5) * 0.45.
            level().addParticle(
                    BLACK_RED,
                    getX() + (random.nextDouble() - 0.5D) * 0.45D,
                    getY() + (random.nextDouble() - 0.5D) * 0.45D,
                    getZ() + (random.nextDouble() - 0.5D) * 0.45D,
                    0.0D, 0.0D, 0.0D
            );
        }
    }
}
