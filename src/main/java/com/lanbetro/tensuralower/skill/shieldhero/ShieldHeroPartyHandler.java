/*
 * On a server-side death, credits a player with the Shield Hero skill who killed the entity
 * directly or through a projectile. It also credits the online owner of the Slave Crest creature
 * that made the kill. resolveRewardContext picks that player. Tensura's EP-drop exclusions and the
 * player's own subordinates stop the reward. A crest kill first pays the native player-kill EP,
 * and every credited kill then tries a bonus of 3 percent of the victim's stable EP. The bonus is
 * split evenly into the hero's max and current aura and magicule. A flag in the victim's
 * persistent data stops a second payout, and it is set only once something has actually been paid.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.handler.DeathHandler;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "tensura_lower")
public final class ShieldHeroPartyHandler {
    /**
     * Shield Hero's party bonus: 3 percent of the defeated entity's stable EP.
     */
    public static final double BONUS_EP_RATIO = 0.03D;

    /**
     * Key of the boolean in the dead entity's persistent NBT that records a completed payout.
     */
    private static final String REWARDED_DEATH_TAG = "TensuraLowerShieldHeroPartyRewarded";

    private ShieldHeroPartyHandler() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity deadEntity = event.getEntity();
        // Only the server side credits rewards.
        if (deadEntity.level().isClientSide()) {
            return;
        }

        CompoundTag deadEntityData = deadEntity.getPersistentData();
        // Guard against paying twice for the same entity instance.
        if (deadEntityData.getBoolean(REWARDED_DEATH_TAG)) {
            return;
        }

        // Null for a self-kill, a death with no living attacker, a player without the skill, or a
        // crest creature whose owner is offline or lacks the skill.
        RewardContext context = resolveRewardContext(deadEntity, event.getSource());
        if (context == null) {
            return;
        }

        ServerPlayer shieldHero = context.hero();
        IExistence deadExistence = TensuraStorages.getExistenceFrom(deadEntity);
        // Respect Tensura's own EP-drop exclusions.
        if (deadExistence.isSkippingEPDrop() || deadEntity.getType().is(TensuraEntityTags.EP_DROP_EXCLUDED)) {
            return;
        }
        // Killing one of the hero's own subordinates pays nothing.
        if (SubordinateHelper.isSubordinate(shieldHero, deadEntity)) {
            return;
        }

        boolean paidReward = false;
        if (context.subordinateKill()) {
            // A Slave Crest kill pays the owner Tensura's native player-kill reward.
            paidReward = grantNativePlayerKillEp(shieldHero, deadEntity);
        }

        // Finite guards keep NaN/Infinity out of persistent capacities.
        double deadEp = getStableEp(deadEntity);
        // Example: a stable EP of 10000 gives a bonus of 300.
        double bonusEp = deadEp * BONUS_EP_RATIO;
        if (!Double.isFinite(bonusEp) || bonusEp <= 0.0D) {
            // Covers the case where native EP was paid but the victim has no EP for a bonus.
            if (paidReward) {
                // Native EP is a complete reward even while this optional bonus
                // is unavailable because the defeated entity has no stable EP.
                deadEntityData.putBoolean(REWARDED_DEATH_TAG, true);
            }
            return;
        }

        IExistence heroExistence = TensuraStorages.getExistenceFrom(shieldHero);
        if (grantSafeBonusEp(shieldHero, heroExistence, bonusEp)) {
            // Mark the hero's existence data dirty after the direct changes.
            heroExistence.markDirty();
            paidReward = true;
        }

        if (paidReward) {
            // Do not burn the de-duplication marker for invalid values: a later
            // delivery of the same death may be able to pay the reward safely.
            deadEntityData.putBoolean(REWARDED_DEATH_TAG, true);
        }
    }

    /**
     * Pays Tensura's native player-kill EP gain, scaled by the EP gain game rule.
     */
    private static boolean grantNativePlayerKillEp(ServerPlayer hero, LivingEntity deadEntity) {
        double gain = EnergyHelper.getEPGain(deadEntity, hero, true);
        // The game rule is an integer, so a value of 0 zeroes the gain and nothing is paid.
        double multiplier = deadEntity.level().getGameRules()
                .getInt(TensuraGameRules.EP_GAIN_MULTIPLIER);
        gain *= multiplier;
        // Rejects NaN, infinity, zero and negative gains, and reports false so the caller does not
        // set the marker on this path.
        if (!Double.isFinite(gain) || gain <= 0.0D) {
            return false;
        }

        DeathHandler.gainEPEntity(hero, deadEntity, gain);
        return true;
    }

    private static boolean grantSafeBonusEp(ServerPlayer hero, IExistence heroExistence, double bonusEp) {
        AttributeInstance maxAura = hero.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance maxMagicule = hero.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // If either attribute is missing, nothing changes and false is returned.
        if (maxAura == null || maxMagicule == null) {
            return false;
        }

        // Split the bonus evenly between aura and magicule.
        double capacityGainPerSide = bonusEp / 2.0D;
        // Guards against a tiny bonus that halves to zero.
        if (!Double.isFinite(capacityGainPerSide) || capacityGainPerSide <= 0.0D) {
            return false;
        }

        // The current pools are read before the caps are raised, so the refill is based on the old
        // amounts.
        double currentAura = sanitize(heroExistence.getAura());
        double currentMagicule = sanitize(heroExistence.getMagicule());
        // Raise the base max capacity directly.
        addToBaseCapacity(maxAura, capacityGainPerSide);
        addToBaseCapacity(maxMagicule, capacityGainPerSide);

        // getValue includes modifiers, and the new current amount is clamped to it. Example: aura
        // 500 with max 1000 and a gain of 150 gives max 1150 and aura 650.
        double afterAura = sanitize(maxAura.getValue());
        double afterMagicule = sanitize(maxMagicule.getValue());
        heroExistence.setAura(Math.min(afterAura, currentAura + capacityGainPerSide));
        heroExistence.setMagicule(Math.min(afterMagicule, currentMagicule + capacityGainPerSide));
        return true;
    }

    private static void addToBaseCapacity(AttributeInstance capacity, double increase) {
        // A negative or non-finite base is treated as 0 before adding. If the sum overflows to
        // infinity, the base is left unchanged.
        double currentBase = sanitize(capacity.getBaseValue());
        double nextBase = currentBase + increase;
        if (Double.isFinite(nextBase)) {
            capacity.setBaseValue(nextBase);
        }
    }

    @Nullable
    private static RewardContext resolveRewardContext(LivingEntity deadEntity, DamageSource source) {
        LivingEntity responsibleAttacker = resolveResponsibleLivingAttacker(source);
        // A self-inflicted death earns no reward.
        if (responsibleAttacker == null || responsibleAttacker == deadEntity) {
            return null;
        }

        if (responsibleAttacker instanceof ServerPlayer attackerPlayer) {
            // A player without the skill gets null here, with no fallback to the Slave Crest owner
            // path.
            return hasShieldHero(attackerPlayer) ? new RewardContext(attackerPlayer, false) : null;
        }

        // A Slave Crest creature's kill is credited to its owner if that owner is online.
        UUID ownerUuid = SlaveCrestHandler.getOwnerUuid(responsibleAttacker);
        // The owner must be online in the server's player list, or the kill is not credited.
        if (ownerUuid != null && deadEntity.level() instanceof ServerLevel level) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
            if (owner != null && hasShieldHero(owner)) {
                return new RewardContext(owner, true);
            }
        }

        return null;
    }

    @Nullable
    private static LivingEntity resolveResponsibleLivingAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }

        // The order is the causing entity first, then a living direct entity, then the owner of a
        // projectile. This credits the shooter when the source names only the arrow.
        Entity causingEntity = source.getEntity();
        if (causingEntity instanceof LivingEntity living) {
            return living;
        }

        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof LivingEntity directLiving) {
            return directLiving;
        }
        if (directEntity instanceof Projectile projectile
                && projectile.getOwner() instanceof LivingEntity projectileOwner) {
            return projectileOwner;
        }
        return null;
    }

    private static boolean hasShieldHero(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SHIELD_HERO.get()).isPresent();
    }

    private static double getStableEp(LivingEntity entity) {
        // Use the larger of current EP and the sum of maximum aura and magicule.
        double currentEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        // Example: current EP 200 with max aura 300 and max magicule 400 gives 700, so a drained
        // victim still counts at full capacity.
        double maxEp = sanitize(EnergyHelper.getMaxAura(entity))
                + sanitize(EnergyHelper.getMaxMagicule(entity));
        return Math.max(currentEp, maxEp);
    }

    private static double sanitize(double value) {
        // Maps NaN, infinities, negatives and zero to 0.
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    /**
     * subordinateKill is true only when the kill came through a Slave Crest owner.
     */
    private record RewardContext(ServerPlayer hero, boolean subordinateKill) {
    }
}
