/*
 * Scales and reshapes player damage for the Boost skill through two NeoForge listeners. The
 * incoming-damage listener first cuts damage by the target's armor reduction. For a valid player
 * attack it may then charge energy to switch on armor or resistance penetration for that damage
 * source, and it multiplies the amount by a per-source attack context. The post-damage listener
 * ends that penetration and spends the attack transfer or one boost level once per context.
 * Penetration lives in a per-thread slot that canBypassArmor and canBypassResistance read.
 */
package com.lanbetro.tensuralower.skill.boost;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.config.UniqueSkillsConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class BoostEvents {
    /**
     * Weak keys let an entry go once its damage source is otherwise unreachable; while it lives,
     * one source reuses its multiplier and is consumed only once.
     */
    private static final Map<DamageSource, AttackContext> ATTACK_CONTEXTS = new WeakHashMap<>();
    private static final ThreadLocal<PenetrateContext> ACTIVE_PENETRATE = new ThreadLocal<>();
    private static boolean registered;

    private BoostEvents() {
    }

    /**
     * The flag stops a second call from adding duplicate listeners, which would scale each hit
     * twice. HIGHEST priority applies the multiplier before lower-priority listeners read the
     * amount.
     */
    public static synchronized void registerHooks() {
        if (registered) {
            return;
        }

        registered = true;
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, BoostEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(BoostEvents::onDamageApplied);
        TensuraLower.LOGGER.info("Boost gameplay hooks registered.");
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Clears a penetration left by an earlier hit that never reached onDamageApplied, such as
        // a cancelled one, and puts its raised resistance bypass back before this hit is handled.
        restoreActivePenetrate();

        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (event.getAmount() <= 0.0F) {
            return;
        }

        // Applies whoever the attacker is; a reduction of 0.25 turns 8 damage into 8 × 0.75 = 6,
        // and a reduction above 1 gives 0 rather than negative damage.
        double armorReduction = BoostStateHandler.getArmorReduction(event.getEntity());
        if (armorReduction > 0.0) {
            event.setAmount((float) Math.max(0.0, event.getAmount() * (1.0 - armorReduction)));
        }

        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        if (attacker == event.getEntity()) {
            return;
        }
        if (!isValidAttributedAttack(event.getSource(), attacker, event.getEntity())) {
            return;
        }

        ManasSkillInstance boost = BoostStateHandler.getBoost(attacker).orElse(null);
        if (boost == null) {
            return;
        }

        // Runs even when the multiplier ends up at 1, so a toggled boost pays its cost and
        // penetrates on every qualifying hit.
        preparePenetrate(event.getSource(), attacker, boost);

        AttackContext context = resolveAttackContext(event.getSource(), attacker, boost);
        // The tolerance treats 1.0, which dragon shot hits always get, as no scaling.
        if (context.multiplier <= 1.000001) {
            return;
        }

        // 10 damage with multiplier 1.5 becomes 15; the cap at Float.MAX_VALUE keeps a huge
        // product from turning into infinity.
        double scaled = event.getAmount() * context.multiplier;
        event.setAmount((float) Math.min(Float.MAX_VALUE, scaled));
    }

    public static void onDamageApplied(LivingDamageEvent.Post event) {
        PenetrateContext active = ACTIVE_PENETRATE.get();
        if (active != null && active.source == event.getSource()) {
            restoreActivePenetrate();
        }

        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (event.getNewDamage() <= 0.0F) {
            return;
        }

        // The consumed flag spends the transfer or level once per context, even when the same
        // source damages several entities in one tick.
        AttackContext context = ATTACK_CONTEXTS.get(event.getSource());
        if (context == null || context.consumed) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        if (!attacker.getUUID().equals(context.attackerId)) {
            return;
        }

        ManasSkillInstance boost = BoostStateHandler.getBoost(attacker).orElse(null);
        if (boost == null) {
            return;
        }

        context.consumed = true;
        // resolveAttackContext sets at most one of the two flags, so a transfer hit never also
        // spends a level.
        if (context.consumeAttackTransfer) {
            BoostStateHandler.clearAttackTransfer(boost, attacker);
            attacker.displayClientMessage(Component.translatable("tensura_lower.skill.boost.transfer.attack.consumed")
                    .withStyle(ChatFormatting.GOLD), true);
        } else if (context.consumeBoostLevel) {
            BoostStateHandler.consumeBoostLevel(boost, attacker);
        }
    }

    /**
     * True only between preparePenetrate and restoreActivePenetrate on this thread, and only for
     * the identical source object.
     */
    public static boolean canBypassArmor(DamageSource source) {
        PenetrateContext active = ACTIVE_PENETRATE.get();
        return active != null && active.source == source && active.bypassArmor;
    }

    public static boolean canBypassResistance(DamageSource source) {
        PenetrateContext active = ACTIVE_PENETRATE.get();
        return active != null && active.source == source && active.bypassResistance;
    }

    /**
     * Reuses a context only if the same attacker made it in this game tick; otherwise a new one
     * replaces the entry. Dragon shots get 1.0 and consume nothing, a pending attack transfer
     * takes precedence over boost levels, and the level path consumes a level only if at least one
     * is stored.
     */
    private static AttackContext resolveAttackContext(DamageSource source, ServerPlayer attacker, ManasSkillInstance boost) {
        long now = attacker.level().getGameTime();
        AttackContext existing = ATTACK_CONTEXTS.get(source);
        if (existing != null && existing.createdTick == now && existing.attackerId.equals(attacker.getUUID())) {
            return existing;
        }

        AttackContext created;
        if (BoostDamageSources.isDragonShot(source)) {
            created = new AttackContext(attacker.getUUID(), now, 1.0, false, false);
        } else if (BoostStateHandler.hasAttackTransfer(boost, attacker)) {
            created = new AttackContext(attacker.getUUID(), now,
                    BoostStateHandler.getAttackTransferMultiplier(boost, attacker), true, false);
        } else {
            int levels = BoostStateHandler.getLevels(boost);
            created = new AttackContext(attacker.getUUID(), now, BoostStateHandler.multiplierForLevel(levels), false, levels > 0);
        }

        ATTACK_CONTEXTS.put(source, created);
        return created;
    }

    /**
     * Only a toggled boost penetrates, and resistance bypass also needs mastery and its config
     * flag. The cost is paid before anything changes; if payment fails, the toggle is turned off,
     * the instance and skill storage are marked dirty, and no penetration is set.
     */
    private static void preparePenetrate(DamageSource source, ServerPlayer attacker, ManasSkillInstance boost) {
        if (!boost.isToggled()) {
            return;
        }

        boolean bypassArmor = UniqueSkillsConfig.BOOST_TOGGLE_BYPASSES_ARMOR.get();
        boolean bypassResistance = boost.isMastered(attacker) && UniqueSkillsConfig.BOOST_MASTERED_TOGGLE_BYPASSES_RESISTANCE.get();
        if (!bypassArmor && !bypassResistance) {
            return;
        }

        double costFraction = boost.isMastered(attacker)
                ? UniqueSkillsConfig.BOOST_MASTERED_PENETRATE_COST_PERCENT.get()
                : UniqueSkillsConfig.BOOST_PENETRATE_COST_PERCENT.get();
        if (!BoostEnergyHelper.tryPayPercent(attacker, costFraction)) {
            boost.setToggled(false);
            boost.onToggleOff(attacker);
            boost.markDirty();
            SkillAPI.getSkillsFrom(attacker).markDirty();
            attacker.displayClientMessage(Component.translatable("tensura_lower.skill.boost.penetrate.depleted")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // An original bypass of 0.3 is raised to 1.0 and 0.3 is kept for restoring; a level
        // already above 1.0 is left unchanged.
        float originalResistanceBypass = 0.0F;
        if (bypassResistance) {
            try {
                TensuraDamageSource tensuraSource = (TensuraDamageSource) source;
                originalResistanceBypass = tensuraSource.tensura$getResistanceBypassLevel();
                tensuraSource.tensura$setResistanceBypassLevel(Math.max(1.0F, originalResistanceBypass));
            } catch (ClassCastException ignored) {
                // Not a Tensura damage source; nothing to adjust.
            }
        }

        // Set for non-Tensura sources too, so armor bypass still works; their stored original
        // stays 0 and is never written back, because the cast fails again.
        ACTIVE_PENETRATE.set(new PenetrateContext(source, bypassArmor, bypassResistance, originalResistanceBypass));
    }

    private static void restoreActivePenetrate() {
        PenetrateContext active = ACTIVE_PENETRATE.get();
        ACTIVE_PENETRATE.remove();
        if (active == null) {
            return;
        }

        if (active.bypassResistance) {
            try {
                TensuraDamageSource tensuraSource = (TensuraDamageSource) active.source;
                tensuraSource.tensura$setResistanceBypassLevel(active.originalResistanceBypass);
            } catch (ClassCastException ignored) {
                // Not a Tensura damage source; nothing to restore.
            }
        }
    }

    /**
     * Accepts melee by the attacker, projectiles it owns, and other non-living direct entities.
     * Rejects hits with no direct entity, hits whose direct entity is the target, and hits that
     * come through another living entity, so these are neither boosted nor consumed.
     */
    private static boolean isValidAttributedAttack(DamageSource source, ServerPlayer attacker, LivingEntity target) {
        if (source.getEntity() != attacker) {
            return false;
        }

        Entity direct = source.getDirectEntity();
        if (direct == null || direct == target) {
            return false;
        }

        if (direct == attacker) {
            return true;
        }

        if (direct instanceof Projectile projectile) {
            return projectile.getOwner() == attacker;
        }

        return !(direct instanceof LivingEntity);
    }

    private static final class AttackContext {
        private final UUID attackerId;
        private final long createdTick;
        private final double multiplier;
        private final boolean consumeAttackTransfer;
        private final boolean consumeBoostLevel;
        private boolean consumed;

        private AttackContext(UUID attackerId, long createdTick, double multiplier, boolean consumeAttackTransfer, boolean consumeBoostLevel) {
            this.attackerId = attackerId;
            this.createdTick = createdTick;
            this.multiplier = multiplier;
            this.consumeAttackTransfer = consumeAttackTransfer;
            this.consumeBoostLevel = consumeBoostLevel;
        }
    }

    private record PenetrateContext(DamageSource source, boolean bypassArmor, boolean bypassResistance, float originalResistanceBypass) {
    }
}
