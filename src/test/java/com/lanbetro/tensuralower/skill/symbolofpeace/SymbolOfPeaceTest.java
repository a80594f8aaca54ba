/*
 * Drives Symbol of Peace through a player given 100000 max magicule, after 25 setup ticks. Modes 0
 * and 1 enter Embers and Plus Ultra, and modes 2 and 3 are the Delaware and Texas smashes.
 * Toggling runs I Am Here, which makes a targeting zombie drop its target. Damage is read off
 * armorless zombies with 1000 health, placed relative to the player. enterForm teleports to x
 * 40.5, so later zombies stand on ground the form did not crack.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Symbol of Peace through the host: its forms, smashes and toggle. */
class SymbolOfPeaceTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance symbol;

    @BeforeEach
    void learnSymbolOfPeace() {
        TestGame.reset();
        player = TestGame.player("AllMight");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.SYMBOL_OF_PEACE.get());
        symbol = skills.getSkill(ModSkills.SYMBOL_OF_PEACE.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        TensuraStorages.getExistenceFrom(player).setMagicule(100_000.0D);
        TestGame.tick(25);
    }

    /** Enters Embers (and Plus Ultra on top), then moves off the craters to untouched ground. */
    private void enterForm(boolean plusUltra) {
        skills.pressSkill(symbol, 0, 0);
        if (plusUltra) {
            skills.pressSkill(symbol, 0, 1);
        }
        TestGame.tick(10);
        // Ten ticks in the form, then a move to x 40.5, away from the air left where the ground
        // cracked.
        player.teleportTo(40.5D, 0.0D, 0.5D);
        TestGame.tick(5);
    }

    /** A sturdy zombie without armor at that spot relative to the player, so damage reads off its health. */
    private Zombie target(double dx, double dz) {
        // Offsets use the player's current x and z, so targets follow him after a teleport.
        Zombie zombie = TestGame.zombie(player.getX() + dx, player.getZ() + dz, false);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        zombie.setHealth(1000.0F);
        return zombie;
    }

    @Test
    void theWeakenedHeroRisesIntoEmbersAndPlusUltra() {
        // Before any form the hero is weakened: 19 health and 95 percent of max magicule.
        assertEquals(19.0F, player.getHealth());
        assertEquals(0.95D * EnergyHelper.getMaxMagicule(player), TensuraStorages.getExistenceFrom(player).getMagicule(), 1.0E-6D);

        skills.pressSkill(symbol, 0, 0);
        assertTrue(player.hasEffect(ModEffects.getReference(ModEffects.EMBERS)));
        assertEquals(40.0F, player.getMaxHealth());
        // Entering the form cracks the ground the hero stands on.
        assertTrue(player.level().getBlockState(new BlockPos(0, -1, 0)).isAir());

        TestGame.tick(10);
        player.teleportTo(40.5D, 0.0D, 0.5D);
        Zombie zombie = target(0.0D, 2.0D);
        TestGame.tick(25);
        player.attack(zombie);
        // In Embers a plain punch deals 1.25, the same multiplier the Delaware check below uses.
        assertEquals(1000.0F - 1.25F, zombie.getHealth(), 1.0E-3F);

        // Entering Plus Ultra replaces Embers.
        skills.pressSkill(symbol, 0, 1);
        assertTrue(player.hasEffect(ModEffects.getReference(ModEffects.PLUS_ULTRA)));
        assertFalse(player.hasEffect(ModEffects.getReference(ModEffects.EMBERS)));
    }

    @Test
    void aDelawareSmashNeedsAHeroicFormAndStrikesWithItsMultiplier() {
        Zombie zombie = target(0.0D, 4.0D);
        skills.pressSkill(symbol, 0, 2);
        // Without a form the smash is refused and the zombie stays at 1000.
        assertEquals("tensura_lower.skill.symbol_of_peace.smash.requires_form", TestGame.key(player.actionBarMessages.getLast()));
        assertEquals(1000.0F, zombie.getHealth());

        enterForm(false);
        zombie.discard();
        zombie = target(0.0D, 4.0D);
        DamageSource[] smash = new DamageSource[1];
        // The zombie variable is reassigned, so the lambda captures this effectively final copy
        // instead.
        Zombie struck = zombie;
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, event -> {
            if (event.getEntity() == struck) {
                smash[0] = event.getSource();
            }
        });
        skills.pressSkill(symbol, 0, 2);
        // Base 100 times 1.25 in Embers gives 125 damage, leaving 875.
        assertEquals(1000.0F - 100.0F * 1.25F, zombie.getHealth(), 1.0E-3F);
        assertTrue(SymbolOfPeaceDamageSources.isSmashDamage(smash[0]));
    }

    @Test
    void aTexasSmashHitsTheWholeConeAndALethalBlowIsSurvivedOnce() {
        enterForm(true);
        // Targets ahead at 6 and aside at x 2.5, z 10 must be hit by the cone, while the one 6
        // behind stays at full health.
        Zombie ahead = target(0.0D, 6.0D);
        Zombie aside = target(2.5D, 10.0D);
        Zombie behind = target(0.0D, -6.0D);
        skills.pressSkill(symbol, 0, 3);
        assertTrue(ahead.getHealth() < 1000.0F);
        assertTrue(aside.getHealth() < 1000.0F);
        assertEquals(1000.0F, behind.getHealth());

        // A 10000 generic hit leaves the hero alive at half his max health, still in Plus Ultra.
        player.hurt(player.damageSources().generic(), 10_000.0F);
        assertTrue(player.isAlive());
        assertEquals(player.getMaxHealth() / 2.0F, player.getHealth(), 1.0E-3F);
        assertTrue(player.hasEffect(ModEffects.getReference(ModEffects.PLUS_ULTRA)));
    }

    @Test
    void iAmHereMakesNearbyMonstersLetGoOfTheirTargets() {
        // An aggressive zombie 10 blocks away targets the player after 15 ticks. Twenty ticks
        // after the toggle, its target is null.
        Zombie zombie = TestGame.zombie(10.5D, 0.5D, true);
        TestGame.tick(15);
        assertEquals(player, zombie.getTarget());
        skills.toggleSkill(symbol);
        TestGame.tick(20);
        assertNull(zombie.getTarget());
    }
}
