package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Core handler for Sovereign's Domain (90-second domain).
 * <ul>
 *   <li>a black, purple and soul-fire aura around the player while active;</li>
 *   <li>an activation shockwave, periodic domain pulses and an end-of-domain
 *       wave, all rendered through the shared wave/aura API;</li>
 *   <li>a dedicated cooldown slot (index 3) so the domain is gated
 *       independently from the Arise (slot 0), Storage (slot 1), and Exchange (slot 2).</li>
 * </ul>
 *
 * <p><b>Cooldown lifecycle.</b> The domain stores its absolute expiry time in the
 * skill tag. Once that time is reached the 360-second cooldown is applied to
 * slot 3, reduced by any time that has already passed since the expiry.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignsDomainHandler {

    // ---------- Tuning ----------

    public static final int DOMAIN_DURATION_SECONDS = 90;
    public static final long DOMAIN_DURATION_TICKS = DOMAIN_DURATION_SECONDS * 20L;

    /**
     * Cooldown applied to slot 3 once Sovereign's Domain ends.
     */
    public static final int DOMAIN_COOLDOWN_SECONDS = 360;

    public static final double DOMAIN_UPKEEP_MULTIPLIER = 0.5D;

    public static final double SHADOW_DAMAGE_MULTIPLIER = 1.5D;
    public static final double USER_DAMAGE_MULTIPLIER = 2.0D;

    // Manas data keys.
    private static final String DOMAIN_ACTIVE_UNTIL_TAG = "SovereignsDomainActiveUntil";
    private static final String DOMAIN_COOLDOWN_SLOT_READY_TAG = "SovereignsDomainCooldownSlotReady";

    /** Aura bursts fire every N ticks while active. */
    private static final int AURA_INTERVAL_TICKS = 6;

    /** Purple aura bursts fire every N ticks while active. */
    private static final int PURPLE_AURA_INTERVAL_TICKS = 12;

    /** Soul-fire accents fire every N ticks while active. */
    private static final int SOUL_FIRE_INTERVAL_TICKS = 8;

    /** Domain pulse fires every N ticks while active. */
    private static final int DOMAIN_PULSE_INTERVAL_TICKS = 40;

    private SovereignsDomainHandler() {}

    // ---------- Cooldown-slot helpers ----------

    /**
     * Make sure the skill has a 4th cooldown slot for the Sovereign's Domain.
     * <p>
     * Cooldowns are tracked per mode index: Arise in 0, Storage in 1,
     * Exchange in 2, Domain in 3. Unless the ready flag is set and slot 3 can be
     * read, the cooldown list is rebuilt with four entries, keeping the current
     * values.
     *
     * @param instance the player's Sovereign ManasSkillInstance.
     *                 No-op if {@code instance} is {@code null}.
     */
    public static void ensureDomainCooldownSlot(final ManasSkillInstance instance) {
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The ready flag alone is not trusted: slot 3 is probed as well, and if reading it throws,
        // the list is rebuilt anyway.
        if (tag.getBoolean(DOMAIN_COOLDOWN_SLOT_READY_TAG)) {
            try {
                instance.getCoolDown(3);
                return;
            } catch (RuntimeException ignored) {
                // Fall through and rebuild the cooldown list.
            }
        }
        // Existing values for slots 0 to 3 are read before the list is replaced, so a rebuild
        // keeps the running Arise, Storage and Exchange cooldowns. Any slot that cannot be read
        // becomes 0.
        int ariseCooldown = safeGetCooldown(instance, 0);
        int storageCooldown = safeGetCooldown(instance, 1);
        int exchangeCooldown = safeGetCooldown(instance, 2);
        int domainCooldown = safeGetCooldown(instance, 3);
        List<Integer> cooldowns = new ArrayList<>(4);
        cooldowns.add(ariseCooldown);
        cooldowns.add(storageCooldown);
        cooldowns.add(exchangeCooldown);
        cooldowns.add(domainCooldown);
        // The replacement list always has exactly four entries, in mode order 0 to 3. Other code
        // relies on this slot layout.
        instance.setCoolDownList(cooldowns);
        tag.putBoolean(DOMAIN_COOLDOWN_SLOT_READY_TAG, true);
        instance.markDirty();
    }

    private static int safeGetCooldown(final ManasSkillInstance instance, final int mode) {
        try {
            // Negative stored values are clamped to 0, so callers never see a negative cooldown.
            return Math.max(0, instance.getCoolDown(mode));
        } catch (RuntimeException ignored) {
            // An unreadable cooldown slot counts as "not cooling down".
            return 0;
        }
    }

    private static void applyDomainCooldown(final ManasSkillInstance instance, final int cooldownSeconds) {
        // The four-slot list is guaranteed to exist before slot 3 is written.
        ensureDomainCooldownSlot(instance);
        // A negative request is clamped to 0, which clears slot 3 instead of storing a negative
        // value.
        int safeCooldown = Math.max(0, cooldownSeconds);
        instance.setCoolDown(safeCooldown, 3);

        // If slot 3 did not take the value, rebuild the list with it in place.
        int appliedCooldown = safeGetCooldown(instance, 3);
        // The value is read back after writing. If a positive cooldown did not stick, the list is
        // rebuilt with the value set directly at index 3.
        if (safeCooldown > 0 && appliedCooldown <= 0) {
            List<Integer> cooldowns = new ArrayList<>(4);
            cooldowns.add(safeGetCooldown(instance, 0));
            cooldowns.add(safeGetCooldown(instance, 1));
            cooldowns.add(safeGetCooldown(instance, 2));
            cooldowns.add(safeCooldown);
            instance.setCoolDownList(cooldowns);
        }
        instance.markDirty();
    }

    // ---------- PUBLIC: Activation ----------

    /**
     * Activate Sovereign's Domain.
     * <p>
     * Hard-gated on:
     * <ol>
     *   <li>mastery of the Sovereign skill;</li>
     *   <li>cooldown slot 3 (registered lazily via
     *       {@link #ensureDomainCooldownSlot(ManasSkillInstance)});</li>
     *   <li>the domain not already being active.</li>
     * </ol>
     * On success:
     * <ul>
     *   <li>stores the absolute server-tick expiry timestamp in the
     *       Sovereign skill's tag;</li>
     *   <li>plays the activation shockwave + initial aura;</li>
     *   <li>announces the domain to the player.</li>
     * </ul>
     */
    public static void attemptActivate(final ManasSkillInstance sovereignInstance, final ServerPlayer player) {
        // Checks run in this order: mastery, then cooldown, then already active. Failing any of
        // them returns silently with no message.
        if (!sovereignInstance.isMastered(player)) return;

        // The slot must exist before onCoolDown(3) is queried. Without it, a skill instance
        // created before slot 3 existed could fail on the lookup.
        ensureDomainCooldownSlot(sovereignInstance);
        if (sovereignInstance.onCoolDown(3)) return;

        // Already active — ignore double-activation.
        if (isDomainActive(sovereignInstance, player)) return;

        long now = getServerGameTime(player);
        // The expiry is stored as an absolute game tick instead of a countdown, so no per-tick
        // writes are needed. 90 seconds times 20 gives 1800 ticks.
        long activeUntil = now + DOMAIN_DURATION_TICKS;

        // Persist the expiry timestamp into the Sovereign skill's tag.
        CompoundTag tag = sovereignInstance.getOrCreateTag();
        // Writing this key is what makes onPlayerTick start processing this player. Without it,
        // the tick handler returns at the contains check.
        tag.putLong(DOMAIN_ACTIVE_UNTIL_TAG, activeUntil);
        // Both the instance and the player's skill storage are marked dirty, so the new tag is
        // saved along with the skill.
        markDirty(sovereignInstance, player);

        // Activation FX — black/purple shockwave + soul flames + sonic boom.
        spawnActivationVisual(player);

        // Chat announcement.
        player.displayClientMessage(
                Component.literal("SOVEREIGN'S DOMAIN")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                false);
        player.displayClientMessage(
                Component.literal("The Shadow Monarch's power envelops you.")
                        .withStyle(ChatFormatting.AQUA),
                true);
    }

    // ---------- PUBLIC: Per-tick housekeeping ----------

    /**
     * Per-tick housekeeping for players holding the Sovereign skill.
     * <ul>
     *   <li>Terminates the domain when its absolute expiry is reached and starts
     *       the cooldown, reduced by the time passed since the expiry.</li>
     *   <li>Refreshes the volumetric black and purple auras on cadence.</li>
     *   <li>Spawns soul-fire accents on their own cadence.</li>
     *   <li>Drives periodic domain pulses while active.</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players are handled; client tick events return here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SOVEREIGN.get());
        if (optionalSovereign.isEmpty()) return;
        ManasSkillInstance sovereignInstance = optionalSovereign.get();

        CompoundTag tag = sovereignInstance.getOrCreateTag();
        // A player who has the skill but no domain running exits here every tick, before any time
        // lookup.
        if (!tag.contains(DOMAIN_ACTIVE_UNTIL_TAG)) return;

        long now = getServerGameTime(player);
        long activeUntil = tag.getLong(DOMAIN_ACTIVE_UNTIL_TAG);

        // Uses <= to agree with isDomainActive, which treats activeUntil == now as inactive; the
        // domain ends on the same tick it stops counting as active.
        if (activeUntil <= now) {
            // Domain has expired. Put slot 3 on its 360-second cooldown,
            // reduced by any time already passed since the expiry.
            finishDomain(sovereignInstance, player, activeUntil, now);
            return;
        }

        // While active, refresh the visuals on their respective cadences.
        // ---- Volumetric black aura ----
        if (player.tickCount % AURA_INTERVAL_TICKS == 0) {
            spawnBlackAura(player);
        }

        // ---- Purple layer ----
        // A second, sparser volumetric pass layered with the black aura.
        if (player.tickCount % PURPLE_AURA_INTERVAL_TICKS == 0) {
            spawnPurpleAura(player);
        }

        // ---- Soul-fire accents ----
        if (player.tickCount % SOUL_FIRE_INTERVAL_TICKS == 0) {
            spawnSoulFireAccent(player);
        }

        // ---- Periodic domain pulse ----
        if (player.tickCount % DOMAIN_PULSE_INTERVAL_TICKS == 0) {
            spawnDomainPulse(player);
        }
    }

    /**
     * Stops an expired Sovereign's Domain and applies the slot-3 cooldown.
     * The cooldown is reduced by the time that has passed since the stored
     * expiry, so a domain that ran out long ago starts with less or no cooldown.
     */
    private static void finishDomain(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player,
            long activeUntil,
            long currentGameTime) {
        CompoundTag tag = sovereignInstance.getOrCreateTag();
        // The expiry key is removed before the cooldown is applied, so the next tick returns early
        // at the contains check and finishDomain runs once per domain.
        tag.remove(DOMAIN_ACTIVE_UNTIL_TAG);

        // Ticks passed since the stored expiry, clamped at 0 so a clock that reads earlier than
        // the expiry never adds cooldown. Example: expiry at tick 10000, now 10600 gives 600
        // ticks, 30 seconds, so the cooldown becomes 360 - 30 = 330 seconds.
        long elapsedAfterExpirationTicks = Math.max(0L, currentGameTime - activeUntil);
        // The seconds value is capped at Integer.MAX_VALUE before the int cast, so a very large
        // gap cannot wrap to a negative number and inflate the cooldown.
        int elapsedAfterExpirationSeconds = (int) Math.min(
                Integer.MAX_VALUE,
                elapsedAfterExpirationTicks / 20L);
        // Clamped at 0: once 360 or more seconds have passed since the expiry (7200 ticks or
        // more), no cooldown is applied at all.
        int remainingCooldownSeconds = Math.max(
                0,
                DOMAIN_COOLDOWN_SECONDS - elapsedAfterExpirationSeconds);

        // A zero result skips the cooldown call entirely, so slot 3 keeps whatever value it
        // already had.
        if (remainingCooldownSeconds > 0) {
            applyDomainCooldown(sovereignInstance, remainingCooldownSeconds);
        }

        markDirty(sovereignInstance, player);
        spawnExpirationVisual(player);
        player.displayClientMessage(
                Component.literal("Sovereign's Domain has ended.")
                        .withStyle(ChatFormatting.DARK_PURPLE),
                true);
    }

    // ---------- PUBLIC: State queries ----------

    /**
     * @return {@code true} if the Sovereign's Domain is currently
     *         active for this player.
     */
    public static boolean isDomainActive(final ManasSkillInstance sovereignInstance, final ServerPlayer player) {
        if (sovereignInstance == null || player == null) return false;
        CompoundTag tag = sovereignInstance.getOrCreateTag();
        if (!tag.contains(DOMAIN_ACTIVE_UNTIL_TAG)) return false;
        long activeUntil = tag.getLong(DOMAIN_ACTIVE_UNTIL_TAG);
        // Strictly greater than now: at activeUntil == now the domain already reads as inactive.
        return activeUntil > getServerGameTime(player);
    }

    /**
     * @return remaining ticks on the Sovereign's Domain, or {@code 0} if not active.
     */
    public static long getRemainingTicks(final ManasSkillInstance sovereignInstance, final ServerPlayer player) {
        if (sovereignInstance == null || player == null) return 0L;
        CompoundTag tag = sovereignInstance.getOrCreateTag();
        if (!tag.contains(DOMAIN_ACTIVE_UNTIL_TAG)) return 0L;
        // Clamped at 0, so an expired key that has not yet been cleared by the tick handler
        // reports 0 rather than a negative value.
        return Math.max(0L, tag.getLong(DOMAIN_ACTIVE_UNTIL_TAG) - getServerGameTime(player));
    }

    // ---------- INTERNAL: visuals ----------

    private static long getServerGameTime(ServerPlayer player) {
        // Time is read from the overworld clock when a server is reachable, so the stored expiry
        // is compared on one clock even after the player changes dimension. Without a server it
        // falls back to the player's own level clock.
        return player.getServer() != null
                ? player.getServer().overworld().getGameTime()
                : player.serverLevel().getGameTime();
    }

    /**
     * Spawns a volumetric {@code TensuraParticleUtils.getBlackAura} around the
     * player.
     */
    private static void spawnBlackAura(final ServerPlayer player) {
        float auraScale = getNativeAuraScale(player);
        TensuraParticleHelper.addServerAuraParticles(
                player,
                TensuraParticleUtils.getBlackAura(0.58F, auraScale, -0.30F),
                4,
                0.01D);
    }

    /**
     * Purple aura layer. The scale is derived from the same entity scale
     * lookup as the black aura.
     */
    private static void spawnPurpleAura(final ServerPlayer player) {
        // Kept at 92% of the black aura's scale so the purple layer sits slightly inside it.
        float auraScale = getNativeAuraScale(player) * 0.92F;
        TensuraParticleHelper.addServerAuraParticles(
                player,
                TensuraParticleUtils.getPurpleAura(0.34F, auraScale, -0.24F),
                2,
                0.01D);
    }

    /**
     * Spawns soul-fire flame + soul particles around the player.
     */
    private static void spawnSoulFireAccent(final ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();

        // Soul-fire flames low around the player's feet.
        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                x, y + 0.12D, z,
                3, 0.52D, 0.06D, 0.52D,
                0.008D);

        // A single flame higher up around the body.
        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                x, y + 0.78D, z,
                1, 0.45D, 0.30D, 0.45D,
                0.012D);

        // Soul particles around the body.
        level.sendParticles(
                ParticleTypes.SOUL,
                x, y + 0.52D, z,
                2, 0.42D, 0.38D, 0.42D,
                0.008D);
    }

    /** Aura scale from the player's scale attribute, never below 2.75. */
    private static float getNativeAuraScale(final ServerPlayer player) {
        double entityScale = player.getAttributeValue(Attributes.SCALE);
        // Example: scale 1.0 gives 4.0, and any scale below 0.6875 gives the floor of 2.75.
        return (float) Math.max(2.75D, entityScale * 4.0D);
    }

    /**
     * Activation FX — black and purple waves, a body aura bloom, soul-fire
     * bursts and two sounds.
     */
    private static void spawnActivationVisual(final ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The wave size scales with hitbox width but never drops below 6. A standard 0.6 width
        // gives 4.8, so the floor of 6 applies.
        float waveScale = Math.max(6.0F, player.getBbWidth() * 8.0F);
        double waveY = player.getY() + player.getBbHeight() * 0.32D;

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(1.00F, waveScale, 0.30F, false),
                player.getX(),
                waveY,
                player.getZ());
        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getPurpleWave(0.68F, waveScale * 0.82F, 0.24F, false),
                player.getX(),
                waveY,
                player.getZ());

        // Volumetric black + layered purple bloom on the body.
        float auraScale = getNativeAuraScale(player);
        TensuraParticleHelper.addServerAuraParticles(
                player,
                TensuraParticleUtils.getBlackAura(0.72F, auraScale * 1.12F, -0.34F),
                10,
                0.01D);
        TensuraParticleHelper.addServerAuraParticles(
                player,
                TensuraParticleUtils.getPurpleAura(0.42F, auraScale, -0.26F),
                5,
                0.01D);

        // Soul / soul-fire burst around the body.
        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                player.getX(),
                player.getY() + 0.3D,
                player.getZ(),
                22,
                0.9D, 0.42D, 0.9D,
                0.035D);
        level.sendParticles(
                ParticleTypes.SOUL,
                player.getX(),
                player.getY() + 0.8D,
                player.getZ(),
                16,
                0.75D, 0.85D, 0.75D,
                0.025D);

        // Audio: respawn-anchor charge plus a quieter sonic boom.
        level.playSound(
                null,
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS,
                1.15F, 0.62F);
        level.playSound(
                null,
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS,
                0.55F, 0.72F);
    }

    /**
     * Periodic in-domain pulse — small black and purple waves at the feet
     * with a few soul flames.
     */
    private static void spawnDomainPulse(final ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Example: width 0.6 gives 2.7, so the floor of 3.2 is used.
        float pulseScale = Math.max(3.2F, player.getBbWidth() * 4.5F);
        double y = player.getY() + 0.10D;

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(0.34F, pulseScale, 0.08F, false),
                player.getX(),
                y,
                player.getZ());
        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getPurpleWave(0.18F, pulseScale * 0.82F, 0.06F, false),
                player.getX(),
                y + 0.02D,
                player.getZ());

        // Soul flames on the same beat as the waves.
        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                player.getX(),
                y + 0.08D,
                player.getZ(),
                5,
                0.95D, 0.06D, 0.95D,
                0.008D);
    }

    /**
     * Expiry FX — fires once when the domain ends. Punctuates the end with
     * inward waves, dissolving flames and a depletion sound.
     */
    private static void spawnExpirationVisual(final ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Example: width 0.6 gives 4.2, so the floor of 5.0 is used.
        float waveScale = Math.max(5.0F, player.getBbWidth() * 7.0F);
        double y = player.getY() + player.getBbHeight() * 0.30D;

        // The negative third argument and the true flag differ from the activation and pulse
        // waves, which use positive values and false.
        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(0.78F, waveScale, -0.42F, true),
                player.getX(),
                y,
                player.getZ());
        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getPurpleWave(0.48F, waveScale * 0.78F, -0.34F, true),
                player.getX(),
                y,
                player.getZ());

        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                player.getX(), player.getY() + 0.3D, player.getZ(),
                12,
                0.7D, 0.35D, 0.7D,
                0.018D);
        level.sendParticles(
                ParticleTypes.SOUL,
                player.getX(), player.getY() + 0.75D, player.getZ(),
                8,
                0.55D, 0.55D, 0.55D,
                0.015D);

        level.playSound(
                null,
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.RESPAWN_ANCHOR_DEPLETE,
                SoundSource.PLAYERS,
                0.9F, 0.68F);
    }

    // ---------- INTERNAL: Manas plumbing ----------

    /** Mark both the Sovereign instance and the player's skill storage dirty. */
    private static void markDirty(final ManasSkillInstance sovereignInstance, final ServerPlayer player) {
        sovereignInstance.markDirty();
        // The player's skill storage is marked dirty as well as the instance, so the tag change is
        // saved for the player.
        SkillAPI.getSkillsFrom(player).markDirty();
    }
}
