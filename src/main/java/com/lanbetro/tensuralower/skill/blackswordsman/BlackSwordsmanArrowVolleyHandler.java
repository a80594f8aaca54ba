/*
 * Runs a timed burst of arrows for a skill ability and keeps the burst's progress in the skill
 * instance's NBT tag between ticks. attemptArrowVolley checks the active flag, cooldown and
 * magicule payment, then seeds the tag with shot count, next-shot tick and damage, and fires the
 * first bolt at once. On each server player tick, tick reads that state and calls fireNextBolt
 * once the stored game time is reached. fireNextBolt lowers the count and clears the tag after the
 * last shot. VolleyBolt is a non-pickup arrow that deals the stored damage through its own hit
 * handling instead of arrow base damage.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.infinity.InfinityCostHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class BlackSwordsmanArrowVolleyHandler {
    /**
     * These four keys together hold the whole volley state, and clear removes exactly these four,
     * so any new key must be removed there too.
     */
    private static final String ACTIVE_TAG = "TensuraLowerBlackSwordsmanArrowVolleyActiveV8";
    private static final String SHOTS_REMAINING_TAG = "TensuraLowerBlackSwordsmanArrowVolleyShotsV8";
    private static final String NEXT_SHOT_TICK_TAG = "TensuraLowerBlackSwordsmanArrowVolleyNextShotV8";
    private static final String DAMAGE_TAG = "TensuraLowerBlackSwordsmanArrowVolleyDamageV8";

    private BlackSwordsmanArrowVolleyHandler() {
    }

    public static void attemptArrowVolley(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide() || !player.isAlive() || player.isSpectator()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // A volley already in progress blocks a new one before any cost or cooldown is applied.
        if (tag.getBoolean(ACTIVE_TAG)) {
            message(player, "tensura_lower.skill.black_swordsman.arrow_volley.active", ChatFormatting.GRAY);
            return;
        }

        // Index 0 is this ability's cooldown slot, and the same index is written by
        // applyModeCooldown below.
        int remainingCooldown = BlackSwordsmanCooldownHelper.getCooldown(instance, 0);
        if (remainingCooldown > 0) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.black_swordsman.arrow_volley.cooldown", remainingCooldown)
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Magicules are taken only after the cooldown check passes, so a rejected attempt costs
        // nothing. The message shows the configured cost rounded, before any discount applied
        // inside tryPayMagicules.
        if (!tryPayMagicules(player, UniqueSkillBalanceConfig.ARROW_VOLLEY_MAGICULE_COST.get())) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.black_swordsman.arrow_volley.not_enough_magicules", Math.round(UniqueSkillBalanceConfig.ARROW_VOLLEY_MAGICULE_COST.get()))
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // Damage is picked once at release and stored in the tag, so every later bolt of this
        // volley uses it even if mastery changes mid-volley.
        boolean mastered = instance.isMastered(player);
        float damage = mastered ? UniqueSkillBalanceConfig.ARROW_VOLLEY_MASTERED_DAMAGE.get().floatValue()
                : UniqueSkillBalanceConfig.ARROW_VOLLEY_NORMAL_DAMAGE.get().floatValue();
        int cooldownSeconds = mastered ? UniqueSkillBalanceConfig.ARROW_VOLLEY_MASTERED_COOLDOWN_SECONDS.get()
                : UniqueSkillBalanceConfig.ARROW_VOLLEY_NORMAL_COOLDOWN_SECONDS.get();

        tag.putBoolean(ACTIVE_TAG, true);
        tag.putInt(SHOTS_REMAINING_TAG, UniqueSkillBalanceConfig.ARROW_VOLLEY_BOLT_COUNT.get());
        // Setting the next-shot tick to now, then calling fireNextBolt, makes the first bolt leave
        // on the release tick; fireNextBolt then pushes the tick forward.
        tag.putLong(NEXT_SHOT_TICK_TAG, player.level().getGameTime());
        tag.putFloat(DAMAGE_TAG, damage);
        // The cooldown starts at release, not after the last bolt.
        BlackSwordsmanCooldownHelper.applyModeCooldown(instance, 0, cooldownSeconds);
        instance.markDirty();
        message(player, "tensura_lower.skill.black_swordsman.arrow_volley.released", ChatFormatting.DARK_RED);
        fireNextBolt(instance, player);
    }

    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runs for every server player each tick, and players without the skill are skipped
            // through the empty Optional.
            SkillAPI.getSkillsFrom(player).getSkill(ModSkills.BLACK_SWORDSMAN.get()).ifPresent(instance -> tick(instance, player));
        }
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(ACTIVE_TAG)) {
            return;
        }
        // Death or spectator mode drops the remaining shots; the magicules and cooldown already
        // applied stay spent.
        if (!player.isAlive() || player.isSpectator()) {
            clear(instance);
            return;
        }
        // A missing or negative count reads as 0 and ends the volley instead of firing.
        int shotsRemaining = Math.max(0, tag.getInt(SHOTS_REMAINING_TAG));
        if (shotsRemaining <= 0) {
            clear(instance);
            return;
        }
        long gameTime = player.level().getGameTime();
        // At most one bolt fires per tick. With an interval of 3 after a shot at game time 100,
        // the tag holds 103: ticks 101 and 102 return here and tick 103 fires.
        if (gameTime < tag.getLong(NEXT_SHOT_TICK_TAG)) {
            return;
        }
        fireNextBolt(instance, player);
    }

    public static void clear(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // markDirty is called only when a key existed, so clearing an instance with no volley
        // state does not flag it for saving or sync.
        boolean touched = tag.contains(ACTIVE_TAG) || tag.contains(SHOTS_REMAINING_TAG)
                || tag.contains(NEXT_SHOT_TICK_TAG) || tag.contains(DAMAGE_TAG);
        tag.remove(ACTIVE_TAG);
        tag.remove(SHOTS_REMAINING_TAG);
        tag.remove(NEXT_SHOT_TICK_TAG);
        tag.remove(DAMAGE_TAG);
        if (touched) {
            instance.markDirty();
        }
    }

    private static void fireNextBolt(ManasSkillInstance instance, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            clear(instance);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        int remaining = Math.max(0, tag.getInt(SHOTS_REMAINING_TAG));
        if (remaining <= 0) {
            clear(instance);
            return;
        }

        // A stored damage of zero or less, or a missing key that reads as 0, falls back to the
        // current config value for the player's mastery.
        float damage = Math.max(0.0F, tag.getFloat(DAMAGE_TAG));
        if (damage <= 0.0F) {
            damage = instance.isMastered(player) ? UniqueSkillBalanceConfig.ARROW_VOLLEY_MASTERED_DAMAGE.get().floatValue()
                    : UniqueSkillBalanceConfig.ARROW_VOLLEY_NORMAL_DAMAGE.get().floatValue();
        }

        Vec3 look = player.getViewVector(1.0F).normalize();
        Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down leaves no horizontal component, so fall back to the body yaw
        if (horizontalLook.lengthSqr() < 1.0e-6D) {
            double yaw = Math.toRadians(player.getYRot());
            horizontalLook = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        } else {
            horizontalLook = horizontalLook.normalize();
        }
        // Rotates the horizontal facing a quarter turn to the player's left, e.g. facing (0,0,1)
        // gives left (1,0,0).
        Vec3 left = new Vec3(horizontalLook.z, 0.0D, -horizontalLook.x);
        // Spawns the bolt 0.55 blocks ahead along the full look, 0.42 to the left and 0.34 below
        // the eyes, so it leaves beside the body rather than from the face.
        Vec3 muzzle = player.getEyePosition().add(look.scale(0.55D)).add(left.scale(0.42D)).add(0.0D, -0.34D, 0.0D);

        VolleyBolt bolt = new VolleyBolt(level, player, damage);
        bolt.setPos(muzzle);
        bolt.shoot(look.x, look.y, look.z, UniqueSkillBalanceConfig.ARROW_VOLLEY_BOLT_SPEED.get().floatValue(),
                UniqueSkillBalanceConfig.ARROW_VOLLEY_BOLT_INACCURACY.get().floatValue());
        level.addFreshEntity(bolt);

        // Pitch rises with each shot. With a count of 5, the first shot (remaining 5) plays at
        // 1.08 and the last (remaining 1) at 1.08 + 4 × 0.035 = 1.22.
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS,
                1.0F, 1.08F + ((UniqueSkillBalanceConfig.ARROW_VOLLEY_BOLT_COUNT.get() - remaining) * 0.035F));
        // Swings the hand on the player's left side: the main hand for a left-handed player,
        // otherwise the off hand.
        InteractionHand gunHand = player.getMainArm() == HumanoidArm.LEFT ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        player.swing(gunHand, true);

        int updatedRemaining = remaining - 1;
        // The last shot removes all state rather than storing a count of 0.
        if (updatedRemaining <= 0) {
            clear(instance);
        } else {
            tag.putInt(SHOTS_REMAINING_TAG, updatedRemaining);
            tag.putLong(NEXT_SHOT_TICK_TAG, level.getGameTime() + UniqueSkillBalanceConfig.ARROW_VOLLEY_BOLT_INTERVAL_TICKS.get());
            instance.markDirty();
        }
    }

    /**
     * The cost is discounted first, and a non-finite or negative balance counts as 0. The 1e-6
     * tolerance lets a balance equal to the cost up to rounding pay: cost 100 with 99.9999995
     * passes and leaves 0 after the clamp.
     */
    private static boolean tryPayMagicules(ServerPlayer player, double cost) {
        cost = InfinityCostHelper.discountCost(player, cost);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            return false;
        }
        double current = existence.getMagicule();
        current = Double.isFinite(current) ? Math.max(0.0D, current) : 0.0D;
        if (current + 1.0e-6D < cost) {
            return false;
        }
        existence.setMagicule(Math.max(0.0D, current - cost));
        existence.markDirty();
        return true;
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    /**
     * Base damage is set to 0, and onHitEntity replaces the normal hit without calling super, so
     * all damage comes from volleyDamage.
     */
    private static final class VolleyBolt extends AbstractArrow {
        private final float volleyDamage;

        private VolleyBolt(ServerLevel level, ServerPlayer owner, float volleyDamage) {
            super(EntityType.ARROW, owner, level, new ItemStack(Items.ARROW), new ItemStack(Items.CROSSBOW));
            this.volleyDamage = Math.max(0.0F, volleyDamage);
            // Together with the empty default pickup item, the bolt can never be collected as an
            // arrow item.
            this.pickup = Pickup.DISALLOWED;
            this.setBaseDamage(0.0D);
        }

        @Override
        protected ItemStack getDefaultPickupItem() {
            return ItemStack.EMPTY;
        }

        @Override
        public void tick() {
            // Re-set before super.tick each tick so the bolt stays non-collectable even if
            // something changes the pickup state.
            this.pickup = Pickup.DISALLOWED;
            super.tick();
            // Bolts still in flight are removed on the server after the configured lifetime.
            if (!this.level().isClientSide() && this.tickCount >= UniqueSkillBalanceConfig.ARROW_VOLLEY_BOLT_LIFETIME_TICKS.get()) {
                this.discard();
            }
        }

        @Override
        protected boolean canHitEntity(Entity target) {
            // Skips arrows with the same owner, so bolts of one volley don't hit each other.
            if (target instanceof AbstractArrow arrow && arrow.getOwner() == this.getOwner()) {
                return false;
            }
            if (!super.canHitEntity(target)) {
                return false;
            }
            Entity owner = this.getOwner();
            if (owner == null) {
                return true;
            }
            // Allies are excluded in either direction. Player targets are hit only when
            // canHarmPlayer allows it, and an ownerless bolt may hit anything super allows.
            if (owner.isAlliedTo(target) || target.isAlliedTo(owner)) {
                return false;
            }
            return !(owner instanceof Player ownerPlayer) || !(target instanceof Player targetPlayer) || ownerPlayer.canHarmPlayer(targetPlayer);
        }

        @Override
        protected void onHitEntity(EntityHitResult result) {
            if (this.level().isClientSide()) {
                return;
            }
            Entity owner = this.getOwner();
            Entity target = result.getEntity();
            if (owner == null || target == owner || this.volleyDamage <= 0.0F) {
                this.discard();
                return;
            }
            // The hurt cooldown is cleared so rapid bolts can each land. It is restored if the hit
            // fails, so a blocked bolt does not strip the target's protection.
            int previousInvulnerability = target.invulnerableTime;
            target.invulnerableTime = 0;
            DamageSource source = TensuraDamageTypes.getIndirectEntityDamageSource(this.level(), TensuraDamageTypes.SEVERANCE, owner, this);
            boolean hurt = target.hurt(source, this.volleyDamage);
            if (!hurt) {
                target.invulnerableTime = previousInvulnerability;
            }
            // Particles and sound play only on a successful hit; the bolt is discarded either way,
            // so it never pierces or bounces.
            if (hurt && this.level() instanceof ServerLevel fxLevel) {
                fxLevel.sendParticles(ParticleTypes.CRIT, result.getLocation().x, result.getLocation().y, result.getLocation().z,
                        8, 0.12D, 0.12D, 0.12D, 0.08D);
                this.playSound(SoundEvents.ARROW_HIT, 1.0F, 0.95F + this.random.nextFloat() * 0.15F);
            }
            this.discard();
        }

        @Override
        protected void onHitBlock(BlockHitResult result) {
            // Lets the normal block-hit handling run, then removes the bolt so it never stays
            // stuck in the block.
            super.onHitBlock(result);
            this.discard();
        }
    }
}
