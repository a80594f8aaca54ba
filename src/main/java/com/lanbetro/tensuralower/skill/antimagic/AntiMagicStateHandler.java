/*
 * Runs the server-side state of the Anti Magic skill. Amp is kept in the existence's magicule
 * field. `tick` is the per-tick entry point: it fits Amp to the current maximum, keeps the
 * physique and demon sword attribute modifiers current, and once per game second teaches
 * battlewills and grants the innate strength skills. It then either clears Black Form or keeps it
 * going, which drains Amp and drives Slayer propulsion. State lives in two places: the Anti Magic
 * instance tag (form flag, kills, recovery end, last maximum, innate skill bookkeeping) and the
 * player's persistent data (propulsion and landing flags). Propulsion only continues while
 * `holdSlayerPropulsion` refreshes its held tick at least every three ticks.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class AntiMagicStateHandler {
    /**
     * Public so other classes use the same keys; here BLACK_FORM_TAG and SLAYER_KILLS_TAG are read
     * and written in the Anti Magic instance tag, mirroring the toggle and counting kills.
     */
    public static final String BLACK_FORM_TAG = "TensuraLowerBlackFormV1";
    public static final String SLAYER_KILLS_TAG = "TensuraLowerDemonSlayerKillsV1";
    public static final String SELECTED_SWORD_TAG = "TensuraLowerSelectedDemonSwordV1";
    public static final String DWELLER_CHARGE_TAG = "TensuraLowerDwellerChargeV1";

    /**
     * Absolute game time at which the depletion cooldown ends, stored in the instance tag; zero or
     * missing means no cooldown.
     */
    private static final String BLACK_FORM_RECOVERY_END_TAG = "TensuraLowerBlackFormRecoveryEndV1";
    /**
     * Player persistent-data flag; this class only ever reads and removes it, revoking the flight
     * abilities when it is found.
     */
    private static final String FLIGHT_GRANTED_TAG = "TensuraLowerBlackFormFlightGrantedV1";
    /**
     * Propulsion and landing keys below all live in the player's persistent data, not the skill
     * tag, so they can be read from the player alone.
     */
    private static final String SLAYER_PROPULSION_TAG = "TensuraLowerSlayerPropulsionV1";
    private static final String SLAYER_PROPULSION_SLOT_TAG = "TensuraLowerSlayerPropulsionSlotV1";
    private static final String SLAYER_PROPULSION_BOOST_TAG = "TensuraLowerSlayerPropulsionBoostV1";
    private static final String SLAYER_PROPULSION_START_TAG = "TensuraLowerSlayerPropulsionStartV1";
    private static final String SLAYER_PROPULSION_HELD_TICK_TAG = "TensuraLowerSlayerPropulsionHeldTickV1";
    private static final String SLAYER_PROPULSION_STOP_TAG = "TensuraLowerSlayerPropulsionStopV1";
    private static final String SLAYER_SAFE_LANDING_TAG = "TensuraLowerSlayerSafeLandingV1";
    private static final String SLAYER_LANDING_ARMED_TAG = "TensuraLowerSlayerLandingArmedV1";
    private static final String SLAYER_LANDING_SPEED_TAG = "TensuraLowerSlayerLandingSpeedV1";
    /**
     * Holds the game-time second (game time / 20) of the last once-per-second pass in tick.
     */
    private static final String LAST_PASSIVE_TICK_TAG = "TensuraLowerAntiMagicPassiveSecondV1";
    /**
     * Maximum Amp seen on the previous normalizeAmp call, used to rescale current Amp when the
     * maximum drops.
     */
    private static final String LAST_MAX_AMP_TAG = "TensuraLowerLastMaxAmpV1";
    /**
     * Prefixes that get "Managed", "OriginallyOwned" and "OriginalMastery" appended to form the
     * instance-tag keys of the innate skill bookkeeping.
     */
    private static final String INNATE_STEEL_PREFIX = "TensuraLowerInnateSteelStrengthV1";
    private static final String INNATE_BODY_PREFIX = "TensuraLowerInnateStrengthenBodyV1";

    /**
     * Modifier ids; ensureModifier replaces by id, so each bonus appears at most once per
     * attribute however often it is reapplied.
     */
    private static final ResourceLocation PHYSIQUE_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "anti_magic_physique_damage");
    private static final ResourceLocation PHYSIQUE_KNOCKBACK_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "anti_magic_physique_knockback");
    private static final ResourceLocation BLACK_FORM_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "black_form_damage");
    private static final ResourceLocation DEMON_SWORD_EP_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "demon_sword_ep_damage");
    private static final ResourceLocation DEMON_SWORD_DODGE_NEGATE_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "demon_sword_dodge_negate");
    private static final ResourceLocation BLACK_FORM_SPEED_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "black_form_speed");
    private static final ResourceLocation BLACK_FORM_SLAYER_REACH_ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "black_form_slayer_reach");
    /**
     * Id in the base mod's namespace, passed only to remove its sleep-mode attribute in
     * clearConventionalMagiculeRecovery.
     */
    private static final ResourceLocation TENSURA_SLEEP_MODE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "sleep_mode");

    /**
     * Dark dust at scale 1.25, shared by the Black Form aura, the propulsion trail and the landing
     * impact.
     */
    private static final DustParticleOptions BLACK_FORM_DUST =
            new DustParticleOptions(new Vector3f(0.10F, 0.00F, 0.035F), 1.25F);

    /**
     * Static-only utility; the private constructor stops instantiation.
     */
    private AntiMagicStateHandler() {
    }

    /**
     * Returns empty when the config switch is off, so callers going through here treat the skill
     * as absent; getStoredAntiMagic ignores the switch.
     */
    public static Optional<ManasSkillInstance> getAntiMagic(LivingEntity entity) {
        if (!UniqueSkillsConfig.ANTI_MAGIC_ENABLED.get()) {
            return Optional.empty();
        }

        return getStoredAntiMagic(entity);
    }

    public static Optional<ManasSkillInstance> getStoredAntiMagic(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.ANTI_MAGIC.get());
    }

    /**
     * Instance overload looks only at the toggle and does not check Amp.
     */
    public static boolean isBlackFormActive(ManasSkillInstance instance) {
        return instance != null && instance.isToggled();
    }

    /**
     * Entity overload also needs Amp above 1e-6 and the config switch on; the cost helpers below
     * use it to decide whether the Black Form multiplier applies.
     */
    public static boolean isBlackFormActive(LivingEntity entity) {
        return currentAmp(entity) > 0.000001D
                && getAntiMagic(entity).map(AntiMagicStateHandler::isBlackFormActive).orElse(false);
    }

    /**
     * A missing tag reads as 0, and negative stored values are clamped to 0.
     */
    public static int getSlayerKills(ManasSkillInstance instance) {
        return Math.max(0, instance.getOrCreateTag().getInt(SLAYER_KILLS_TAG));
    }

    /**
     * Compares with >=, so a requirement of 10 unlocks at exactly 10 kills.
     */
    public static boolean isDwellerUnlocked(ManasSkillInstance instance) {
        return getSlayerKills(instance) >= UniqueSkillsConfig.ANTI_MAGIC_DWELLER_KILL_REQUIREMENT.get();
    }

    public static boolean isDestroyerUnlocked(ManasSkillInstance instance, LivingEntity user) {
        return isDwellerUnlocked(instance) && instance.isMastered(user);
    }

    /**
     * Checks run in order (mastery, then recovery cooldown, then Amp), and each refusal goes
     * through rejectBlackFormToggle so the toggle the caller may already have flipped is set back
     * off.
     */
    public static void activateBlackForm(ManasSkillInstance instance, ServerPlayer player) {
        // Keep the toggle slot honest: only mastered users may enter Black Form.
        if (!instance.isMastered(player)) {
            rejectBlackFormToggle(instance, player);
            message(player, "tensura_lower.skill.anti_magic.black_form.locked", ChatFormatting.RED);
            return;
        }

        // Remaining cooldown in ticks; zero once expired or never set.
        long cooldown = getBlackFormRecoveryTicks(instance, player);
        if (cooldown > 0L) {
            rejectBlackFormToggle(instance, player);
            // (cooldown + 19) / 20 rounds ticks up to whole seconds: 21 ticks gives 40 / 20 = 2,
            // and 1 tick gives 1.
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.anti_magic.black_form.recovering",
                    Math.max(1L, (cooldown + 19L) / 20L)
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        // A player at zero Amp cannot enter Black Form.
        if (currentAmp(player) <= 0.0D) {
            rejectBlackFormToggle(instance, player);
            message(player, "tensura_lower.skill.anti_magic.not_enough_amp", ChatFormatting.RED);
            return;
        }

        // The toggle and the tag flag are set together; tick later resyncs the flag if the two
        // ever disagree.
        instance.setToggled(true);
        instance.getOrCreateTag().putBoolean(BLACK_FORM_TAG, true);
        instance.markDirty();
        // Modifiers are applied at once rather than waiting for the next tick, and any leftover
        // flight flag is cleared.
        ensureBlackFormModifiers(player);
        clearLegacyBlackFormFlight(player);
        ModSounds.playFollowingPlayer(player, ModSounds.ANTI_MAGIC_BLACK_FORM, 1.0F, 1.0F);

        message(player, "tensura_lower.skill.anti_magic.black_form.on", ChatFormatting.DARK_PURPLE);
    }

    /**
     * Turns the form off; with depleted set it also empties magicule and starts a 600-tick (30
     * seconds at 20 ticks per second) recovery that blocks re-entry.
     */
    public static void deactivateBlackForm(ManasSkillInstance instance, ServerPlayer player, boolean depleted) {
        instance.setToggled(false);
        instance.getOrCreateTag().putBoolean(BLACK_FORM_TAG, false);

        if (depleted) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(0.0D);
            existence.markDirty();
            // For example, depleting at game time 1000 stores 1600, so at time 1300
            // getBlackFormRecoveryTicks reports 300.
            instance.getOrCreateTag().putLong(BLACK_FORM_RECOVERY_END_TAG, player.level().getGameTime() + 600L);
            message(player, "tensura_lower.skill.anti_magic.black_form.depleted", ChatFormatting.RED);
        }

        instance.markDirty();
        // updateSkill writes the untoggled instance back into the player's skill storage before
        // the storage is marked dirty.
        Skills skills = SkillAPI.getSkillsFrom(player);
        skills.updateSkill(instance, true);

        skills.markDirty();
        // Modifiers are removed and propulsion is stopped with braking, so the player does not
        // keep flying after the form ends.
        removeBlackFormModifiers(player);
        stopSlayerPropulsion(player, true);
        clearLegacyBlackFormFlight(player);
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        AntiMagicCooldownHelper.ensure(instance);
        // Physique is always active while learned and does not consume Amp.
        ensurePhysiqueModifiers(instance, player);
        // The demon sword modifiers depend only on the held item, so they are refreshed whether or
        // not Black Form is on.
        ensureDemonSwordEpModifier(player);
        // Normalizing first means every later currentAmp read in this tick sees Amp already capped
        // to the current maximum.
        normalizeAmp(instance, player);
        clearConventionalMagiculeRecovery(player);
        // Integer division turns game time into seconds: times 1220 to 1239 all give 61, so the
        // block below runs once per second.
        long second = player.level().getGameTime() / 20L;
        if (instance.getOrCreateTag().getLong(LAST_PASSIVE_TICK_TAG) != second) {
            instance.getOrCreateTag().putLong(LAST_PASSIVE_TICK_TAG, second);
            teachAcquiredBattlewills(player);
            ensureInnateStrengthSkills(instance, player);
            instance.markDirty();
        }

        // An unmastered player who has the toggle set is switched off without the depletion
        // penalty.
        if (instance.isToggled() && !instance.isMastered(player)) {
            deactivateBlackForm(instance, player, false);
            return;
        }

        // When the form is off, the tag is resynced and the form's effects are removed again each
        // tick; removal by id is harmless when nothing is present.
        if (!isBlackFormActive(instance)) {
            if (instance.getOrCreateTag().getBoolean(BLACK_FORM_TAG)) {
                instance.getOrCreateTag().putBoolean(BLACK_FORM_TAG, false);
                instance.markDirty();
            }
            removeBlackFormModifiers(player);
            stopSlayerPropulsion(player, true);
            clearLegacyBlackFormFlight(player);
            return;
        }

        // Amp at or below 1e-6 counts as empty and triggers the depletion penalty.
        if (currentAmp(player) <= 0.000001D) {
            deactivateBlackForm(instance, player, true);
            return;
        }

        // A toggle set during an active recovery is switched off without restarting the timer.
        if (getBlackFormRecoveryTicks(instance, player) > 0L) {
            deactivateBlackForm(instance, player, false);
            return;
        }

        if (!player.isAlive()) {
            deactivateBlackForm(instance, player, false);
            return;
        }

        // Repairs the tag flag if the toggle was turned on by a path other than activateBlackForm.
        if (!instance.getOrCreateTag().getBoolean(BLACK_FORM_TAG)) {
            instance.getOrCreateTag().putBoolean(BLACK_FORM_TAG, true);
            instance.markDirty();
        }

        // Reapplying every tick keeps the slayer reach bonus in step with the currently held item.
        ensureBlackFormModifiers(player);
        clearLegacyBlackFormFlight(player);
        tickSlayerPropulsion(player);

        // Every fourth tick, 4 aura particles are spread around the upper body, offset slightly on
        // x.
        if (player.tickCount % 4 == 0) {
            player.serverLevel().sendParticles(
                    BLACK_FORM_DUST,
                    player.getX() - 0.18D,
                    player.getY() + player.getBbHeight() * 0.55D,
                    player.getZ(),
                    4,
                    0.28D,
                    0.65D,
                    0.28D,
                    0.015D
            );
        }

        // Per-second drain is split over 20 ticks: a configured 10 per second costs 0.5 per tick,
        // or 1.5 with a boost multiplier of 3.
        double drain = UniqueSkillsConfig.getBlackFormAmpDrainPerSecond() / 20.0D;
        if (isSlayerPropulsionBoostActive(player)) {
            drain *= UniqueSkillsConfig.BLACK_FORM_SLAYER_PROPULSION_BOOST_DRAIN_MULTIPLIER.get();
        }

        // The tick that spends the final fraction of Amp still ends the transformation.
        if (!trySpendAmp(player, drain) || currentAmp(player) <= 0.000001D) {
            deactivateBlackForm(instance, player, true);
        }
    }

    /**
     * Negative stored magicule reads as 0.
     */
    public static double currentAmp(LivingEntity entity) {
        return Math.max(0.0D, TensuraStorages.getExistenceFrom(entity).getMagicule());
    }

    /**
     * Non-finite or negative amounts cost nothing. The 1e-6 tolerance lets 4.9999995 Amp pay a
     * cost of 5.0, and the result is floored at 0.
     */
    public static boolean trySpendAmp(LivingEntity entity, double amount) {
        double safeAmount = Double.isFinite(amount) ? Math.max(0.0D, amount) : 0.0D;
        // Consume the cost against the same field read by currentAmp.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double current = Math.max(0.0D, existence.getMagicule());
        // Fails without changing anything when the cost exceeds the balance by more than the
        // tolerance.
        if (current + 0.000001D < safeAmount) {
            return false;
        }

        existence.setMagicule(Math.max(0.0D, current - safeAmount));
        existence.markDirty();
        return true;
    }

    /**
     * Fraction of maximum magicule, with both clamped to non-negative: a maximum of 5000 at
     * fraction 0.02 costs 100.
     */
    public static double percentCost(LivingEntity entity, double fraction) {
        return Math.max(0.0D, EnergyHelper.getMaxMagicule(entity)) * Math.max(0.0D, fraction);
    }

    /**
     * The Black Form multiplier scales the fraction before it is turned into an absolute cost.
     */
    public static double techniquePercentCost(LivingEntity entity, double fraction) {
        double adjustedFraction = Math.max(0.0D, fraction);
        if (isBlackFormActive(entity)) {
            adjustedFraction *= UniqueSkillsConfig.BLACK_FORM_ACTIVE_COST_MULTIPLIER.get();
        }
        return percentCost(entity, adjustedFraction);
    }

    /**
     * Same multiplier as techniquePercentCost, applied to a flat cost.
     */
    public static double techniqueCost(LivingEntity entity, double baseCost) {
        double adjustedCost = Math.max(0.0D, baseCost);
        if (isBlackFormActive(entity)) {
            adjustedCost *= UniqueSkillsConfig.BLACK_FORM_ACTIVE_COST_MULTIPLIER.get();
        }
        return adjustedCost;
    }

    /**
     * Keeps magicule finite, non-negative and no larger than the maximum, and refreshes the stored
     * maximum; null arguments are ignored.
     */
    public static void normalizeAmp(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double maximum = Math.max(0.0D, EnergyHelper.getMaxMagicule(player));
        double current = existence.getMagicule();
        double previousMaximum = instance.getOrCreateTag().getDouble(LAST_MAX_AMP_TAG);
        double corrected = Double.isFinite(current) ? Math.max(0.0D, current) : 0.0D;

        if (maximum > 0.0D) {
            // Preserve fill percentage when the maximum falls, then cap overfill at the maximum.
            if (Double.isFinite(previousMaximum) && previousMaximum > maximum + 0.0001D) {
                corrected *= maximum / previousMaximum;
            }
            // Caps overfill: current 600 against a maximum of 500 becomes 500. With a maximum of 0
            // or less only the non-negative clamp applies.
            corrected = Math.min(maximum, corrected);
        }

        // Writes only on a real change beyond 1e-4 or when the stored value was NaN or infinite,
        // which avoids marking the existence dirty every tick.
        if (Math.abs(corrected - current) > 0.0001D || !Double.isFinite(current)) {
            existence.setMagicule(corrected);
            existence.markDirty();
        }

        // The stored maximum is updated only while the maximum is positive, so a temporary zero
        // maximum does not erase the previous value.
        if (maximum > 0.0D && (!Double.isFinite(previousMaximum)
                || Math.abs(previousMaximum - maximum) > 0.0001D)) {
            instance.getOrCreateTag().putDouble(LAST_MAX_AMP_TAG, maximum);
            instance.markDirty();
        }
        // Removes magicule poison on every call, including calls that changed nothing.
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
    }

    /**
     * Ends the conventional sleep-mode recovery by setting its timer to -1; a negative timer means
     * this has already been done, so the method returns early.
     */
    private static void clearConventionalMagiculeRecovery(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);

        if (existence.getSleepModeTime() < 0) {
            return;
        }

        existence.setSleepModeTime(-1);
        existence.markDirty();

        // Remove the sleep-mode modifier only when no harvest timer is running.
        if (existence.getHarvestTick() <= 0 && existence.getHarvestGiftTick() <= 0) {
            AttributeHelper.removeSleepModeAttribute(player, TENSURA_SLEEP_MODE_ID);
        }
    }

    /**
     * Clears the toggle when there is an instance, then removes every modifier and propulsion
     * state; sword removal and restoring the innate skills happen only when removeSwords is set.
     */
    public static void cleanup(ServerPlayer player, ManasSkillInstance instance, boolean removeSwords) {
        if (instance != null) {
            instance.setToggled(false);
            instance.getOrCreateTag().putBoolean(BLACK_FORM_TAG, false);
            instance.markDirty();
        }

        removePhysiqueModifiers(player);
        removeDemonSwordEpModifier(player);
        removeBlackFormModifiers(player);
        stopSlayerPropulsion(player, true);
        clearLegacyBlackFormFlight(player);

        if (removeSwords) {
            AntiMagicArmoryHandler.removeAllBoundSwords(player);
            restoreInnateStrengthSkills(instance, player);
        }
    }

    /**
     * A missing tag reads as 0, which gives a negative remaining value and so 0. An expired end
     * time is removed once, so later calls skip the tag write.
     */
    private static long getBlackFormRecoveryTicks(ManasSkillInstance instance, ServerPlayer player) {
        long endTick = instance.getOrCreateTag().getLong(BLACK_FORM_RECOVERY_END_TAG);
        long remaining = endTick - player.level().getGameTime();

        if (endTick > 0L && remaining <= 0L) {
            instance.getOrCreateTag().remove(BLACK_FORM_RECOVERY_END_TAG);
            instance.markDirty();
            return 0L;
        }

        return Math.max(0L, remaining);
    }

    /**
     * Undoes a toggle the caller flipped on and removes any form effects that may be present.
     */
    private static void rejectBlackFormToggle(ManasSkillInstance instance, ServerPlayer player) {
        instance.setToggled(false);
        instance.getOrCreateTag().putBoolean(BLACK_FORM_TAG, false);
        instance.markDirty();

        removeBlackFormModifiers(player);
        stopSlayerPropulsion(player, true);
        clearLegacyBlackFormFlight(player);
    }

    /**
     * Mastered players get the mastered config values. ADD_MULTIPLIED_TOTAL multiplies final
     * attack damage by (1 + bonus), and knockback resistance is added flat.
     */
    private static void ensurePhysiqueModifiers(ManasSkillInstance instance, ServerPlayer player) {
        boolean mastered = instance.isMastered(player);
        double damage = mastered ? UniqueSkillsConfig.ANTI_MAGIC_MASTERED_DAMAGE_BONUS.get()
                : UniqueSkillsConfig.ANTI_MAGIC_DAMAGE_BONUS.get();
        double knockback = mastered ? UniqueSkillsConfig.ANTI_MAGIC_MASTERED_KNOCKBACK_RESISTANCE.get()
                : UniqueSkillsConfig.ANTI_MAGIC_KNOCKBACK_RESISTANCE.get();

        ensureModifier(player.getAttribute(Attributes.ATTACK_DAMAGE), PHYSIQUE_DAMAGE_ID, damage,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), PHYSIQUE_KNOCKBACK_ID, knockback,
                AttributeModifier.Operation.ADD_VALUE);
    }

    private static void ensureBlackFormModifiers(ServerPlayer player) {
        ensureModifier(player.getAttribute(Attributes.ATTACK_DAMAGE), BLACK_FORM_DAMAGE_ID,
                UniqueSkillsConfig.BLACK_FORM_DAMAGE_BONUS.get(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        ensureModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), BLACK_FORM_SPEED_ID,
                UniqueSkillsConfig.BLACK_FORM_MOVEMENT_SPEED_BONUS.get(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // The reach bonus needs a main-hand SLAYER demon sword bound to this player; otherwise it
        // is removed, so switching items drops the reach on the next tick.
        ItemStack held = player.getMainHandItem();
        if (held.getItem() instanceof DemonSwordItem sword
                && sword.getSwordType() == DemonSwordType.SLAYER
                && DemonSwordItem.isBoundTo(held, player)) {
            ensureModifier(player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE), BLACK_FORM_SLAYER_REACH_ID,
                    UniqueSkillsConfig.BLACK_FORM_SLAYER_REACH_BONUS.get(),
                    AttributeModifier.Operation.ADD_VALUE);
        } else {
            removeModifier(player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE), BLACK_FORM_SLAYER_REACH_ID);
        }
    }

    /**
     * Any bound demon sword in the main hand, whatever its type, gets the signature engraving, a
     * flat 100 dodge-negate chance and the EP damage bonus; any other held item removes both
     * modifiers.
     */
    private static void ensureDemonSwordEpModifier(ServerPlayer player) {
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        ItemStack held = player.getMainHandItem();

        if (held.getItem() instanceof DemonSwordItem && DemonSwordItem.isBoundTo(held, player)) {
            DemonSwordItem.ensureSignatureEngraving(player, held);
            ensureModifier(player.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE),
                    DEMON_SWORD_DODGE_NEGATE_ID,
                    100.0D,
                    AttributeModifier.Operation.ADD_VALUE);
            double bonus = getDemonSwordEpDamageBonus(player);
            // A bonus of about zero removes the modifier instead of keeping a zero-valued one.
            if (bonus <= 0.000001D) {
                removeModifier(attack, DEMON_SWORD_EP_DAMAGE_ID);
            } else {
                ensureModifier(attack, DEMON_SWORD_EP_DAMAGE_ID, bonus,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            }
        } else {
            removeModifier(attack, DEMON_SWORD_EP_DAMAGE_ID);
            removeModifier(player.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE),
                    DEMON_SWORD_DODGE_NEGATE_ID);
        }
    }

    /**
     * Bonus = decades of EP above the reference times the per-decade config value, floored at 0
     * and capped at the config maximum. Example: reference 10000, EP 1000000 gives log10(100) = 2
     * decades, and at 0.1 per decade a bonus of 0.2. EP at or below the reference gives 0.
     */
    public static double getDemonSwordEpDamageBonus(LivingEntity user) {
        if (user == null) {
            return 0.0D;
        }

        double ep = Math.max(0.0D, TensuraStorages.getExistenceFrom(user).getEP());
        // Keeping the reference at 1 or more prevents division by zero when the config is 0.
        double reference = Math.max(1.0D, UniqueSkillsConfig.DEMON_SWORD_EP_SCALING_START.get());
        double decades = Math.log10(Math.max(1.0D, ep / reference));
        return Math.min(UniqueSkillsConfig.DEMON_SWORD_MAX_EP_DAMAGE_BONUS.get(),
                Math.max(0.0D, decades * UniqueSkillsConfig.DEMON_SWORD_EP_BONUS_PER_DECADE.get()));
    }

    /**
     * Skips the work when a modifier with the same amount and operation is already present, so
     * calling this every tick does not churn modifiers. Transient modifiers are not saved with the
     * entity, so tick reapplies them after a reload.
     */
    private static void ensureModifier(AttributeInstance attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        if (attribute == null) {
            return;
        }

        AttributeModifier existing = attribute.getModifier(id);

        if (existing != null
                && Math.abs(existing.amount() - amount) < 0.000001D
                && existing.operation() == operation) {
            return;
        }

        attribute.removeModifier(id);
        attribute.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void removePhysiqueModifiers(ServerPlayer player) {
        removeModifier(player.getAttribute(Attributes.ATTACK_DAMAGE), PHYSIQUE_DAMAGE_ID);
        removeModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), PHYSIQUE_KNOCKBACK_ID);
    }

    private static void removeBlackFormModifiers(ServerPlayer player) {
        removeModifier(player.getAttribute(Attributes.ATTACK_DAMAGE), BLACK_FORM_DAMAGE_ID);
        removeModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), BLACK_FORM_SPEED_ID);
        removeModifier(player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE), BLACK_FORM_SLAYER_REACH_ID);
    }

    private static void removeDemonSwordEpModifier(ServerPlayer player) {
        removeModifier(player.getAttribute(Attributes.ATTACK_DAMAGE), DEMON_SWORD_EP_DAMAGE_ID);
        removeModifier(player.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE), DEMON_SWORD_DODGE_NEGATE_ID);
    }

    /**
     * A null attribute, for an entity without that attribute, is ignored.
     */
    private static void removeModifier(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null) {
            attribute.removeModifier(id);
        }
    }

    /**
     * Acts only when the flag is present. Creative and spectator players keep their flight
     * abilities, and only the flag is removed for them.
     */
    private static void clearLegacyBlackFormFlight(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(FLIGHT_GRANTED_TAG)) {
            return;
        }

        player.getPersistentData().remove(FLIGHT_GRANTED_TAG);
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().flying = false;
            player.getAbilities().mayfly = false;
            player.onUpdateAbilities();
        }
    }

    /**
     * Null-safe; the flag lives in the entity's persistent data.
     */
    public static boolean isSlayerPropulsionActive(LivingEntity player) {
        return player != null && player.getPersistentData().getBoolean(SLAYER_PROPULSION_TAG);
    }

    public static boolean isSlayerPropulsionBoostActive(LivingEntity player) {
        return isSlayerPropulsionActive(player)
                && player.getPersistentData().getBoolean(SLAYER_PROPULSION_BOOST_TAG);
    }

    /**
     * Client-side mirror of the propulsion flags; it does nothing on the server. The start tick is
     * set only on the transition to active. Deactivating clears the flags, brakes to 25% velocity
     * only if propulsion was on, and always resets fall distance.
     */
    public static void setClientSlayerPropulsionActive(Player player, boolean active, boolean brake) {
        if (player == null || !player.level().isClientSide()) {
            return;
        }

        if (active) {
            if (!isSlayerPropulsionActive(player)) {
                player.getPersistentData().putLong(SLAYER_PROPULSION_START_TAG, player.level().getGameTime());
            }
            player.getPersistentData().putBoolean(SLAYER_PROPULSION_TAG, true);
            return;
        }

        boolean wasActive = isSlayerPropulsionActive(player);
        player.getPersistentData().remove(SLAYER_PROPULSION_TAG);
        player.getPersistentData().remove(SLAYER_PROPULSION_START_TAG);
        player.getPersistentData().remove(SLAYER_PROPULSION_BOOST_TAG);
        if (brake && wasActive) {
            player.setDeltaMovement(player.getDeltaMovement().scale(0.25D));
        }
        player.resetFallDistance();
    }

    /**
     * Same conditions startSlayerPropulsion checks, minus the already-active shortcut, as one
     * boolean.
     */
    public static boolean canUseSlayerPropulsion(ManasSkillInstance instance, Player player) {
        return instance != null
                && player != null
                && instance.isMastered(player)
                && isBlackFormActive(instance)
                && isBoundSlayer(player.getMainHandItem(), player)
                && player.isAlive()
                && !player.isPassenger();
    }

    // The server only validates and applies the client's boost flag.
    public static void setSlayerPropulsionBoost(ServerPlayer player, boolean boosting) {
        // Any failed check, or boosting being false, clears the flag, so a boost cannot outlive
        // Black Form, the bound slayer in hand or the player's ability to fly.
        if (player == null) {
            return;
        }

        if (!boosting
                || !isBlackFormActive(player)
                || !isBoundSlayer(player.getMainHandItem(), player)
                || !player.isAlive()
                || player.isPassenger()) {
            player.getPersistentData().remove(SLAYER_PROPULSION_BOOST_TAG);
            return;
        }

        player.getPersistentData().putBoolean(SLAYER_PROPULSION_BOOST_TAG, true);
    }

    /**
     * Convenience overload that shows no requirement messages; an absent or disabled skill yields
     * a null instance and so false.
     */
    public static boolean startSlayerPropulsion(ServerPlayer player) {
        ManasSkillInstance instance = getAntiMagic(player).orElse(null);
        return startSlayerPropulsion(instance, player, false);
    }

    /**
     * Checks run in order, and only the first failure is reported when showRequirements is set. An
     * already-active propulsion returns true without resetting its state.
     */
    public static boolean startSlayerPropulsion(ManasSkillInstance instance, ServerPlayer player,
                                                boolean showRequirements) {
        ItemStack held = player.getMainHandItem();
        if (instance == null || !instance.isMastered(player)) {
            if (showRequirements) {
                message(player, "tensura_lower.skill.anti_magic.flight.requires_mastery", ChatFormatting.RED);
            }
            return false;
        }
        if (!isBlackFormActive(instance)) {
            if (showRequirements) {
                message(player, "tensura_lower.skill.anti_magic.flight.requires_black_form", ChatFormatting.RED);
            }
            return false;
        }
        if (!isBoundSlayer(held, player)) {
            if (showRequirements) {
                message(player, "tensura_lower.skill.anti_magic.flight.requires_slayer", ChatFormatting.RED);
            }
            return false;
        }
        if (!player.isAlive() || player.isPassenger()) {
            if (showRequirements) {
                message(player, "tensura_lower.skill.anti_magic.flight.unavailable", ChatFormatting.RED);
            }
            return false;
        }
        if (isSlayerPropulsionActive(player)) {
            return true;
        }

        player.getPersistentData().putBoolean(SLAYER_PROPULSION_TAG, true);
        // Locks the current hotbar slot; tickSlayerPropulsion forces the selection back to it.
        player.getPersistentData().putInt(SLAYER_PROPULSION_SLOT_TAG, player.getInventory().selected);
        player.getPersistentData().putLong(SLAYER_PROPULSION_START_TAG, player.level().getGameTime());
        // The held tick starts at now, so the first tickSlayerPropulsion does not time out before
        // a hold arrives.
        player.getPersistentData().putLong(SLAYER_PROPULSION_HELD_TICK_TAG, player.level().getGameTime());
        player.getPersistentData().putBoolean(SLAYER_SAFE_LANDING_TAG, true);
        // Starting while already airborne arms the landing impact at once; starting on the ground
        // arms it only after leaving the ground. Peak landing speed restarts at 0.
        player.getPersistentData().putBoolean(SLAYER_LANDING_ARMED_TAG, !player.onGround());
        player.getPersistentData().putDouble(SLAYER_LANDING_SPEED_TAG, 0.0D);
        clearLegacyBlackFormFlight(player);
        // The initial launch applies the minimum upward tilt.
        applyPropulsionVelocity(player, true);
        return true;
    }

    // Refreshes the held tick; propulsion stops when it is not refreshed within a few ticks.
    public static boolean holdSlayerPropulsion(ManasSkillInstance instance, ServerPlayer player) {
        // A failed condition stops propulsion with braking. When the conditions pass and
        // propulsion is not yet running, it is started, and the held tick is refreshed.
        if (instance == null
                || !instance.isMastered(player)
                || !isBlackFormActive(instance)
                || !isBoundSlayer(player.getMainHandItem(), player)
                || !player.isAlive()
                || player.isPassenger()) {
            stopSlayerPropulsion(player, true);
            return false;
        }
        boolean active = isSlayerPropulsionActive(player) || startSlayerPropulsion(instance, player, false);
        if (active) {
            player.getPersistentData().putLong(SLAYER_PROPULSION_HELD_TICK_TAG, player.level().getGameTime());
        }
        return active;
    }

    /**
     * When not active, only the boost flag is cleared and false is returned. Otherwise the stop
     * time is recorded for the grace window and safe landing stays set until
     * clearFinishedSlayerLanding sees the landing.
     */
    public static boolean stopSlayerPropulsion(ServerPlayer player, boolean brake) {
        if (!isSlayerPropulsionActive(player)) {
            player.getPersistentData().remove(SLAYER_PROPULSION_BOOST_TAG);
            return false;
        }

        player.getPersistentData().remove(SLAYER_PROPULSION_TAG);
        player.getPersistentData().remove(SLAYER_PROPULSION_SLOT_TAG);
        player.getPersistentData().remove(SLAYER_PROPULSION_BOOST_TAG);
        player.getPersistentData().remove(SLAYER_PROPULSION_START_TAG);
        player.getPersistentData().remove(SLAYER_PROPULSION_HELD_TICK_TAG);
        player.getPersistentData().putLong(SLAYER_PROPULSION_STOP_TAG, player.level().getGameTime());
        player.getPersistentData().putBoolean(SLAYER_SAFE_LANDING_TAG, true);
        if (brake) {
            // Braking keeps 25% of the velocity; hasImpulse and hurtMarked mark the changed motion
            // so it reaches the client.
            player.setDeltaMovement(player.getDeltaMovement().scale(0.25D));
            player.hasImpulse = true;
            player.hurtMarked = true;
        }
        player.resetFallDistance();
        return true;
    }

    // True within a two-tick grace window after propulsion stopped.
    public static boolean wasSlayerPropulsionJustStopped(ServerPlayer player) {
        if (!player.getPersistentData().contains(SLAYER_PROPULSION_STOP_TAG)) {
            return false;
        }
        long elapsed = player.level().getGameTime()
                - player.getPersistentData().getLong(SLAYER_PROPULSION_STOP_TAG);
        return elapsed >= 0L && elapsed <= 2L;
    }

    /**
     * Null-safe check of the safe-landing flag set by start, stop and each propulsion tick.
     */
    public static boolean hasSlayerLandingProtection(ServerPlayer player) {
        return player != null && player.getPersistentData().getBoolean(SLAYER_SAFE_LANDING_TAG);
    }

    // Tracks the peak airborne speed; on landing after propulsion, protection ends and
    // an impact is shown if the player had been airborne.
    public static void clearFinishedSlayerLanding(ServerPlayer player) {
        if (player == null || !player.getPersistentData().getBoolean(SLAYER_SAFE_LANDING_TAG)) {
            return;
        }
        if (!player.onGround()) {
            player.getPersistentData().putBoolean(SLAYER_LANDING_ARMED_TAG, true);
            double speed = player.getDeltaMovement().length();
            double previous = player.getPersistentData().getDouble(SLAYER_LANDING_SPEED_TAG);
            if (speed > previous) {
                player.getPersistentData().putDouble(SLAYER_LANDING_SPEED_TAG, speed);
            }
            return;
        }
        if (isSlayerPropulsionActive(player)) {
            return;
        }
        boolean impact = player.getPersistentData().getBoolean(SLAYER_LANDING_ARMED_TAG);
        double impactSpeed = player.getPersistentData().getDouble(SLAYER_LANDING_SPEED_TAG);
        player.getPersistentData().remove(SLAYER_SAFE_LANDING_TAG);
        player.getPersistentData().remove(SLAYER_LANDING_ARMED_TAG);
        player.getPersistentData().remove(SLAYER_LANDING_SPEED_TAG);
        if (impact && player.isAlive()) {
            renderSlayerLandingImpact(player, impactSpeed);
        }
    }

    /**
     * Intensity maps speed 0.25 to 1.5 onto 0 to 1: speed 1.0 gives 0.6, so 12 + round(9.6) = 22
     * smoke particles, volume 1.65 + 0.33 = 1.98 and pitch 1.02 - 0.072 = 0.948.
     */
    private static void renderSlayerLandingImpact(ServerPlayer player, double impactSpeed) {
        double intensity = Math.min(1.0D, Math.max(0.0D, (impactSpeed - 0.25D) / 1.25D));
        Vec3 impact = player.position().add(0.0D, 0.12D, 0.0D);
        int smoke = 12 + (int) Math.round(intensity * 16.0D);
        player.serverLevel().sendParticles(
                ParticleTypes.LARGE_SMOKE,
                impact.x,
                impact.y,
                impact.z,
                smoke,
                0.55D + intensity * 0.35D,
                0.10D,
                0.55D + intensity * 0.35D,
                0.025D + intensity * 0.035D);
        player.serverLevel().sendParticles(
                ParticleTypes.POOF,
                impact.x,
                impact.y,
                impact.z,
                10 + (int) Math.round(intensity * 12.0D),
                0.65D,
                0.08D,
                0.65D,
                0.08D);
        player.serverLevel().sendParticles(
                BLACK_FORM_DUST,
                impact.x,
                impact.y + 0.04D,
                impact.z,
                16 + (int) Math.round(intensity * 14.0D),
                0.72D,
                0.12D,
                0.72D,
                0.045D);
        ModSounds.playAtEntity(player, ModSounds.ANTI_MAGIC_SLAYER_LANDING,
                (float) (1.65D + intensity * 0.55D),
                (float) (1.02D - intensity * 0.12D));
    }

    /**
     * Runs only from tick while Black Form is active. Propulsion stops if no hold refreshed it
     * within 3 ticks (held at 100, stopped at 104) or if the locked slot no longer holds a bound
     * slayer.
     */
    private static void tickSlayerPropulsion(ServerPlayer player) {
        if (!isSlayerPropulsionActive(player)) {
            return;
        }

        long now = player.level().getGameTime();
        long lastHeld = player.getPersistentData().getLong(SLAYER_PROPULSION_HELD_TICK_TAG);
        if (!player.getPersistentData().contains(SLAYER_PROPULSION_HELD_TICK_TAG)
                || now - lastHeld > 3L) {
            stopSlayerPropulsion(player, true);
            return;
        }

        int lockedSlot = player.getPersistentData().getInt(SLAYER_PROPULSION_SLOT_TAG);
        // Only hotbar slots 0 to 8 are accepted; anything else stops propulsion.
        if (lockedSlot < 0 || lockedSlot >= 9
                || !isBoundSlayer(player.getInventory().getItem(lockedSlot), player)
                || player.isPassenger()) {
            stopSlayerPropulsion(player, true);
            return;
        }

        // Forces the selection back to the locked slot, then broadcasts the open container's
        // changes.
        if (player.getInventory().selected != lockedSlot) {
            player.getInventory().selected = lockedSlot;
            player.containerMenu.broadcastChanges();
        }

        // Ages 0 to 3 count as launching, so the minimum upward tilt covers the first four ticks
        // of flight.
        long flightAge = now - player.getPersistentData().getLong(SLAYER_PROPULSION_START_TAG);
        player.getPersistentData().putBoolean(SLAYER_SAFE_LANDING_TAG, true);
        if (!player.onGround()) {
            player.getPersistentData().putBoolean(SLAYER_LANDING_ARMED_TAG, true);
        }
        applyPropulsionVelocity(player, flightAge <= 3L);
        // Every second tick, 7 trail particles are placed 0.75 blocks behind the look direction at
        // chest height.
        if (player.tickCount % 2 == 0) {
            Vec3 backward = player.getLookAngle().normalize().scale(-0.75D);
            player.serverLevel().sendParticles(
                    BLACK_FORM_DUST,
                    player.getX() + backward.x,
                    player.getY() + player.getBbHeight() * 0.52D + backward.y,
                    player.getZ() + backward.z,
                    7,
                    0.24D,
                    0.24D,
                    0.24D,
                    0.025D);
        }
    }

    /**
     * Replaces velocity outright with look direction times speed. When launching, a look with y
     * below 0.22 is tilted up: (1, 0, 0) becomes (1, 0.22, 0) normalized, about (0.977, 0.215, 0).
     */
    private static void applyPropulsionVelocity(ServerPlayer player, boolean launching) {
        Vec3 direction = player.getLookAngle().normalize();
        if (launching && direction.y < 0.22D) {
            direction = new Vec3(direction.x, 0.22D, direction.z).normalize();
        }

        double speed = UniqueSkillsConfig.getBlackFormSlayerPropulsionSpeed();
        if (isSlayerPropulsionBoostActive(player)) {
            speed *= UniqueSkillsConfig.BLACK_FORM_SLAYER_PROPULSION_BOOST_MULTIPLIER.get();
        }
        player.setDeltaMovement(direction.scale(speed));
        // Records the peak applied speed so the landing impact scales with how fast the player
        // flew.
        double previousLandingSpeed = player.getPersistentData().getDouble(SLAYER_LANDING_SPEED_TAG);
        if (speed > previousLandingSpeed) {
            player.getPersistentData().putDouble(SLAYER_LANDING_SPEED_TAG, speed);
        }
        player.hasImpulse = true;
        player.hurtMarked = true;
        // Fall distance resets every propulsion tick, so time spent flying never accumulates fall
        // damage.
        player.resetFallDistance();
    }

    /**
     * True only for a SLAYER-type demon sword bound to this player.
     */
    private static boolean isBoundSlayer(ItemStack stack, Player player) {
        return stack.getItem() instanceof DemonSwordItem sword
                && sword.getSwordType() == DemonSwordType.SLAYER
                && DemonSwordItem.isBoundTo(stack, player);
    }

    /**
     * Battlewills with negative mastery are raised to 0 mastery and get a learning statistic and a
     * chat message. Temporary and sub instances are skipped, and iterating a copy keeps the loop
     * stable if those calls change the learned-skill collection.
     */
    private static void teachAcquiredBattlewills(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        Collection<ManasSkillInstance> snapshot = new ArrayList<>(skills.getLearnedSkills());
        boolean changed = false;

        for (ManasSkillInstance learned : snapshot) {
            if (!(learned.getSkill() instanceof Battlewill battlewill)
                    || learned.isTemporarySkill()
                    || learned.isSubInstance()
                    || learned.getMastery() >= 0.0D) {
                continue;
            }

            learned.setMastery(0.0D);
            battlewill.addLearningStatistic(learned, player);
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.anti_magic.indomitable_will.learned",
                    learned.getChatDisplayName(true)
            ).withStyle(ChatFormatting.GOLD), false);
            changed = true;
        }

        // Marks the storage dirty only when at least one battlewill was changed.
        if (changed) {
            skills.markDirty();
        }
    }

    private static void ensureInnateStrengthSkills(ManasSkillInstance antiMagic, ServerPlayer player) {
        ensureInnateMasteredSkill(antiMagic, player, ExtraSkills.STEEL_STRENGTH.get(), INNATE_STEEL_PREFIX);
        ensureInnateMasteredSkill(antiMagic, player, ExtraSkills.STRENGTHEN_BODY.get(), INNATE_BODY_PREFIX);
    }

    /**
     * On the first call per skill, records whether the player already owned it and its mastery so
     * it can be restored later. The skill is then granted or raised to maximum mastery, and the
     * grant message is shown only on that first call.
     */
    private static void ensureInnateMasteredSkill(ManasSkillInstance antiMagic, ServerPlayer player,
                                                  ManasSkill skill, String tagPrefix) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance existing = skills.getSkill(skill).orElse(null);
        // Key is the prefix plus "Managed", for example INNATE_STEEL_PREFIX + "Managed"; it stays
        // set until restoreInnateSkill removes it.
        boolean firstGrant = !antiMagic.getOrCreateTag().getBoolean(tagPrefix + "Managed");
        if (firstGrant) {
            antiMagic.getOrCreateTag().putBoolean(tagPrefix + "Managed", true);
            antiMagic.getOrCreateTag().putBoolean(tagPrefix + "OriginallyOwned", existing != null);
            if (existing != null) {
                antiMagic.getOrCreateTag().putDouble(tagPrefix + "OriginalMastery", existing.getMastery());
            }
            antiMagic.markDirty();
        }

        if (existing == null) {
            ManasSkillInstance granted = skill.createDefaultInstance();
            granted.setMastery(skill.getMaxMastery());
            boolean learned = skills.learnSkill(granted);
            if (!learned && skills.getSkill(skill).isEmpty()) {
                // Store the instance directly when learning it was refused.
                skills.updateSkill(granted, true);
                granted.onLearnSkill(player);
            }
            // Re-reads from storage so later steps work on the stored instance rather than the
            // local one.
            existing = skills.getSkill(skill).orElse(null);
        }
        // If neither learning nor the direct store produced the skill, a warning is logged and
        // this pass is skipped; the next second tries again.
        if (existing == null) {
            TensuraLower.LOGGER.warn("Anti Magic could not grant innate skill {} to {}.",
                    skill.getRegistryName(), player.getScoreboardName());
            return;
        }

        // Raise an already-owned skill to full mastery.
        if (existing.getMastery() < skill.getMaxMastery()) {
            existing.setMastery(skill.getMaxMastery());
            skills.updateSkill(existing, true);
        }

        if (firstGrant) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.anti_magic.innate_strength.granted",
                    existing.getChatDisplayName(true)
            ).withStyle(ChatFormatting.DARK_RED), false);
        }
    }

    /**
     * Does nothing without an Anti Magic instance, since the bookkeeping lives in its tag.
     */
    private static void restoreInnateStrengthSkills(ManasSkillInstance antiMagic, ServerPlayer player) {
        if (antiMagic == null) {
            return;
        }
        restoreInnateSkill(antiMagic, player, ExtraSkills.STEEL_STRENGTH.get(), INNATE_STEEL_PREFIX);
        restoreInnateSkill(antiMagic, player, ExtraSkills.STRENGTHEN_BODY.get(), INNATE_BODY_PREFIX);
    }

    /**
     * Skills granted by Anti Magic are forgotten, and skills the player already owned get their
     * recorded mastery back. The bookkeeping keys are then removed, so a later
     * ensureInnateMasteredSkill treats the skill as a first grant again.
     */
    private static void restoreInnateSkill(ManasSkillInstance antiMagic, ServerPlayer player,
                                           ManasSkill skill, String tagPrefix) {
        if (!antiMagic.getOrCreateTag().getBoolean(tagPrefix + "Managed")) {
            return;
        }

        Skills skills = SkillAPI.getSkillsFrom(player);
        boolean originallyOwned = antiMagic.getOrCreateTag().getBoolean(tagPrefix + "OriginallyOwned");
        ManasSkillInstance current = skills.getSkill(skill).orElse(null);

        if (!originallyOwned) {
            if (current != null) {
                skills.forgetSkill(skill);
            }
        } else if (current != null) {
            current.setMastery(antiMagic.getOrCreateTag().getDouble(tagPrefix + "OriginalMastery"));
            skills.updateSkill(current, true);
        }

        antiMagic.getOrCreateTag().remove(tagPrefix + "Managed");
        antiMagic.getOrCreateTag().remove(tagPrefix + "OriginallyOwned");
        antiMagic.getOrCreateTag().remove(tagPrefix + "OriginalMastery");
        antiMagic.markDirty();
    }

    /**
     * Shows the translated, colored text above the hotbar rather than in chat.
     */
    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        player.displayClientMessage(
                Component.translatable(key).withStyle(color),
                true
        );
    }
}
