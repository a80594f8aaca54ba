/*
 * Extra skill that holds a server player in place for a timed recovery and then restores part of
 * their health, spiritual health, magicule and aura. The state of a running recovery lives in the
 * skill instance's NBT tag (active flag, end game tick, dimension, start position): startRecovery
 * writes it, tickRecovery reads it on each call to enforce the lock and either finish or cancel,
 * and clearRecoveryData removes it. canActivateSkill and onPressed repeat the same guards, so a
 * press cannot start a second run while one is active or on cooldown. A completed run adds mastery
 * while unmastered and starts a 360-second cooldown, while a cancelled run does neither.
 */
package com.lanbetro.tensuralower.skill.deeprecovery;

import com.lanbetro.tensuralower.skill.calamity.CalamityCriticalMassHandler;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class DeepRecoverySkill extends Skill {
    public static final int RECOVER_MODE = 0;

    /**
     * Compared against the larger of current EP and the incoming EP value in
     * checkAcquiringRequirement.
     */
    private static final int REQUIRED_EP = 90_000;
    private static final int LEARNING_POINTS_REQUIRED = 100;
    private static final int MAX_MASTERY = 550;

    /**
     * Ticks at 20 per second: 160 ticks is 8 seconds, while the mastered 120 ticks is 6 seconds.
     */
    private static final int NORMAL_DURATION_TICKS = 160;
    private static final int MASTERED_DURATION_TICKS = 120;
    /**
     * Passed in seconds to setCoolDown when a recovery completes.
     */
    private static final int COOLDOWN_SECONDS = 360;

    /**
     * Recovery values are fractions of each pool's maximum, chosen by mastery at completion time.
     */
    private static final double NORMAL_HP_RECOVERY = 0.50D;
    private static final double NORMAL_SHP_RECOVERY = 0.50D;
    private static final double NORMAL_ENERGY_RECOVERY = 0.30D;

    private static final double MASTERED_HP_RECOVERY = 0.70D;
    private static final double MASTERED_SHP_RECOVERY = 0.70D;
    private static final double MASTERED_ENERGY_RECOVERY = 0.50D;

    /**
     * Mastery points added per completed recovery, only while the skill is not yet mastered.
     */
    private static final double MASTERY_PER_RECOVERY = 10.0D;

    /**
     * NBT keys in the instance tag describing a running recovery; clearRecoveryData removes all
     * six together.
     */
    private static final String ACTIVE_TAG = "deepRecoveryActive";
    private static final String END_TICK_TAG = "deepRecoveryEndTick";
    private static final String DIMENSION_TAG = "deepRecoveryDimension";
    private static final String START_X_TAG = "deepRecoveryStartX";
    private static final String START_Y_TAG = "deepRecoveryStartY";
    private static final String START_Z_TAG = "deepRecoveryStartZ";

    public DeepRecoverySkill() {
        super(Skill.SkillType.EXTRA);
    }

    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return -100;
    }

    /**
     * Using the maximum lets an EP gain that crosses the threshold count before stored EP updates:
     * current 85,000 with newEP 91,000 passes. Self Regeneration and Strength must also both be
     * mastered.
     */
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double currentEP = existence.getEP();

        boolean enoughEP = Math.max(currentEP, newEP) >= REQUIRED_EP;
        boolean regenerationMastered = SkillUtils.isSkillMastered(player, (ManasSkill) CommonSkills.SELF_REGENERATION.get());
        boolean strengthMastered = SkillUtils.isSkillMastered(player, (ManasSkill) CommonSkills.STRENGTH.get());

        return enoughEP && regenerationMastered && strengthMastered;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == RECOVER_MODE ? "recover" : "unknown";
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == RECOVER_MODE) {
            return Component.translatable("tensura_lower.skill.deep_recovery.mode.recover");
        }
        return Component.literal("Unknown Mode");
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode == RECOVER_MODE;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return false;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!super.canActivateSkill(instance, entity, mode)) {
            return false;
        }

        if (mode != RECOVER_MODE) {
            return false;
        }

        if (isRecovering(instance)) {
            return false;
        }

        if (instance.onCoolDown(RECOVER_MODE)) {
            return false;
        }

        if (CalamityCriticalMassHandler.isAdvancedRecoverySuppressed(entity)) {
            // The suppression message is sent only on the server, so it is not shown twice.
            if (!entity.level().isClientSide() && entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura_lower.skill.deep_recovery.calamity_blocked")
                        .withStyle(ChatFormatting.DARK_RED), true);
            }
            return false;
        }

        // The client stops here and returns true, so the full-resources check and its message
        // happen only on the server.
        if (entity.level().isClientSide()) {
            return true;
        }

        if (!needsRecovery(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura_lower.skill.deep_recovery.full")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        return true;
    }

    /**
     * Re-checks the activation guards on the server; any other entity type or a failed guard
     * silently does nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        if (mode != RECOVER_MODE) {
            return;
        }

        if (isRecovering(instance) || instance.onCoolDown(RECOVER_MODE)) {
            return;
        }

        if (CalamityCriticalMassHandler.isAdvancedRecoverySuppressed(player)) {
            return;
        }

        if (!needsRecovery(player)) {
            return;
        }

        startRecovery(instance, player);
    }

    /**
     * The end tick is an absolute game time, for example game time 1000 plus 160 gives 1160, so
     * the run length does not depend on how often tickRecovery is called.
     */
    private static void startRecovery(ManasSkillInstance instance, ServerPlayer player) {
        int durationTicks = instance.isMastered(player) ? MASTERED_DURATION_TICKS : NORMAL_DURATION_TICKS;
        long endTick = player.level().getGameTime() + durationTicks;

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(ACTIVE_TAG, true);
        tag.putLong(END_TICK_TAG, endTick);
        // The dimension is stored as its resource location string so tickRecovery can compare it
        // by string equality.
        tag.putString(DIMENSION_TAG, player.level().dimension().location().toString());
        tag.putDouble(START_X_TAG, player.getX());
        tag.putDouble(START_Y_TAG, player.getY());
        tag.putDouble(START_Z_TAG, player.getZ());

        // Marks the instance changed after the tag edits.
        instance.markDirty();
        // Effects are applied at once instead of waiting for the first tickRecovery call.
        applyRecoveryEffects(player);

        // Integer division gives 8 or 6 seconds for the message.
        int seconds = durationTicks / 20;
        player.displayClientMessage(Component.translatable("tensura_lower.skill.deep_recovery.started", seconds)
                .withStyle(ChatFormatting.AQUA), true);

        // A null player argument makes the sound play for every nearby player, including the user.
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS,
                1.0F,
                0.65F
        );
    }

    /**
     * A missing key reads as false, so an instance that has never started a recovery reports
     * false.
     */
    public static boolean isRecovering(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(ACTIVE_TAG);
    }

    /**
     * Returns at once when idle; otherwise checks suppression, death and dimension, then pins the
     * player and counts down.
     */
    public static void tickRecovery(ManasSkillInstance instance, ServerPlayer player) {
        if (!isRecovering(instance)) {
            return;
        }

        if (CalamityCriticalMassHandler.isAdvancedRecoverySuppressed(player)) {
            // Cancels without the generic message so that only the calamity-specific message
            // appears.
            cancelRecovery(instance, player, false);
            player.displayClientMessage(Component.translatable("tensura_lower.skill.deep_recovery.calamity_cancelled")
                    .withStyle(ChatFormatting.DARK_RED), true);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        String startingDimension = tag.getString(DIMENSION_TAG);
        String currentDimension = player.level().dimension().location().toString();

        // Death or leaving the starting dimension ends the run silently, with no heal, mastery or
        // cooldown.
        if (!player.isAlive() || player.isDeadOrDying() || !startingDimension.equals(currentDimension)) {
            cancelRecovery(instance, player, false);
            return;
        }

        // Immovable lock
        player.teleportTo(
                tag.getDouble(START_X_TAG),
                tag.getDouble(START_Y_TAG),
                tag.getDouble(START_Z_TAG)
        );
        // Velocity, sprinting, item use and fall distance are reset on every call alongside the
        // teleport, so no movement or fall damage builds up while the player is held.
        player.setDeltaMovement(Vec3.ZERO);
        player.setSprinting(false);
        player.stopUsingItem();
        player.fallDistance = 0.0F;

        // Re-applied on each call; refreshRecoveryEffect only renews effects that are missing or
        // about to expire.
        applyRecoveryEffects(player);

        long currentTick = player.level().getGameTime();
        long endTick = tag.getLong(END_TICK_TAG);
        long remainingTicks = endTick - currentTick;

        // With end tick 1160, a call at game time 1160 or later gives zero or less and completes
        // the recovery.
        if (remainingTicks <= 0L) {
            completeRecovery(instance, player);
            return;
        }

        // The countdown shows only on whole-second boundaries, for example 140 remaining ticks
        // shows 7.
        if (remainingTicks % 20L == 0L) {
            int remainingSeconds = (int) Math.ceil(remainingTicks / 20.0D);
            player.displayClientMessage(Component.translatable("tensura_lower.skill.deep_recovery.countdown", remainingSeconds)
                    .withStyle(ChatFormatting.DARK_AQUA), true);
        }
    }

    /**
     * Amounts are fractions of each maximum; mastery is read once to pick all three fractions.
     */
    private static void completeRecovery(ManasSkillInstance instance, ServerPlayer player) {
        boolean mastered = instance.isMastered(player);

        double hpPercentage = mastered ? MASTERED_HP_RECOVERY : NORMAL_HP_RECOVERY;
        double shpPercentage = mastered ? MASTERED_SHP_RECOVERY : NORMAL_SHP_RECOVERY;
        double energyPercentage = mastered ? MASTERED_ENERGY_RECOVERY : NORMAL_ENERGY_RECOVERY;

        float maxHealth = player.getMaxHealth();
        // Healing is clamped to the missing health: with max 40 and normal 50%, the amount is 20,
        // but at 30 health only 10 is healed.
        float hpAmount = (float) (maxHealth * hpPercentage);
        float missingHealth = maxHealth - player.getHealth();
        player.heal(Math.min(hpAmount, missingHealth));

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double maximumSpiritualHealth = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double currentSpiritualHealth = existence.getSpiritualHealth();
        double spiritualHealthAmount = maximumSpiritualHealth * shpPercentage;
        // Spiritual health is capped at its maximum: with max 100, current 80 and 70%, 150 becomes
        // 100.
        double recoveredSpiritualHealth = Math.min(maximumSpiritualHealth, currentSpiritualHealth + spiritualHealthAmount);
        existence.setSpiritualHealth(recoveredSpiritualHealth);

        double maximumMagicule = EnergyHelper.getMaxMagicule(player);
        double magiculeAmount = maximumMagicule * energyPercentage;
        // Magicule and aura amounts are not capped here; the full fraction of the maximum is
        // passed to EnergyHelper.
        EnergyHelper.gainMagicule(player, magiculeAmount, EnergyHelper.GainType.NORMAL);

        double maximumAura = EnergyHelper.getMaxAura(player);
        double auraAmount = maximumAura * energyPercentage;
        EnergyHelper.gainAura(player, auraAmount, EnergyHelper.GainType.NORMAL);

        existence.markDirty();

        // Mastery is checked again so that points stop once the skill is mastered.
        if (!instance.isMastered(player)) {
            instance.addMasteryPoint(player, MASTERY_PER_RECOVERY);
        }

        // The cooldown is set before the tag is cleared, so the skill is never free to restart in
        // between.
        instance.setCoolDown(COOLDOWN_SECONDS, RECOVER_MODE);
        clearRecoveryData(instance);
        removeRecoveryEffects(player);

        player.displayClientMessage(Component.translatable("tensura_lower.skill.deep_recovery.complete")
                .withStyle(ChatFormatting.GREEN), true);

        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS,
                1.0F,
                0.8F
        );
    }

    /**
     * Does nothing when no recovery is running, so callers such as onForgetSkill can call it
     * unconditionally; a cancel grants no healing, mastery or cooldown.
     */
    public static void cancelRecovery(ManasSkillInstance instance, ServerPlayer player, boolean notify) {
        if (!isRecovering(instance)) {
            return;
        }

        clearRecoveryData(instance);
        removeRecoveryEffects(player);

        if (notify) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.deep_recovery.cancelled")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * True if any pool is short by more than 0.01 of its maximum; pools with a maximum of zero are
     * ignored so they cannot keep this true.
     */
    private static boolean needsRecovery(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        boolean missingHP = entity.getHealth() < entity.getMaxHealth() - 0.01F;

        double maximumSpiritualHealth = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        boolean missingSHP = maximumSpiritualHealth > 0.0D && existence.getSpiritualHealth() < maximumSpiritualHealth - 0.01D;

        double maximumMagicule = EnergyHelper.getMaxMagicule(entity);
        boolean missingMP = maximumMagicule > 0.0D && existence.getMagicule() < maximumMagicule - 0.01D;

        double maximumAura = EnergyHelper.getMaxAura(entity);
        boolean missingAP = maximumAura > 0.0D && existence.getAura() < maximumAura - 0.01D;

        return missingHP || missingSHP || missingMP || missingAP;
    }

    /**
     * Blindness and movement interference keep the player still and unseeing while recovering.
     */
    private static void applyRecoveryEffects(ServerPlayer player) {
        Holder<MobEffect> blindness = TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS);
        Holder<MobEffect> movementInterference = TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE);

        refreshRecoveryEffect(player, blindness);
        refreshRecoveryEffect(player, movementInterference);
    }

    /**
     * Renews only when the effect is absent or has 10 ticks or fewer left, so a 40-tick effect
     * renewed at 10 never lapses between calls and is not re-added on every call.
     */
    private static void refreshRecoveryEffect(ServerPlayer player, Holder<MobEffect> effect) {
        MobEffectInstance currentEffect = player.getEffect(effect);

        if (currentEffect != null && currentEffect.getDuration() > 10) {
            return;
        }

        // The effect is added at amplifier 0 with the ambient, particle and icon flags all false.
        player.addEffect(new MobEffectInstance(
                effect,
                40,
                0,
                false,
                false,
                false
        ));
    }

    /**
     * Removes both effects outright, even if they came from another source.
     */
    private static void removeRecoveryEffects(ServerPlayer player) {
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE));
    }

    /**
     * After this, isRecovering reads false, because the active key is gone.
     */
    private static void clearRecoveryData(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();

        tag.remove(ACTIVE_TAG);
        tag.remove(END_TICK_TAG);
        tag.remove(DIMENSION_TAG);
        tag.remove(START_X_TAG);
        tag.remove(START_Y_TAG);
        tag.remove(START_Z_TAG);

        instance.markDirty();
    }

    /**
     * Forgetting the skill mid-recovery clears its tag and effects without a message.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);

        if (entity instanceof ServerPlayer player) {
            cancelRecovery(instance, player, false);
        }
    }

    /**
     * Icon texture from the tensura_lower namespace.
     */
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/deep_recovery.png");
    }
}
