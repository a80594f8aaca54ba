package com.lanbetro.tensuralower.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.client.MagicSenseNightVisionClient;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Magic Sense toggled on keeps a hidden night vision going, on the client too; toggled off takes it
 * away, but leaves a potion taken on top.
 */
class MagicSenseNightVisionTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance magicSense;

    @BeforeEach
    void learnMagicSense() {
        TestGame.reset();
        player = TestGame.player("Senser");
        skills = SkillStorage.of(player);
        skills.learnSkill(ExtraSkills.MAGIC_SENSE.get());
        magicSense = skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).orElseThrow();
    }

    @Test
    void nightVisionLastsWhileMagicSenseIsOn() {
        skills.toggleSkill(magicSense);
        TestGame.tick(1);
        MobEffectInstance nightVision = player.getEffect(MobEffects.NIGHT_VISION);
        // Ambient with hidden particles marks the effect as the skill's own.
        assertTrue(nightVision.isAmbient() && !nightVision.isVisible());
        // The client's own player answers through the mixin: its endless stand-in instance.
        LocalPlayer clientPlayer = Minecraft.getInstance().player;
        assertTrue(MagicSenseNightVisionClient.isActive() && clientPlayer.hasEffect(MobEffects.NIGHT_VISION));
        // A duration of -1 is the infinite duration.
        assertEquals(-1, clientPlayer.getEffect(MobEffects.NIGHT_VISION).getDuration());
        // Past the 30 seconds it was granted for, refreshed before running out.
        TestGame.tick(20 * 40);
        // Forty seconds in, more than twenty seconds remain, so the effect was renewed.
        assertTrue(player.getEffect(MobEffects.NIGHT_VISION).getDuration() > 20 * 20);

        skills.toggleSkill(magicSense);
        TestGame.tick(1);
        // Toggled off, the server effect is removed outright.
        assertNull(player.getEffect(MobEffects.NIGHT_VISION));
        assertFalse(MagicSenseNightVisionClient.isActive() || clientPlayer.hasEffect(MobEffects.NIGHT_VISION));
    }

    @Test
    void aPotionTakenOnTopIsLeftWhenMagicSenseIsToggledOff() {
        skills.toggleSkill(magicSense);
        // A second passes so the bonus is running before the potion is taken.
        TestGame.tick(20);

        // Shorter than the bonus left, the potion merges into it and makes it no longer ambient.
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 300));
        // One tick lets the potion merge with the running effect.
        TestGame.tick(1);
        skills.toggleSkill(magicSense);
        TestGame.tick(1);
        MobEffectInstance nightVision = player.getEffect(MobEffects.NIGHT_VISION);
        // What remains is the potion's effect: visible and not ambient.
        assertTrue(nightVision != null && nightVision.isVisible() && !nightVision.isAmbient());
        // The client flag clears even though night vision stays.
        assertFalse(MagicSenseNightVisionClient.isActive());
    }
}
