/*
 * Exercises the Calamity skill through the test game host, covering pressure gained from hits and
 * lost out of combat, stage buffs kept across a save and load, charged blows, refusals, the
 * pressure capsule, True Fear and the lethal-damage save. Pressure lives in the skill instance's
 * tag under CalamityPressure. setPressure writes it directly so a test can start at any stage, and
 * CalamitySkill.getPressure reads it back. chargeBlow follows the host's press, hold and release
 * order for mode 0 and runs one game tick per held tick.
 */
package com.lanbetro.tensuralower.skill.calamity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.item.CondensedPressureItem;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Calamity through the host: hits, ticks and the skill keys. */
class CalamityTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance calamity;

    @BeforeEach
    void learnCalamity() {
        TestGame.reset();
        player = TestGame.player("Calamity");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.CALAMITY.get());
        calamity = skills.getSkill(ModSkills.CALAMITY.get()).orElseThrow();
    }

    private void setPressure(double pressure) {
        // Writing the tag skips every gain rule, and the next tick or key press uses the value as
        // it stands.
        calamity.getOrCreateTag().putDouble("CalamityPressure", pressure);
    }

    private String lastActionBar() {
        // Messages come back as their translation key, with any arguments bracketed after it as in
        // the expected strings.
        return TestGame.key(player.actionBarMessages.getLast());
    }

    /** Presses mode 0, holds it for the ticks the game runs, then releases. */
    private void chargeBlow(int heldTicks) {
        skills.pressSkill(calamity, 0, 0);
        for (int held = 1; held <= heldTicks; held++) {
            // Each hold reports the ticks held so far and a game tick follows it, so 25 holds give
            // 25 ticks of charge before the release.
            skills.holdSkill(calamity, held, 0);
            TestGame.tick(1);
        }
        skills.releaseSkill(calamity, heldTicks, 0, 0);
    }

    @Test
    void zombieHitsRaisePressureAndItDecaysOutOfCombat() {
        Zombie zombie = TestGame.zombie(1.5D, 0.5D, true);
        TestGame.tick(15);
        // One 3-damage hit on 20 health: 0.5 for being attacked, 2 + 20 * 3 / 20 = 5 for the damage.
        assertEquals(17.0F, player.getHealth());
        assertEquals(5.5D, CalamitySkill.getPressure(calamity), 1.0E-4D);

        zombie.discard();
        // The first 200 ticks only pass time with no zombie near, and the decay is measured from
        // there.
        TestGame.tick(200);
        double beforeDecay = CalamitySkill.getPressure(calamity);
        TestGame.tick(40);
        // Forty ticks of decay take away 2 pressure, which is 1 a second.
        assertEquals(beforeDecay - 2.0D, CalamitySkill.getPressure(calamity), 1.0E-4D);
    }

    @Test
    void thePressureStageBuffsComeBackAfterLoggingInAgain() {
        setPressure(50.0D);
        TestGame.tick(20);
        double buffedSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // At 50 pressure the stage gives 10 % more movement speed on the base 0.1.
        assertEquals(0.1D * 1.10D, buffedSpeed, 1.0E-6D);

        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        // A fresh player loads the saved data, as when logging in. The buff must come back from
        // the saved pressure once ticks pass.
        player = TestGame.player("Calamity");
        player.load(saved);
        TestGame.tick(20);
        assertEquals(buffedSpeed, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-6D);
    }

    @Test
    void aHeavyBlowHitsTheConeAndSpendsItsPressure() {
        Zombie primary = TestGame.zombie(0.5D, 3.0D, false);
        Zombie side = TestGame.zombie(2.0D, 4.0D, false);
        primary.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR).setBaseValue(0.0D);
        side.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR).setBaseValue(0.0D);
        // 50 pressure is the Distortion stage named below.
        setPressure(50.0D);

        chargeBlow(25);
        // Player attack 1 x EP factor 1 x heavy 2.0, then +15 % at the Distortion stage.
        assertEquals(20.0F - 2.3F, primary.getHealth(), 1.0E-4F);
        // The side zombie in the cone takes 0.8 before the stage bonus, and 0.8 × 1.15 = 0.92.
        assertEquals(20.0F - 0.8F * 1.15F, side.getHealth(), 1.0E-4F);
        // The blow spent 35 of the 50 pressure.
        assertEquals(15.0D, CalamitySkill.getPressure(calamity), 1.0E-4D);
    }

    @Test
    void blowsAndManifestationRefuseWithoutEnoughPressure() {
        Zombie zombie = TestGame.zombie(0.5D, 3.0D, false);
        // 4 pressure is less than a blow needs, so the 25-tick charge ends in a refusal and the
        // zombie keeps all 20 health.
        setPressure(4.0D);
        chargeBlow(25);
        assertEquals("tensura_lower.skill.calamity.calamitous_blow.not_enough_pressure", lastActionBar());
        assertEquals(20.0F, zombie.getHealth());

        skills.pressSkill(calamity, 0, 1);
        // Only the key's prefix is checked, because arguments follow it.
        assertTrue(lastActionBar().startsWith("tensura_lower.skill.calamity.disaster_manifested.need_pressure"));
        // Neither refusal spent any pressure.
        assertEquals(4.0D, CalamitySkill.getPressure(calamity), 1.0E-4D);
    }

    @Test
    void storedPressureBecomesACapsuleOnlyItsOwnerCanRelease() {
        // The skill is mastered before mode 2 packs all 100 pressure into a capsule in the first
        // inventory slot.
        calamity.setMastery(1000);
        setPressure(100.0D);
        skills.pressSkill(calamity, 0, 2);
        ItemStack capsule = player.getInventory().getItem(0);
        assertEquals(ModItems.CONDENSED_PRESSURE.get(), capsule.getItem());
        assertTrue(CondensedPressureItem.isOwnedBy(capsule, player));
        assertEquals(0.0D, CalamitySkill.getPressure(calamity), 1.0E-4D);

        ServerPlayer thief = TestGame.player("Thief");
        SkillStorage.of(thief).learnSkill(ModSkills.CALAMITY.get());
        // The thief holds a copy, so the owner's stack stays whole for the last step.
        thief.setItemInHand(InteractionHand.MAIN_HAND, capsule.copy());
        thief.gameMode.useItem(thief, thief.level(), thief.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Another player's use consumes the capsule but adds nothing to their own pressure.
        assertTrue(thief.getMainHandItem().isEmpty());
        assertEquals(0.0D, CalamitySkill.getPressure(SkillStorage.of(thief).getSkill(ModSkills.CALAMITY.get()).orElseThrow()));

        player.setItemInHand(InteractionHand.MAIN_HAND, capsule);
        player.gameMode.useItem(player, player.level(), capsule, InteractionHand.MAIN_HAND);
        // The owner gets back half of the 100 packed, which is 50, and the stack is used up.
        assertEquals(50.0D, CalamitySkill.getPressure(calamity), 1.0E-4D);
        assertTrue(player.getMainHandItem().isEmpty());
    }

    @Test
    void anAttackerWithThreeOmensIsStruckWithTrueFear() {
        player.setHealth(5.0F);
        Zombie zombie = TestGame.zombie(1.5D, 0.5D, true);
        // The loop runs at most 400 ticks and stops in the tick the zombie first carries True
        // Fear.
        for (int tick = 0; tick < 400 && !zombie.hasEffect(ModEffects.getReference(ModEffects.TRUE_FEAR)); tick++) {
            TestGame.tick(1);
            // Health is topped back to 5 whenever it drops under 4, so the zombie's repeated hits
            // never kill the player.
            if (player.getHealth() < 4.0F) {
                player.setHealth(5.0F);
            }
        }
        MobEffectInstance fear = zombie.getEffect(ModEffects.getReference(ModEffects.TRUE_FEAR));
        // The loop stopped in the tick the effect was applied, so its full 140 ticks remain.
        assertEquals(140, fear.getDuration());
        assertNull(zombie.getTarget());
        TestGame.tick(20);
        // Twenty ticks later the feared zombie still has no target.
        assertNull(zombie.getTarget());
    }

    @Test
    void lethalDamageAtFullPressureIsSurvivedOnceAndSealsTheSkill() {
        setPressure(100.0D);
        // 100 damage is lethal on 20 health. At full pressure the player survives it at 12 health
        // and the skill is sealed.
        player.hurt(player.damageSources().generic(), 100.0F);
        assertTrue(player.isAlive());
        assertEquals(12.0F, player.getHealth());
        assertTrue(CalamityCriticalMassHandler.isSealed(calamity));

        TestGame.tick(60);
        // After 60 ticks, with pressure full again, the sealed skill no longer saves the player.
        setPressure(100.0D);
        player.hurt(player.damageSources().generic(), 100.0F);
        assertTrue(player.isDeadOrDying());
    }
}
