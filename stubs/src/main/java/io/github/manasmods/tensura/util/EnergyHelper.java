// Stand-in for Tensura's EnergyHelper: maxima of magicules and aura, gains, and paying a skill's cost.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class EnergyHelper {
    private EnergyHelper() {}

    public static double getMaxMagicule(LivingEntity entity) {
        return entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
    }

    public static double getMaxAura(LivingEntity entity) {
        return entity.getAttributeValue(TensuraAttributes.MAX_AURA);
    }

    /** The most EP the entity can hold: its maximum aura and magicules together. */
    public static double getMaxEP(LivingEntity entity) {
        return getMaxAura(entity) + getMaxMagicule(entity);
    }

    /** The maximum magicules without the modifiers on top, as the entity was born with them. */
    public static double getBaseMaxMagicule(LivingEntity entity) {
        return entity.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE);
    }

    public static double getBaseMaxAura(LivingEntity entity) {
        return entity.getAttributeBaseValue(TensuraAttributes.MAX_AURA);
    }

    public static double getBaseMaxEP(LivingEntity entity) {
        return getBaseMaxAura(entity) + getBaseMaxMagicule(entity);
    }

    /** Sets the maximum magicules the player was born with, before modifiers. */
    public static void setMaxMagicule(ServerPlayer player, double maximum) {
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(maximum);
    }

    public static void setMaxAura(ServerPlayer player, double maximum) {
        player.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(maximum);
    }

    /** Spends up to the required magicules while keeping the minimum; answers how many were spent. */
    public static double isOutOfMagiculeConsuming(LivingEntity entity, double required, double minimum) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double spent = Math.max(0.0D, Math.min(required, existence.getMagicule() - minimum));
        existence.setMagicule(existence.getMagicule() - spent);
        existence.markDirty();
        return spent;
    }

    /** Share of a slain entity's EP its killer gains. */
    private static final double EP_GAIN_SHARE = 0.1D;

    /** The EP a killer gains from a kill: a tenth of the dead's EP, none from a kill that is not a player's. */
    public static double getEPGain(LivingEntity dead, LivingEntity killer, boolean playerKill) {
        return playerKill ? TensuraStorages.getExistenceFrom(dead).getEP() * EP_GAIN_SHARE : 0.0D;
    }

    /** Adds magicules up to the maximum; OVERFLOW may go past it. */
    public static void gainMagicule(LivingEntity entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double gained = existence.getMagicule() + amount;
        existence.setMagicule(type == GainType.OVERFLOW ? gained : Math.min(getMaxMagicule(entity), gained));
        existence.markDirty();
    }

    /** Adds aura up to the maximum; OVERFLOW may go past it. */
    public static void gainAura(LivingEntity entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double gained = existence.getAura() + amount;
        existence.setAura(type == GainType.OVERFLOW ? gained : Math.min(getMaxAura(entity), gained));
        existence.markDirty();
    }

    /**
     * Pays the skill mode's magicule cost; true when the entity cannot, and nothing is paid.
     * Creative players pay nothing.
     */
    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (!(instance.getSkill() instanceof TensuraSkill skill) || entity instanceof Player player && player.isCreative()) {
            return false;
        }
        double cost = skill.getMagiculeCost(entity, instance, mode);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < cost) {
            return true;
        }
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        return false;
    }

    /** What a drain takes: current or maximum magicules, aura or EP. */
    public enum DrainType {
        MAGICULE,
        MAX_MAGICULE,
        AURA,
        MAX_AURA,
        EP,
        MAX_EP
    }

    public enum GainType {
        NORMAL,
        OVERFLOW
    }
}
