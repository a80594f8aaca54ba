/*
 * Runs the Vessel skill inside the host game's test harness. Before each test, learnVessel resets
 * TestGame and teaches a fresh player Vessel. Each test then presses the skill with pressSkill,
 * whose last argument picks the ability (0 Divergent Fist, 1 Relentless Pursuit, 2 Soul Punch),
 * advances time with TestGame.tick, and checks health, magicules, spiritual health, position or
 * the newest action-bar key.
 */
package com.lanbetro.tensuralower.skill.vessel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Vessel through the host: learning, melee hits and the skill keys. */
class VesselTest {
    /**
     * Set afresh by learnVessel before every test, so nothing carries from one test into the next.
     */
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance vessel;

    @BeforeEach
    void learnVessel() {
        TestGame.reset();
        player = TestGame.player("Vessel");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.VESSEL.get());
        vessel = skills.getSkill(ModSkills.VESSEL.get()).orElseThrow();
    }

    /** A zombie without armor, so damage reads plainly off its health. */
    private static Zombie bareZombie(double z) {
        Zombie zombie = TestGame.zombie(0.5D, z, false);
        // With armor at zero, the health lost equals the damage dealt, e.g. 20 down to 18.8 for a
        // 1.2 hit.
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        return zombie;
    }

    private void giveMagicules(double magicules) {
        // Sets the MAX_MAGICULE cap to the same amount as the pool, so the player starts full.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(magicules);
        TensuraStorages.getExistenceFrom(player).setMagicule(magicules);
    }

    private String lastActionBar() {
        return TestGame.key(player.actionBarMessages.getLast());
    }

    @Test
    void theVesselsFistStrikesHarderAndDivergentFistFollowsWithADelayedImpact() {
        assertEquals(10, player.getArmorValue());
        Zombie zombie = bareZombie(2.0D);
        TestGame.tick(10);
        player.attack(zombie);
        assertEquals(20.0F - 1.2F, zombie.getHealth(), 1.0E-4F);

        giveMagicules(10_000.0D);
        skills.pressSkill(vessel, 0, 0);
        // 10,000 before the press and 6,000 after it means Divergent Fist costs 4,000 magicules to
        // activate.
        assertEquals(6_000.0D, TensuraStorages.getExistenceFrom(player).getMagicule(), 1.0E-6D);
        TestGame.tick(30);
        IExistence soul = TensuraStorages.getExistenceFrom(zombie);
        float beforeHit = zombie.getHealth();
        // A seed whose first roll (0.73) misses the 2.5% Black Flash, so this is the plain Divergent Fist.
        player.getRandom().setSeed(0L);
        player.attack(zombie);
        float afterHit = zombie.getHealth();
        assertEquals(1.2F, beforeHit - afterHit, 1.0E-4F);
        // Nothing more lands within 7 ticks of the punch, but by 9 ticks a further 0.6 has
        // arrived, half of the 1.2 punch.
        TestGame.tick(7);
        assertEquals(afterHit, zombie.getHealth());
        TestGame.tick(2);
        assertEquals(0.6F, afterHit - zombie.getHealth(), 1.0E-4F);
        assertTrue(soul.getSpiritualHealth() < 20.0D);
    }

    @Test
    void aDelayedImpactThatKillsAPlayerDropsTheirQueuedImpactsAndTheOthersStillLand() {
        ServerPlayer rival = TestGame.player("Rival");
        ServerPlayer third = TestGame.player("Third");
        Zombie zombie = bareZombie(2.0D);
        // Each fighter gets Vessel, 10,000 magicules and an active Divergent Fist, then seed 0 so
        // its punch rolls as in the first test.
        for (ServerPlayer fighter : List.of(player, rival, third)) {
            SkillStorage fighterSkills = SkillStorage.of(fighter);
            fighterSkills.learnSkill(ModSkills.VESSEL.get());
            fighter.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(10_000.0D);
            TensuraStorages.getExistenceFrom(fighter).setMagicule(10_000.0D);
            fighterSkills.pressSkill(fighterSkills.getSkill(ModSkills.VESSEL.get()).orElseThrow(), 0, 0);
            fighter.getRandom().setSeed(0L);
        }
        TestGame.tick(30);
        // Queued in this order: on the rival, the rival's own on the player, then on the zombie.
        player.attack(rival);
        rival.attack(player);
        third.attack(zombie);
        // Left at 0.1 health, the rival dies from the impact queued on them, which lands before
        // their own impact on the player.
        rival.setHealth(0.1F);
        float playerHealth = player.getHealth();
        float zombieHealth = zombie.getHealth();

        TestGame.tick(9);
        assertTrue(rival.isDeadOrDying());
        // The rival's impact on the player was dropped with the rival's death, so the player's
        // health is unchanged.
        assertEquals(playerHealth, player.getHealth());
        // The zombie's impact, queued after the dropped one, still lands.
        assertTrue(zombie.getHealth() < zombieHealth);
    }

    @Test
    void divergentFistNeedsItsActivationMagicules() {
        skills.pressSkill(vessel, 0, 0);
        // startsWith is used because the key may carry bracketed arguments, as with
        // not_enough_magicules[7500] in the Witch Knight test.
        assertTrue(lastActionBar().startsWith("tensura_lower.skill.vessel.divergent_fist.not_enough_activation"));
        // The refused press charges nothing; the pool still holds 1000.
        assertEquals(1000.0D, TensuraStorages.getExistenceFrom(player).getMagicule(), 1.0E-6D);
    }

    @Test
    void relentlessPursuitStrikesTheTargetInViewOrBlinksForward() {
        Zombie zombie = bareZombie(15.0D);
        skills.pressSkill(vessel, 0, 1);
        // Relentless Pursuit stops the player 1.65 short of the zombie at z 15 (z 13.35) and
        // strikes it for 3.
        assertEquals(15.0D - 1.65D, player.getZ(), 1.0E-6D);
        assertEquals(20.0F - 3.0F, zombie.getHealth(), 1.0E-4F);

        zombie.discard();
        vessel.setCoolDown(0, 1);
        double before = player.getZ();
        skills.pressSkill(vessel, 0, 1);
        // With no target in view, the player blinks more than 20 blocks ahead instead.
        assertTrue(player.getZ() > before + 20.0D, "blinked to z=" + player.getZ());
        assertEquals("tensura_lower.skill.vessel.relentless_pursuit.forward", lastActionBar());
    }

    @Test
    void soulPunchNeedsDivergentFistAndItsWoundStopsTheSoulHealing() {
        Zombie zombie = bareZombie(2.0D);
        // The skill refuses the key itself, before its handler's own requires_divergent check.
        assertFalse(skills.pressSkill(vessel, 0, 2));
        assertEquals(20.0F, zombie.getHealth());

        giveMagicules(10_000.0D);
        skills.pressSkill(vessel, 0, 0);
        // With Divergent Fist active, the Soul Punch key is accepted and hits for 2.
        skills.pressSkill(vessel, 0, 2);
        assertEquals(20.0F - 2.0F, zombie.getHealth(), 1.0E-4F);
        double wounded = TensuraStorages.getExistenceFrom(zombie).getSpiritualHealth();
        assertTrue(wounded < 20.0D);
        TestGame.tick(60);
        // The value is unchanged to within 1e-9 after 60 ticks, so the wound keeps the spiritual
        // health from regenerating.
        assertEquals(wounded, TensuraStorages.getExistenceFrom(zombie).getSpiritualHealth(), 1.0E-9D);
    }
}
