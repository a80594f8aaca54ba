/*
 * Every 20 ticks on the server, for each player with the Sovereign skill, this walks the skill's
 * stored shadow records and finds each deployed living shadow entity. It then rescales that
 * entity's base attributes, health, spiritual health and aura/magicule pools by a tier multiplier
 * from SovereignGrowthHelper. On the first visit the shadow's base attribute values are copied
 * into its persistent data, and every later rescale starts from those copies, so repeated updates
 * replace the multiplier rather than compound it. The last applied multiplier and a repair flag
 * are kept in the same data, so work is only done when the multiplier moves by more than an
 * epsilon or the flag is absent.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side Sovereign growth handler.
 *
 * It adjusts only currently-deployed shadow clones based on Sovereign EP / shadow original EP.
 *
 * The original shadow values are captured once and persisted in the current shadow entity,
 * so the scaling can be recalculated without stacking multipliers every update.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignGrowthHandler
{
    /**
     * Rescaling runs only when the player's tickCount is a multiple of this, about once a second
     * at 20 ticks per second.
     */
    private static final int UPDATE_INTERVAL_TICKS = 20;

    /**
     * Keys in the shadow's persistent data. INITIALIZED guards the one-time capture, and
     * MULTIPLIER holds the last applied value. A missing SAFE_ENERGY flag forces one reapplication
     * even when the multiplier is unchanged.
     */
    private static final String INITIALIZED_TAG = "TensuraLowerGrowthInitialized";
    private static final String APPLIED_MULTIPLIER_TAG = "TensuraLowerGrowthMultiplier";
    private static final String SAFE_ENERGY_VERSION_TAG = "TensuraLowerGrowthSafeEnergyV2";

    /**
     * Keys under which captureOriginalStats stores each attribute's unscaled base value;
     * applyScaledAttribute reads them back as the starting point for scaling.
     */
    private static final String ORIGINAL_MAX_HEALTH = "TensuraLowerOriginalMaxHealth";
    private static final String ORIGINAL_ATTACK_DAMAGE = "TensuraLowerOriginalAttackDamage";
    private static final String ORIGINAL_ARMOR = "TensuraLowerOriginalArmor";
    private static final String ORIGINAL_ARMOR_TOUGHNESS = "TensuraLowerOriginalArmorToughness";
    private static final String ORIGINAL_MOVEMENT_SPEED = "TensuraLowerOriginalMovementSpeed";
    private static final String ORIGINAL_KNOCKBACK_RESISTANCE = "TensuraLowerOriginalKnockbackResistance";
    private static final String ORIGINAL_MAX_SPIRITUAL_HEALTH = "TensuraLowerOriginalMaxSpiritualHealth";

    /**
     * Tolerance for comparing the stored and desired multipliers as doubles; a difference at or
     * below it counts as unchanged and skips the update.
     */
    private static final double MULTIPLIER_EPSILON = 0.0001D;

    private SovereignGrowthHandler()
    {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event)
    {
        // Only server players are handled, so client-side ticks return at once.
        if (!(event.getEntity() instanceof ServerPlayer sovereign))
        {
            return;
        }

        if (sovereign.tickCount % UPDATE_INTERVAL_TICKS != 0)
        {
            return;
        }

        // Players without the Sovereign skill have nothing to update.
        Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(sovereign).getSkill(ModSkills.SOVEREIGN.get());

        if (optionalSovereign.isEmpty())
        {
            return;
        }

        ManasSkillInstance sovereignInstance = optionalSovereign.get();
        // The sovereign EP and mastery are read once per update and shared by all of this player's
        // shadows.
        double sovereignEp = SovereignEpHelper.getStableEp(sovereign);
        boolean mastered = sovereignInstance.isMastered(sovereign);

        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance))
        {
            CompoundTag shadowRecord = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);

            // Skip records that are absent, not marked Deployed, or lack an entity UUID.
            if (shadowRecord == null || !shadowRecord.getBoolean("Deployed") || !shadowRecord.contains("DeployedEntityUUID"))
            {
                continue;
            }

            // A stored value that cannot be read as a UUID comes back as null, so a corrupt record
            // is skipped instead of throwing out of the tick handler.
            UUID deployedEntityUuid = getUuidSafely(shadowRecord, "DeployedEntityUUID");
            if (deployedEntityUuid == null)
            {
                continue;
            }

            // The lookup covers only the player's current level, so a shadow that is not found
            // there yields null and is skipped this round.
            Entity physicalEntity = sovereign.serverLevel().getEntity(deployedEntityUuid);

            // The ownership check stops a stored UUID that resolves to an entity not owned by this
            // player from being rescaled.
            if (!(physicalEntity instanceof LivingEntity shadow) || !SovereignShadowEntityHelper.isShadowOwnedBy(shadow, sovereign.getUUID()))
            {
                continue;
            }

            // Original EP is the divisor of the tier ratio, so a zero, negative or missing value
            // skips the shadow.
            double originalEp = Math.max(0.0D, shadowRecord.getDouble("OriginalEP"));

            if (originalEp <= 0.0D)
            {
                continue;
            }

            // For example, sovereign EP 600 against original EP 100 gives ratio 6, which is tier
            // three: 1.00 normally or 1.10 when mastered.
            double desiredMultiplier = SovereignGrowthHelper.getPowerMultiplier(sovereignEp, originalEp, mastered);
            updateShadowGrowth(shadow, originalEp, desiredMultiplier);
        }
    }

    /**
     * Setting the applied multiplier to -1 right after capture makes it differ from any desired
     * multiplier the helper returns, which is never negative, so the first visit always applies
     * growth.
     */
    private static void updateShadowGrowth(LivingEntity shadow, double originalEp, double desiredMultiplier)
    {
        CompoundTag data = shadow.getPersistentData();

        if (!data.getBoolean(INITIALIZED_TAG))
        {
            captureOriginalStats(shadow);
            data.putDouble(APPLIED_MULTIPLIER_TAG, -1.0D);
            data.putBoolean(INITIALIZED_TAG, true);
        }

        double currentlyApplied = data.getDouble(APPLIED_MULTIPLIER_TAG);
        // A shadow lacking the flag is reapplied once even when its multiplier matches, so its
        // aura and magicule get set through applySafeEnergy.
        boolean needsSafeEnergyRepair = !data.getBoolean(SAFE_ENERGY_VERSION_TAG);
        boolean multiplierChanged = Math.abs(currentlyApplied - desiredMultiplier) > MULTIPLIER_EPSILON;

        // Both values are stored after applyGrowth, so a later call with the same multiplier
        // returns here without touching the entity.
        if (!needsSafeEnergyRepair && !multiplierChanged)
        {
            return;
        }

        applyGrowth(shadow, originalEp, desiredMultiplier);
        data.putDouble(APPLIED_MULTIPLIER_TAG, desiredMultiplier);
        data.putBoolean(SAFE_ENERGY_VERSION_TAG, true);
    }

    /**
     * Base values are captured, not effective ones, because scaling sets the base and leaves
     * modifiers alone. An attribute the entity lacks gets no key, and applyScaledAttribute then
     * skips it.
     */
    private static void captureOriginalStats(LivingEntity shadow)
    {
        CompoundTag data = shadow.getPersistentData();

        captureAttribute(shadow, Attributes.MAX_HEALTH, data, ORIGINAL_MAX_HEALTH);
        captureAttribute(shadow, Attributes.ATTACK_DAMAGE, data, ORIGINAL_ATTACK_DAMAGE);
        captureAttribute(shadow, Attributes.ARMOR, data, ORIGINAL_ARMOR);
        captureAttribute(shadow, Attributes.ARMOR_TOUGHNESS, data, ORIGINAL_ARMOR_TOUGHNESS);
        captureAttribute(shadow, Attributes.MOVEMENT_SPEED, data, ORIGINAL_MOVEMENT_SPEED);
        captureAttribute(shadow, Attributes.KNOCKBACK_RESISTANCE, data, ORIGINAL_KNOCKBACK_RESISTANCE);
        captureAttribute(shadow, TensuraAttributes.MAX_SPIRITUAL_HEALTH, data, ORIGINAL_MAX_SPIRITUAL_HEALTH);
    }

    /**
     * The health and spiritual-health fractions are read before the maximums change and are
     * reapplied afterwards. For example, a shadow at 50 of 100 health whose maximum becomes 150
     * ends at 75.
     */
    private static void applyGrowth(LivingEntity shadow, double originalEp, double multiplier)
    {
        CompoundTag data = shadow.getPersistentData();

        // The floor of 1 avoids division by zero when the maximum health is zero.
        double oldMaxHealth = Math.max(1.0D, shadow.getMaxHealth());
        double healthPercentage = clamp01(shadow.getHealth() / oldMaxHealth);
        IExistence existence = TensuraStorages.getExistenceFrom(shadow);
        double oldMaximumSpiritualHealth = getAttributeValueSafely(shadow, TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // With no spiritual maximum, the fraction defaults to full.
        double spiritualPercentage = 1.0D;

        if (oldMaximumSpiritualHealth > 0.0D)
        {
            spiritualPercentage = clamp01(existence.getSpiritualHealth() / oldMaximumSpiritualHealth);
        }

        applyScaledAttribute(shadow, Attributes.MAX_HEALTH, data, ORIGINAL_MAX_HEALTH, multiplier);
        applyScaledAttribute(shadow, Attributes.ATTACK_DAMAGE, data, ORIGINAL_ATTACK_DAMAGE, multiplier);
        applyScaledAttribute(shadow, Attributes.ARMOR, data, ORIGINAL_ARMOR, multiplier);
        applyScaledAttribute(shadow, Attributes.ARMOR_TOUGHNESS, data, ORIGINAL_ARMOR_TOUGHNESS, multiplier);
        applyScaledAttribute(shadow, Attributes.MOVEMENT_SPEED, data, ORIGINAL_MOVEMENT_SPEED, multiplier);
        applyScaledAttribute(shadow, Attributes.KNOCKBACK_RESISTANCE, data, ORIGINAL_KNOCKBACK_RESISTANCE, multiplier);
        applyScaledAttribute(shadow, TensuraAttributes.MAX_SPIRITUAL_HEALTH, data, ORIGINAL_MAX_SPIRITUAL_HEALTH, multiplier);

        float newMaximumHealth = shadow.getMaxHealth();
        float newHealth = (float)(newMaximumHealth * healthPercentage);

        // A living shadow keeps at least 1 health even when its fraction scales to nearly nothing,
        // and the min below still caps health at the new maximum.
        if (shadow.isAlive())
        {
            newHealth = Math.max(1.0F, newHealth);
        }

        shadow.setHealth(Math.min(newMaximumHealth, newHealth));

        // Only the Aura/Magicule pools are updated here.
        double desiredEp = Math.max(0.0D, originalEp * multiplier);
        // For example, original EP 100 at 1.10 gives 110, which applySafeEnergy splits into 55
        // aura and 55 magicule.
        applySafeEnergy(shadow, existence, desiredEp);

        // The spiritual maximum is read again after scaling, and the earlier fraction restores
        // current spiritual health against it.
        double newMaximumSpiritualHealth = getAttributeValueSafely(shadow, TensuraAttributes.MAX_SPIRITUAL_HEALTH);

        if (newMaximumSpiritualHealth > 0.0D)
        {
            existence.setSpiritualHealth(newMaximumSpiritualHealth * spiritualPercentage);
        }

        existence.setSkippingEPDrop(true);
        existence.markDirty();
    }

    /**
     * Splits the desired EP evenly between aura and magicule. It raises each maximum if needed,
     * then stores amounts capped at the maximums that EnergyHelper reports afterwards.
     */
    private static void applySafeEnergy(LivingEntity shadow, IExistence existence, double desiredEp)
    {
        double desiredAura = desiredEp / 2.0D;
        double desiredMagicule = desiredEp / 2.0D;

        // Expand the max capacity first so the stored energy is not clamped below the desired value.
        ensureMinimumAttributeCapacity(shadow, TensuraAttributes.MAX_AURA, desiredAura);
        ensureMinimumAttributeCapacity(shadow, TensuraAttributes.MAX_MAGICULE, desiredMagicule);

        double effectiveMaxAura = Math.max(0.0D, EnergyHelper.getMaxAura(shadow));
        double effectiveMaxMagicule = Math.max(0.0D, EnergyHelper.getMaxMagicule(shadow));

        // Limit the value by both the desired output and the available capacity.
        double safeAura = Math.min(desiredAura, effectiveMaxAura);
        double safeMagicule = Math.min(desiredMagicule, effectiveMaxMagicule);

        existence.setAura(safeAura);
        existence.setMagicule(safeMagicule);
    }

    /**
     * Only raises the base value, never lowers it. For example, base 40 with effective 50 and 80
     * required grows the base by 30 to 70. If the effective value still falls short after that,
     * the remaining shortfall is added to the base once more.
     */
    private static void ensureMinimumAttributeCapacity(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double minimumRequired)
    {
        // A zero or negative requirement needs no capacity.
        if (minimumRequired <= 0.0D)
        {
            return;
        }

        AttributeInstance instance = entity.getAttribute(attribute);

        if (instance == null)
        {
            return;
        }

        double currentEffective = Math.max(0.0D, instance.getValue());

        if (currentEffective >= minimumRequired)
        {
            return;
        }

        double missing = minimumRequired - currentEffective;
        double currentBase = instance.getBaseValue();
        double newBase = Math.max(0.0D, currentBase + missing);
        instance.setBaseValue(newBase);

        double correctedEffective = Math.max(0.0D, instance.getValue());

        if (correctedEffective < minimumRequired)
        {
            double remaining = minimumRequired - correctedEffective;
            instance.setBaseValue(Math.max(0.0D, instance.getBaseValue() + remaining));
        }
    }

    private static void captureAttribute(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, CompoundTag data, String storageKey)
    {
        AttributeInstance instance = entity.getAttribute(attribute);

        if (instance == null)
        {
            return;
        }

        data.putDouble(storageKey, instance.getBaseValue());
    }

    /**
     * Sets the base to the stored original times the multiplier, floored at 0; original armor 10
     * at 0.85 becomes 8.5. A missing key or attribute leaves the entity unchanged.
     */
    private static void applyScaledAttribute(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, CompoundTag data, String storageKey, double multiplier)
    {
        if (!data.contains(storageKey))
        {
            return;
        }

        AttributeInstance instance = entity.getAttribute(attribute);

        if (instance == null)
        {
            return;
        }

        double originalValue = data.getDouble(storageKey);
        double scaledValue = Math.max(0.0D, originalValue * multiplier);
        instance.setBaseValue(scaledValue);
    }

    /**
     * Returns the effective value including modifiers, or 0 when the entity lacks the attribute,
     * which callers treat as having no spiritual maximum.
     */
    private static double getAttributeValueSafely(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute)
    {
        AttributeInstance instance = entity.getAttribute(attribute);

        if (instance == null)
        {
            return 0.0D;
        }

        return instance.getValue();
    }

    /**
     * Returns null when the key is missing or when reading it as a UUID throws.
     */
    private static UUID getUuidSafely(CompoundTag tag, String key)
    {
        if (!tag.contains(key))
        {
            return null;
        }

        try
        {
            return tag.getUUID(key);
        }
        catch (RuntimeException ignored)
        {
            return null;
        }
    }

    /**
     * Keeps fractions in [0, 1], so health above its maximum counts as full.
     */
    private static double clamp01(double value)
    {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
