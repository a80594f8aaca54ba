/*
 * Server-side extra skill with one scan mode that reveals nearby living entities and how much EP
 * each holds. It can be acquired only while the config flag is on, when the player's EP is at
 * least 50,000, when Magic Sense or Farsight is mastered, and when base EP covers 3,000. A
 * one-time 3,000 EP charge is then taken from aura and magicules and recorded in the instance tag.
 * Each press sorts the targets in range, sends them to the client with EP-based colours, awards
 * mastery for finding non-allies and starts a cooldown. Forgetting the skill sends a clear
 * payload.
 */
package com.lanbetro.tensuralower.skill.presencesense;

import com.lanbetro.tensuralower.config.ExtraSkillsConfig;
import com.lanbetro.tensuralower.network.PresenceSenseScanPayload;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PresenceSenseSkill extends Skill {
    /**
     * The only mode index; getModes reports a single mode, so every other index is rejected or
     * labelled unknown.
     */
    public static final int SCAN_MODE = 0;

    /**
     * Compared against the larger of the stable EP and the newEP passed to the requirement check.
     */
    private static final int REQUIRED_EP = 50_000;
    /**
     * Used twice: as the minimum base EP for acquisition and as the one-time charge taken from
     * current aura and magicules.
     */
    private static final int ACQUISITION_EP_COST = 3_000;
    /**
     * Only used as a multiplier here: 100 * 0.05 gives 5 mastery points per reward.
     */
    private static final int LEARNING_POINTS_REQUIRED = 100;
    private static final int MAX_MASTERY = 500;

    private static final double MAGICULE_COST = 8_000.0D;
    private static final double NORMAL_RADIUS = 60.0D;
    private static final double MASTERED_RADIUS = 100.0D;
    /**
     * Ticks at 20 per second: 300 ticks normally, 600 when mastered.
     */
    private static final int NORMAL_DURATION_TICKS = 15 * 20;
    private static final int MASTERED_DURATION_TICKS = 30 * 20;
    /**
     * Passed to setCoolDown in seconds: 240 normally, 120 when mastered.
     */
    private static final int NORMAL_COOLDOWN_SECONDS = 4 * 60;
    private static final int MASTERED_COOLDOWN_SECONDS = 2 * 60;
    /**
     * Applied after sorting, so any targets dropped are the lowest-EP ones, and the farthest among
     * equals.
     */
    private static final int MAX_SCAN_TARGETS = 512;

    /**
     * A scan that finds a non-ally at or above this EP earns a second mastery reward.
     */
    private static final double POWERFUL_MASTERY_EP = 50_000.0D;
    /**
     * At or above this EP the marker colour is fixed, and such targets are counted in the result
     * message, allies included.
     */
    private static final double OVERWHELMING_EP = 200_000.0D;

    /**
     * Plain 0xRRGGBB values with no alpha byte.
     */
    private static final int LOW_EP_COLOR = 0x3CFF64;
    private static final int MID_EP_COLOR = 0xFFE04A;
    private static final int HIGH_EP_COLOR = 0xFF8A32;
    private static final int OVERWHELMING_COLOR = 0xFF3030;

    /**
     * Boolean key in the skill instance tag; renaming it would make every existing holder pay the
     * acquisition cost again.
     */
    private static final String ACQUISITION_PAID_TAG = "TensuraLowerPresenceSenseEpPaidV1";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "tensura_lower",
            "textures/skill/presence_sense.png"
    );

    public PresenceSenseSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.presence_sense");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.presence_sense.description");
    }

    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    public int getAcquirementMastery(LivingEntity entity) {
        return -100;
    }

    public boolean checkAcquiringRequirement(Player player, double newEP) {
        if (player == null || !ExtraSkillsConfig.PRESENCE_SENSE_ENABLED.get()) {
            return false;
        }

        // newEP is sanitized, so NaN or negative values count as 0; for example, a stable EP of
        // 40,000 with a newEP of 55,000 qualifies at 55,000.
        double qualifyingEp = Math.max(getStableEp(player), sanitize(newEP));
        boolean perceptionMastered = SkillUtils.isSkillMastered(player, ExtraSkills.MAGIC_SENSE.get())
                || SkillUtils.isSkillMastered(player, CommonSkills.FARSIGHT.get());
        // The base EP check uses base maximum pools, while the later payment draws on the current
        // aura and magicules.
        return qualifyingEp >= REQUIRED_EP
                && perceptionMastered
                && getBaseEp(player) >= ACQUISITION_EP_COST;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == SCAN_MODE ? "scan" : "unknown";
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return mode == SCAN_MODE
                ? Component.translatable("tensura_lower.skill.presence_sense.mode.scan")
                : Component.literal("Unknown Mode");
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return false;
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode == SCAN_MODE;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity user) {
        return false;
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity user, int mode) {
        // The cheap config, mode and liveness checks run before the superclass check.
        return ExtraSkillsConfig.PRESENCE_SENSE_ENABLED.get()
                && mode == SCAN_MODE
                && user != null
                && user.isAlive()
                && !user.isSpectator()
                && super.canActivateSkill(instance, user, mode);
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return mode == SCAN_MODE ? MAGICULE_COST : 0.0D;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity user, int keyNumber, int mode) {
        if (!(user instanceof ServerPlayer player) || player.level().isClientSide() || mode != SCAN_MODE
                || !player.isAlive() || player.isSpectator()) {
            return;
        }

        if (!ExtraSkillsConfig.PRESENCE_SENSE_ENABLED.get()) {
            message(player, "tensura_lower.skill.presence_sense.disabled", ChatFormatting.RED);
            return;
        }

        // Cooldown is checked before payment, so pressing during cooldown never triggers the
        // acquisition charge and shows no message.
        if (instance.onCoolDown(SCAN_MODE)) {
            return;
        }

        // Normally already paid at learn time; if that failed, payment is retried here and a
        // failure blocks the scan.
        if (!ensureAcquisitionPaid(instance, player, true)) {
            return;
        }

        if (EnergyHelper.isOutOfEnergy(player, instance, SCAN_MODE)) {
            message(player, "tensura_lower.skill.presence_sense.not_enough_magicules", ChatFormatting.RED);
            return;
        }

        performScan(instance, player);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity user) {
        super.onLearnSkill(instance, user);
        // If the player cannot afford the charge now, the flag stays unset and onPressed retries
        // it.
        if (user instanceof ServerPlayer player
                && !player.level().isClientSide()
                && ExtraSkillsConfig.PRESENCE_SENSE_ENABLED.get()) {
            ensureAcquisitionPaid(instance, player, true);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !player.level().isClientSide()) {
            // Sent before the superclass runs so the client drops any markers still showing from
            // an earlier scan.
            PacketDistributor.sendToPlayer(player, PresenceSenseScanPayload.clear(player.position()));
        }
        super.onForgetSkill(instance, user);
    }

    private static void performScan(ManasSkillInstance instance, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel)) {
            return;
        }

        // Mastery selects the whole set of values together: a radius of 60 or 100, a duration of
        // 15 or 30 seconds, and a cooldown of 4 or 2 minutes.
        boolean mastered = isMastered(instance, player);
        double maxDistance = mastered ? MASTERED_RADIUS : NORMAL_RADIUS;
        int durationTicks = mastered ? MASTERED_DURATION_TICKS : NORMAL_DURATION_TICKS;
        int cooldownSeconds = mastered ? MASTERED_COOLDOWN_SECONDS : NORMAL_COOLDOWN_SECONDS;
        // The inflated bounding box is a cube, so this squared limit trims its corners to a sphere
        // without using a square root.
        double maxDistanceSquared = maxDistance * maxDistance;

        // Strongest presences first, nearer ones breaking ties
        AABB searchArea = player.getBoundingBox().inflate(maxDistance);
        // Each target's EP and distance are computed once into a ScanResult, and the result is
        // capped only after sorting.
        List<ScanResult> results = player.level().getEntitiesOfClass(LivingEntity.class, searchArea, target ->
                        isScannable(player, target) && target.distanceToSqr(player) <= maxDistanceSquared).stream()
                .map(target -> new ScanResult(
                        target,
                        getStableEp(target),
                        target.distanceToSqr(player),
                        isRecognizedAlly(player, target)))
                .sorted(Comparator.comparingDouble(ScanResult::ep).reversed()
                        .thenComparingDouble(ScanResult::distanceSquared))
                .limit(MAX_SCAN_TARGETS)
                .toList();

        List<PresenceSenseScanPayload.Target> payloadTargets = results.stream()
                .map(result -> {
                    LivingEntity target = result.entity();
                    // The marker height is placed at mid-body height rather than at the feet.
                    return new PresenceSenseScanPayload.Target(
                            target.getId(),
                            target.getX(),
                            target.getY() + target.getBbHeight() * 0.5D,
                            target.getZ(),
                            colorForEp(result.ep()),
                            result.ep());
                })
                .toList();

        // The radius goes to the client rounded to an int, which here is always 60 or 100.
        PacketDistributor.sendToPlayer(player, new PresenceSenseScanPayload(
                player.getX(),
                player.getY() + player.getBbHeight() * 0.5D,
                player.getZ(),
                (int) Math.round(maxDistance),
                durationTicks,
                payloadTargets));

        // A scan can earn up to 10 points: 5 if any non-ally was found and 5 more if any non-ally
        // has at least 50,000 EP; allies alone earn nothing.
        boolean foundNonAlly = results.stream().anyMatch(result -> !result.allied());
        boolean foundPowerfulNonAlly = results.stream().anyMatch(result ->
                !result.allied() && result.ep() >= POWERFUL_MASTERY_EP);
        if (foundNonAlly) {
            instance.addMasteryPoint(player, LEARNING_POINTS_REQUIRED * 0.05F);
        }
        if (foundPowerfulNonAlly) {
            instance.addMasteryPoint(player, LEARNING_POINTS_REQUIRED * 0.05F);
        }

        long overwhelming = results.stream().filter(result -> result.ep() >= OVERWHELMING_EP).count();
        // The cooldown is only set once a scan completes; the early return for a non-server level
        // leaves it unset.
        instance.setCoolDown(cooldownSeconds, SCAN_MODE);
        instance.markDirty();
        player.playNotifySound(ModSounds.PRESENCE_SENSE_SCAN, SoundSource.PLAYERS, 1.0F, 1.0F);
        // Shown on the action bar, listing how many targets were found and how many were
        // overwhelming.
        player.displayClientMessage(Component.translatable(
                        "tensura_lower.skill.presence_sense.result",
                        results.size(),
                        overwhelming)
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Excludes the scanner itself, dead or removed entities, spectators and armor stands.
     */
    private static boolean isScannable(ServerPlayer player, LivingEntity target) {
        return target != null
                && target != player
                && target.isAlive()
                && !target.isRemoved()
                && !target.isSpectator()
                && !(target instanceof ArmorStand);
    }

    /**
     * An alliance in either direction, or a subordinate relationship, makes the target an ally, so
     * it earns no mastery.
     */
    private static boolean isRecognizedAlly(ServerPlayer player, LivingEntity target) {
        return player.isAlliedTo(target)
                || target.isAlliedTo(player)
                || SubordinateHelper.isAlly(player, target);
    }

    /**
     * Returns true once the cost is settled; temporary skills never pay, and the tag flag makes
     * the charge happen at most once per instance.
     */
    private static boolean ensureAcquisitionPaid(ManasSkillInstance instance, ServerPlayer player, boolean notify) {
        if (instance.isTemporarySkill()) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(ACQUISITION_PAID_TAG)) {
            return true;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double currentAura = sanitize(existence.getAura());
        double currentMagicule = sanitize(existence.getMagicule());
        double currentEp = currentAura + currentMagicule;
        // The small tolerance lets floating-point totals a hair under 3,000 still count as enough;
        // passing this check also guarantees that currentEp is above zero for the division below.
        if (currentEp + 1.0E-6D < ACQUISITION_EP_COST) {
            if (notify) {
                message(player, "tensura_lower.skill.presence_sense.acquisition_failed", ChatFormatting.RED);
            }
            return false;
        }

        // Split the one-time cost between aura and magicules in proportion to the current pools
        double auraCost = ACQUISITION_EP_COST * (currentAura / currentEp);
        double magiculeCost = ACQUISITION_EP_COST - auraCost;
        // The clamp keeps rounding from pushing either pool below zero.
        existence.setAura(Math.max(0.0D, currentAura - auraCost));
        existence.setMagicule(Math.max(0.0D, currentMagicule - magiculeCost));
        existence.markDirty();
        // The flag is written only after a successful deduction, so a failed attempt charges
        // nothing and can be retried.
        tag.putBoolean(ACQUISITION_PAID_TAG, true);
        instance.markDirty();

        if (notify) {
            message(player, "tensura_lower.skill.presence_sense.acquisition_paid", ChatFormatting.DARK_GREEN);
        }
        return true;
    }

    private static double getBaseEp(LivingEntity entity) {
        return sanitize(EnergyHelper.getBaseMaxAura(entity))
                + sanitize(EnergyHelper.getBaseMaxMagicule(entity));
    }

    /**
     * A null entity gives 0; otherwise this takes the larger of the stored EP and the summed
     * maximum pools, so a drained entity still reads by its capacity.
     */
    private static double getStableEp(LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        double existenceEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        double capacityEp = sanitize(EnergyHelper.getMaxAura(entity)) + sanitize(EnergyHelper.getMaxMagicule(entity));
        return Math.max(existenceEp, capacityEp);
    }

    /**
     * Bands: 0 to 100,000 blends green to yellow, up to 150,000 blends yellow to orange, up to
     * 200,000 blends orange to red, and anything above is solid red; for example, 50,000 gives t =
     * 0.5 and the colour 0x9EF057.
     */
    private static int colorForEp(double ep) {
        double safeEp = sanitize(ep);
        if (safeEp >= OVERWHELMING_EP) {
            return OVERWHELMING_COLOR;
        }
        if (safeEp <= 100_000.0D) {
            return lerpColor(LOW_EP_COLOR, MID_EP_COLOR, safeEp / 100_000.0D);
        }
        if (safeEp <= 150_000.0D) {
            return lerpColor(MID_EP_COLOR, HIGH_EP_COLOR, (safeEp - 100_000.0D) / 50_000.0D);
        }
        return lerpColor(HIGH_EP_COLOR, OVERWHELMING_COLOR, (safeEp - 150_000.0D) / 50_000.0D);
    }

    private static int lerpColor(int start, int end, double progress) {
        // Progress is clamped to 0..1, so out-of-band inputs cannot overshoot either endpoint
        // colour.
        double t = Math.max(0.0D, Math.min(1.0D, progress));
        int red = lerpChannel(start >> 16, end >> 16, t);
        int green = lerpChannel(start >> 8, end >> 8, t);
        int blue = lerpChannel(start, end, t);
        return (red << 16) | (green << 8) | blue;
    }

    private static int lerpChannel(int start, int end, double progress) {
        // Masking isolates one channel from the shifted value, so callers can pass unmasked
        // shifts.
        int startChannel = start & 0xFF;
        int endChannel = end & 0xFF;
        // Example for red from 0x3C to 0xFF at 0.5: 60 + 195 * 0.5 = 157.5, which rounds to 158.
        return (int) Math.round(startChannel + (endChannel - startChannel) * progress);
    }

    /**
     * Treats the skill as mastered either through the framework's own check or once mastery
     * reaches the skill's maximum of 500.
     */
    private static boolean isMastered(ManasSkillInstance instance, ServerPlayer player) {
        return instance.isMastered(player)
                || instance.getMastery() >= ModSkills.PRESENCE_SENSE.get().getMaxMastery();
    }

    private static void message(ServerPlayer player, String key, ChatFormatting formatting) {
        player.displayClientMessage(Component.translatable(key).withStyle(formatting), true);
    }

    /**
     * NaN, infinities, zero and negatives all become 0, so every later EP sum and comparison stays
     * finite and non-negative.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    /**
     * Holds the values computed once per target, so sorting and the later filters do not recompute
     * EP, distance or alliance.
     */
    private record ScanResult(LivingEntity entity, double ep, double distanceSquared, boolean allied) {
    }
}
