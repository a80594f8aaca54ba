/*
 * A piercing severance-cutter projectile. Each entity it strikes is recorded by id and refused
 * afterwards, and the server discards the projectile once it has travelled the configured
 * Dismantle range from its launch point. A server-player owner holding the Malevolent skill
 * applies a hemorrhage to living targets, with duration and damage set by mastery, and the first
 * such hit awards mastery points. Each damage source it builds gets a resistance bypass level of
 * 1.0 when it is a TensuraDamageSource. The range limit only works if the spawner calls
 * rememberLaunchPosition after placing the projectile.
 */
package com.lanbetro.tensuralower.entity;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.malevolent.HemorrhageHandler;
import com.lanbetro.tensuralower.skill.malevolent.MalevolentCombatHelper;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class DismantleProjectileEntity extends SeveranceCutterProjectile {
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(0.9F, 0.0F, 0.03F), 1.25F);

    /**
     * Ids of entities already hit by this projectile; kept only in memory, so one target is struck
     * at most once per flight.
     */
    private final Set<Integer> struckEntityIds = new HashSet<>();
    /**
     * Null until rememberLaunchPosition runs; while null the range check in tick never discards
     * the projectile.
     */
    private Vec3 launchPosition;
    private boolean masteryAwarded;

    public DismantleProjectileEntity(EntityType<? extends DismantleProjectileEntity> entityType, Level level) {
        super(entityType, level);
    }

    public void rememberLaunchPosition() {
        launchPosition = position();
    }

    @Override
    public void tick() {
        super.tick();
        // Squared distances avoid a square root: a range of 20 discards it once the squared
        // distance reaches 400.
        if (!level().isClientSide()
                && launchPosition != null
                && position().distanceToSqr(launchPosition)
                >= UniqueSkillBalanceConfig.DISMANTLE_RANGE.get()
                * UniqueSkillBalanceConfig.DISMANTLE_RANGE.get()) {
            discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity candidate) {
        if (!super.canHitEntity(candidate) || struckEntityIds.contains(candidate.getId())) return false;
        // The Malevolent target filter applies only when the owner is a server player and the
        // candidate is living; any other pairing that passed the parent's check is allowed.
        return getOwner() instanceof ServerPlayer owner
                && candidate instanceof LivingEntity living
                ? MalevolentCombatHelper.isValidTarget(owner, living)
                : true;
    }

    @Override
    protected void applyHitEntity(Entity candidate, EntityHitResult hitResult,
                                  EntityEvents.ProjectileHitResult projectileResult) {
        // The id is recorded before delegating, so it is excluded from later checks whether or not
        // the hit does any damage.
        struckEntityIds.add(candidate.getId());
        super.applyHitEntity(candidate, hitResult, projectileResult);
    }

    @Override
    protected boolean hitEntity(Entity candidate, EntityEvents.ProjectileHitResult projectileResult) {
        boolean hit = super.hitEntity(candidate, projectileResult);
        if (!hit || !(candidate instanceof LivingEntity target)
                || !(getOwner() instanceof ServerPlayer owner)) return hit;

        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.MALEVOLENT.get()).orElse(null);
        // An owner without the skill still counts as a hit, but gets no hemorrhage or mastery.
        if (instance == null) return true;

        boolean mastered = instance.isMastered(owner);
        // A target killed by the hit gets no hemorrhage, though the mastery award below still
        // runs.
        if (target.isAlive()) {
            HemorrhageHandler.applyDismantle(target, owner,
                    mastered
                            ? UniqueSkillBalanceConfig.DISMANTLE_MASTERED_HEMORRHAGE_SECONDS.get()
                            : UniqueSkillBalanceConfig.DISMANTLE_NORMAL_HEMORRHAGE_SECONDS.get(),
                    mastered
                            ? UniqueSkillBalanceConfig.DISMANTLE_MASTERED_HEMORRHAGE_DAMAGE.get().floatValue()
                            : UniqueSkillBalanceConfig.DISMANTLE_NORMAL_HEMORRHAGE_DAMAGE.get().floatValue());
        }
        // Only the first successful hit of this projectile grants the 2.0 mastery points, however
        // many targets it pierces.
        if (!masteryAwarded) {
            masteryAwarded = true;
            instance.addMasteryPoint(owner, 2.0D);
        }
        return true;
    }

    @Override
    public DamageSource getDamageSource(ResourceKey<DamageType> damageType, float amount) {
        DamageSource source = super.getDamageSource(damageType, amount);
        // Sources that are not TensuraDamageSource fail the cast and are returned as the parent
        // built them.
        try {
            ((TensuraDamageSource) source)
                    .tensura$setResistanceBypassLevel(1.0F);
        } catch (ClassCastException ignored) {}
        return source;
    }

    @Override
    public void flyingParticles() {
        super.flyingParticles();
        if (level() instanceof ServerLevel level) {
            level.sendParticles(RED_DUST, getX(), getY(), getZ(), 5,
                    0.18D, 0.18D, 0.18D, 0.02D);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 2,
                    0.12D, 0.12D, 0.12D, 0.01D);
        }
    }
}
