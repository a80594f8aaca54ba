/*
 * Runs Malevolent's upkeep for a server player and guards it with a game-time stamp stored on the
 * skill instance, so repeated calls within one tick do nothing. Each run sets up cooldown slots,
 * grants Curse and Curse Bind, ticks Fuga, heals about once a second, and ticks Binding Vow, in
 * that order. Grant tags record which magics this code itself added. Cleanup removes only those
 * magics, leaving copies the player already owned.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MalevolentStateHandler {
    private static final String LAST_TICK_TAG = "TensuraLowerMalevolentLastTickV1";
    private static final String GRANTED_CURSE_TAG = "TensuraLowerMalevolentGrantedCurseV1";
    private static final String GRANTED_CURSE_BIND_TAG = "TensuraLowerMalevolentGrantedCurseBindV1";

    private MalevolentStateHandler() {
    }

    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide()) {
            return;
        }

        // Fuga, Bind, and death/respawn hooks can all ask Malevolent to refresh itself in the
        // same server-tick window. Run once per game-time value so players cannot multiply
        // Reverse Cursed Technique or other passive upkeep by activating abilities repeatedly.
        long gameTime = player.level().getGameTime();
        if (instance.getOrCreateTag().getLong(LAST_TICK_TAG) == gameTime) {
            return;
        }
        instance.getOrCreateTag().putLong(LAST_TICK_TAG, gameTime);

        MalevolentCooldownHelper.ensureCooldownSlots(instance);
        ensureGrantedMagics(instance, player);
        FugaHandler.tick(instance, player);

        // Counts game time, not calls, so healing comes every 20 game ticks. A tick skipped by the
        // guard above can never add an extra heal.
        if (gameTime % 20L == 0L) {
            tickReverseCursedTechnique(player);
        }

        BindingVowHandler.tick(instance, player);
    }

    /**
     * No null checks are made here. It relies on the caller having already rejected null
     * arguments, as tick does.
     */
    public static void ensureGrantedMagics(ManasSkillInstance malevolent, ServerPlayer player) {
        grantIfMissing(malevolent, player, SpiritualMagics.CURSE.get(), GRANTED_CURSE_TAG);
        grantIfMissing(malevolent, player, SpiritualMagics.CURSE_BIND.get(), GRANTED_CURSE_BIND_TAG);
    }

    public static void cleanup(ManasSkillInstance malevolent, ServerPlayer player) {
        if (malevolent == null || player == null) {
            return;
        }

        removeGrantedMagic(malevolent, player, SpiritualMagics.CURSE.get(), GRANTED_CURSE_TAG);
        removeGrantedMagic(malevolent, player, SpiritualMagics.CURSE_BIND.get(), GRANTED_CURSE_BIND_TAG);
        // The granted magics are removed first, then Binding Vow state is cleared.
        BindingVowHandler.cleanupForSkillLoss(player);
    }

    private static void tickReverseCursedTechnique(ServerPlayer player) {
        // Dead players and players at full health get no healing and no particles.
        if (!player.isAlive() || player.getHealth() >= player.getMaxHealth()) {
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // At least one magicule is needed, but this code does not spend any magicule on the heal.
        if (existence.getMagicule() < 1.0D) {
            return;
        }

        player.heal(UniqueSkillBalanceConfig.MALEVOLENT_REVERSE_CURSED_HEAL.get().floatValue());
        if (player.level() instanceof ServerLevel level) {
            // The particles appear at about 55% of the player's height, spread around the torso.
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    player.getX(), player.getY() + player.getBbHeight() * 0.55D, player.getZ(),
                    3, 0.25D, 0.35D, 0.25D, 0.01D);
        }
    }

    private static void grantIfMissing(ManasSkillInstance malevolent, ServerPlayer player, ManasSkill magic, String grantTag) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance existing = skills.getSkill(magic).orElse(null);
        // A magic the player already has is never tagged as granted, so cleanup will not remove
        // it. A negative mastery value is only raised back to zero.
        if (existing != null) {
            if (existing.getMastery() < 0.0D) {
                existing.setMastery(0.0D);
                skills.updateSkill(existing, true);
            }
            return;
        }

        ManasSkillInstance granted = magic.createDefaultInstance();
        granted.setMastery(0.0D);
        boolean learned = skills.learnSkill(granted);
        // If learnSkill refuses and the skill is still missing, it is inserted directly and its
        // learn hook is run by hand.
        if (!learned && skills.getSkill(magic).isEmpty()) {
            // Learning did not add the skill, so insert it directly.
            skills.updateSkill(granted, true);
            granted.onLearnSkill(player);
        }

        // The tag is set only when the magic is really present at the end. Otherwise a warning is
        // logged, and the next tick tries again.
        if (skills.getSkill(magic).isPresent()) {
            malevolent.getOrCreateTag().putBoolean(grantTag, true);
            malevolent.markDirty();
        } else {
            TensuraLower.LOGGER.warn("Malevolent could not grant required magic {} to {}.", magic, player.getScoreboardName());
        }
    }

    private static void removeGrantedMagic(ManasSkillInstance malevolent, ServerPlayer player, ManasSkill magic, String grantTag) {
        // Magics this code never granted are left alone.
        if (!malevolent.getOrCreateTag().getBoolean(grantTag)) {
            return;
        }

        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(magic).isPresent()) {
            skills.forgetSkill(magic);
        }
        // The tag is cleared even if the player had already lost the magic, so removal is not
        // attempted again.
        malevolent.getOrCreateTag().remove(grantTag);
        malevolent.markDirty();
    }
}
