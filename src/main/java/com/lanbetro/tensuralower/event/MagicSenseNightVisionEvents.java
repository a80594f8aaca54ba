/*
 * Keeps a hidden, ambient night vision effect on each server player while the Magic Sense skill is
 * toggled on, and withdraws it when the skill is off, not held, or not registered. A boolean in
 * the player's persistent data records that the night vision currently on the player was granted
 * here. Because of that flag, a night vision effect from another source is not overwritten, and is
 * only removed if it passes looksLikeOurBonus's shape check. The effect is granted for 600 ticks
 * and renewed once 400 or fewer remain. Each grant, renewal or release sends the client a payload
 * carrying true or false.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.network.MagicSenseNightVisionPayload;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.extra.MagicSenseSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tensura_lower")
public final class MagicSenseNightVisionEvents {
    /**
     * 20 ticks per second for 30 seconds gives 600 ticks. This is also the longest duration
     * looksLikeOurBonus accepts as its own.
     */
    private static final int NIGHT_VISION_DURATION_TICKS = 20 * 30;
    /**
     * 400 ticks. With a 600-tick grant, renewal happens about 200 ticks after each grant.
     */
    private static final int NIGHT_VISION_REFRESH_TICKS = 20 * 20;
    /**
     * Persistent-data key that is true only while the current night vision is considered to be
     * this code's bonus.
     */
    private static final String BONUS_ACTIVE_TAG = "TensuraLowerMagicSenseNightVision";

    /**
     * Filled lazily by getMagicSenseSkill. While it stays null, the registry is scanned again on
     * every tick.
     */
    private static ManasSkill cachedMagicSense;

    private MagicSenseNightVisionEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The effect, the flag and the outgoing payload are all server-side, so client-side ticks
        // are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ManasSkill magicSense = getMagicSenseSkill();
        if (magicSense == null) {
            removeBonusIfOwned(player);
            return;
        }

        Optional<ManasSkillInstance> optionalInstance = SkillAPI.getSkillsFrom(player).getSkill(magicSense);
        // A player who lacks the skill counts as inactive, the same as one whose instance is
        // untoggled.
        boolean magicSenseActive = optionalInstance.map(ManasSkillInstance::isToggled).orElse(false);

        if (magicSenseActive) {
            maintainNightVision(player);
        } else {
            removeBonusIfOwned(player);
        }
    }

    private static void maintainNightVision(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        boolean bonusOwned = persistentData.getBoolean(BONUS_ACTIVE_TAG);
        MobEffectInstance currentNightVision = player.getEffect(MobEffects.NIGHT_VISION);

        if (bonusOwned) {
            // The flag is set but the effect has ended or been cleared, so it is granted again
            // straight away.
            if (currentNightVision == null) {
                applyBonus(player);
                return;
            }

            // A different night vision replaced ours, so ownership is dropped without removing
            // that effect.
            if (!looksLikeOurBonus(currentNightVision)) {
                persistentData.remove(BONUS_ACTIVE_TAG);
                PacketDistributor.sendToPlayer(player, new MagicSenseNightVisionPayload(false));
                return;
            }

            // Example: granted at 600, the duration reaches 400 after 200 ticks, and applyBonus
            // resets it to 600.
            if (currentNightVision.getDuration() <= NIGHT_VISION_REFRESH_TICKS) {
                applyBonus(player);
            }
            return;
        }

        // Another source's night vision is left alone. Once it ends, the next tick falls through
        // and grants the bonus.
        if (currentNightVision != null) {
            return;
        }

        applyBonus(player);
    }

    private static void applyBonus(ServerPlayer player) {
        // Amplifier 0, ambient, no particles, no icon. Amplifier 0 and ambient are exactly what
        // looksLikeOurBonus tests for.
        MobEffectInstance nightVision = new MobEffectInstance(
                MobEffects.NIGHT_VISION,
                NIGHT_VISION_DURATION_TICKS,
                0,
                true,
                false,
                false
        );
        player.addEffect(nightVision);
        player.getPersistentData().putBoolean(BONUS_ACTIVE_TAG, true);
        PacketDistributor.sendToPlayer(player, new MagicSenseNightVisionPayload(true));
    }

    private static void removeBonusIfOwned(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        if (!persistentData.getBoolean(BONUS_ACTIVE_TAG)) {
            return;
        }

        MobEffectInstance currentNightVision = player.getEffect(MobEffects.NIGHT_VISION);
        // The effect is stripped only if it still matches our shape. The flag is cleared in either
        // case.
        if (looksLikeOurBonus(currentNightVision)) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }

        persistentData.remove(BONUS_ACTIVE_TAG);
        PacketDistributor.sendToPlayer(player, new MagicSenseNightVisionPayload(false));
    }

    /**
     * Shape heuristic: amplifier 0, ambient, and at most 600 ticks left. Any other ambient
     * level-one night vision within that length also matches.
     */
    private static boolean looksLikeOurBonus(MobEffectInstance effect) {
        if (effect == null) {
            return false;
        }
        return effect.getAmplifier() == 0
                && effect.isAmbient()
                && effect.getDuration() <= NIGHT_VISION_DURATION_TICKS;
    }

    /**
     * Returns the first registry entry that is a MagicSenseSkill instance and caches it. Returns
     * null if there is none.
     */
    private static ManasSkill getMagicSenseSkill() {
        if (cachedMagicSense != null) {
            return cachedMagicSense;
        }

        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (skill instanceof MagicSenseSkill) {
                cachedMagicSense = skill;
                return cachedMagicSense;
            }
        }

        return null;
    }
}
