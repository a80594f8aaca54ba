/*
 * Strengthens attacks made by sovereign shadows, where the shadow is either the attacking entity
 * or the owner of a projectile. Before damage lands, the hit is multiplied by 1.5 if the shadow's
 * owner is an online player with the SOVEREIGN skill and SovereignsDomainHandler reports the
 * domain active. After damage lands, the hit also deals spiritual damage in proportion to the
 * share of max health it took, scaled by 0.25, or 0.35 once the owner has mastered the skill. Soul
 * particles appear only if spiritual health actually dropped. Both handlers ignore hits on the
 * owner and on shadows of the same owner, and owner lookup falls back from the helper's UUID to
 * the existence summoner.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowEntityHelper;
import com.lanbetro.tensuralower.skill.sovereign.SovereignsDomainHandler;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowCombatEvents {
    /**
     * Share of max spiritual health dealt per full max health of physical damage. Used when the
     * owner is offline, lacks the skill, or has not mastered it.
     */
    private static final double NORMAL_SPIRITUAL_DAMAGE_RATIO = 0.25D;

    /**
     * Share used once the owner has mastered SOVEREIGN.
     */
    private static final double MASTERED_SPIRITUAL_DAMAGE_RATIO = 0.35D;

    private SovereignShadowCombatEvents() {
    }

    @SubscribeEvent
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }

        float currentDamage = event.getNewDamage();
        // A hit of zero or less has nothing to amplify.
        if (currentDamage <= 0.0F) {
            return;
        }

        LivingEntity shadow = resolveShadowAttacker(event.getSource());
        // A shadow damaging itself gets no boost.
        if (shadow == null || shadow == target) {
            return;
        }

        if (isFriendlyTarget(shadow, target)) {
            return;
        }

        // The owner must be online on this server; findSovereign returns null otherwise.
        ServerPlayer sovereign = findSovereign(shadow);
        if (sovereign == null) {
            return;
        }

        Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(sovereign)
                .getSkill((ManasSkill) ModSkills.SOVEREIGN.get());
        if (optionalSovereign.isEmpty()) {
            return;
        }

        ManasSkillInstance sovereignInstance = optionalSovereign.get();
        if (!SovereignsDomainHandler.isDomainActive(sovereignInstance, sovereign)) {
            return;
        }

        // Example: 8 becomes 12. The product is computed in double and clamped, so the float cast
        // cannot become infinite.
        double boostedDamage = currentDamage * 1.50D;
        event.setNewDamage((float) Math.min(boostedDamage, Float.MAX_VALUE));
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }

        // Holds the damage as finally applied, which already includes any boost set in the Pre
        // handler.
        float normalDamage = event.getNewDamage();
        if (normalDamage <= 0.0F) {
            return;
        }

        // A target killed by this hit takes no spiritual damage.
        if (!target.isAlive()) {
            return;
        }

        LivingEntity shadow = resolveShadowAttacker(event.getSource());
        if (shadow == null || shadow == target) {
            return;
        }

        if (isFriendlyTarget(shadow, target)) {
            return;
        }

        double maximumHealth = target.getMaxHealth();
        if (maximumHealth <= 0.0D) {
            return;
        }

        double physicalDamageFraction = normalDamage / maximumHealth;
        if (physicalDamageFraction <= 0.0D) {
            return;
        }

        // Clamped to 1 so an overkill hit counts as at most one full max health.
        physicalDamageFraction = Math.min(physicalDamageFraction, 1.0D);

        double maximumSpiritualHealth = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maximumSpiritualHealth <= 0.0D) {
            return;
        }

        // Example: max health 20 and a hit of 5 give a fraction of 0.25. With max spiritual health
        // 100, this deals 6.25 at ratio 0.25, or 8.75 at 0.35.
        double spiritualRatio = getSpiritualDamageRatio(shadow);
        double calculatedSpiritualDamage = maximumSpiritualHealth * physicalDamageFraction * spiritualRatio;
        if (calculatedSpiritualDamage <= 0.0D) {
            return;
        }

        float spiritualDamage = (float) Math.min(calculatedSpiritualDamage, Float.MAX_VALUE);

        IExistence targetExistence = TensuraStorages.getExistenceFrom(target);
        // Spiritual health is read before and after the hurt call, so particles show only on
        // success with a drop larger than 0.0001.
        double spiritualHealthBefore = targetExistence.getSpiritualHealth();

        boolean applied = TensuraDamageHelper.directSpiritualHurt(target, shadow, spiritualDamage);

        double spiritualHealthAfter = targetExistence.getSpiritualHealth();

        if (applied
                && spiritualHealthAfter < spiritualHealthBefore - 0.0001D
                && target.level() instanceof ServerLevel level) {
            spawnSpiritualHitParticles(level, target);
        }
    }

    /**
     * Unlike the boost, this needs no active domain; only mastery changes the ratio.
     */
    private static double getSpiritualDamageRatio(LivingEntity shadow) {
        ServerPlayer sovereign = findSovereign(shadow);
        if (sovereign == null) {
            return NORMAL_SPIRITUAL_DAMAGE_RATIO;
        }

        Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(sovereign)
                .getSkill((ManasSkill) ModSkills.SOVEREIGN.get());
        if (optionalSovereign.isEmpty()) {
            return NORMAL_SPIRITUAL_DAMAGE_RATIO;
        }

        boolean mastered = optionalSovereign.get().isMastered(sovereign);
        return mastered ? MASTERED_SPIRITUAL_DAMAGE_RATIO : NORMAL_SPIRITUAL_DAMAGE_RATIO;
    }

    /**
     * Checks the responsible entity first, then the direct entity, each as a shadow or as a
     * shadow-owned projectile.
     */
    private static LivingEntity resolveShadowAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }

        LivingEntity shadow = resolveShadowFromEntity(source.getEntity());
        if (shadow != null) {
            return shadow;
        }

        return resolveShadowFromEntity(source.getDirectEntity());
    }

    private static LivingEntity resolveShadowFromEntity(Entity entity) {
        if (entity == null) {
            return null;
        }

        if (entity instanceof LivingEntity living && SovereignShadowEntityHelper.isShadow(living)) {
            return living;
        }

        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner instanceof LivingEntity livingOwner
                    && SovereignShadowEntityHelper.isShadow(livingOwner)) {
                return livingOwner;
            }
        }

        return null;
    }

    /**
     * Resolves the owner UUID to an online player. Returns null if the player is offline or the
     * shadow is not in a server level.
     */
    private static ServerPlayer findSovereign(LivingEntity shadow) {
        UUID ownerUuid = getShadowOwnerUuid(shadow);
        if (ownerUuid == null) {
            return null;
        }

        if (shadow.level() instanceof ServerLevel level) {
            return level.getServer().getPlayerList().getPlayer(ownerUuid);
        }

        return null;
    }

    /**
     * Friendly means the target is the owner, or another shadow with the same owner. A shadow with
     * no owner therefore treats every other target as hostile.
     */
    private static boolean isFriendlyTarget(LivingEntity attackingShadow, LivingEntity target) {
        UUID ownerUuid = getShadowOwnerUuid(attackingShadow);

        if (ownerUuid != null && ownerUuid.equals(target.getUUID())) {
            return true;
        }

        if (!SovereignShadowEntityHelper.isShadow(target)) {
            return false;
        }

        UUID targetOwnerUuid = getShadowOwnerUuid(target);
        return ownerUuid != null
                && targetOwnerUuid != null
                && ownerUuid.equals(targetOwnerUuid);
    }

    private static UUID getShadowOwnerUuid(LivingEntity shadow) {
        UUID ownerUuid = SovereignShadowEntityHelper.getOwnerUuid(shadow);
        if (ownerUuid != null) {
            return ownerUuid;
        }

        // Fallback when the helper knows no owner: the summoner stored in the Tensura existence
        // data.
        return TensuraStorages.getExistenceFrom(shadow).getSummoner();
    }

    /**
     * Sends six soul particles at 55% of the target's height and three soul-fire flames at 45%,
     * each with its own spread and speed.
     */
    private static void spawnSpiritualHitParticles(ServerLevel level, LivingEntity target) {
        level.sendParticles(
                ParticleTypes.SOUL,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(),
                6,
                0.28D,
                0.38D,
                0.28D,
                0.02D
        );

        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.45D,
                target.getZ(),
                3,
                0.18D,
                0.25D,
                0.18D,
                0.01D
        );
    }
}
