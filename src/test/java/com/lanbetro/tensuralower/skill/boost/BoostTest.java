/*
 * Drives the Boost skill through the test game host and checks it by measured damage, magicule and
 * health numbers. learnBoost rebuilds the game before each test and gives one player Boost, a full
 * 50 000 magicule pool and an unarmoured zombie to punch. The tests chain two helpers: boostTimes
 * stacks levels and punch reads the damage of one hit.
 */
package com.lanbetro.tensuralower.skill.boost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Boost through the host: stored levels and overboost, the two transfers, and Penetrate. */
class BoostTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance boost;
    private Zombie zombie;

    @BeforeEach
    void learnBoost() {
        TestGame.reset();
        player = TestGame.player("Issei");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.BOOST.get());
        boost = skills.getSkill(ModSkills.BOOST.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(50_000.0D);
        TensuraStorages.getExistenceFrom(player).setMagicule(50_000.0D);
        zombie = TestGame.zombie(0.5D, 2.0D, false);
        // No armour, so each reading equals the raw multiplied punch and one level reads as
        // exactly 1.2.
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        TestGame.tick(20);
    }

    /** Presses Boost the given number of times, its cooldown skipped. */
    private void boostTimes(int times) {
        for (int i = 0; i < times; i++) {
            // Mode 0 is the stacking press. Its cooldown is zeroed before each press so every
            // press in the loop adds a level.
            boost.setCoolDown(0, 0);
            skills.pressSkill(boost, 0, 0);
        }
    }

    /** A fully charged punch; answers the damage it dealt. */
    private float punch() {
        // Twenty ticks refill the attack charge, so the hit is not scaled down by a recent swing.
        TestGame.tick(20);
        float before = zombie.getHealth();
        player.attack(zombie);
        return before - zombie.getHealth();
    }

    @Test
    void aLevelMultipliesTheNextHitAndIsSpentWhileOverboostCostsHealth() {
        boostTimes(1);
        // One level costs 3 000 of the 50 000 magicules.
        assertEquals(47_000.0D, TensuraStorages.getExistenceFrom(player).getMagicule(), 1.0E-6D);
        // The base punch is 1, and one level makes it 1.2. The next punch is back to 1, so the
        // first hit spent the level.
        assertEquals(1.2F, punch(), 1.0E-4F);
        assertEquals(1.0F, punch(), 1.0E-4F);

        // The eighth level is one past the safe seven: 5 % less maximum health and a recoil.
        boostTimes(8);
        assertEquals("tensura_lower.skill.boost.stage.overboost[8, 2.6x]", TestGame.key(player.actionBarMessages.getLast()));
        assertEquals(19.0F, player.getMaxHealth(), 1.0E-4F);
        assertTrue(player.getHealth() < 19.0F);
    }

    @Test
    void transfersArmTheNextHitOrCutIncomingDamageAndNeedLevels() {
        boostTimes(4);
        // Mode 1 moves the stored levels onto the next hit.
        skills.pressSkill(boost, 0, 1);
        // Levels 4, 2 and 1 together, halved for a normal attack: (1.8 + 1.4 + 1.2) / 2.
        assertEquals(2.2F, punch(), 1.0E-4F);

        player.setShiftKeyDown(true);
        skills.pressSkill(boost, 0, 1);
        player.setShiftKeyDown(false);
        // Mode 1's cooldown is cleared so this press is judged on levels alone. The armed hit used
        // them all, so it reports no_power.
        boost.setCoolDown(0, 1);
        skills.pressSkill(boost, 0, 1);
        assertEquals("tensura_lower.skill.boost.no_power", TestGame.key(player.actionBarMessages.getLast()));

        boostTimes(4);
        boost.setCoolDown(0, 1);
        // The shifted press was made earlier, and this transfer of four fresh levels cuts the next
        // incoming damage to 80 %. 10 damage lands as 8, leaving 12 of 20 health.
        skills.pressSkill(boost, 0, 1);
        player.hurt(player.damageSources().generic(), 10.0F);
        assertEquals(20.0F - 10.0F * 0.8F, player.getHealth(), 1.0E-4F);
    }

    @Test
    void penetrateLetsAHitThroughArmour() {
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(20.0D);
        // At 20 armour the plain punch loses more than half its damage.
        assertTrue(punch() < 0.5F);
        // Toggling Boost turns on Penetrate, and the same punch through 20 armour deals the full
        // 1.
        skills.toggleSkill(boost);
        assertEquals(1.0F, punch(), 1.0E-4F);
    }
}
