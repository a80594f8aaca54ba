/*
 * Runs, on the server, the Tempter's timed mind field and its per-target reading. start stores a
 * Field under the owner's UUID and pulses at once. After that, tick, called every player tick,
 * ends the field on death, on a dimension change, on expiry or when the owner loses the Tempter
 * skill; otherwise, every 10 ticks, it sends a visual and reapplies short effects to valid enemies
 * in range with a clear line of sight. Targets that stay in the field build up exposure, and once
 * past a threshold they are marked broken in their persistent data. read tracks an unbroken
 * reading of one target per owner and, when it completes, stores that in the target's data. Both
 * static maps are emptied by reset and trimmed by clear.
 */
package com.lanbetro.tensuralower.skill.tempter;

import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Campo de Mente contínuo: a cada pulso reaplica efeitos curtos aos inimigos
 * dentro do raio.
 */
public final class TempterDomainHandler {
    /**
     * At most one field per owner; calling start again replaces the old field, along with its
     * entered set and exposure.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();

    /**
     * At most one reading in progress per owner.
     */
    private static final Map<UUID, Reading> READINGS = new HashMap<>();
    /**
     * ANALYZED_BY is a compound that maps each owner's UUID string to true; BROKEN_OWNER and
     * BROKEN_UNTIL hold the owner that broke the target and the game tick at which that ends.
     */
    private static final String ANALYZED_BY = "LowerTempterAnalyzedBy";
    private static final String BROKEN_OWNER = "LowerTempterBrokenOwner";
    private static final String BROKEN_UNTIL = "LowerTempterBrokenUntil";

    private TempterDomainHandler() {
    }

    /**
     * nextPulse starts at 0, so the tick here pulses at once, and the return value is the number
     * of targets controlled on that first pulse. It is 0 if tick cleared the field straight away.
     */
    public static int start(ServerPlayer owner, boolean mastered, double radius, int duration) {
        Field field = new Field(owner, mastered, radius, duration);
        FIELDS.put(owner.getUUID(), field);
        tick(owner);
        return field.entered.size();
    }

    public static void tick(ServerPlayer owner) {
        Field field = FIELDS.get(owner.getUUID());
        if (field == null) return;
        long now = owner.level().getGameTime();
        if (!owner.isAlive()
                || !field.dimension.equals(owner.level().dimension())
                || now >= field.until
                || !TempterHandler.hasTempter(owner)) {
            clear(owner);
            return;
        }
        // One pulse every 10 ticks; the 25-tick effects below outlast the gap, so they stay on
        // without a break while a target remains inside.
        if (now < field.nextPulse) return;
        field.nextPulse = now + 10L;
        // The visual's duration is the smaller of 20 ticks and the time left; the elapsed ticks
        // since start are sent too.
        TempterVisuals.send(owner, "field", field.center, field.radius,
                (int) Math.min(20L, field.until - now), (int) (now - field.started), -1);
        Set<UUID> present = new HashSet<>();
        // The cube of side 2 × radius is only a broad query; the predicate then keeps true-sphere
        // distance and a clear line of sight from the centre.
        for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(field.center, field.center).inflate(field.radius),
                candidate -> TempterHandler.isValidEnemy(owner, candidate)
                        && candidate.position().distanceToSqr(field.center) <= field.radius * field.radius
                        && clearPath(owner, field.center, candidate))) {
            TempterHandler.MentalState mental = TempterHandler.getMentalState(owner, target);
            // Immune targets are not added to present, so retainAll drops any exposure they had.
            if (mental == TempterHandler.MentalState.IMMUNE) continue;
            final int durationTicks = 25;
            final int amplifier = field.mastered ? 1 : 0;
            boolean control = TensuraMobEffect.addEffect(target,
                    new MobEffectInstance(ModEffects.getReference(ModEffects.DISORIENTATION),
                            durationTicks, amplifier, false, false, true),
                    owner, ModSkills.TEMPTER.get(), 1);
            // If the disorientation is not applied, the target gets no weakness and no exposure,
            // and it counts as absent.
            if (!control) continue;
            present.add(target.getUUID());
            // Set.add is true only the first time, so field debuffs apply once per target for the
            // life of the field, even after it leaves and comes back.
            if (field.entered.add(target.getUUID())) {
                TempterHandler.applyFieldDebuffs(target, owner, mental, durationTicks, field.mastered);
            }
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, durationTicks,
                    field.mastered ? 1 : 0, false, false, true));
            // Exposure is 0 on the first pulse and rises by 10 each pulse after. At the threshold
            // of 40 it breaks on the 5th pulse in a row (0, 10, 20, 30, 40); a resistant target
            // needs 60 and breaks on the 7th.
            int exposure = field.exposure.compute(target.getUUID(),
                    (id, old) -> old == null ? 0 : old + 10);
            final int brokenThreshold = mental == TempterHandler.MentalState.RESISTANT ? 60 : 40;
            // Each pulse at or above the threshold pushes the broken mark 120 ticks ahead again.
            if (exposure >= brokenThreshold) {
                CompoundTag data = target.getPersistentData();
                data.putUUID(BROKEN_OWNER, owner.getUUID());
                data.putLong(BROKEN_UNTIL, now + 120L);
                TempterVisuals.send(target, "broken", target.position(),
                        Math.max(0.65, target.getBbWidth()), 125, 0, -1);
                // Exposure moves in steps of 10 from 0 and both thresholds are multiples of 10, so
                // the owner's message fires only on the pulse that reaches the threshold.
                if (exposure == brokenThreshold) {
                    owner.displayClientMessage(Component.translatable(
                            "tensura_lower.skill.tempter.resolve.broken", target.getDisplayName()), true);
                }
            }
        }
        // Targets absent from this pulse lose their exposure, so leaving the field starts them
        // again from 0.
        field.exposure.keySet().retainAll(present);
    }

    /**
     * True only while the mark belongs to this owner and its end tick has not yet passed.
     */
    public static boolean isBroken(ServerPlayer owner, LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        return data.hasUUID(BROKEN_OWNER)
                && owner.getUUID().equals(data.getUUID(BROKEN_OWNER))
                && data.getLong(BROKEN_UNTIL) > target.level().getGameTime();
    }

    /**
     * Casts from 0.75 above the centre to the target's eyes, against block colliders and ignoring
     * fluids; any block hit shuts the target out.
     */
    private static boolean clearPath(ServerPlayer owner, Vec3 center, LivingEntity target) {
        BlockHitResult hit = owner.level().clip(new ClipContext(
                center.add(0.0, 0.75, 0.0), target.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Returns true once the reading is complete. Completion is stored in the target's persistent
     * data, so a later call returns true at once, even after the Reading has been dropped.
     */
    public static boolean read(ServerPlayer owner, LivingEntity target) {
        long now = owner.level().getGameTime();
        Reading reading = READINGS.get(owner.getUUID());
        if (reading == null || !reading.target.equals(target.getUUID())
                || now - reading.last > 10L) {
            reading = new Reading(target.getUUID(), now);
            READINGS.put(owner.getUUID(), reading);
        }
        // last is refreshed before the completion check, so getReadingTicks keeps seeing an active
        // session.
        reading.last = now;
        if (hasCompletedReading(owner, target)) {
            return true;
        }
        // A leitura termina após 20 ticks contínuos; pausas acima de 10 ticks
        // ou troca de alvo reiniciam a contagem.
        if (now - reading.started < 20L) {
            return false;
        }
        // getCompound gives an empty compound when the key is absent, so the tag is written back
        // with put to store it.
        CompoundTag data = target.getPersistentData().getCompound(ANALYZED_BY);
        data.putBoolean(owner.getUUID().toString(), true);
        target.getPersistentData().put(ANALYZED_BY, data);
        return true;
    }

    /**
     * Besides the stored completion, this needs the owner to hold Tempter with the skill toggled
     * on.
     */
    public static boolean isRead(ServerPlayer owner, LivingEntity target) {
        return TempterHandler.hasTempter(owner)
                && SkillUtils.isSkillToggled(owner, ModSkills.TEMPTER.get())
                && hasCompletedReading(owner, target);
    }

    private static boolean hasCompletedReading(ServerPlayer owner, LivingEntity target) {
        return target.getPersistentData().getCompound(ANALYZED_BY).getBoolean(owner.getUUID().toString());
    }

    /**
     * Returns 0 when there is no session, the target differs or the last call was over 10 ticks
     * ago; otherwise it returns the ticks since the session began.
     */
    public static long getReadingTicks(ServerPlayer owner, LivingEntity target) {
        Reading reading = READINGS.get(owner.getUUID());
        long now = owner.level().getGameTime();
        if (reading == null || !reading.target.equals(target.getUUID())
                || now - reading.last > 10L) return 0L;
        return Math.max(0L, now - reading.started);
    }

    public static void clearReading(ServerPlayer owner) {
        READINGS.remove(owner.getUUID());
    }

    public static void reset() {
        FIELDS.clear();
        READINGS.clear();
    }
    /**
     * Drops the field and any reading, and sends zero-radius, zero-duration "field" and "charge"
     * visuals at the owner's position.
     */
    public static void clear(ServerPlayer owner) {
        FIELDS.remove(owner.getUUID());
        clearReading(owner);
        TempterVisuals.send(owner, "field", owner.position(), 0.0, 0, 0, -1);
        TempterVisuals.send(owner, "charge", owner.position(), 0.0, 0, 0, -1);
    }

    /**
     * Centre and dimension are fixed when the field is made, so the field stays where the owner
     * stood; until is the start tick plus the duration.
     */
    private static final class Field {
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final double radius;
        final boolean mastered;
        final long started;
        final long until;
        long nextPulse;
        final Set<UUID> entered = new HashSet<>();
        final Map<UUID, Integer> exposure = new HashMap<>();
        Field(ServerPlayer owner, boolean mastered, double radius, int duration) {
            this.dimension = owner.level().dimension();
            this.center = owner.position();
            this.mastered = mastered;
            this.radius = radius;
            this.started = owner.level().getGameTime();
            this.until = started + duration;
        }
    }

    /**
     * One continuous reading: the target's UUID, the tick it began and the tick of the last read
     * call.
     */
    private static final class Reading {
        final UUID target;
        final long started;
        long last;
        Reading(UUID target, long started) {
            this.target = target;
            this.last = started;
            this.started = started;
        }
    }
}
