/*
 * Tests Nindo through the test game host: Shadow Clone on mode 0, Substitution on mode 1, Rasengan
 * on mode 2, Rasen Shuriken reached by scrolling an ability slot once mastered, and Nine Tails
 * triggered by low health. learnNindo fills a 100 000 magicule pool and ticks 20 times before each
 * test. clones counts clone entities within 30 blocks, so both a cast and its dispersal can be
 * seen. toughZombie raises a zombie to a thousand health but keeps its armour, so the tests check
 * damage only against bounds.
 */
package com.lanbetro.tensuralower.skill.nindo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Nindo through the host: Shadow Clone, Substitution, Rasengan and Nine Tails. */
class NindoTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance nindo;
    private IExistence existence;

    @BeforeEach
    void learnNindo() {
        TestGame.reset();
        player = TestGame.player("Naruto");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.NINDO.get());
        nindo = skills.getSkill(ModSkills.NINDO.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(100_000.0D);
        TestGame.tick(20);
    }

    private int clones() {
        return player.level().getEntitiesOfClass(CloneEntity.class, player.getBoundingBox().inflate(30.0D)).size();
    }

    private Zombie toughZombie(double z) {
        Zombie zombie = TestGame.zombie(0.5D, z, false);
        // The maximum is raised first, or setting 1 000 health would be capped at the old maximum.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
        zombie.setHealth(1_000.0F);
        return zombie;
    }

    @Test
    void aSwarmOfThirtyClonesFallsOnTheFoeAndDispersesOnHitting() {
        Zombie zombie = toughZombie(6.5D);
        // The maximum is read before the press so the cost can be checked as 15 % of it.
        double maximum = EnergyHelper.getMaxMagicule(player);
        existence.setMagicule(100_000.0D);
        skills.pressSkill(nindo, 0, 0);
        // One press summons all 30 clones.
        assertEquals(30, clones());
        assertEquals(100_000.0D - 0.15D * maximum, existence.getMagicule(), 1.0E-6D);

        player.attack(zombie);
        // The health after the player's one punch is the mark that the clones' damage must push
        // below.
        float afterPunch = zombie.getHealth();
        TestGame.tick(60);
        assertTrue(zombie.getHealth() < afterPunch);
        // By 60 ticks the zombie has lost more health and every clone is gone.
        assertEquals(0, clones());

        player.setShiftKeyDown(true);
        // A shifted press on mode 0 changes the clone mode, and here it reports attack selected.
        skills.pressSkill(nindo, 0, 0);
        assertEquals("tensura_lower.skill.nindo.clone.mode.attack_selected", TestGame.key(player.actionBarMessages.getLast()));
    }

    @Test
    void substitutionTakesTheNextBlowAndPutsThePlayerBehindTheAttacker() {
        // Substitution is armed before the zombie is spawned.
        skills.pressSkill(nindo, 0, 1);
        Zombie zombie = TestGame.zombie(1.5D, 0.5D, true);
        float health = player.getHealth();
        // The zombie's blow is refused, health is unchanged, and the player ends up more than a
        // block away from it.
        assertFalse(zombie.doHurtTarget(player));
        assertEquals(health, player.getHealth());
        assertTrue(player.distanceTo(zombie) > 1.0D);
        assertEquals("tensura_lower.skill.nindo.substitution.triggered", TestGame.key(player.actionBarMessages.getLast()));
    }

    @Test
    void rasenganStrikesWhatItIsAimedAtAndReportsMissesAndLackOfMagicules() {
        Zombie zombie = toughZombie(2.5D);
        // Rasengan hits the zombie 2 blocks ahead at once, for more than 100.
        skills.pressSkill(nindo, 0, 2);
        assertEquals("tensura_lower.skill.nindo.rasengan.hit", TestGame.key(player.actionBarMessages.getLast()));
        assertTrue(zombie.getHealth() < 1_000.0F - 100.0F);

        zombie.discard();
        // Mode 2's cooldown is cleared before each repeat so the press reaches its check: first no
        // target, then no magicules, with 3 000 needed.
        nindo.setCoolDown(0, 2);
        skills.pressSkill(nindo, 0, 2);
        assertEquals("tensura_lower.skill.nindo.rasengan.missed", TestGame.key(player.actionBarMessages.getLast()));

        existence.setMagicule(0.0D);
        nindo.setCoolDown(0, 2);
        skills.pressSkill(nindo, 0, 2);
        assertEquals("tensura_lower.skill.nindo.rasengan.not_enough_magicules[3000]", TestGame.key(player.actionBarMessages.getLast()));
    }

    @Test
    void scrollingAwayFromAChargingRasenShurikenInterruptsIt() {
        nindo.setMastery(1000);
        // The first slot of ability set 0 gets Nindo, so the slot-level scroll and press below act
        // on it.
        AbilitySlot slot = TensuraStorages.getAbilityFrom(player).getAbilitySlots(0).getFirst();
        slot.setSkill(ModSkills.NINDO.get());
        // Scrolling up goes back from Shadow Clone to the mastered fourth mode.
        assertTrue(skills.scrollSkill(0, 1.0D));
        assertEquals(NindoSkill.RASEN_SHURIKEN_MODE, slot.getMode());
        // Pressing slot 0 starts the Rasen Shuriken charge.
        skills.pressSkill(0);
        assertEquals("tensura_lower.skill.nindo.rasen_shuriken.charging", TestGame.key(player.actionBarMessages.getLast()));

        // Scrolling down mid-charge stops the charge, puts the mode on cooldown and moves the slot
        // to Shadow Clone.
        assertTrue(skills.scrollSkill(0, -1.0D));
        assertEquals("tensura_lower.skill.nindo.rasen_shuriken.interrupted", TestGame.key(player.actionBarMessages.getLast()));
        assertTrue(nindo.onCoolDown(NindoSkill.RASEN_SHURIKEN_MODE));
        assertEquals(NindoSkill.SHADOW_CLONE_MODE, slot.getMode());
    }

    @Test
    void nineTailsAwakensOnceBelowAQuarterOfHealth() {
        // This leaves 4 of 20 health, a fifth, which is under the quarter.
        player.hurt(player.damageSources().generic(), player.getHealth() - 4.0F);
        TestGame.tick(1);
        assertEquals(1, player.actionBarMessages.stream()
                .filter(message -> TestGame.key(message).equals("tensura_lower.skill.nindo.nine_tails.activated")).count());
        // Forty more ticks bring no second activation message.
        TestGame.tick(40);
        assertEquals(1, player.actionBarMessages.stream()
                .filter(message -> TestGame.key(message).equals("tensura_lower.skill.nindo.nine_tails.activated")).count());
    }
}
