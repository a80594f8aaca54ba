/*
 * Runs one Arise attempt against the nearest lingering shadow within 8 blocks. It returns without
 * a cooldown if no shadow is found, if the player's EP is under twice the shadow's, or if storage
 * lacks the slots the shadow's rank costs. Otherwise it starts the cooldown, plays the sound and
 * rolls a chance chosen from the EP ratio and mastery state. A success stores the shadow, removes
 * the lingering record and grants 11 base mastery. A failure grants 1 and counts a miss, and the
 * third miss destroys the shadow.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles the main Sovereign Arise attempt flow.
 *
 * <p>This keeps success rate, source selection and failure consequences in one
 * place.</p>
 */
public final class SovereignAriseHandler {
    /**
     * Search radius passed to findNearestLingeringShadow; it is not re-checked against the
     * shadow's stored position here.
     */
    private static final double ARISE_RANGE = 8.0D;
    /**
     * Misses a single lingering shadow tolerates; once its own counter reaches this value, it is
     * removed.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Base Mastery Gain awarded when Sovereign attempts an Arise.
     *
     * <p>This is multiplied by the player's TensuraAttributes.ABILITY_MASTERY_GAIN.</p>
     */
    private static final double ARISE_ATTEMPT_MASTERY = 1.0D;

    /**
     * Extra Mastery Gain awarded when a shadow is extracted successfully.
     *
     * <p>Failed attempts only receive ARISE_ATTEMPT_MASTERY, while successful
     * attempts receive ARISE_ATTEMPT_MASTERY plus this bonus.</p>
     */
    private static final double SUCCESSFUL_ARISE_MASTERY = 10.0D;

    /**
     * Applied to cooldown slot 0 only after every pre-check passes, so a rejected attempt costs no
     * cooldown.
     */
    public static final int ARISE_COOLDOWN_SECONDS = 2;

    private static final float ARISE_SOUND_VOLUME = 1.0F;
    private static final float ARISE_SOUND_PITCH = 1.0F;

    /**
     * Chance bands: ratio up to 0.10 uses the soldier chance, up to 0.25 the mid chance, and above
     * that the high chance; a mastered skill uses the MASTERED_ set instead.
     */
    private static final double NORMAL_SOLDIER_CHANCE = 0.50D;
    private static final double NORMAL_MID_CHANCE = 0.15D;
    private static final double NORMAL_HIGH_CHANCE = 0.01D;

    private static final double MASTERED_SOLDIER_CHANCE = 0.65D;
    private static final double MASTERED_MID_CHANCE = 0.25D;
    private static final double MASTERED_HIGH_CHANCE = 0.03D;

    private SovereignAriseHandler() {
    }

    public static void attemptArise(ManasSkillInstance sovereignInstance, ServerPlayer player) {
        // The same slot 0 is set further down, so this gates back-to-back attempts.
        if (sovereignInstance.onCoolDown(0)) {
            return;
        }

        LingeringShadowData shadow = SovereignShadowLegionHandler.findNearestLingeringShadow(player, ARISE_RANGE);
        if (shadow == null) {
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.sovereign.arise.no_shadow")
                            .withStyle(ChatFormatting.GRAY),
                    true
            );
            return;
        }

        double sovereignEp = SovereignEpHelper.getStableEp(player);
        double shadowEp = Math.max(0.0D, shadow.getOriginalEp());

        // Requires at least double the shadow's EP, e.g. a 40,000 EP shadow needs 80,000. If both
        // values are 0 the check passes, and the zero guard below then gives ratio 1.0, so the
        // shadow ranks GENERAL and gets the high-band chance.
        if (sovereignEp < shadowEp * 2.0D) {
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.sovereign.arise.too_weak")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        // Rank is resolved before anything is spent, so full storage rejects the attempt with no
        // cooldown, sound or roll.
        ShadowRank rank = ShadowRank.fromEp(sovereignEp, shadowEp);
        int requiredSlots = rank.getStorageSlots();
        int freeSlots = SovereignShadowStorage.getFreeSlots(sovereignInstance, player);

        if (freeSlots < requiredSlots) {
            player.displayClientMessage(
                    Component.translatable(
                                    "tensura_lower.skill.sovereign.arise.storage_full",
                                    getRankName(rank),
                                    requiredSlots,
                                    freeSlots
                            )
                            .withStyle(ChatFormatting.RED),
                    false
            );
            return;
        }

        // Same formula as ShadowRank.fromEp, but this ratio feeds the 0.10/0.25 chance bands.
        // Example: sovereign 100,000 and shadow 20,000 give ratio 0.2, which is a 15% chance (25%
        // if mastered) and rank KNIGHT.
        double ratio = sovereignEp <= 0.0D
                ? 1.0D
                : shadowEp / sovereignEp;

        boolean mastered = sovereignInstance.isMastered(player);
        double successChance = getExtractionChance(ratio, mastered);

        // Cooldown and sound come before the roll, so success and failure share them.
        sovereignInstance.setCoolDown(ARISE_COOLDOWN_SECONDS, 0);
        ModSounds.playFollowingPlayer(
                player,
                ModSounds.SOVEREIGN_ARISE,
                ARISE_SOUND_VOLUME,
                ARISE_SOUND_PITCH
        );

        // nextDouble is in [0, 1) and the comparison is strict, so a 0.50 chance succeeds for
        // rolls below 0.5.
        boolean success = player.getRandom().nextDouble() < successChance;

        if (success) {
            handleSuccess(sovereignInstance, player, shadow, rank);
            // A success grants 1 + 10 = 11 base points; a failure below grants only 1.
            awardMastery(sovereignInstance, player, ARISE_ATTEMPT_MASTERY + SUCCESSFUL_ARISE_MASTERY);
            return;
        }

        awardMastery(sovereignInstance, player, ARISE_ATTEMPT_MASTERY);
        handleFailure(player, shadow);
    }

    /**
     * Awards Sovereign Mastery scaled by the player's mastery gain attribute.
     *
     * <p>Nothing is awarded on the client or once the skill is already mastered.</p>
     */
    private static void awardMastery(ManasSkillInstance sovereignInstance, ServerPlayer player, double baseAmount) {
        if (baseAmount <= 0.0D || player.level().isClientSide()) {
            return;
        }

        if (sovereignInstance.isMastered(player)) {
            return;
        }

        // Points can only be added through SovereignSkill, so an instance backed by any other
        // skill type receives nothing.
        if (!(sovereignInstance.getSkill() instanceof SovereignSkill sovereignSkill)) {
            return;
        }

        // With a gain attribute of 1.5, a success adds 11 × 1.5 = 16.5 points; a zero or negative
        // attribute stops below, so mastery is never subtracted.
        double masteryMultiplier = player.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN);

        if (masteryMultiplier <= 0.0D) {
            return;
        }

        sovereignSkill.addMasteryPoint(sovereignInstance, player, baseAmount * masteryMultiplier);
    }

    /**
     * Upper bounds are inclusive: ratio exactly 0.10 gets the soldier chance and exactly 0.25 the
     * mid chance. Because attemptArise caps the ratio at 0.5 (apart from the all-zero case), the
     * high band covers ratios above 0.25 up to 0.5.
     */
    private static double getExtractionChance(double epRatio, boolean mastered) {
        if (epRatio <= 0.10D) {
            return mastered ? MASTERED_SOLDIER_CHANCE : NORMAL_SOLDIER_CHANCE;
        }

        if (epRatio <= 0.25D) {
            return mastered ? MASTERED_MID_CHANCE : NORMAL_MID_CHANCE;
        }

        return mastered ? MASTERED_HIGH_CHANCE : NORMAL_HIGH_CHANCE;
    }

    private static void handleSuccess(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player,
            LingeringShadowData shadow,
            ShadowRank rank
    ) {
        // Stored first, then rewarded, then unlisted; the shadow object is still read afterwards
        // for particles and the name in the message.
        SovereignShadowStorage.storeShadow(sovereignInstance, player, shadow, rank);
        double epReward = SovereignShadowStorage.grantSubjugationRewardIfFirst(
                sovereignInstance,
                player,
                shadow.getEntityTypeId(),
                shadow.getOriginalEp()
        );
        SovereignShadowLegionHandler.removeLingeringShadow(player, shadow);
        spawnSuccessVisual(player, shadow);

        player.displayClientMessage(
                Component.translatable(
                                "tensura_lower.skill.sovereign.arise.success",
                                shadow.getEntityName(),
                                getRankName(rank)
                        )
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                false
        );

        // The reward message is only sent for a positive amount, rounded to a whole number, e.g.
        // 1234.6 shows as 1235.
        if (epReward > 0.0D) {
            player.displayClientMessage(
                    Component.translatable(
                                    "tensura_lower.skill.sovereign.arise.subjugation",
                                    Math.round(epReward)
                            )
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    false
            );
        }
    }

    private static void handleFailure(ServerPlayer player, LingeringShadowData shadow) {
        // The counter lives on the shadow record, so misses accumulate per shadow rather than per
        // player.
        shadow.addFailedAriseAttempt();

        int attemptsUsed = shadow.getFailedAriseAttempts();
        // First miss gives 2 remaining, second gives 1, third gives 0 and destroys the shadow; <=
        // 0 also covers a counter that has gone past 3.
        int attemptsRemaining = MAX_ATTEMPTS - attemptsUsed;

        if (attemptsRemaining <= 0) {
            spawnFinalFailureVisual(player, shadow);
            SovereignShadowLegionHandler.removeLingeringShadow(player, shadow);

            // The destruction notice goes to chat, while the ordinary failure notice uses the
            // action bar (overlay true).
            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.sovereign.arise.destroyed")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    false
            );
            return;
        }

        spawnFailureVisual(player, shadow);

        player.displayClientMessage(
                Component.translatable(
                                "tensura_lower.skill.sovereign.arise.failed",
                                attemptsRemaining
                        )
                        .withStyle(ChatFormatting.RED),
                true
        );
    }

    private static Component getRankName(ShadowRank rank) {
        // The switch covers every constant; adding a rank needs a case here.
        MutableComponent component = switch (rank) {
            case SOLDIER -> Component.translatable("tensura_lower.skill.sovereign.rank.soldier");
            case KNIGHT -> Component.translatable("tensura_lower.skill.sovereign.rank.knight");
            case COMMANDER -> Component.translatable("tensura_lower.skill.sovereign.rank.commander");
            case GENERAL -> Component.translatable("tensura_lower.skill.sovereign.rank.general");
        };
        return component;
    }

    /**
     * Three bursts are drawn around the shadow's stored position, raised 0.4 to 0.8 blocks; the
     * last four numbers are spread per axis and speed.
     */
    private static void spawnSuccessVisual(ServerPlayer player, LingeringShadowData shadow) {
        ServerLevel level = player.serverLevel();

        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                shadow.getX(),
                shadow.getY() + 0.80D,
                shadow.getZ(),
                35,
                0.45D,
                0.75D,
                0.45D,
                0.02D
        );

        level.sendParticles(
                ParticleTypes.SOUL,
                shadow.getX(),
                shadow.getY() + 0.70D,
                shadow.getZ(),
                18,
                0.30D,
                0.60D,
                0.30D,
                0.02D
        );

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                shadow.getX(),
                shadow.getY() + 0.40D,
                shadow.getZ(),
                12,
                0.35D,
                0.45D,
                0.35D,
                0.01D
        );
    }

    /**
     * A single small smoke puff marks an ordinary miss.
     */
    private static void spawnFailureVisual(ServerPlayer player, LingeringShadowData shadow) {
        player.serverLevel().sendParticles(
                ParticleTypes.SMOKE,
                shadow.getX(),
                shadow.getY() + 0.55D,
                shadow.getZ(),
                10,
                0.30D,
                0.40D,
                0.30D,
                0.01D
        );
    }

    /**
     * Heavier smoke plus portal particles mark a shadow lost on its final miss.
     */
    private static void spawnFinalFailureVisual(ServerPlayer player, LingeringShadowData shadow) {
        ServerLevel level = player.serverLevel();

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                shadow.getX(),
                shadow.getY() + 0.65D,
                shadow.getZ(),
                30,
                0.55D,
                0.75D,
                0.55D,
                0.03D
        );

        level.sendParticles(
                ParticleTypes.PORTAL,
                shadow.getX(),
                shadow.getY() + 0.65D,
                shadow.getZ(),
                20,
                0.40D,
                0.60D,
                0.40D,
                0.10D
        );
    }
}
