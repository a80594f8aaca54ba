/*
 * Checks Shield Hero through a player who learns the skill and then waits three ticks, so the
 * Cardinal Shield is already handed over. Mode 0 is Air Strike: it asks for crouching first, then
 * charges while held. Modes 1 to 4 are Slave Crest, Dog Bite, shield trapping and arming the main
 * hand with the shield. Effects are read from health, magicules, entity positions, and a
 * damage-event listener that captures the source of a hit.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.entity.AirStrikeShieldEntity;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Shield Hero through the host: learning, hits and the skill keys. */
class ShieldHeroTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance shieldHero;

    @BeforeEach
    void learnShieldHero() {
        TestGame.reset();
        player = TestGame.player("ShieldHero");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.SHIELD_HERO.get());
        shieldHero = skills.getSkill(ModSkills.SHIELD_HERO.get()).orElseThrow();
        // A new shield is handed over after two ticks without one.
        TestGame.tick(3);
    }

    /**
     * Sets max and current magicules to the same value, so the amount is never above its maximum.
     */
    private void giveMagicules(double magicules) {
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(magicules);
        TensuraStorages.getExistenceFrom(player).setMagicule(magicules);
    }

    private String lastActionBar() {
        return TestGame.key(player.actionBarMessages.getLast());
    }

    /**
     * Counts Air Strike shields in a 6 by 6 box around the point, from y -1 to 5.
     */
    private long shieldsAround(double x, double z) {
        return player.serverLevel().getEntitiesOfClass(AirStrikeShieldEntity.class, new AABB(x - 3, -1, z - 3, x + 3, 5, z + 3)).size();
    }

    @Test
    void theHeroCarriesTheCardinalShieldAndCannotStrikeWithHisHands() {
        assertEquals(ModItems.CARDINAL_SHIELD.get(), player.getOffhandItem().getItem());
        // With the shield the hero has 30 armor. His bare-hand attack leaves the zombie at full 20
        // health, and swapping hands keeps the shield in the off hand.
        assertEquals(30, player.getArmorValue());
        Zombie zombie = TestGame.zombie(0.5D, 2.0D, false);
        TestGame.tick(10);
        player.attack(zombie);
        assertEquals(20.0F, zombie.getHealth());

        player.swapHands();
        assertEquals(ModItems.CARDINAL_SHIELD.get(), player.getOffhandItem().getItem());
    }

    @Test
    void aChargedAirStrikeShieldFliesIntoTheZombieInItsPath() {
        // A press without crouching only shows the crouch hint.
        skills.pressSkill(shieldHero, 0, 0);
        assertEquals("tensura_lower.skill.shield_hero.air_strike.crouch", lastActionBar());

        // It chases the hero while he charges, and is met on its way about nine blocks out.
        Zombie zombie = TestGame.zombie(0.5D, 19.0D, true);
        zombie.setTarget(player);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        zombie.setHealth(100.0F);
        // A one-element array lets the lambda store the source, and only hits on this zombie are
        // recorded.
        DamageSource[] strike = new DamageSource[1];
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, event -> {
            if (event.getEntity() == zombie) {
                strike[0] = event.getSource();
            }
        });
        giveMagicules(10_000.0D);
        player.setShiftKeyDown(true);
        skills.pressSkill(shieldHero, 0, 0);
        // Forty-five held ticks, then release. The charge costs exactly 600 of 10000 magicules.
        for (int held = 1; held <= 45; held++) {
            skills.holdSkill(shieldHero, held, 0);
            TestGame.tick(1);
        }
        skills.releaseSkill(shieldHero, 45, 0, 0);
        assertEquals(9_400.0D, TensuraStorages.getExistenceFrom(player).getMagicule(), 1.0E-6D);
        // Z at release is the reference point. Twenty ticks later the zombie must have lost
        // exactly 55 health.
        double metAt = zombie.getZ();
        TestGame.tick(20);
        assertEquals(100.0F - 55.0F, zombie.getHealth(), 1.0E-4F);
        // The launch carries it back along the shield's line, its walk notwithstanding.
        assertTrue(zombie.getZ() > metAt + 3.0D);
        // The hit counts as Shield Hero ability damage but not as a Dog Bite counter.
        assertTrue(ShieldHeroDamageSources.isShieldHeroAbilityDamage(strike[0])
                && !ShieldHeroDamageSources.isDogBiteCounter(strike[0]));
    }

    @Test
    void aSlaveCrestBindsAWeakNameableMobAndRefusesAStrongOne() {
        Zombie zombie = TestGame.zombie(0.5D, 2.5D, false);
        // At 1 health and default magicules the crest is refused as ep_too_high. After 100000
        // magicules it binds.
        zombie.setHealth(1.0F);
        skills.pressSkill(shieldHero, 0, 1);
        assertEquals("tensura_lower.skill.shield_hero.slave_crest.ep_too_high", lastActionBar());

        giveMagicules(100_000.0D);
        skills.pressSkill(shieldHero, 0, 1);
        IExistence slave = TensuraStorages.getExistenceFrom(zombie);
        // The first slave is named "Slave #1" and owned by the player. An item display riding it
        // shows the crest marker.
        assertEquals("Slave #1", slave.getName());
        assertEquals(player.getUUID(), slave.getPermanentOwner());
        Display.ItemDisplay marker = assertInstanceOf(Display.ItemDisplay.class, zombie.getPassengers().getFirst());
        assertEquals(ModItems.SLAVE_CREST_MARKER.get(), marker.getSlot(0).get().getItem());
    }

    @Test
    void dogBiteReturnsTheNextHitAndTheOtherShieldsTrapAndArmTheHero() {
        Zombie attacker = TestGame.zombie(-1.5D, 0.5D, false);
        attacker.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        giveMagicules(10_000.0D);
        skills.pressSkill(shieldHero, 0, 2);
        float health = player.getHealth();
        // Dog Bite leaves the hero's health unchanged and sends damage back to the attacker.
        player.hurt(player.damageSources().mobAttack(attacker), 5.0F);
        assertEquals(health, player.getHealth());
        // The bitten hit is what got past the hero's armor: 5 x (1 - 20/25) = 1, returned x1.8.
        assertEquals(20.0F - 1.8F, attacker.getHealth(), 1.0E-4F);

        // A zombie stands where shields are counted. Mode 3 must add shields there within 5 ticks.
        TestGame.zombie(0.5D, 3.0D, false);
        long before = shieldsAround(0.5D, 3.0D);
        skills.pressSkill(shieldHero, 0, 3);
        TestGame.tick(5);
        assertTrue(shieldsAround(0.5D, 3.0D) > before);

        TestGame.tick(200);
        // After 200 ticks, mode 4 places an enchanted Cardinal Shield in the main hand.
        skills.pressSkill(shieldHero, 0, 4);
        assertEquals(ModItems.CARDINAL_SHIELD.get(), player.getMainHandItem().getItem());
        assertTrue(player.getMainHandItem().isEnchanted());
        // A stack swapped into the shield's slot is moved out whole, and the shield goes back.
        player.getInventory().setItem(9, player.getMainHandItem());
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(Items.ARROW, 8));
        TestGame.tick(20);
        assertEquals(ModItems.CARDINAL_SHIELD.get(), player.getMainHandItem().getItem());
        // All 8 arrows are still somewhere in the inventory.
        assertEquals(8, player.getInventory().items.stream().filter(stack -> stack.is(Items.ARROW)).mapToInt(ItemStack::getCount).sum());
        // About 210 ticks after arming, the shield is back in the off hand and the main hand is
        // empty.
        TestGame.tick(190);
        assertEquals(ModItems.CARDINAL_SHIELD.get(), player.getOffhandItem().getItem());
        assertTrue(player.getMainHandItem().isEmpty());
    }
}
