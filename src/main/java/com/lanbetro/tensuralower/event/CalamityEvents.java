/*
 * Routes server-side player events to the Calamity handlers for players who hold the Calamity
 * skill: ticks, mob targeting, damage taken and dealt, added effects, death and respawn. Each
 * handler looks up the skill instance and stops when it is absent. The tick handler is the
 * exception, since it also removes the body transformation for players without the skill. The
 * sealed state from CalamityCriticalMassHandler turns off most skill reactions. Pressure is
 * sampled before and after the skill's own handlers so that omen amplification sees the change
 * caused by one event.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.calamity.CalamityCriticalMassHandler;
import com.lanbetro.tensuralower.skill.calamity.CalamityOmenHandler;
import com.lanbetro.tensuralower.skill.calamity.CalamitySkill;
import com.lanbetro.tensuralower.skill.calamity.DisasterManifestedHandler;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CalamityEvents {
    private CalamityEvents() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Optional<ManasSkillInstance> instance = getCalamityInstance(player);
        if (instance.isEmpty()) {
            // This runs every tick for players without the skill, so losing the skill clears any
            // leftover transformation.
            DisasterManifestedHandler.removeBodyTransformation(player);
            return;
        }

        DisasterManifestedHandler.syncBodyTransformation(instance.get(), player);
        // A manifested state is not allowed to continue while the skill is sealed, so it is
        // force-ended on the first tick it is found that way.
        if (DisasterManifestedHandler.isActive(instance.get()) && CalamityCriticalMassHandler.isSealed(instance.get())) {
            DisasterManifestedHandler.forceEnd(instance.get(), player, true);
        }

        // The omen tick runs before preTick, so it still runs on ticks where preTick stops
        // everything after it.
        CalamityOmenHandler.tick(instance.get(), player);
        // When preTick returns true, both the skill's own onTick and postTick are skipped for this
        // tick.
        if (CalamityCriticalMassHandler.preTick(instance.get(), player)) {
            return;
        }

        instance.get().onTick(player);
        CalamityCriticalMassHandler.postTick(instance.get(), player);
    }

    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Only mobs that are about to target a server player are considered.
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity attacker = event.getEntity();
        if (attacker == player) {
            return;
        }
        Optional<ManasSkillInstance> instance = getCalamityInstance(player);
        if (instance.isEmpty() || !CalamityOmenHandler.isTrueFearActive(instance.get(), player, attacker)) {
            return;
        }

        // Clearing the new target stops a feared mob from locking onto the player.
        // breakFearedMobTarget then handles the mob's existing targeting.
        event.setNewAboutToBeSetTarget(null);
        CalamityOmenHandler.breakFearedMobTarget(player, attacker);
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        // Negative amounts are clamped to 0 so that every handler below starts from a non-negative
        // value.
        float eventDamage = Math.max(0.0F, event.getAmount());
        LivingEntity attackingLiving = resolveLivingAttacker(event.getSource());
        if (event.getEntity() instanceof ServerPlayer damagedPlayer) {
            Optional<ManasSkillInstance> instance = getCalamityInstance(damagedPlayer);
            if (instance.isPresent()) {
                // During sacrifice invulnerability all damage is zeroed unless the source bypasses
                // invulnerability. The early return also skips the attacker-side handling further
                // down.
                if (CalamityCriticalMassHandler.isSacrificeInvulnerable(instance.get())
                    && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                    event.setAmount(0.0F);
                    return;
                }

                // A mob under true fear that hits the player deals no damage and loses its target.
                // The handler then returns.
                if (attackingLiving != null && CalamityOmenHandler.isTrueFearActive(instance.get(), damagedPlayer, attackingLiving)) {
                    CalamityOmenHandler.breakFearedMobTarget(damagedPlayer, attackingLiving);
                    event.setAmount(0.0F);
                    return;
                }

                // When the skill is sealed, every defensive reaction is skipped, but control still
                // falls through to the attacker-side section below.
                if (!CalamityCriticalMassHandler.isSealed(instance.get())) {
                    if (attackingLiving != null) {
                        CalamityOmenHandler.onTargetDamagesUser(instance.get(), damagedPlayer, attackingLiving, eventDamage);
                    }

                    // Pressure is read before both damage handlers, so the difference passed to
                    // amplifyPressureGain covers the change those handlers make for this hit.
                    double pressureBefore = CalamitySkill.getPressure(instance.get());
                    CalamitySkill.handleBeingDamaged(instance.get(), damagedPlayer, event.getSource(), eventDamage);

                    // The Changeable wrapper lets handleTakenDamage change the amount. If it ends
                    // up holding null, the event amount is left unchanged.
                    Changeable<Float> incomingDamage = Changeable.of(eventDamage);
                    CalamitySkill.handleTakenDamage(instance.get(), damagedPlayer, event.getSource(), incomingDamage);
                    Float modifiedDamage = incomingDamage.get();
                    if (modifiedDamage != null) {
                        // eventDamage is updated here so that, when both players hold Calamity,
                        // the attacker-side section starts from the reduced amount. For example,
                        // 10 damage cut to 6 reaches the attacker side as 6.
                        eventDamage = Math.max(0.0F, modifiedDamage);
                        event.setAmount(eventDamage);
                    }

                    if (attackingLiving != null) {
                        double pressureAfter = CalamitySkill.getPressure(instance.get());
                        CalamityOmenHandler.amplifyPressureGain(
                            instance.get(),
                            damagedPlayer,
                            attackingLiving,
                            pressureBefore,
                            pressureAfter
                        );
                    }
                }
            }
        }

        // The attacking player is the source's causing entity or, failing that, the owner of the
        // projectile that hit.
        ServerPlayer attackingPlayer = null;
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            attackingPlayer = player;
        }
        if (attackingPlayer == null && event.getSource().getDirectEntity() instanceof Projectile projectile
            && projectile.getOwner() instanceof ServerPlayer ownerPlayer) {
            attackingPlayer = ownerPlayer;
        }
        if (attackingPlayer == null) {
            return;
        }
        // Damage a player deals to themselves gets no outgoing Calamity handling.
        if (attackingPlayer == event.getEntity()) {
            return;
        }

        Optional<ManasSkillInstance> instance = getCalamityInstance(attackingPlayer);
        if (instance.isEmpty()) {
            return;
        }
        if (CalamityCriticalMassHandler.isSealed(instance.get())) {
            return;
        }

        LivingEntity target = event.getEntity();
        CalamityOmenHandler.onUserDamagesTarget(instance.get(), attackingPlayer, target);

        Changeable<Float> outgoingDamage = Changeable.of(eventDamage);
        CalamitySkill.handleDamageEntity(instance.get(), attackingPlayer, target, event.getSource(), outgoingDamage);
        Float modifiedDamage = outgoingDamage.get();
        // A null result leaves the event amount as it already stands, including any change made by
        // the defensive section above.
        if (modifiedDamage == null) {
            return;
        }

        float finalDamage = Math.max(0.0F, modifiedDamage);
        // The omen bonus is applied last, on the clamped amount produced by handleDamageEntity.
        finalDamage = CalamityOmenHandler.applyOmenDamageBonus(instance.get(), attackingPlayer, target, finalDamage);
        event.setAmount(finalDamage);
    }

    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        Optional<ManasSkillInstance> instance = getCalamityInstance(player);
        if (instance.isEmpty() || CalamityCriticalMassHandler.isSealed(instance.get())) {
            return;
        }

        MobEffectInstance effect = event.getEffectInstance();
        if (effect == null) {
            return;
        }

        Entity effectSource = event.getEffectSource();
        // A source that is not a living entity still reaches the skill handler, but it gets no
        // omen tracking and no pressure amplification.
        LivingEntity livingSource = effectSource instanceof LivingEntity living ? living : null;

        // The pressure difference across handleEffectAdded is passed on so that the omen handler
        // can amplify pressure gained from the effect.
        double pressureBefore = CalamitySkill.getPressure(instance.get());
        CalamitySkill.handleEffectAdded(instance.get(), player, effectSource, Changeable.of(effect));
        if (livingSource != null) {
            CalamityOmenHandler.onTargetAppliesEffect(instance.get(), player, livingSource);
            double pressureAfter = CalamitySkill.getPressure(instance.get());
            CalamityOmenHandler.amplifyPressureGain(
                instance.get(),
                player,
                livingSource,
                pressureBefore,
                pressureAfter
            );
        }
    }

    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Deaths from sources that bypass invulnerability, such as the void, cannot be prevented
        // by a sacrifice.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }

        Optional<ManasSkillInstance> instance = getCalamityInstance(player);
        if (instance.isEmpty()) {
            return;
        }

        // If the sacrifice succeeds, the death is cancelled and the player stays alive.
        if (CalamityCriticalMassHandler.tryCalamitySacrifice(instance.get(), player)) {
            event.setCanceled(true);
        }
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawning after leaving the End keeps all Calamity state. Only a respawn after death
        // clears omens and resets critical mass.
        if (event.isEndConquered()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        getCalamityInstance(player).ifPresent(instance -> {
            CalamityOmenHandler.clearAll(instance, player);
            CalamityCriticalMassHandler.resetForNewLife(instance, player);
        });
    }

    /**
     * Returns the causing entity if it is living, otherwise the living owner of a projectile
     * direct entity, otherwise null. For example, damage from an arrow whose source names no
     * entity resolves to the player or mob that shot it.
     */
    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        Entity causingEntity = source.getEntity();
        if (causingEntity instanceof LivingEntity livingEntity) {
            return livingEntity;
        }

        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    private static Optional<ManasSkillInstance> getCalamityInstance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.CALAMITY.get());
    }
}
