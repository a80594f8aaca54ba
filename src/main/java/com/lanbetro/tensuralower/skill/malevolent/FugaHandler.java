/*
 * Runs Fuga as a charged cast. attemptCast requires mastery, cooldown slot 3 and payment, then
 * stores a finish game time in the skill instance's tag. tick, which must be called every tick,
 * shows formation particles until that time, then clears the tag and launches the projectile. The
 * stored time is the only state these methods share: a value above zero means a formation is
 * running, and interrupt clears it to cancel the shot. The cost and cooldown are spent when
 * formation starts, not at launch.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.entity.FugaProjectileEntity;
import com.lanbetro.tensuralower.registry.ModEntities;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class FugaHandler {
    /**
     * This key holds the game time at which formation ends, in the skill instance's tag.
     */
    private static final String CAST_UNTIL_TAG = "TensuraLowerMalevolentFugaCastUntilV1";
    private static final DustParticleOptions RED_DUST =
        new DustParticleOptions(new Vector3f(1.0F, 0.03F, 0.0F), 1.45F);

    private FugaHandler() {}

    public static void attemptCast(ManasSkillInstance instance, ServerPlayer player) {
        if (!instance.isMastered(player)) {
            message(player, "tensura_lower.skill.malevolent.fuga.requires_mastery", ChatFormatting.RED, "");
            return;
        }
        // While a formation is running, a new cast returns silently, so repeated presses neither
        // pay twice nor restart the timer.
        if (isForming(instance)) {
            return;
        }
        if (instance.onCoolDown(3)) {
            message(player, "tensura_lower.skill.malevolent.cooldown", ChatFormatting.RED,
                instance.getCoolDown(3));
            return;
        }
        // Unlike the other casts there is no separate canPay check; the shortfall message follows
        // directly from tryPay failing.
        if (!MalevolentEnergyHelper.tryPay(player, UniqueSkillBalanceConfig.FUGA_MAGICULE_COST.get())) {
            message(player, "tensura_lower.skill.malevolent.not_enough_magicules", ChatFormatting.RED,
                (int) Math.ceil(MalevolentEnergyHelper.actualCost(player,
                    UniqueSkillBalanceConfig.FUGA_MAGICULE_COST.get())));
            return;
        }

        // Example: cast at game time 1000 with 40 formation ticks, and launch happens on the first
        // tick at or after 1040.
        instance.getOrCreateTag().putLong(CAST_UNTIL_TAG,
            player.level().getGameTime() + UniqueSkillBalanceConfig.FUGA_FORMATION_TICKS.get());
        instance.markDirty();
        MalevolentCooldownHelper.applyCooldown(instance, 3,
            UniqueSkillBalanceConfig.FUGA_COOLDOWN_SECONDS.get());
        ModSounds.playFollowingPlayer(player, ModSounds.MALEVOLENT_FUGA, 1.75F, 1.0F);
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        // A missing key reads as 0, so with no formation running the method returns at once.
        long castUntil = instance.getOrCreateTag().getLong(CAST_UNTIL_TAG);
        if (castUntil <= 0L) {
            return;
        }
        // If the player dies mid-formation, the pending shot is cancelled without a launch; the
        // cost and cooldown stay spent.
        if (!player.isAlive()) {
            interrupt(instance);
            return;
        }

        long gameTime = player.level().getGameTime();
        if (gameTime < castUntil) {
            // Formation particles are sent only on even game ticks.
            if ((gameTime & 1L) == 0L) {
                emitFormation(player.serverLevel(), player, castUntil - gameTime);
            }
            return;
        }
        // The tag is cleared before launch, so each cast launches only once even if tick runs
        // again.
        instance.getOrCreateTag().remove(CAST_UNTIL_TAG);
        instance.markDirty();
        launch(instance, player);
    }

    public static void interrupt(ManasSkillInstance instance) {
        // A null instance is allowed and does nothing.
        if (instance == null) {
            return;
        }
        instance.getOrCreateTag().remove(CAST_UNTIL_TAG);
        instance.markDirty();
    }

    private static boolean isForming(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getLong(CAST_UNTIL_TAG) > 0L;
    }

    /**
     * Payment already happened at cast time, so launch only builds the projectile, aims it from
     * the player and spawns it.
     */
    private static void launch(ManasSkillInstance instance, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        FugaProjectileEntity projectile = new FugaProjectileEntity(ModEntities.FUGA.get(), level);
        projectile.setOwner(player);
        projectile.setSkill(player, instance, (TensuraSkill) ModSkills.MALEVOLENT.get(), 3);
        projectile.setSpeed(2.0F);
        projectile.setLife(35);
        projectile.setSize(1.65F);
        projectile.setVisualSize(1.65F);
        projectile.setHitRadius(0.90F);
        projectile.setVisible(true);
        projectile.setNoGravity(true);
        projectile.setPosAndShoot(player);
        projectile.rememberLaunchPosition();
        level.addFreshEntity(projectile);
        level.playSound(null, player.blockPosition(),
            SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.0F, 0.62F);
    }

    private static void emitFormation(ServerLevel level, ServerPlayer player, long remainingTicks) {
        // Progress rises from 0 to 1 as formation proceeds; with 40 total ticks and 30 remaining
        // it is 0.25, giving a spread of 0.225, which grows to 0.45 near launch.
        double progress = 1.0D - Math.clamp(
            remainingTicks / (double) UniqueSkillBalanceConfig.FUGA_FORMATION_TICKS.get(), 0.0D, 1.0D);
        // The particles gather 1.25 blocks in front of the eyes and follow the player's view as it
        // turns.
        Vec3 center = player.getEyePosition().add(player.getViewVector(1.0F).scale(1.25D));
        double spread = 0.15D + progress * 0.30D;
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z,
            10, spread, spread, spread, 0.035D);
        level.sendParticles(RED_DUST, center.x, center.y, center.z,
            8, spread, spread, spread, 0.025D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z,
            3, spread * 0.75D, spread * 0.75D, spread * 0.75D, 0.010D);
    }

    private static void message(ServerPlayer player, String key, ChatFormatting formatting, Object value) {
        player.displayClientMessage(Component.translatable(key, value).withStyle(formatting), true);
    }
}
