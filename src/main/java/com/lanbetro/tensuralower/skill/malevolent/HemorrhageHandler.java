/*
 * Tracks a timed bleed marker on living entities and can attach a pulsing damage-over-time
 * schedule tied to a player owner. The marker lives in the entity's persistent NBT and is paired
 * with the hemorrhage mob effect. applyDismantle and applyCleave set the marker through
 * applyMarker. tick, called once per entity tick from outside, expires the marker, keeps both
 * regeneration skills switched off, and fires one damage pulse every 20 game ticks while pulses
 * remain. While the marker holds, the skill event hooks from registerSkillHooks refuse activation,
 * toggling and pre-ticking of those regeneration skills. consume ends everything early.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

public final class HemorrhageHandler {
    /**
     * Absolute game time at which the marker ends; an absent tag reads as 0, which every check
     * treats as no marker.
     */
    private static final String UNTIL_TICK_TAG = "TensuraLowerHemorrhageUntilV2";
    private static final String OWNER_TAG = "TensuraLowerHemorrhageOwnerV1";
    private static final String PULSE_DAMAGE_TAG = "TensuraLowerHemorrhagePulseDamageV1";
    private static final String NEXT_PULSE_TAG = "TensuraLowerHemorrhageNextPulseV1";
    private static final String PULSES_REMAINING_TAG = "TensuraLowerHemorrhagePulsesRemainingV1";
    /**
     * Dark red dust at scale 1.2, spawned on each damage pulse.
     */
    private static final DustParticleOptions BLOOD_DUST = new DustParticleOptions(
            new Vector3f(0.55F, 0.0F, 0.03F), 1.2F
    );
    /**
     * Set on the first call so that later calls do not add the three listeners a second time.
     */
    private static boolean hooksRegistered;

    private HemorrhageHandler() {}

    public static void registerSkillHooks() {
        if (hooksRegistered) return;
        hooksRegistered = true;
        SkillEvents.ACTIVATE_SKILL.register(HemorrhageHandler::onActivateSkill);
        SkillEvents.TOGGLE_SKILL.register(HemorrhageHandler::onToggleSkill);
        SkillEvents.SKILL_PRE_TICK.register(HemorrhageHandler::onSkillPreTick);
    }

    /**
     * Restarts the pulse schedule on every call and replaces any earlier owner and damage.
     * Example: seconds 3 gives a 65-tick marker, and pulses land 20, 40 and 60 ticks later, all
     * before expiry. Negative seconds still give a 25-tick marker but zero pulses.
     */
    public static void applyDismantle(LivingEntity target, ServerPlayer owner, int seconds, float pulseDamage) {
        applyMarker(target, seconds);
        CompoundTag d = target.getPersistentData();
        d.putUUID(OWNER_TAG, owner.getUUID());
        d.putFloat(PULSE_DAMAGE_TAG, Math.max(0.0F, pulseDamage));
        d.putLong(NEXT_PULSE_TAG, target.level().getGameTime() + 20L);
        d.putInt(PULSES_REMAINING_TAG, Math.max(0, seconds));
        suppressNativeRegeneration(target);
    }

    /**
     * Sets or extends the marker with no damage and wipes any pulse schedule left by an earlier
     * dismantle, so pending pulses stop.
     */
    public static void applyCleave(LivingEntity target, int seconds) {
        applyMarker(target, seconds);
        clearPulseData(target);
        suppressNativeRegeneration(target);
    }

    /**
     * Strict comparison: the marker counts as over on the exact tick it expires, which matches the
     * expiry check in tick.
     */
    public static boolean isActive(LivingEntity target) {
        return target != null && target.getPersistentData().getLong(UNTIL_TICK_TAG) > target.level().getGameTime();
    }

    public static void consume(LivingEntity target) {
        if (target == null) return;
        target.removeEffect(ModEffects.getReference(ModEffects.HEMORRHAGE));
        clearAllData(target);
    }

    /**
     * Works only on the server. Expiry is checked before any pulse, so no pulse fires on or after
     * the end tick.
     */
    public static void tick(LivingEntity target) {
        if (target == null || target.level().isClientSide()) return;
        CompoundTag d = target.getPersistentData();
        long now = target.level().getGameTime();
        long until = d.getLong(UNTIL_TICK_TAG);
        // Entities that never had a marker leave here at once, so ticking every living entity
        // stays cheap.
        if (until <= 0L) return;
        if (until <= now) {
            target.removeEffect(ModEffects.getReference(ModEffects.HEMORRHAGE));
            clearAllData(target);
            return;
        }

        // Repeated on every tick while the marker holds, so either regeneration skill found
        // toggled on is switched off again.
        suppressNativeRegeneration(target);

        int remaining = d.getInt(PULSES_REMAINING_TAG);
        if (remaining <= 0 || now < d.getLong(NEXT_PULSE_TAG)) return;
        // The next pulse is scheduled and the count decremented before pulse runs, so a pulse that
        // deals nothing (owner offline) is still used up.
        d.putLong(NEXT_PULSE_TAG, now + 20L);
        d.putInt(PULSES_REMAINING_TAG, remaining - 1);
        pulse(target, d);
    }

    /**
     * Deals damage only if the owner is online, on the same level, alive and still holds
     * Malevolent. Otherwise it returns before the particles, and the pulse is lost.
     */
    private static void pulse(LivingEntity target, CompoundTag d) {
        if (!(target.level() instanceof ServerLevel level) || !d.hasUUID(OWNER_TAG)) return;
        UUID ownerId = d.getUUID(OWNER_TAG);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || owner.level() != level || !owner.isAlive()) return;

        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner).getSkill(ModSkills.MALEVOLENT.get()).orElse(null);
        if (instance == null) return;
        DamageSource source = ((MalevolentSkill) ModSkills.MALEVOLENT.get())
                .createSource(instance, owner, TensuraDamageTypes.SEVERANCE, 1);
        // A bypass level of 1.0 is applied only when the source is a TensuraDamageSource. Any
        // other source is used unchanged.
        try {
            ((TensuraDamageSource) source).tensura$setResistanceBypassLevel(1.0F);
        } catch (ClassCastException ignored) {
        }

        // Invulnerability frames are cleared so that a recent hit cannot absorb the pulse. They
        // are restored only when hurt rejects the damage, so a failed pulse leaves the old
        // protection in place.
        int oldIframes = target.invulnerableTime;
        target.invulnerableTime = 0;
        if (!target.hurt(source, Math.max(0.0F, d.getFloat(PULSE_DAMAGE_TAG)))) {
            target.invulnerableTime = oldIframes;
        }

        level.sendParticles(BLOOD_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.55,
                target.getZ(), 9, target.getBbWidth() * 0.35, target.getBbHeight() * 0.25,
                target.getBbWidth() * 0.35, 0.025);
    }

    /**
     * Duration is whole seconds in ticks plus 5, with at least one second. Example: seconds 0
     * gives 25 ticks. The stored end time keeps the later of the old and new value, so a shorter
     * reapply never cuts the marker short.
     */
    private static void applyMarker(LivingEntity target, int seconds) {
        int duration = Math.max(1, seconds) * 20 + 5;
        CompoundTag d = target.getPersistentData();
        d.putLong(UNTIL_TICK_TAG, Math.max(d.getLong(UNTIL_TICK_TAG),
                target.level().getGameTime() + duration));
        target.addEffect(new MobEffectInstance(ModEffects.getReference(ModEffects.HEMORRHAGE), duration, 0,
                false, true, false));
    }

    /**
     * Only the two regeneration skills are covered here. Other healing skills are untouched.
     */
    private static void suppressNativeRegeneration(LivingEntity target) {
        disableIfToggled(target, ExtraSkills.INFINITE_REGENERATION.get());
        disableIfToggled(target, ExtraSkills.ULTRASPEED_REGENERATION.get());
    }

    /**
     * Calls onToggleOff so the skill's own switch-off logic runs, then marks the instance dirty so
     * the change is saved and synced.
     */
    private static void disableIfToggled(LivingEntity target, ManasSkill skill) {
        SkillAPI.getSkillsFrom(target).getSkill(skill).ifPresent(instance -> {
            if (instance.isToggled()) {
                instance.setToggled(false);
                instance.onToggleOff(target);
                instance.markDirty();
            }
        });
    }

    /**
     * Key and mode are ignored; only the skill and whether the user is marked decide the result.
     */
    private static EventResult onActivateSkill(Changeable<ManasSkillInstance> changeable, LivingEntity user,
                                               int key, int mode) {
        return blockRegenSkill(changeable == null ? null : changeable.get(), user);
    }

    private static EventResult onToggleSkill(Changeable<ManasSkillInstance> changeable, LivingEntity user) {
        return blockRegenSkill(changeable == null ? null : changeable.get(), user);
    }

    private static EventResult onSkillPreTick(ManasSkillInstance instance, LivingEntity user) {
        return blockRegenSkill(instance, user);
    }

    /**
     * interruptFalse cancels the action for either regeneration skill while the user is marked.
     * Every other skill, and every unmarked user, passes.
     */
    private static EventResult blockRegenSkill(ManasSkillInstance instance, LivingEntity user) {
        if (!isActive(user) || instance == null) return EventResult.pass();
        if (instance.getSkill() == ExtraSkills.INFINITE_REGENERATION.get()
                || instance.getSkill() == ExtraSkills.ULTRASPEED_REGENERATION.get()) {
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * Leaves the end-time tag in place, so the marker itself survives.
     */
    private static void clearPulseData(LivingEntity target) {
        CompoundTag d = target.getPersistentData();
        d.remove(OWNER_TAG);
        d.remove(PULSE_DAMAGE_TAG);
        d.remove(NEXT_PULSE_TAG);
        d.remove(PULSES_REMAINING_TAG);
    }

    private static void clearAllData(LivingEntity target) {
        target.getPersistentData().remove(UNTIL_TICK_TAG);
        clearPulseData(target);
    }
}
