/*
 * A fire-lance projectile that detonates once, when it hits a block, hits an entity, or travels
 * the configured Fuga range from its launch point. Detonation hurts valid living targets within
 * the blast radius, scaling damage with the owner's maximum EP and reducing it linearly with
 * distance. It also boosts and consumes any active hemorrhage, sets targets on fire, optionally
 * destroys nearby blocks and plays explosion effects. Every path through detonate discards the
 * projectile. The range trigger only works after rememberLaunchPosition has been called.
 */
package com.lanbetro.tensuralower.entity;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.malevolent.HemorrhageHandler;
import com.lanbetro.tensuralower.skill.malevolent.MalevolentCombatHelper;
import com.lanbetro.tensuralower.skill.malevolent.MalevolentSkill;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.magic.FireLanceProjectile;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class FugaProjectileEntity extends FireLanceProjectile {
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.05F, 0.01F), 1.55F);
    private static final DustParticleOptions BLACK_DUST =
            new DustParticleOptions(new Vector3f(0.03F, 0.0F, 0.0F), 1.7F);

    /**
     * Null until rememberLaunchPosition runs; while null the projectile can only detonate by
     * hitting something.
     */
    private Vec3 launchPosition;
    /**
     * Set at the start of the first server-side detonation, before the owner checks, so a
     * detonation that finds no usable owner still counts and is never retried.
     */
    private boolean detonated;

    public FugaProjectileEntity(EntityType<? extends FugaProjectileEntity> entityType, Level level) {
        super(entityType, level);
    }

    public void rememberLaunchPosition() {
        launchPosition = position();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()
                && !detonated
                && launchPosition != null
                && position().distanceToSqr(launchPosition)
                >= UniqueSkillBalanceConfig.FUGA_RANGE.get()
                * UniqueSkillBalanceConfig.FUGA_RANGE.get()) {
            detonate();
        }
    }

    @Override
    protected boolean canHitEntity(Entity candidate) {
        if (!super.canHitEntity(candidate)) return false;
        return getOwner() instanceof ServerPlayer owner
                && candidate instanceof LivingEntity living
                ? MalevolentCombatHelper.isValidTarget(owner, living)
                : true;
    }

    @Override
    protected void onHitBlock(BlockHitResult hitResult) {
        // The parent's block-hit handling is skipped; moving to the hit point centres the blast
        // and the terrain damage on the impact.
        setPos(hitResult.getLocation());
        detonate();
    }

    @Override
    protected void applyHitEntity(Entity candidate, EntityHitResult hitResult,
                                  EntityEvents.ProjectileHitResult projectileResult) {
        // No direct-hit damage from the parent: the struck entity is hurt only by the blast, and
        // only if it passes the target filter.
        setPos(hitResult.getLocation());
        detonate();
    }

    @Override
    public void flyingParticles() {
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.FLAME, getX(), getY(), getZ(), 8,
                    0.18D, 0.18D, 0.18D, 0.035D);
            level.sendParticles(RED_DUST, getX(), getY(), getZ(), 5,
                    0.24D, 0.24D, 0.24D, 0.025D);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 3,
                    0.16D, 0.16D, 0.16D, 0.01D);
        }
    }

    private void detonate() {
        if (detonated) {
            discard();
            return;
        }
        if (!(level() instanceof ServerLevel level)) {
            discard();
            return;
        }
        detonated = true;

        // The owner must be a living server player in this same level, otherwise the blast does
        // nothing.
        if (!(getOwner() instanceof ServerPlayer owner) || !owner.isAlive() || owner.level() != level) {
            discard();
            return;
        }

        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.MALEVOLENT.get()).orElse(null);
        if (instance == null) {
            discard();
            return;
        }

        double baseDamage = calculateBaseDamage(owner);
        double blastRadius = UniqueSkillBalanceConfig.FUGA_BLAST_RADIUS.get();
        AABB area = getBoundingBox().inflate(blastRadius);

        // The inflated box is a cube; the predicate trims it to a sphere measured from each
        // target's bounding-box centre to the projectile position.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> MalevolentCombatHelper.isValidTarget(owner, candidate)
                        && candidate.getBoundingBox().getCenter().distanceToSqr(position())
                        <= blastRadius * blastRadius);
        DamageSource source = ((MalevolentSkill) ModSkills.MALEVOLENT.get())
                .createSource(instance, owner, TensuraDamageTypes.FIRE_ELEMENTAL, 3);

        for (LivingEntity target : targets) {
            double distance = Math.sqrt(target.getBoundingBox().getCenter().distanceToSqr(position()));
            // Linear falloff with a configured floor: with radius 8, a target 2 blocks away takes
            // 0.75 of base damage, and one 7.8 away takes 0.025 unless the floor is higher, say
            // 0.25.
            double falloff = Math.max(UniqueSkillBalanceConfig.FUGA_MINIMUM_FALLOFF.get(),
                    1.0D - distance / blastRadius);
            double amount = baseDamage * falloff;
            // An active hemorrhage multiplies this target's damage and is then consumed, so it
            // boosts only one blast.
            if (HemorrhageHandler.isActive(target)) {
                amount *= UniqueSkillBalanceConfig.FUGA_HEMORRHAGE_DAMAGE_MULTIPLIER.get();
                HemorrhageHandler.consume(target);
            }
            // Clearing the hurt cooldown lets the blast land right after another hit; if hurt is
            // refused the old cooldown is put back.
            int oldInvulnerableTime = target.invulnerableTime;
            target.invulnerableTime = 0;
            // Capping at Float.MAX_VALUE keeps a huge double from turning into infinity when
            // narrowed to float.
            if (!target.hurt(source, (float) Math.min(Float.MAX_VALUE, amount))) {
                target.invulnerableTime = oldInvulnerableTime;
            }
            // Fire never shortens an existing burn and is scaled by falloff, so a 200-tick maximum
            // at falloff 0.5 sets at least 100 ticks; it is applied even when hurt was refused.
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(),
                    (int) Math.round(UniqueSkillBalanceConfig.FUGA_MAXIMUM_FIRE_TICKS.get() * falloff)));
        }

        griefTerrain(level, owner);
        emitDetonation(level);
        discard();
    }

    private static double calculateBaseDamage(ServerPlayer owner) {
        // Negative EP counts as zero and the EP share is capped at 1: base 20, scaling 30, cap
        // 10000 and 5000 EP give 20 + 0.5 * 30 = 35.
        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(owner));
        return UniqueSkillBalanceConfig.FUGA_BASE_DAMAGE.get()
                + Math.min(1.0D, ep / UniqueSkillBalanceConfig.FUGA_EP_CAP.get())
                * UniqueSkillBalanceConfig.FUGA_SCALING_DAMAGE.get();
    }

    private void griefTerrain(ServerLevel level, ServerPlayer owner) {
        // Blocks break only when the Fuga block-damage config is on and the mobGriefing game rule
        // is true.
        if (!UniqueSkillsConfig.MALEVOLENT_FUGA_BLOCK_DAMAGE.get()
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;

        int radius = UniqueSkillBalanceConfig.FUGA_TERRAIN_RADIUS.get();
        BlockPos center = blockPosition();
        for (BlockPos cursor : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            // Keeps a sphere of integer offsets: with radius 3, (3, 0, 0) at 9 stays, while (2, 2,
            // 2) at 12 is skipped.
            if (cursor.distSqr(center) > radius * radius) continue;
            BlockState state = level.getBlockState(cursor);
            // Air, unbreakable blocks (negative destroy speed) and blocks holding a block entity
            // are left alone; others break with drops, with the owner passed as the breaking
            // entity.
            if (!state.isAir()
                    && !(state.getDestroySpeed(level, cursor) < 0.0F)
                    && level.getBlockEntity(cursor) == null) {
                level.destroyBlock(cursor, true, owner);
            }
        }
    }

    private void emitDetonation(ServerLevel level) {
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY(), getZ(), 2,
                0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.FLAME, getX(), getY(), getZ(), 180,
                3.4D, 3.4D, 3.4D, 0.14D);
        level.sendParticles(RED_DUST, getX(), getY(), getZ(), 140,
                4.4D, 4.4D, 4.4D, 0.12D);
        level.sendParticles(BLACK_DUST, getX(), getY(), getZ(), 100,
                3.8D, 3.8D, 3.8D, 0.10D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 90,
                3.5D, 3.5D, 3.5D, 0.08D);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.4F, 0.52F);
    }
}
