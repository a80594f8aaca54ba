/*
 * Runs a skill's on/off "Divergent Fist" mode and its always-on passives for a server player. The
 * mode's state sits in the skill instance's tag as an active flag, an end tick and a next-drain
 * tick, which tick, activateOrToggle, onMastered and deactivate all read and write. Unmastered
 * activations expire after a fixed time, while mastered ones drain a share of maximum magicules
 * each second until a payment fails. The passives are a +10 armor modifier and a granted Spiritual
 * Resistance skill, and a zero-value armor modifier marks the entity while the mode is on.
 * deactivate also starts a cooldown, whereas cleanup clears state silently.
 */
package com.lanbetro.tensuralower.skill.vessel;

import com.lanbetro.tensuralower.TensuraLower;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class VesselActivationHandler {
    /**
     * 3 minutes × 60 seconds × 20 ticks = 3600 game ticks, the lifetime of an unmastered
     * activation.
     */
    private static final int NORMAL_DURATION_TICKS = 3 * 60 * 20;
    /**
     * Passed to setCoolDown for slot 0 by every deactivation, whatever the reason.
     */
    private static final int DIVERGENT_COOLDOWN_SECONDS = 60;
    private static final double ACTIVATION_MAGICULE_COST = 4_000D;
    /**
     * Share of maximum magicules charged per impact when unmastered; with a maximum of 20,000,
     * 0.005 × 20,000 = 100 per hit.
     */
    private static final double NORMAL_IMPACT_COST_FRACTION = 0.005D;
    /**
     * Charged once every 20 ticks while mastered; with a maximum of 20,000, this drains 20 per
     * second.
     */
    private static final double MASTERED_DRAIN_FRACTION = 0.001D;

    /**
     * This key and the two below live in the skill instance's tag and are cleared together by
     * clearActiveData.
     */
    private static final String ACTIVE_TAG = "VesselDivergentFistActive";
    private static final String END_TICK_TAG = "VesselDivergentFistEndTick";
    private static final String NEXT_DRAIN_TICK_TAG = "VesselDivergentFistNextDrainTick";
    /**
     * Kept in the player's persistent data, not the skill tag, so cleanup can tell whether this
     * class granted the resistance.
     */
    private static final String GRANTED_RESISTANCE_TAG = "TensuraLowerVesselGrantedSpiritualResistance";

    private static final ResourceLocation SPIRITUAL_RESISTANCE_ID =
            ResourceLocation.fromNamespaceAndPath("tensura", "spiritual_attack_resistance");
    private static final ResourceLocation SPIRITUAL_NULLIFICATION_ID =
            ResourceLocation.fromNamespaceAndPath("tensura", "spiritual_attack_nullification");
    private static final ResourceLocation ARMOR_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "vessel_durable_armor");
    private static final ResourceLocation DIVERGENT_COAT_MARKER_ID =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "vessel_divergent_coat_active");

    private VesselActivationHandler() {
    }

    /**
     * Applies the passives at once instead of waiting for the first 20-tick pass in tick.
     */
    public static void initializePassives(ManasSkillInstance instance, ServerPlayer player) {
        ensureArmorModifier(player);
        ensureSoulAwareness(player);
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        // Reapplies the passives once a second, because transient modifiers are not saved and must
        // be restored after they are lost.
        if (player.tickCount % 20 == 0) {
            ensureArmorModifier(player);
            ensureSoulAwareness(player);
        }

        // The black flash window advances whether or not the mode is active.
        VesselCombatHandler.tickBlackFlashWindow(instance, player);

        // Removing the marker on every inactive tick keeps it in step with the tag flag, whatever
        // cleared that flag.
        if (!isDivergentFistActive(instance)) {
            removeDivergentFistCoatMarker(player);
            return;
        }

        ensureDivergentFistCoatMarker(player);
        VesselVfxHandler.tickDivergentFistAura(player);

        long currentTick = player.level().getGameTime();
        if (!instance.isMastered(player)) {
            long endTick = instance.getOrCreateTag().getLong(END_TICK_TAG);
            // A mastered end tick of -1, or a missing key read as 0, never triggers expiry here.
            if (endTick > 0L && currentTick >= endTick) {
                deactivate(instance, player, DeactivationReason.EXPIRED);
            }
            return;
        }

        tickMasteredDrain(instance, player, currentTick);
    }

    /**
     * A second press while active turns the mode off and starts the cooldown. The cooldown is
     * checked before payment, so no magicules are spent while on cooldown.
     */
    public static void activateOrToggle(ManasSkillInstance instance, ServerPlayer player) {
        boolean active = isDivergentFistActive(instance);
        if (active) {
            deactivate(instance, player, DeactivationReason.MANUAL);
            return;
        }

        if (instance.onCoolDown(0)) {
            player.displayClientMessage(
                    Component.translatable(
                            "tensura_lower.skill.vessel.divergent_fist.cooldown",
                            instance.getCoolDown(0)
                    ).withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        // The 4000 magicules are deducted before any state is written, so a failed payment leaves
        // the mode off and unchanged.
        if (!tryPayMagicules(player, ACTIVATION_MAGICULE_COST)) {
            player.displayClientMessage(
                    Component.translatable(
                            "tensura_lower.skill.vessel.divergent_fist.not_enough_activation",
                            Math.round(ACTIVATION_MAGICULE_COST)
                    ).withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        long currentTick = player.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(ACTIVE_TAG, true);
        // Mastered activations get no deadline and their first drain one second later. Unmastered
        // ones end at now + 3600; for example, an activation at tick 1000 expires at tick 4600.
        if (instance.isMastered(player)) {
            tag.putLong(END_TICK_TAG, -1L);
            tag.putLong(NEXT_DRAIN_TICK_TAG, currentTick + 20L);
        } else {
            tag.putLong(END_TICK_TAG, currentTick + NORMAL_DURATION_TICKS);
            tag.remove(NEXT_DRAIN_TICK_TAG);
        }
        // Each activation starts with fresh black flash state.
        VesselCombatHandler.resetBlackFlashState(instance);
        ensureDivergentFistCoatMarker(player);
        instance.markDirty();

        VesselVfxHandler.divergentFistActivated(player);
        player.displayClientMessage(
                Component.translatable("tensura_lower.skill.vessel.divergent_fist.activated")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                true
        );
        // A null player argument makes the sound play for everyone nearby, including this player.
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS,
                0.9F,
                0.65F
        );
    }

    /**
     * A missing key reads as false, so an instance that has never been activated counts as
     * inactive.
     */
    public static boolean isDivergentFistActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(ACTIVE_TAG);
    }

    /**
     * Mastered users pay nothing. The maximum is clamped at 0, so a nonpositive maximum gives a
     * cost of 0, which tryPayMagicules accepts as paid.
     */
    public static boolean tryPayImpactCost(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.isMastered(player)) {
            return true;
        }

        double maximumMagicules = Math.max(0.0D, EnergyHelper.getMaxMagicule(player));
        double cost = maximumMagicules * NORMAL_IMPACT_COST_FRACTION;
        boolean paid = tryPayMagicules(player, cost);
        if (!paid) {
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.vessel.divergent_fist.not_enough_impact")
                            .withStyle(ChatFormatting.RED),
                    true
            );
        }
        return paid;
    }

    /**
     * Moves a running unmastered activation to mastered mode by removing its deadline and
     * scheduling the first drain 20 ticks ahead. It does nothing when the mode is inactive.
     */
    public static void onMastered(ManasSkillInstance instance, ServerPlayer player) {
        if (!isDivergentFistActive(instance)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(END_TICK_TAG, -1L);
        tag.putLong(NEXT_DRAIN_TICK_TAG, player.level().getGameTime() + 20L);
        instance.markDirty();
    }

    /**
     * An active mode ends with the death message and cooldown. Otherwise only the black flash
     * state is reset.
     */
    public static void onDeath(ManasSkillInstance instance, ServerPlayer player) {
        if (isDivergentFistActive(instance)) {
            deactivate(instance, player, DeactivationReason.DEATH);
            return;
        }
        VesselCombatHandler.resetBlackFlashState(instance);
    }

    /**
     * Full teardown with no message, sound or cooldown. The granted resistance can only be removed
     * from a ServerPlayer, because its flag is read from that player's data.
     */
    public static void cleanup(ManasSkillInstance instance, LivingEntity entity) {
        clearActiveData(instance);
        VesselCombatHandler.resetBlackFlashState(instance);
        removeArmorModifier(entity);
        removeDivergentFistCoatMarker(entity);
        if (entity instanceof ServerPlayer player) {
            removeGrantedSoulAwareness(player);
        }
    }

    /**
     * Removes the modifiers and the granted resistance without touching any skill instance tag.
     */
    public static void cleanupMissingVessel(ServerPlayer player) {
        removeArmorModifier(player);
        removeDivergentFistCoatMarker(player);
        removeGrantedSoulAwareness(player);
    }

    private static void tickMasteredDrain(ManasSkillInstance instance, ServerPlayer player, long currentTick) {
        CompoundTag tag = instance.getOrCreateTag();
        long nextDrainTick = tag.getLong(NEXT_DRAIN_TICK_TAG);
        // A missing or zero key schedules the first drain one second out without charging
        // anything.
        if (nextDrainTick <= 0L) {
            nextDrainTick = currentTick + 20L;
            tag.putLong(NEXT_DRAIN_TICK_TAG, nextDrainTick);
            instance.markDirty();
            return;
        }
        // For example, if the next drain is at tick 5000, tick 4999 returns here; tick 5000
        // charges and schedules tick 5020.
        if (currentTick < nextDrainTick) {
            return;
        }

        double maximumMagicules = Math.max(0.0D, EnergyHelper.getMaxMagicule(player));
        double drain = maximumMagicules * MASTERED_DRAIN_FRACTION;
        // A failed payment leaves magicules untouched and ends the mode as DEPLETED.
        if (!tryPayMagicules(player, drain)) {
            deactivate(instance, player, DeactivationReason.DEPLETED);
            return;
        }

        tag.putLong(NEXT_DRAIN_TICK_TAG, currentTick + 20L);
        instance.markDirty();
    }

    private static void deactivate(ManasSkillInstance instance, ServerPlayer player, DeactivationReason reason) {
        clearActiveData(instance);
        VesselCombatHandler.resetBlackFlashState(instance);
        removeDivergentFistCoatMarker(player);
        VesselVfxHandler.divergentFistDeactivated(player);
        // The cooldown is set for every reason, including manual toggling and death.
        instance.setCoolDown(DIVERGENT_COOLDOWN_SECONDS, 0);

        // The switch covers every enum constant, so it needs no default branch.
        MutableComponent message = switch (reason) {
            case EXPIRED -> Component.translatable("tensura_lower.skill.vessel.divergent_fist.expired");
            case MANUAL -> Component.translatable("tensura_lower.skill.vessel.divergent_fist.disabled");
            case DEPLETED -> Component.translatable("tensura_lower.skill.vessel.divergent_fist.depleted");
            case DEATH -> Component.translatable("tensura_lower.skill.vessel.divergent_fist.death");
        };
        // Only depletion is shown in red; every other reason is shown in gray.
        player.displayClientMessage(
                message.withStyle(reason == DeactivationReason.DEPLETED
                        ? ChatFormatting.RED
                        : ChatFormatting.GRAY),
                true
        );
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS,
                0.8F,
                0.75F
        );
    }

    private static void clearActiveData(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(ACTIVE_TAG, false);
        tag.remove(END_TICK_TAG);
        tag.remove(NEXT_DRAIN_TICK_TAG);
        instance.markDirty();
    }

    /**
     * A zero or negative cost succeeds without touching the existence. The 1e-6 tolerance absorbs
     * rounding: a balance of 99.9999995 against a cost of 100 still pays and the balance is
     * clamped to 0.
     */
    private static boolean tryPayMagicules(ServerPlayer player, double cost) {
        if (cost <= 0.0D) {
            return true;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double currentMagicules = Math.max(0.0D, existence.getMagicule());
        if (currentMagicules + 0.000001D < cost) {
            return false;
        }

        existence.setMagicule(Math.max(0.0D, currentMagicules - cost));
        existence.markDirty();
        return true;
    }

    /**
     * Keeps exactly one +10 armor modifier under this id and replaces a modifier with the same id
     * but a different amount. Because it is transient, it is not saved with the entity.
     */
    private static void ensureArmorModifier(LivingEntity entity) {
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor == null) {
            return;
        }

        AttributeModifier existing = armor.getModifier(ARMOR_MODIFIER_ID);
        if (existing != null && Math.abs(existing.amount() - 10.0D) < 0.0001D) {
            return;
        }

        // The old modifier is removed first because adding a modifier whose id is already applied
        // throws.
        armor.removeModifier(ARMOR_MODIFIER_ID);
        armor.addTransientModifier(new AttributeModifier(
                ARMOR_MODIFIER_ID,
                10.0D,
                AttributeModifier.Operation.ADD_VALUE
        ));
    }

    private static void removeArmorModifier(LivingEntity entity) {
        removeModifier(entity, Attributes.ARMOR, ARMOR_MODIFIER_ID);
    }

    /**
     * Lets other code tell from the entity alone, without the skill instance, whether the mode is
     * on.
     */
    public static boolean hasDivergentFistCoatMarker(LivingEntity entity) {
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        return armor != null && armor.getModifier(DIVERGENT_COAT_MARKER_ID) != null;
    }

    private static void ensureDivergentFistCoatMarker(LivingEntity entity) {
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        // Skips an existing marker, since adding it again would throw.
        if (armor == null || armor.getModifier(DIVERGENT_COAT_MARKER_ID) != null) {
            return;
        }

        // Zero-value modifier that only marks the active coat.
        armor.addTransientModifier(new AttributeModifier(
                DIVERGENT_COAT_MARKER_ID,
                0.0D,
                AttributeModifier.Operation.ADD_VALUE
        ));
    }

    private static void removeDivergentFistCoatMarker(LivingEntity entity) {
        removeModifier(entity, Attributes.ARMOR, DIVERGENT_COAT_MARKER_ID);
    }

    /**
     * Does nothing when the entity has no such attribute.
     */
    private static void removeModifier(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation modifierId
    ) {
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance != null) {
            attributeInstance.removeModifier(modifierId);
        }
    }

    /**
     * Makes sure the player has Spiritual Resistance at mastery 0 or more and records in
     * persistent data when this class added it.
     */
    private static void ensureSoulAwareness(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);

        // With Spiritual Nullification present, Vessel neither grants nor later
        // removes Spiritual Resistance.
        boolean hasNullification = skills.getSkill(SPIRITUAL_NULLIFICATION_ID).isPresent();
        if (hasNullification) {
            return;
        }

        ManasSkillInstance existingResistance = skills.getSkill(SPIRITUAL_RESISTANCE_ID).orElse(null);
        // A resistance that is already present, whether learned some other way or granted earlier,
        // only has negative mastery raised to 0. This path does not set the grant flag.
        if (existingResistance != null) {
            if (existingResistance.getMastery() < 0.0D) {
                existingResistance.setMastery(0.0D);
                skills.updateSkill(existingResistance, true);
            }
            return;
        }

        ManasSkill resistance = SkillAPI.getSkillRegistry().get(SPIRITUAL_RESISTANCE_ID);
        // When the skill is not registered, this logs a warning, and the next 20-tick pass tries
        // again.
        if (resistance == null) {
            TensuraLower.LOGGER.warn("Vessel could not find Tensura skill {}.", SPIRITUAL_RESISTANCE_ID);
            return;
        }

        ManasSkillInstance resistanceInstance = resistance.createDefaultInstance();
        resistanceInstance.setMastery(0.0D);

        // If the normal learn path fails and the skill is still missing, add the
        // entry directly and trigger the learn callback.
        boolean learnedNormally = skills.learnSkill(resistanceInstance);
        if (!learnedNormally && skills.getSkill(SPIRITUAL_RESISTANCE_ID).isEmpty()) {
            skills.updateSkill(resistanceInstance, true);
            resistanceInstance.onLearnSkill(player);
        }

        // Reads back the stored instance to check whether either learn path actually stored it.
        ManasSkillInstance storedResistance = skills.getSkill(SPIRITUAL_RESISTANCE_ID).orElse(null);
        if (storedResistance != null) {
            if (storedResistance.getMastery() < 0.0D) {
                storedResistance.setMastery(0.0D);
                skills.updateSkill(storedResistance, true);
            }
            // The flag is set only on this path, once the resistance has been added and stored.
            player.getPersistentData().putBoolean(GRANTED_RESISTANCE_TAG, true);
            return;
        }

        // Logged only when neither learn path left the resistance stored; the next 20-tick pass
        // tries again.
        TensuraLower.LOGGER.warn("Vessel failed to grant required skill {} to {}.",
                SPIRITUAL_RESISTANCE_ID,
                player.getScoreboardName());
    }

    private static void removeGrantedSoulAwareness(ServerPlayer player) {
        CompoundTag playerData = player.getPersistentData();
        // Forgets the resistance only if this class recorded granting it, then clears the flag
        // even if the skill was already gone.
        if (!playerData.getBoolean(GRANTED_RESISTANCE_TAG)) {
            return;
        }

        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(SPIRITUAL_RESISTANCE_ID).isPresent()) {
            skills.forgetSkill(SPIRITUAL_RESISTANCE_ID);
        }
        playerData.remove(GRANTED_RESISTANCE_TAG);
    }

    /**
     * Chooses the deactivation message and whether it is shown in red or gray.
     */
    private enum DeactivationReason {
        EXPIRED,
        MANUAL,
        DEPLETED,
        DEATH
    }
}
