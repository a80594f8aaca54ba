/*
 * Stores a snapshot of an eaten target's maximum and current health, magicule and aura in the
 * stomach tag, then turns a configured share of it into flat attribute bonuses on the player.
 * capture writes six doubles, and apply reads them back on every call and rewrites one ADD_VALUE
 * modifier per attribute under a shared id. apply refills current pools only when the share rises
 * above the FilledShare value kept in the same tag. clear strips the modifiers and clamps current
 * values to the lowered maxima, and apply calls it when the stomach is marked Releasing.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import com.lanbetro.tensuralower.config.PinkGluttonConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Applies a configured share of a captured stat snapshot of the eaten target. */
public final class PinkAbsorptionStats {
    /**
     * One id names the modifier on all three attributes, so modifier and clear can find, replace
     * or remove it by id without holding references.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensura_lower", "pink_absorption");

    private PinkAbsorptionStats() {}

    /**
     * The target is read once, at capture time; the stomach keeps plain doubles, so later changes
     * to the target do not reach it.
     */
    public static void capture(CompoundTag stomach, LivingEntity target) {
        stomach.putDouble("MaxHP", target.getMaxHealth());
        stomach.putDouble("MaxMP", EnergyHelper.getMaxMagicule(target));
        stomach.putDouble("MaxAP", EnergyHelper.getMaxAura(target));
        stomach.putDouble("CurrentHP", target.getHealth());
        IExistence energy = TensuraStorages.getExistenceFrom(target);
        stomach.putDouble("CurrentMP", energy.getMagicule());
        stomach.putDouble("CurrentAP", energy.getAura());
    }

    /**
     * NaN, infinities and negatives become 0, so a bad tag value cannot give a negative or
     * non-finite bonus; a missing key already reads as 0.
     */
    private static double safe(double value) {
        return Double.isFinite(value) ? Math.max(0, value) : 0D;
    }

    public static void apply(ServerPlayer player, CompoundTag stomach, boolean mastered) {
        if (stomach.getBoolean("Releasing")) {
            clear(player);
            return;
        }
        double share = mastered ? PinkGluttonConfig.CONSUME_MASTER_STAT_SHARE.get() : PinkGluttonConfig.CONSUME_STAT_SHARE.get();
        modifier(player, Attributes.MAX_HEALTH, safe(stomach.getDouble("MaxHP")) * share);
        modifier(player, TensuraAttributes.MAX_MAGICULE, safe(stomach.getDouble("MaxMP")) * share);
        modifier(player, TensuraAttributes.MAX_AURA, safe(stomach.getDouble("MaxAP")) * share);
        // FilledShare reads 0 on a fresh stomach, so the first call with a positive share refills
        // pools; with share 0.5 stored, later calls at 0.5 return here, and only a rise such as
        // 0.75 after mastery refills again.
        double oldShare = stomach.getDouble("FilledShare");
        if (share <= oldShare) return;
        stomach.putDouble("FilledShare", share);
        // extraShare gets the new and previous share, and its result scales the snapshot's current
        // values added below.
        double extra = PinkGluttonRules.extraShare(share, oldShare);
        // The cap uses the max health that the modifier above has just raised, so the modifiers
        // must be set before this refill or the gain would be cut to the old maximum.
        player.setHealth((float) Math.min(player.getMaxHealth(), player.getHealth() + safe(stomach.getDouble("CurrentHP")) * extra));
        IExistence energy = TensuraStorages.getExistenceFrom(player);
        energy.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), energy.getMagicule() + safe(stomach.getDouble("CurrentMP")) * extra));
        energy.setAura(Math.min(EnergyHelper.getMaxAura(player), energy.getAura() + safe(stomach.getDouble("CurrentAP")) * extra));
        energy.markDirty();
    }

    /**
     * Returns early when the attribute already carries this exact amount, which avoids removing
     * and re-adding it on repeated calls; an amount of 0 or less only removes it.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, double amount) {
        var value = player.getAttribute(attribute);
        if (value == null) return;
        var old = value.getModifier(ID);
        if (old != null && Double.compare(old.amount(), amount) == 0) return;
        value.removeModifier(ID);
        if (amount > 0) value.addTransientModifier(new AttributeModifier(ID, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    public static void clear(ServerPlayer player) {
        boolean changed = false;
        for (var attribute : List.of(Attributes.MAX_HEALTH, TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA)) {
            var value = player.getAttribute(attribute);
            if (value != null && value.getModifier(ID) != null) {
                value.removeModifier(ID);
                changed = true;
            }
        }
        // Clamping happens only when a modifier was actually removed, and it only lowers health,
        // magicule and aura to the new maxima, never raises them.
        if (!changed) return;
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
        IExistence energy = TensuraStorages.getExistenceFrom(player);
        energy.setMagicule(Math.min(energy.getMagicule(), EnergyHelper.getMaxMagicule(player)));
        energy.setAura(Math.min(energy.getAura(), EnergyHelper.getMaxAura(player)));
        energy.markDirty();
    }
}
