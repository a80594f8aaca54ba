/*
 * Tests Infinity through the test game host, with a 100 000 magicule pool that learnInfinity fills
 * before each test. Mode 0 is held for the barrier, and modes 1 to 3 cast Blue, Red and Purple.
 * Each cost is read from the pool right after its cast. techniques counts the technique entities
 * within 40 blocks of the player, so a cast can be checked by how many appeared.
 */
package com.lanbetro.tensuralower.skill.infinity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.entity.SpatialTechniqueEntity;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Infinity through the host: the barrier, Blue, Red and Purple with their costs, and Honored One. */
class InfinityTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance infinity;
    private IExistence existence;

    @BeforeEach
    void learnInfinity() {
        TestGame.reset();
        player = TestGame.player("Gojo");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.INFINITY.get());
        infinity = skills.getSkill(ModSkills.INFINITY.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(100_000.0D);
    }

    private int techniques() {
        return player.level().getEntitiesOfClass(SpatialTechniqueEntity.class, player.getBoundingBox().inflate(40.0D)).size();
    }

    @Test
    void theHeldBarrierKeepsAZombieOffAndNullifiesItsBlowWhileUpkeepDrains() {
        Zombie zombie = TestGame.zombie(0.5D, 10.5D, true);
        // The zombie starts 10 blocks away and is set to target the player.
        zombie.setTarget(player);
        skills.pressSkill(infinity, 0, 0);
        double closest = Double.MAX_VALUE;
        // Mode 0 is held for 110 ticks, reporting the held count each tick, while the loop tracks
        // the closest the zombie came.
        for (int held = 1; held <= 110; held++) {
            skills.holdSkill(infinity, held, 0);
            TestGame.tick(1);
            closest = Math.min(closest, zombie.distanceTo(player));
        }
        // The zombie never got within 2 blocks.
        assertTrue(closest > 2.0D);
        // A direct blow is still refused, and health stays at 20.
        assertFalse(zombie.doHurtTarget(player));
        assertEquals(20.0F, player.getHealth());
        // One upkeep of a tenth of the maximum at the fifth second; the pool was full until then.
        assertEquals(90_000.0D, existence.getMagicule(), 1_000.0D);
    }

    @Test
    void blueAndPurpleStrikeWhatTheyReachAtTheirDiscountedCosts() {
        Zombie zombie = TestGame.zombie(0.5D, 8.5D, false);
        // Blue is mode 1, charged for 20 held ticks before release.
        skills.pressSkill(infinity, 0, 1);
        for (int held = 1; held <= 20; held++) {
            skills.holdSkill(infinity, held, 1);
            TestGame.tick(1);
        }
        skills.releaseSkill(infinity, 20, 0, 1);
        // Blue cost about 6 000, to within 100.
        assertEquals(94_000.0D, existence.getMagicule(), 100.0D);
        TestGame.tick(20);
        // Twenty ticks after release, the zombie 8 blocks away is dead.
        assertTrue(zombie.isDeadOrDying());

        // Mastered with Six Eyes on, Purple costs half of its 50 000.
        infinity.setMastery(1000);
        skills.toggleSkill(infinity);
        // The pool is refilled so Purple's cost can be read off a full pool: 100 000 minus half of
        // 50 000 leaves 75 000.
        existence.setMagicule(100_000.0D);
        int before = techniques();
        skills.pressSkill(infinity, 0, 3);
        assertEquals(75_000.0D, existence.getMagicule(), 1.0E-6D);
        // Purple adds three technique entities.
        assertEquals(before + 3, techniques());
    }

    @Test
    void withoutTheMagiculesRedIsRefusedAndNothingAppears() {
        existence.setMagicule(100.0D);
        skills.pressSkill(infinity, 0, 2);
        // Red needs 7 000. With only 100 it is refused and spawns nothing.
        assertEquals("tensura_lower.skill.infinity.red.not_enough_magicules[7000]", TestGame.key(player.actionBarMessages.getLast()));
        assertEquals(0, techniques());
    }

    @Test
    void honoredOneSurvivesOneLethalHitALife() {
        existence.setMagicule(50.0D);
        // 1 000 damage kills outright unless Honored One steps in.
        player.hurt(player.damageSources().generic(), 1_000.0F);
        assertTrue(player.isAlive());
        // The player is back at full health, and the pool went from 50 to at least the 100 000
        // maximum.
        assertEquals(20.0F, player.getHealth());
        assertTrue(existence.getMagicule() >= 100_000.0D);

        // After 160 ticks a second lethal hit kills, because the save is spent for this life.
        TestGame.tick(160);
        player.hurt(player.damageSources().generic(), 1_000.0F);
        assertFalse(player.isAlive());
    }
}
