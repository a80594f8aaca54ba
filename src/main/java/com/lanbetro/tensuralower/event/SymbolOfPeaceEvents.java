/*
 * Reacts to server events for players who hold the Symbol of Peace skill and hands each case to
 * the skill's state, smash and effect handlers. A lethal death can be cancelled through
 * trySurpassLimits. Respawn, login, logout, healing and the post-tick hook forward to the state
 * handler. MELEE_SNAPSHOTS links an AttackEntityEvent to the LivingDamageEvent.Post that follows
 * it, so the hit shockwave and knockback fire only for a basic melee hit on the same target in the
 * same dimension within one tick. Incoming damage handles super-leap fall protection and the bonus
 * against crippled targets, and marks combat for both sides. Target changes toward a holder can be
 * blocked so the mob flees instead.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.symbolofpeace.SymbolOfPeaceDamageSources;
import com.lanbetro.tensuralower.skill.symbolofpeace.SymbolOfPeaceSmashHandler;
import com.lanbetro.tensuralower.skill.symbolofpeace.SymbolOfPeaceStateHandler;
import com.lanbetro.tensuralower.skill.symbolofpeace.SymbolOfPeaceVfxHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SymbolOfPeaceEvents {
    /**
     * Keyed by the attacking player's UUID, with at most one entry per player; a newer attack
     * overwrites the older one. Entries are removed when a matching hit consumes them, on logout,
     * or by the post-tick expiry check.
     */
    private static final Map<UUID, MeleeSnapshot> MELEE_SNAPSHOTS = new HashMap<>();

    private SymbolOfPeaceEvents() {
    }

    /**
     * Highest priority lets the cancellation happen before lower-priority listeners treat the
     * death as final.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        Optional<ManasSkillInstance> instanceOpt = getSymbolInstance(player);
        if (instanceOpt.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = instanceOpt.get();
        // Damage tagged BYPASSES_INVULNERABILITY never reaches trySurpassLimits, so such deaths
        // always count as genuine.
        if (!event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && SymbolOfPeaceStateHandler.trySurpassLimits(instance, player)) {
            event.setCanceled(true);
            return;
        }
        // Reached when the source bypasses invulnerability or trySurpassLimits declined to save
        // the player.
        SymbolOfPeaceStateHandler.onGenuineDeath(instance, player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End after the credits is not a death, so the state is not reset for a
        // new life.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        getSymbolInstance(player).ifPresent(instance -> SymbolOfPeaceStateHandler.resetForNewLife(instance, player));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        getSymbolInstance(player).ifPresent(instance -> SymbolOfPeaceStateHandler.restoreAfterLogin(instance, player));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The snapshot is dropped even for players without the skill, so the map keeps no entry
        // for an offline player.
        MELEE_SNAPSHOTS.remove(player.getUUID());
        getSymbolInstance(player).ifPresent(instance -> SymbolOfPeaceStateHandler.prepareForLogout(instance, player));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // The heal amount is replaced by whatever limitWeakenedHealing returns; at LOWEST priority
        // it sees the amount after other listeners have adjusted it.
        getSymbolInstance(player).ifPresent(instance -> event.setAmount(
                SymbolOfPeaceStateHandler.limitWeakenedHealing(instance, player, event.getAmount())));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        getSymbolInstance(player).ifPresent(instance -> {
            SymbolOfPeaceStateHandler.enforceWeakenedResourceCaps(instance, player);
            SymbolOfPeaceSmashHandler.tickUnitedStatesSmash(instance, player);
        });

        // Expiry uses the same window as isRecordedBasicMelee: an attack at tick 100 is kept
        // through tick 101 and removed at tick 102, when the difference is 2.
        MeleeSnapshot snapshot = MELEE_SNAPSHOTS.get(player.getUUID());
        if (snapshot != null && player.level().getGameTime() - snapshot.attackTick() > 1L) {
            MELEE_SNAPSHOTS.remove(player.getUUID());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()
                || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        // Only skill holders get a snapshot, so hits by other players never pass
        // isRecordedBasicMelee.
        if (!getSymbolInstance(player).isEmpty()) {
            MELEE_SNAPSHOTS.put(player.getUUID(),
                    new MeleeSnapshot(target.getUUID(), player.level().dimension(), player.level().getGameTime()));
        }
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        // getEntity is the causing entity, so only damage credited to a server player above zero
        // continues.
        if (event.getNewDamage() <= 0.0F || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || player.level().isClientSide()) {
            return;
        }
        Optional<ManasSkillInstance> instanceOpt = getSymbolInstance(player);
        if (instanceOpt.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = instanceOpt.get();
        boolean basicMelee = isRecordedBasicMelee(player, event.getEntity(), event.getSource());
        if (!basicMelee) {
            return;
        }
        // Consuming the snapshot stops a second damage event in the same window from repeating the
        // shockwave and knockback.
        MELEE_SNAPSHOTS.remove(player.getUUID());
        if (SymbolOfPeaceStateHandler.isPlusUltraActive(instance)) {
            SymbolOfPeaceVfxHandler.playPlusUltraHitShockwave(player.serverLevel(), event.getEntity());
        }
        // Knockback is skipped when this hit killed the target.
        if (event.getEntity().isAlive()) {
            SymbolOfPeaceSmashHandler.applyBasicMeleeKnockback(instance, player, event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();

        // A covered fall is cancelled outright, fallDistance is reset and the protection is used
        // up. The early return also skips the crippled bonus and the combat marking for this
        // event.
        if (target instanceof ServerPlayer falling && source.is(DamageTypeTags.IS_FALL)) {
            Optional<ManasSkillInstance> falkOpt = getSymbolInstance(falling);
            if (falkOpt.isPresent() && SymbolOfPeaceStateHandler.hasSuperLeapFallProtection(falkOpt.get(), falling)) {
                event.setCanceled(true);
                falling.fallDistance = 0.0F;
                SymbolOfPeaceStateHandler.consumeSuperLeapFallProtection(falkOpt.get());
                return;
            }
        }

        // Physical damage to a crippled target is raised by 25%, for example 8 becomes 10. The
        // product is a double, and capping it at Float.MAX_VALUE stops the cast from producing
        // infinity.
        if (event.getAmount() > 0.0F && SymbolOfPeaceSmashHandler.isCrippled(target) && isPhysicalDamage(source)) {
            event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * 1.25D));
        }

        // Combat is marked whatever the amount, including zero.
        LivingEntity attacker = resolveLivingAttacker(source);
        if (attacker instanceof ServerPlayer attackingPlayer) {
            getSymbolInstance(attackingPlayer).ifPresent(instance -> {
                SymbolOfPeaceStateHandler.markCombat(instance, attackingPlayer);
                SymbolOfPeaceStateHandler.markAttackedMob(instance, attackingPlayer, target);
            });
        }
        if (target instanceof ServerPlayer damagedPlayer) {
            getSymbolInstance(damagedPlayer).ifPresent(
                    instance -> SymbolOfPeaceStateHandler.markCombat(instance, damagedPlayer));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (!(target instanceof ServerPlayer player) || !(event.getEntity() instanceof Mob mob)
                || player.level().isClientSide()) {
            return;
        }
        Optional<ManasSkillInstance> instanceOpt = getSymbolInstance(player);
        if (instanceOpt.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = instanceOpt.get();
        // The mob keeps its new target when I Am Here is off or the mob is exempt for this player.
        if (!SymbolOfPeaceStateHandler.isIAmHereEnabled(instance)
                || SymbolOfPeaceStateHandler.isMobExempt(instance, player, mob)) {
            return;
        }
        // Clearing the target prevents the change, and the mob is then pushed to flee from the
        // player.
        event.setNewAboutToBeSetTarget(null);
        SymbolOfPeaceStateHandler.forceMobToFlee(player, mob);
    }

    /**
     * Counts smash damage, anything caused by a living entity, projectile hits, and explosion and
     * fall damage as physical.
     */
    private static boolean isPhysicalDamage(DamageSource source) {
        return SymbolOfPeaceDamageSources.isSmashDamage(source)
                || source.getEntity() instanceof LivingEntity
                || source.getDirectEntity() instanceof Projectile
                || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_FALL);
    }

    /**
     * Checks in order: a living causing entity, then the living owner of a projectile, then a
     * living direct entity. For example, an arrow with no living owner resolves to null.
     */
    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        Entity causing = source.getEntity();
        if (causing instanceof LivingEntity living) {
            return living;
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return direct instanceof LivingEntity directLiving ? directLiving : null;
    }

    /**
     * Empty when the player does not hold the skill.
     */
    private static Optional<ManasSkillInstance> getSymbolInstance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SYMBOL_OF_PEACE.get());
    }

    /**
     * A basic melee hit must be the player_attack type with the player as both causing and direct
     * entity, which rules out projectiles. It must also match a snapshot for the same target UUID,
     * in the same dimension, at most one tick old.
     */
    private static boolean isRecordedBasicMelee(ServerPlayer player, LivingEntity target, DamageSource source) {
        if (!source.is(DamageTypes.PLAYER_ATTACK) || source.getEntity() != player
                || source.getDirectEntity() != player) {
            return false;
        }
        MeleeSnapshot snapshot = MELEE_SNAPSHOTS.get(player.getUUID());
        if (snapshot == null || !(snapshot.targetUuid().equals(target.getUUID()))) {
            return false;
        }
        return snapshot.dimension().equals(player.level().dimension())
                && player.level().getGameTime() - snapshot.attackTick() <= 1L;
    }

    private record MeleeSnapshot(UUID targetUuid, ResourceKey<Level> dimension, long attackTick) {
    }
}
