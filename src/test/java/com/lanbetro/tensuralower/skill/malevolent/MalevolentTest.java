/*
 * Tests Malevolent through the test game host. Each mode is fired by pressing its number and
 * judged by the damage to a zombie placed within its reach. learnMalevolent fills a 100 000
 * magicule pool, so each cost shows as the drop in the pool. toughZombie gives each target a
 * thousand health and no armour, so large hits read as exact numbers.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.entity.DismantleProjectileEntity;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Malevolent through the host: Dismantle, Cleave, Fuga and the Binding Vow, with its woven passives. */
class MalevolentTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance malevolent;
    private IExistence existence;

    @BeforeEach
    void learnMalevolent() {
        TestGame.reset();
        player = TestGame.player("Sukuna");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.MALEVOLENT.get());
        malevolent = skills.getSkill(ModSkills.MALEVOLENT.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(100_000.0D);
    }

    /** A zombie with a thousand health and no armour. */
    private Zombie toughZombie(double z) {
        Zombie zombie = TestGame.zombie(0.5D, z, false);
        // No armour, so the health lost equals the damage dealt.
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        // The maximum is raised first, because health set above the old maximum would be capped.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
        zombie.setHealth(1_000.0F);
        return zombie;
    }

    @Test
    void dismantleCutsAndLeavesHemorrhage() {
        Zombie zombie = toughZombie(8.5D);
        // Dismantle is mode 1, fired at a zombie 8 blocks away. Six ticks give it time to reach
        // the target.
        skills.pressSkill(malevolent, 0, 1);
        TestGame.tick(6);
        // Sixty, times Malevolent's own 1.05.
        assertEquals(1_000.0F - 63.0F, zombie.getHealth(), 1.0E-3F);
        assertTrue(zombie.hasEffect(ModEffects.getReference(ModEffects.HEMORRHAGE)));
    }

    @Test
    void cleaveTakesAShareOfATougherTargetsHealth() {
        Zombie zombie = toughZombie(1.8D);
        // Cleave is mode 2, and its damage is already there straight after the press, with no
        // ticks run.
        skills.pressSkill(malevolent, 0, 2);
        // A fifth of its thousand health beats the EP-scaled blow, times 1.05.
        assertEquals(1_000.0F - 210.0F, zombie.getHealth(), 1.0E-3F);
    }

    @Test
    void fugaWaitsForMasteryThenExplodesWhereItLands() {
        Zombie zombie = toughZombie(8.5D);
        // Unmastered, the host does not even offer the fourth mode.
        assertFalse(skills.pressSkill(malevolent, 0, 3));
        // The refused press costs nothing.
        assertEquals(100_000.0D, existence.getMagicule(), 1.0E-6D);

        malevolent.setMastery(1000);
        skills.pressSkill(malevolent, 0, 3);
        // Mastered, Fuga costs 40 000.
        assertEquals(60_000.0D, existence.getMagicule(), 1.0E-6D);
        TestGame.tick(50);
        // In 50 ticks Fuga lands and takes more than 100 off the zombie.
        assertTrue(zombie.getHealth() < 1_000.0F - 100.0F);
    }

    @Test
    void aVowOfManaCapsMagiculesAndShortensOtherCooldowns() {
        // The shifted press comes first, and the plain press after it reports the mana-bound vow.
        player.setShiftKeyDown(true);
        skills.pressSkill(malevolent, 0, 0);
        player.setShiftKeyDown(false);
        skills.pressSkill(malevolent, 0, 0);
        assertEquals("tensura_lower.skill.malevolent.vow.mana_bound", TestGame.key(player.actionBarMessages.getLast()));

        existence.setMagicule(100_000.0D);
        // Under the vow the pool holds at most 70 000, which is 70 % of the maximum, whatever
        // value is set.
        assertEquals(70_000.0D, existence.getMagicule(), 1.0E-6D);
        skills.learnSkill(ExtraSkills.MAGIC_SENSE.get());
        ManasSkillInstance magicSense = skills.getSkill(ExtraSkills.MAGIC_SENSE.get()).orElseThrow();
        // A 100-tick cooldown set on another skill is stored as 75, a quarter shorter.
        magicSense.setCoolDown(100, 0);
        assertEquals(75, magicSense.getCoolDown(0));
    }

    @Test
    void withoutTheMagiculesDismantleIsRefusedAndNothingFlies() {
        existence.setMagicule(0.0D);
        skills.pressSkill(malevolent, 0, 1);
        // Dismantle needs 5 000. With none it is refused, and no projectile appears within 40
        // blocks.
        assertEquals("tensura_lower.skill.malevolent.not_enough_magicules[5000]", TestGame.key(player.actionBarMessages.getLast()));
        assertTrue(player.level().getEntitiesOfClass(DismantleProjectileEntity.class, player.getBoundingBox().inflate(40.0D)).isEmpty());
    }
}
