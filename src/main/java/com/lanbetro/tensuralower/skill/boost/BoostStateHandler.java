/*
 * Tracks a Boost skill's banked levels and two timed transfers inside the skill instance's NBT
 * tag, and applies their side effects to the player. Pressing boost banks one level after
 * cooldown, food and magicule checks. Levels above the safe level shrink max health through a
 * transient attribute modifier and also cost recoil health. A transfer turns the whole bank into
 * either a timed attack multiplier or a timed armor reduction, then empties the bank and starts
 * the transfer cooldown. tick must run regularly to expire transfers, keep the health modifier in
 * step with the bank, and show overboost particles; every change marks both the instance and the
 * owner's skill storage dirty.
 */
package com.lanbetro.tensuralower.skill.boost;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Vector3f;

/**
 * Boost/Over Boost state owner. Banked boost levels, power or armor transfers and the Over Boost
 * health penalty are all kept in the skill instance tag; boosting costs food exhaustion and
 * magicules, and transfers are gated by a transfer cooldown.
 */
public final class BoostStateHandler {
    /**
     * Keys inside the skill instance tag. Absent keys read as 0 through the CompoundTag getters,
     * and the expiry and mode checks below rely on that.
     */
    private static final String LEVEL_TAG = "TensuraLowerBoostLevelV2";
    private static final String ATTACK_MULTIPLIER_TAG = "TensuraLowerBoostAttackTransferMultiplierV2";
    private static final String ATTACK_DRAGON_MULTIPLIER_TAG = "TensuraLowerBoostAttackTransferDragonMultiplierV2";
    private static final String ATTACK_LEVELS_TAG = "TensuraLowerBoostAttackTransferLevelsV2";
    private static final String ATTACK_EXPIRY_TAG = "TensuraLowerBoostAttackTransferExpiryV2";
    private static final String ARMOR_REDUCTION_TAG = "TensuraLowerBoostArmorTransferReductionV2";
    private static final String ARMOR_EXPIRY_TAG = "TensuraLowerBoostArmorTransferExpiryV2";
    private static final String TRANSFER_MODE_TAG = "TensuraLowerBoostTransferModeV3";
    /**
     * Values stored under TRANSFER_MODE_TAG. Since an absent key reads 0, power is the default
     * mode.
     */
    private static final int TRANSFER_POWER = 0;
    private static final int TRANSFER_ARMOR = 1;

    /**
     * migrateLegacy copies the stack count under the first key into LEVEL_TAG, then deletes all
     * four keys.
     */
    private static final String LEGACY_STACKS_TAG = "TensuraLowerBoostStacksV1";
    private static final String LEGACY_CHARGING_TAG = "TensuraLowerBoostChargingV1";
    private static final String LEGACY_NEXT_STAGE_TAG = "TensuraLowerBoostNextStageV1";
    private static final String LEGACY_EXPIRY_TAG = "TensuraLowerBoostExpiryV1";
    /**
     * Fixed id so the max-health modifier can be looked up, compared and replaced rather than
     * stacked.
     */
    private static final ResourceLocation OVERBOOST_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "boost_overboost_health_reduction");
    /**
     * Particle colors as RGB plus a particle scale, used for the boost, overboost and
     * armor-transfer effects.
     */
    private static final DustParticleOptions RED_DUST = new DustParticleOptions(new Vector3f(0.96F, 0.02F, 0.03F), 1.35F);
    private static final DustParticleOptions DARK_RED_DUST = new DustParticleOptions(new Vector3f(0.30F, 0.00F, 0.015F), 1.55F);
    private static final DustParticleOptions GREEN_DUST = new DustParticleOptions(new Vector3f(0.08F, 1.00F, 0.20F), 1.05F);

    private BoostStateHandler() {
    }

    /**
     * Returns empty when the skill is disabled in config, so every caller that goes through here
     * treats a disabled Boost as not owned.
     */
    public static Optional<ManasSkillInstance> getBoost(LivingEntity entity) {
        if (entity == null || !UniqueSkillsConfig.BOOST_ENABLED.get()) {
            return Optional.empty();
        }
        return SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.BOOST.get());
    }

    public static boolean hasBoost(LivingEntity entity) {
        return getBoost(entity).isPresent();
    }

    /**
     * All checks run before any cost is taken, so a refused press spends no magicules, food or
     * cooldown. An armed attack transfer blocks banking until it expires or is cleared. Cooldown
     * slot 0 is used for boosting; transfers use slot 1.
     */
    public static void pressBoost(ManasSkillInstance instance, ServerPlayer player) {
        BoostCooldownHelper.ensure(instance);
        if (hasAttackTransfer(instance, player)) {
            message(player, "tensura_lower.skill.boost.transfer.attack.blocks_boost", ChatFormatting.RED);
            return;
        }
        if (instance.onCoolDown(0)) {
            message(player, "tensura_lower.skill.boost.cooldown", ChatFormatting.RED, instance.getCoolDown(0));
            return;
        }
        migrateLegacy(instance);
        int currentLevel = getLevels(instance);
        int newLevel = currentLevel + 1;
        int maximum = maximumLevel(instance, player);
        // maximumLevel never falls below the safe level, so with a safe level of 5 and an absolute
        // max of 3 the cap is 5.
        if (newLevel > maximum) {
            message(player, "tensura_lower.skill.boost.maximum", ChatFormatting.RED, maximum);
            return;
        }
        if (player.getFoodData().getFoodLevel() < UniqueSkillsConfig.BOOST_MINIMUM_FOOD_LEVEL.get()) {
            message(player, "tensura_lower.skill.boost.not_enough_stamina", ChatFormatting.RED);
            return;
        }
        // Mastery is read once here, before the mastery points below are added, so this press's
        // cost and cooldown use the state from before the press.
        boolean mastered = instance.isMastered(player);
        double magiculeCost = mastered ? UniqueSkillsConfig.BOOST_MASTERED_MAGICULE_COST.get() : UniqueSkillsConfig.BOOST_MAGICULE_COST.get();
        if (!BoostEnergyHelper.tryPayFixed(player, magiculeCost)) {
            message(player, "tensura_lower.skill.boost.not_enough_magicules", ChatFormatting.RED);
            return;
        }

        // The level is written before the penalty and recoil so that both see the new level.
        instance.getOrCreateTag().putInt(LEVEL_TAG, newLevel);
        // A negative configured exhaustion is clamped to zero.
        player.causeFoodExhaustion((float) Math.max(0.0, UniqueSkillsConfig.BOOST_EXHAUSTION_PER_LEVEL.get()));
        // Applied before recoil, so recoil is a fraction of the already reduced max health.
        applyOverboostHealthPenalty(instance, player);

        // A new level above the safe level is the overboost case. For example, safe 5 and new 7
        // give 2 excess levels of recoil and the overboost message.
        int safeLevel = safeLevel(instance, player);
        if (newLevel > safeLevel) {
            applyNonlethalRecoil(player, newLevel - safeLevel);
        }
        BoostCooldownHelper.apply(instance, 0, mastered
                ? UniqueSkillsConfig.BOOST_MASTERED_COOLDOWN_SECONDS.get()
                : UniqueSkillsConfig.BOOST_COOLDOWN_SECONDS.get());
        instance.addMasteryPoint(player, UniqueSkillsConfig.BOOST_MASTERY_PER_LEVEL.get());
        markDirty(instance, player);
        emitBoostPulse(player.serverLevel(), player, newLevel, safeLevel);
        ModSounds.playFollowingPlayer(player, player.getRandom().nextBoolean()
                ? ModSounds.BOOST_CALL_ONE
                : ModSounds.BOOST_CALL_TWO, 1.65F, 1.0F);
        message(player, newLevel > safeLevel ? "tensura_lower.skill.boost.stage.overboost" : "tensura_lower.skill.boost.stage",
                newLevel > safeLevel ? ChatFormatting.DARK_RED : ChatFormatting.RED, newLevel, formatMultiplier(multiplierForLevel(newLevel)));
    }

    /**
     * Dispatch follows the stored mode flag; cycleTransferMode switches it.
     */
    public static void activateTransfer(ManasSkillInstance instance, ServerPlayer player) {
        if (isArmorTransferMode(instance)) {
            transferArmor(instance, player);
        } else {
            transferAttack(instance, player);
        }
    }

    /**
     * Flips between the two modes. From the default (absent tag, power), the first call selects
     * armor.
     */
    public static void cycleTransferMode(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        int next = isArmorTransferMode(instance) ? TRANSFER_POWER : TRANSFER_ARMOR;
        tag.putInt(TRANSFER_MODE_TAG, next);
        markDirty(instance, player);
        message(player, next == TRANSFER_ARMOR ? "tensura_lower.skill.boost.transfer.mode.armor" : "tensura_lower.skill.boost.transfer.mode.power", next == TRANSFER_ARMOR ? ChatFormatting.GREEN : ChatFormatting.GOLD);
    }

    public static boolean isArmorTransferMode(ManasSkillInstance instance) {
        // getOrCreateTag creates an empty tag on read for an instance that has none.
        return instance != null && instance.getOrCreateTag().getInt(TRANSFER_MODE_TAG) == TRANSFER_ARMOR;
    }

    /**
     * Converts the banked levels into a timed damage multiplier. Two values are stored: the halved
     * sum for normal attacks and the full sum for the dragon multiplier. The bank is then emptied,
     * which also lifts the overboost health penalty.
     */
    public static void transferAttack(ManasSkillInstance instance, ServerPlayer player) {
        BoostCooldownHelper.ensure(instance);
        if (transferOnCooldown(instance)) {
            message(player, "tensura_lower.skill.boost.cooldown", ChatFormatting.RED, transferCooldownRemaining(instance));
            return;
        }
        int levels = getLevels(instance);
        int minimum = UniqueSkillsConfig.BOOST_TRANSFER_ATTACK_MINIMUM_LEVEL.get();
        if (levels < minimum) {
            message(player, "tensura_lower.skill.boost.transfer.attack.minimum", ChatFormatting.RED, minimum);
            return;
        }
        // Example with a per-level bonus of 0.1 and 5 levels: 1.5 + 1.3 + 1.2 = 4.0. Normal
        // attacks get 2.0x and the dragon multiplier is 4.0x.
        double concentrated = concentratedMultiplier(levels, true);
        double dragon = concentratedMultiplier(levels, false);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(ATTACK_MULTIPLIER_TAG, concentrated);
        tag.putDouble(ATTACK_DRAGON_MULTIPLIER_TAG, dragon);
        // The level count is kept so getBoostedGearLevel can still report it after the bank is
        // cleared; hasAttackTransfer also requires it to be above 0.
        tag.putInt(ATTACK_LEVELS_TAG, levels);
        // Expiry is an absolute game time; tick and hasAttackTransfer compare against it.
        tag.putLong(ATTACK_EXPIRY_TAG, player.level().getGameTime() + UniqueSkillsConfig.BOOST_TRANSFER_ATTACK_DURATION_TICKS.get());
        clearAccumulated(instance, player);
        applyTransferCooldown(instance, player);
        instance.addMasteryPoint(player, UniqueSkillsConfig.BOOST_TRANSFER_MASTERY_POINTS.get());
        markDirty(instance, player);
        emitTransferPulse(player.serverLevel(), player, false);
        message(player, "tensura_lower.skill.boost.transfer.attack.armed", ChatFormatting.GOLD, formatMultiplier(concentrated));
    }

    /**
     * Needs at least one banked level, unlike transferAttack, which uses a configured minimum.
     */
    public static void transferArmor(ManasSkillInstance instance, ServerPlayer player) {
        BoostCooldownHelper.ensure(instance);
        if (transferOnCooldown(instance)) {
            message(player, "tensura_lower.skill.boost.cooldown", ChatFormatting.RED, transferCooldownRemaining(instance));
            return;
        }
        int levels = getLevels(instance);
        if (levels <= 0) {
            message(player, "tensura_lower.skill.boost.no_power", ChatFormatting.RED);
            return;
        }
        // Grows linearly with levels and is capped. For example, 4 levels at 0.05 each give 0.2
        // unless the cap is lower. getArmorReduction later clamps the value to at most 0.95
        // whatever the config says.
        double reduction = Math.min(UniqueSkillsConfig.BOOST_TRANSFER_ARMOR_REDUCTION_CAP.get(), levels * UniqueSkillsConfig.BOOST_TRANSFER_ARMOR_REDUCTION_PER_LEVEL.get());
        boolean mastered = instance.isMastered(player);
        int duration = mastered
                ? UniqueSkillsConfig.BOOST_MASTERED_TRANSFER_ARMOR_DURATION_TICKS.get()
                : UniqueSkillsConfig.BOOST_TRANSFER_ARMOR_DURATION_TICKS.get();
        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(ARMOR_REDUCTION_TAG, reduction);
        tag.putLong(ARMOR_EXPIRY_TAG, player.level().getGameTime() + duration);
        clearAccumulated(instance, player);
        applyTransferCooldown(instance, player);
        instance.addMasteryPoint(player, UniqueSkillsConfig.BOOST_TRANSFER_MASTERY_POINTS.get());
        markDirty(instance, player);
        emitTransferPulse(player.serverLevel(), player, true);
        // Shown as a whole percent and as whole seconds at 20 ticks per second, so 0.2 and 300
        // ticks display as 20 and 15.
        message(player, "tensura_lower.skill.boost.transfer.armor.active", ChatFormatting.GREEN, Math.round(reduction * 100.0D), duration / 20);
    }

    /**
     * Runs on every call even without a bank, so the health modifier follows any change in mastery
     * or config. applyOverboostHealthPenalty returns early when nothing has changed.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        migrateLegacy(instance);
        applyOverboostHealthPenalty(instance, player);
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        // The > 0 guard skips instances with no transfer. Their missing expiry reads 0 and would
        // otherwise count as expired at once.
        if (tag.getLong(ATTACK_EXPIRY_TAG) > 0L && now >= tag.getLong(ATTACK_EXPIRY_TAG)) {
            clearAttackTransfer(instance, player);
            message(player, "tensura_lower.skill.boost.transfer.attack.expired", ChatFormatting.GRAY);
        }
        if (tag.getLong(ARMOR_EXPIRY_TAG) > 0L && now >= tag.getLong(ARMOR_EXPIRY_TAG)) {
            clearArmorTransfer(instance, player);
            message(player, "tensura_lower.skill.boost.transfer.armor.expired", ChatFormatting.GRAY);
        }
        int excess = Math.max(0, getLevels(instance) - safeLevel(instance, player));
        // Unstable particles appear only every 10 game ticks, and only while above the safe level.
        if (excess > 0 && now % 10L == 0L) {
            emitUnstablePulse(player.serverLevel(), player, excess);
        }
    }

    public static int getLevels(ManasSkillInstance instance) {
        if (instance == null) {
            return 0;
        }
        migrateLegacy(instance);
        // Negative stored values read as 0.
        return Math.max(0, instance.getOrCreateTag().getInt(LEVEL_TAG));
    }

    public static double getAccumulatedMultiplier(ManasSkillInstance instance) {
        return multiplierForLevel(getLevels(instance));
    }

    public static double multiplierForLevel(int level) {
        // Linear: with a 0.1 bonus per level, level 3 gives 1.3, and level 0 or below gives 1.0.
        return 1.0D + Math.max(0, level) * UniqueSkillsConfig.BOOST_DAMAGE_BONUS_PER_LEVEL.get();
    }

    public static boolean hasAttackTransfer(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // All three conditions must hold. An expired, zero-level or non-boosting record therefore
        // counts as no transfer, even before tick clears it.
        return tag.getLong(ATTACK_EXPIRY_TAG) > owner.level().getGameTime()
                && tag.getInt(ATTACK_LEVELS_TAG) > 0
                && tag.getDouble(ATTACK_MULTIPLIER_TAG) > 1.0D;
    }

    public static double getAttackTransferMultiplier(ManasSkillInstance instance, LivingEntity owner) {
        return hasAttackTransfer(instance, owner) ? Math.max(1.0D, instance.getOrCreateTag().getDouble(ATTACK_MULTIPLIER_TAG)) : 1.0D;
    }

    public static double getDragonTransferMultiplier(ManasSkillInstance instance, LivingEntity owner) {
        return hasAttackTransfer(instance, owner) ? Math.max(1.0D, instance.getOrCreateTag().getDouble(ATTACK_DRAGON_MULTIPLIER_TAG)) : 1.0D;
    }

    public static int getAttackTransferLevels(ManasSkillInstance instance, LivingEntity owner) {
        return hasAttackTransfer(instance, owner) ? Math.max(0, instance.getOrCreateTag().getInt(ATTACK_LEVELS_TAG)) : 0;
    }

    /**
     * While an attack transfer is armed, the transferred count wins. Otherwise the banked level is
     * used, and 0 means no gear.
     */
    public static int getBoostedGearLevel(ManasSkillInstance instance, LivingEntity owner) {
        int transferred = getAttackTransferLevels(instance, owner);
        return transferred > 0 ? transferred : getLevels(instance);
    }

    public static boolean shouldRenderBoostedGear(LivingEntity owner) {
        ManasSkillInstance instance = getBoost(owner).orElse(null);
        return instance != null && getBoostedGearLevel(instance, owner) > 0;
    }

    public static double getArmorReduction(LivingEntity entity) {
        ManasSkillInstance instance = getBoost(entity).orElse(null);
        if (instance == null) {
            return 0.0D;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // An expiry at or before now counts as inactive; an absent tag reads 0 and also lands
        // here.
        if (tag.getLong(ARMOR_EXPIRY_TAG) <= entity.level().getGameTime()) {
            return 0.0D;
        }
        // Math.clamp keeps the reduction between 0 and 0.95 whatever is stored.
        return Math.clamp(tag.getDouble(ARMOR_REDUCTION_TAG), 0.0D, 0.95D);
    }

    /**
     * Removes one banked level and re-evaluates the health penalty, so dropping back to the safe
     * level removes the modifier. Does nothing at 0.
     */
    public static void consumeBoostLevel(ManasSkillInstance instance, ServerPlayer player) {
        int current = getLevels(instance);
        if (current <= 0) {
            return;
        }
        int remaining = current - 1;
        instance.getOrCreateTag().putInt(LEVEL_TAG, remaining);
        applyOverboostHealthPenalty(instance, player);
        markDirty(instance, player);
        message(player, "tensura_lower.skill.boost.level.consumed", ChatFormatting.GRAY, remaining);
    }

    public static void clearAccumulated(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null) {
            return;
        }
        // Removing the key resets the bank to 0. The modifier is dropped directly instead of being
        // recomputed.
        instance.getOrCreateTag().remove(LEVEL_TAG);
        removeOverboostModifier(owner);
        instance.markDirty();
        if (owner != null) {
            SkillAPI.getSkillsFrom(owner).markDirty();
        }
    }

    public static void clearAttackTransfer(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(ATTACK_MULTIPLIER_TAG);
        tag.remove(ATTACK_DRAGON_MULTIPLIER_TAG);
        tag.remove(ATTACK_LEVELS_TAG);
        tag.remove(ATTACK_EXPIRY_TAG);
        markDirty(instance, owner);
    }

    public static void clearArmorTransfer(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(ARMOR_REDUCTION_TAG);
        tag.remove(ARMOR_EXPIRY_TAG);
        markDirty(instance, owner);
    }

    /**
     * Also drops the old keys and resets the transfer mode to power.
     */
    public static void clearAll(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null) {
            return;
        }
        clearAccumulated(instance, owner);
        clearAttackTransfer(instance, owner);
        clearArmorTransfer(instance, owner);
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(LEGACY_STACKS_TAG);
        tag.remove(LEGACY_CHARGING_TAG);
        tag.remove(LEGACY_NEXT_STAGE_TAG);
        tag.remove(LEGACY_EXPIRY_TAG);
        tag.remove(TRANSFER_MODE_TAG);
        markDirty(instance, owner);
    }

    /**
     * A null instance or owner falls back to the unmastered safe level.
     */
    public static int safeLevel(ManasSkillInstance instance, LivingEntity owner) {
        return instance != null && owner != null && instance.isMastered(owner)
                ? UniqueSkillsConfig.BOOST_MASTERED_SAFE_LEVEL.get()
                : UniqueSkillsConfig.BOOST_SAFE_LEVEL.get();
    }

    /**
     * Jumps straight to the cap without cooldown, cost, recoil or mastery points, but still
     * applies the health penalty and particles.
     */
    public static int setMaximumLevelForTesting(ManasSkillInstance instance, ServerPlayer player) {
        int maximum = maximumLevel(instance, player);
        instance.getOrCreateTag().putInt(LEVEL_TAG, maximum);
        applyOverboostHealthPenalty(instance, player);
        markDirty(instance, player);
        emitBoostPulse(player.serverLevel(), player, maximum, safeLevel(instance, player));
        return maximum;
    }

    private static int maximumLevel(ManasSkillInstance instance, LivingEntity owner) {
        return Math.max(safeLevel(instance, owner), UniqueSkillsConfig.BOOST_ABSOLUTE_MAX_LEVEL.get());
    }

    /**
     * Sums the multipliers of the current level and of the levels two and three below it, each
     * floored at level 0. With a 0.1 bonus and level 2: 1.2 + 1.0 + 1.0 = 3.2, halved to 1.6 for
     * normal attacks.
     */
    private static double concentratedMultiplier(int currentLevel, boolean divideForNormalAttack) {
        double sum = multiplierForLevel(currentLevel)
                + multiplierForLevel(Math.max(0, currentLevel - 2))
                + multiplierForLevel(Math.max(0, currentLevel - 3));
        return divideForNormalAttack ? sum / 2.0D : sum;
    }

    /**
     * The transfer cooldown lives in slot 1, separate from the boost press cooldown in slot 0.
     */
    private static boolean transferOnCooldown(ManasSkillInstance instance) {
        return instance.onCoolDown(1);
    }

    private static int transferCooldownRemaining(ManasSkillInstance instance) {
        return instance.getCoolDown(1);
    }

    private static void applyTransferCooldown(ManasSkillInstance instance, LivingEntity owner) {
        int seconds = instance.isMastered(owner)
                ? UniqueSkillsConfig.BOOST_MASTERED_TRANSFER_COOLDOWN_SECONDS.get()
                : UniqueSkillsConfig.BOOST_TRANSFER_COOLDOWN_SECONDS.get();
        BoostCooldownHelper.applySharedTransfer(instance, seconds);
    }

    /**
     * Health never drops below 1 here, so recoil cannot kill. Example: max health 16 and a
     * fraction of 0.2 (0.1 per level, 2 excess levels) cost 3.2 health.
     */
    private static void applyNonlethalRecoil(ServerPlayer player, int excessLevel) {
        double fraction = UniqueSkillsConfig.BOOST_OVERBOOST_RECOIL_PERCENT_PER_EXCESS_LEVEL.get() * excessLevel;
        float recoil = (float) Math.max(0.0D, player.getMaxHealth() * fraction);
        if (recoil <= 0.0F) {
            return;
        }
        player.setHealth(Math.max(1.0F, player.getHealth() - recoil));
    }

    private static void applyOverboostHealthPenalty(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null) {
            return;
        }
        AttributeInstance health = owner.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        int excess = Math.max(0, getLevels(instance) - safeLevel(instance, owner));
        // Example: 2 excess levels at 0.1 each give 0.2, capped by config. The modifier of -0.2
        // with ADD_MULTIPLIED_TOTAL scales max health by 0.8, so 20 becomes 16.
        double reduction = Math.min(UniqueSkillsConfig.BOOST_OVERBOOST_MAX_HEALTH_REDUCTION_CAP.get(), excess * UniqueSkillsConfig.BOOST_OVERBOOST_MAX_HEALTH_REDUCTION_PER_EXCESS_LEVEL.get());
        AttributeModifier existing = health.getModifier(OVERBOOST_HEALTH_ID);
        // Skips the work when the same modifier is already present, since tick calls this every
        // time.
        if (existing != null && existing.amount() == -reduction && existing.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            return;
        }
        // Removed before re-adding so only one modifier exists under this id. A zero reduction
        // leaves none at all.
        health.removeModifier(OVERBOOST_HEALTH_ID);
        if (reduction > 0.0D) {
            health.addTransientModifier(new AttributeModifier(OVERBOOST_HEALTH_ID, -reduction, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // Current health is lowered to the new maximum right away.
            owner.setHealth(Math.min(owner.getHealth(), owner.getMaxHealth()));
        }
    }

    private static void removeOverboostModifier(LivingEntity owner) {
        if (owner == null) {
            return;
        }
        AttributeInstance health = owner.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.removeModifier(OVERBOOST_HEALTH_ID);
        }
    }

    private static void migrateLegacy(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The old stack count is copied only when no new level exists, so a present LEVEL_TAG
        // always wins. The old keys are removed either way.
        if (!tag.contains(LEVEL_TAG) && tag.contains(LEGACY_STACKS_TAG)) {
            tag.putInt(LEVEL_TAG, Math.max(0, tag.getInt(LEGACY_STACKS_TAG)));
        }
        tag.remove(LEGACY_STACKS_TAG);
        tag.remove(LEGACY_CHARGING_TAG);
        tag.remove(LEGACY_NEXT_STAGE_TAG);
        tag.remove(LEGACY_EXPIRY_TAG);
    }

    /**
     * Marks both the instance and the owner's whole skill storage; a null owner marks only the
     * instance.
     */
    private static void markDirty(ManasSkillInstance instance, LivingEntity owner) {
        instance.markDirty();
        if (owner != null) {
            SkillAPI.getSkillsFrom(owner).markDirty();
        }
    }

    private static String formatMultiplier(double multiplier) {
        // Locale.ROOT keeps a dot as the decimal separator. One decimal place is shown, so 1.5
        // becomes 1.5x and 2.0 becomes 2.0x.
        return String.format(Locale.ROOT, "%.1fx", multiplier);
    }

    private static void emitBoostPulse(ServerLevel level, ServerPlayer player, int boostLevel, int safeLevel) {
        // Dust count and spread grow with the level: level 5 gives 28 particles with a horizontal
        // spread of 0.54. Sparks are added only above the safe level, 8 plus 3 per excess level.
        int excess = Math.max(0, boostLevel - safeLevel);
        level.sendParticles(RED_DUST, player.getX(), player.getY() + 1.0D,
                player.getZ(), 18 + boostLevel * 2, 0.45D + boostLevel * 0.018D, 0.65D, 0.45D + boostLevel * 0.018D, 0.025D);
        level.sendParticles(GREEN_DUST, player.getX() + 0.25D, player.getY() + 1.05D,
                player.getZ(), 8, 0.20D, 0.30D, 0.20D, 0.010D);
        if (excess > 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0D,
                    player.getZ(), 8 + excess * 3, 0.50D, 0.75D, 0.50D, 0.080D);
        }
    }

    private static void emitUnstablePulse(ServerLevel level, ServerPlayer player, int excess) {
        // The count is 3 plus 2 per excess level, capped at 20; for example, 2 excess levels give
        // 7. Speed rises with excess. Sparks join from 3 excess levels, at most 12 of them.
        level.sendParticles(DARK_RED_DUST, player.getX(), player.getY() + 1.0D,
                player.getZ(), Math.min(20, 3 + excess * 2), 0.42D, 0.62D, 0.42D,
                0.020D + excess * 0.004D);
        if (excess >= 3) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0D,
                    player.getZ(), Math.min(12, excess), 0.38D, 0.58D, 0.38D, 0.050D);
        }
    }

    private static void emitTransferPulse(ServerLevel level, ServerPlayer player, boolean armor) {
        // 52 dust particles in the mode's color, plus a single flash.
        level.sendParticles(armor ? GREEN_DUST : RED_DUST, player.getX(),
                player.getY() + 1.0D, player.getZ(), 52, 0.65D, 0.90D, 0.65D, 0.060D);
        level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0D,
                player.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color, Object... arguments) {
        // The true flag shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable(key, arguments).withStyle(color), true);
    }
}
