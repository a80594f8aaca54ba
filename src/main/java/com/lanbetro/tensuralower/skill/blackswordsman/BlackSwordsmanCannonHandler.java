/*
 * Fires a Black Swordsman cannon shot for a server player. attemptCannon checks the mode 1
 * cooldown through BlackSwordsmanCooldownHelper and pays a configured magicule cost. It then
 * launches a gravity-free fireball subclass from a muzzle point beside the eyes, plays effects,
 * swings the left arm, pushes the player back and starts the mode 1 cooldown. On impact the shell
 * damages any eligible entity it struck directly and then explodes. One eligibility test,
 * canDamageTarget, is shared by hit filtering, direct damage and the explosion. The cooldown is
 * checked before payment, so a player on cooldown keeps their magicules.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.skill.infinity.InfinityCostHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BlackSwordsmanCannonHandler {
    private BlackSwordsmanCannonHandler() {
    }

    /**
     * Returns silently for null arguments, client side, dead or spectating players. The pattern
     * match also binds the ServerLevel used for spawning.
     */
    public static void attemptCannon(ManasSkillInstance skill, ServerPlayer player) {
        if (skill == null || player == null || player.level().isClientSide() || !player.isAlive() || player.isSpectator() || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        // Mode index 1 is the cannon's cooldown slot; the same index is written at the end of this
        // method.
        int cooldown = BlackSwordsmanCooldownHelper.getCooldown(skill, 1);
        if (cooldown > 0) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.black_swordsman.cannon.cooldown", cooldown).withStyle(ChatFormatting.RED), true);
            return;
        }
        // tryPayMagicules applies the Infinity discount internally, but the failure message shows
        // the undiscounted configured cost, rounded.
        if (!tryPayMagicules(player, UniqueSkillBalanceConfig.CANNON_MAGICULE_COST.get())) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.black_swordsman.cannon.not_enough_magicules", Math.round(UniqueSkillBalanceConfig.CANNON_MAGICULE_COST.get())).withStyle(ChatFormatting.RED), true);
            return;
        }

        boolean mastered = skill.isMastered(player);
        // Mastery selects both the damage and the cooldown length from separate config entries.
        float damage = mastered ? UniqueSkillBalanceConfig.CANNON_MASTERED_DAMAGE.get().floatValue() : UniqueSkillBalanceConfig.CANNON_NORMAL_DAMAGE.get().floatValue();
        int cooldownSeconds = mastered ? UniqueSkillBalanceConfig.CANNON_MASTERED_COOLDOWN_SECONDS.get() : UniqueSkillBalanceConfig.CANNON_NORMAL_COOLDOWN_SECONDS.get();
        Vec3 direction = normalizedLook(player);
        Vec3 horizontalDirection = horizontal(direction);
        // When looking straight up or down, the horizontal part is near zero, so the yaw alone
        // gives the facing. Example: yaw 0 gives (0, 0, 1).
        if (horizontalDirection.lengthSqr() < 0.000001D) {
            double rotation = Math.toRadians(player.getYRot());
            horizontalDirection = new Vec3(-Math.sin(rotation), 0.0D, Math.cos(rotation));
        } else {
            horizontalDirection = horizontalDirection.normalize();
        }

        // Rotates the facing a quarter turn in the horizontal plane. Facing (0, 0, 1) gives (1, 0,
        // 0).
        Vec3 left = new Vec3(horizontalDirection.z, 0.0D, -horizontalDirection.x);
        // Muzzle is 0.72 blocks ahead along the full look vector, 0.42 to the side and 0.36 below
        // the eyes.
        Vec3 muzzle = player.getEyePosition()
                .add(direction.scale(0.72D))
                .add(left.scale(0.42D))
                .add(0.0D, -0.36D, 0.0D);

        CannonShell shell = new CannonShell(level, player, direction, damage);
        shell.setPos(muzzle);
        // The velocity is overwritten with the look direction times the configured speed per tick.
        shell.setDeltaMovement(direction.scale(UniqueSkillBalanceConfig.CANNON_PROJECTILE_SPEED.get()));
        level.addFreshEntity(shell);

        playLaunchEffects(level, muzzle, direction);
        swingLeftArm(player);
        applyRecoil(player, horizontalDirection);
        // The cooldown is set only after the shell has been added, so a failed cost check above
        // starts no cooldown.
        BlackSwordsmanCooldownHelper.applyModeCooldown(skill, 1, cooldownSeconds);
        player.displayClientMessage(Component.translatable("tensura_lower.skill.black_swordsman.cannon.fired").withStyle(ChatFormatting.DARK_RED), true);
    }

    /**
     * Falls back to rebuilding the vector from yaw and pitch if the view vector is degenerate. The
     * result is normalized either way.
     */
    private static Vec3 normalizedLook(ServerPlayer player) {
        Vec3 direction = player.getViewVector(1.0F);
        if (direction.lengthSqr() < 0.000001D) {
            double yaw = Math.toRadians(player.getYRot());
            double pitch = Math.toRadians(player.getXRot());
            direction = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        }
        return direction.normalize();
    }

    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0.0D, vector.z);
    }

    private static void playLaunchEffects(ServerLevel level, Vec3 muzzle, Vec3 direction) {
        // Smoke is centred 0.18 blocks behind the muzzle, while the flames sit at the muzzle
        // itself.
        Vec3 smokeCenter = muzzle.subtract(direction.scale(0.18D));
        level.sendParticles(ParticleTypes.LARGE_SMOKE, smokeCenter.x, smokeCenter.y, smokeCenter.z, 14, 0.20D, 0.18D, 0.20D, 0.035D);
        level.sendParticles(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z, 8, 0.12D, 0.12D, 0.12D, 0.055D);
        // A null player argument makes the sounds play for everyone in range, the shooter
        // included.
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.25F, 1.35F);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 0.70F);
    }

    private static void swingLeftArm(ServerPlayer player) {
        // With a left main arm the main hand is the left one; otherwise the off hand is.
        InteractionHand hand = player.getMainArm() == HumanoidArm.LEFT ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        player.swing(hand, true);
    }

    /**
     * Pushes 0.62 opposite the horizontal facing plus 0.10 upward. hurtMarked makes the server
     * send the new velocity to the client.
     */
    private static void applyRecoil(ServerPlayer player, Vec3 horizontalDirection) {
        Vec3 recoilVector = horizontalDirection.lengthSqr() < 0.000001D
                ? Vec3.ZERO
                : horizontalDirection.normalize().scale(-0.62D);
        player.push(recoilVector.x, 0.10D, recoilVector.z);
        player.hurtMarked = true;
    }

    /**
     * Non-finite or negative balances count as zero, and a 1e-6 tolerance lets a balance a hair
     * under the cost pay it. Example: a balance of 99.9999995 against a cost of 100 passes and is
     * set to 0.
     */
    private static boolean tryPayMagicules(ServerPlayer player, double cost) {
        cost = InfinityCostHelper.discountCost(player, cost);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            return false;
        }

        double magicules = existence.getMagicule();
        magicules = Double.isFinite(magicules) ? Math.max(0.0D, magicules) : 0.0D;
        if (magicules + 0.000001D < cost) {
            return false;
        }

        existence.setMagicule(Math.max(0.0D, magicules - cost));
        existence.markDirty();
        return true;
    }

    private static final class CannonShell extends LargeFireball {
        private final float cannonDamage;

        private CannonShell(ServerLevel level, ServerPlayer player, Vec3 direction, float cannonDamage) {
            // Passes explosion power 0; the real explosion is made in onHit with the configured
            // radius.
            super(level, player, direction, 0);
            this.cannonDamage = Math.max(0.0F, cannonDamage);
            this.setNoGravity(true);
        }

        @Override
        public void tick() {
            super.tick();
            // Server-side lifetime cap so a shell that hits nothing is removed after the
            // configured tick count.
            if (!this.level().isClientSide() && this.tickCount > UniqueSkillBalanceConfig.CANNON_MAX_LIFETIME_TICKS.get()) {
                this.discard();
            }
        }

        @Override
        protected boolean canHitEntity(Entity target) {
            // Allies, the owner and players the owner may not harm are skipped by hit detection,
            // so the shell flies through them.
            return super.canHitEntity(target) && canDamageTarget(this.getOwner(), target);
        }

        @Override
        protected void onHit(HitResult result) {
            if (!(this.level() instanceof ServerLevel level)) {
                return;
            }

            Vec3 impactPos = result.getLocation();
            Entity owner = this.getOwner();
            if (result instanceof EntityHitResult entityHitResult) {
                Entity target = entityHitResult.getEntity();
                // Direct damage is applied before the explosion, and only to a target that passes
                // the same eligibility test.
                if (canDamageTarget(owner, target)) {
                    damageDirectTarget(level, owner, target, this.cannonDamage);
                }
            }

            // The mob griefing game rule decides whether the blast breaks blocks.
            Level.ExplosionInteraction blockInteraction = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                    ? Level.ExplosionInteraction.BLOCK
                    : Level.ExplosionInteraction.NONE;
            // Wraps the default calculator so the explosion also spares the owner, allies and
            // protected players.
            ExplosionDamageCalculator calculator = new EntityBasedExplosionDamageCalculator(this) {
                @Override
                public boolean shouldDamageEntity(Explosion explosion, Entity target) {
                    return canDamageTarget(owner, target) && super.shouldDamageEntity(explosion, target);
                }
            };
            // No fire is created; discarding right after ensures a single impact.
            level.explode(this, null, calculator, impactPos, UniqueSkillBalanceConfig.CANNON_EXPLOSION_RADIUS.get().floatValue(), false, blockInteraction);
            this.discard();
        }

        private void damageDirectTarget(ServerLevel level, Entity owner, Entity target, float damage) {
            if (owner == null || damage <= 0.0F) {
                return;
            }

            // Clears hurt immunity so the hit lands even on a recently damaged target. The old
            // value is restored if the hit is rejected.
            int previousInvulnerableTime = target.invulnerableTime;
            target.invulnerableTime = 0;
            DamageSource source = TensuraDamageTypes.getIndirectEntityDamageSource(level, TensuraDamageTypes.SEVERANCE, owner, this);
            boolean damaged = target.hurt(source, damage);
            if (!damaged) {
                target.invulnerableTime = previousInvulnerableTime;
                return;
            }

            // Knockback points horizontally from owner to target, falling back to the shell's
            // motion and then to +Z when a vector is near zero.
            Vec3 knockback = horizontal(target.position().subtract(owner.position()));
            if (knockback.lengthSqr() < 0.000001D) {
                knockback = horizontal(this.getDeltaMovement());
            }
            if (knockback.lengthSqr() < 0.000001D) {
                knockback = new Vec3(0.0D, 0.0D, 1.0D);
            }
            knockback = knockback.normalize();

            // Applies 2.10 horizontally along the unit direction and 0.70 upward. Player targets
            // need hurtMarked for the client to see it.
            target.push(knockback.x * 2.10D, 0.70D, knockback.z * 2.10D);
            if (target instanceof ServerPlayer targetPlayer) {
                targetPlayer.hurtMarked = true;
            }
        }

        /**
         * Rejects a null owner or target, self, dead targets and allies in either direction;
         * between two players, the owner's PvP check decides.
         */
        private static boolean canDamageTarget(Entity owner, Entity target) {
            if (owner == null || target == null || target == owner || !target.isAlive()) {
                return false;
            }
            if (owner.isAlliedTo(target) || target.isAlliedTo(owner)) {
                return false;
            }
            if (owner instanceof Player player && target instanceof Player playerTarget) {
                return player.canHarmPlayer(playerTarget);
            }
            return true;
        }
    }
}
