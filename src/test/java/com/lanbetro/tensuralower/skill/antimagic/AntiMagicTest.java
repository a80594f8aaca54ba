/*
 * Each test gives a fresh player Anti Magic, raises max magicules to 20,000 and ticks 21 times
 * before acting. The skill is then pressed with a third argument that picks the technique: 0 the
 * Armory, 1 Black Hurricane, 2 Black Meteorite; or it is toggled for Black Form. The Armory's
 * Slayer sword is summoned first whenever a technique needs it. Magicules are set directly on the
 * existence storage before each costly use. Test zombies get zero armor and 200 health so damage
 * can be read exactly from health lost.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.entity.AntiMagicSlashEntity;
import com.lanbetro.tensuralower.entity.SummonedDemonSwordEntity;
import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModEntities;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Anti Magic through the host: its passives and restrictions, the Armory, its three techniques and Black Form. */
class AntiMagicTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance antiMagic;
    private IExistence amp;

    @BeforeEach
    void learnAntiMagic() {
        TestGame.reset();
        player = TestGame.player("Asta");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.ANTI_MAGIC.get());
        antiMagic = skills.getSkill(ModSkills.ANTI_MAGIC.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(20_000.0D);
        amp = TensuraStorages.getExistenceFrom(player);
        TestGame.tick(21);
    }

    /** Summons the Slayer with the Armory and waits for it to come to hand. */
    private void summonSlayer() {
        skills.pressSkill(antiMagic, 0, 0);
        // The same 60 ticks the Armory test waits before the sword is in hand.
        TestGame.tick(60);
    }

    private Zombie zombieWithoutArmor(double x, double z) {
        Zombie zombie = TestGame.zombie(x, z, false);
        // Armor is set to 0 so the health lost equals the hit's damage. Health is set after max
        // health because setHealth clamps to the current maximum; in the other order 200 would be
        // cut down to 20.
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        zombie.setHealth(200.0F);
        return zombie;
    }

    @Test
    void learningGivesThePhysiqueAndInnateStrengthAndBlocksOtherHostSkills() {
        // A player's vanilla base values are 1.0 attack damage and 0.0 knockback resistance, so
        // learning added 0.15 and 0.3.
        assertEquals(1.15D, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1.0E-6D);
        assertEquals(0.3D, player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1.0E-6D);
        assertTrue(skills.getSkill(ExtraSkills.STEEL_STRENGTH.get()).orElseThrow().isMastered(player));
        assertTrue(skills.getSkill(ExtraSkills.STRENGTHEN_BODY.get()).isPresent());

        skills.learnSkill(CommonSkills.GRAVITY_FLIGHT.get());
        // Gravity Flight can still be learned, but pressing it fails with the blocked key, so the
        // restriction applies when the skill is used, not when it is learned.
        assertFalse(skills.pressSkill(skills.getSkill(CommonSkills.GRAVITY_FLIGHT.get()).orElseThrow(), 0, 0));
        assertEquals("tensura_lower.skill.anti_magic.blocked", TestGame.key(player.actionBarMessages.getLast()));
    }

    @Test
    void theArmorySlayerComesToHandBoundStaysOutOfItemFormAndIsRecalledByAnEmptyHandedAttack() {
        skills.pressSkill(antiMagic, 0, 0);
        // Right after the press there is one summoned sword entity and no item yet; 60 ticks later
        // the sword is in hand and bound to the player.
        assertEquals(1, player.level().getEntitiesOfClass(SummonedDemonSwordEntity.class, player.getBoundingBox().inflate(8.0D)).size());
        TestGame.tick(60);
        assertTrue(player.getMainHandItem().is(ModItems.DEMON_SLAYER_SWORD.get()));
        assertTrue(DemonSwordItem.isBoundTo(player.getMainHandItem(), player));

        // Dropped, it lands as a planted sword, never as an item.
        assertFalse(player.drop(true));
        // drop(true) returned false, yet the hand is now empty, there is no item entity nearby,
        // and the sword exists as one summoned sword entity instead.
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8.0D)).isEmpty());
        assertEquals(1, player.level().getEntitiesOfClass(SummonedDemonSwordEntity.class, player.getBoundingBox().inflate(8.0D)).size());
        TestGame.tick(20);
        // Facing the planted sword from six blocks off, the attack key is pressed with an empty hand.
        player.moveTo(0.5D, 0.0D, 6.5D, 180.0F, 0.0F);
        // The attack key is held on the client options for one tick and then released, as a single
        // click would be.
        Minecraft.getInstance().options.keyAttack.setDown(true);
        TestGame.tick(1);
        Minecraft.getInstance().options.keyAttack.setDown(false);
        TestGame.tick(40);
        assertTrue(player.getMainHandItem().is(ModItems.DEMON_SLAYER_SWORD.get()));
    }

    @Test
    void blackHurricaneNeedsTheSwordThenClearsHostileMagicWithinSixBlocks() {
        skills.pressSkill(antiMagic, 0, 1);
        // Without the sword in hand the technique is refused at once.
        assertEquals("tensura_lower.skill.anti_magic.hurricane.requires_sword", TestGame.key(player.actionBarMessages.getLast()));

        summonSlayer();
        // The caster owns both slashes and stands thirty blocks along z.
        Zombie caster = TestGame.zombie(0.5D, 30.5D, false);
        AntiMagicSlashEntity near = new AntiMagicSlashEntity(ModEntities.ANTI_MAGIC_SLASH.get(), player.level());
        AntiMagicSlashEntity far = new AntiMagicSlashEntity(ModEntities.ANTI_MAGIC_SLASH.get(), player.level());
        for (AntiMagicSlashEntity slash : new AntiMagicSlashEntity[] {near, far}) {
            slash.setOwner(caster);
            // The slashes are marked elemental, and turning gravity off keeps them at their set
            // heights until the hurricane runs.
            slash.setElementalAttack(true);
            slash.setNoGravity(true);
        }
        near.setPos(4.5D, 1.0D, 0.5D);
        far.setPos(12.5D, 1.0D, 0.5D);
        player.level().addFreshEntity(near);
        player.level().addFreshEntity(far);
        // The pool is set to 3,000 and must read 0 afterwards, so the technique spends all of it.
        amp.setMagicule(3_000.0D);

        skills.pressSkill(antiMagic, 0, 1);
        assertTrue(near.isRemoved());
        assertFalse(far.isRemoved());
        assertEquals(0.0D, amp.getMagicule(), 1.0E-6D);
    }

    @Test
    void blackMeteoriteDashesToTheStrongestHostileAndStrikesForTwoAndThreeQuarterAttacks() {
        summonSlayer();
        // The zombies lie on opposite sides along x, and only the strong one is given 50,000 EP.
        Zombie weak = zombieWithoutArmor(-8.5D, 0.5D);
        Zombie strong = zombieWithoutArmor(12.5D, 0.5D);
        TensuraStorages.getExistenceFrom(strong).setEP(50_000.0D);
        // Attack is read once, so the expected loss of 2.75 times it is exact; at 1.15 that is
        // 3.1625, leaving 196.8375.
        double attack = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        amp.setMagicule(9_000.0D);

        skills.pressSkill(antiMagic, 0, 2);
        TestGame.tick(10);
        assertEquals(200.0F - 2.75D * attack, strong.getHealth(), 1.0E-3D);
        assertEquals(200.0F, weak.getHealth());
        // The player ends past x = 5, having dashed toward the strong zombie at 12.5.
        assertTrue(player.getX() > 5.0D);
    }

    @Test
    void masteredBlackFormDrainsAmpAndItsSwordHitsInterfereWithMagic() {
        summonSlayer();
        // Mastery is set before toggling, and the test relies on the toggle then succeeding.
        antiMagic.setMastery(1000);
        amp.setMagicule(20_000.0D);
        assertTrue(skills.toggleSkill(antiMagic));
        TestGame.tick(20);
        // The bound works out to 19,701, so the 20 ticks must drain more than 299 magicules net.
        assertTrue(amp.getMagicule() < 20_000.0D - 500.0D + 200.0D + 1.0D);

        Zombie zombie = zombieWithoutArmor(2.0D, 0.5D);
        player.attack(zombie);
        // A sword hit with Black Form on applies the magical interference effect.
        assertTrue(zombie.hasEffect(ModEffects.getReference(ModEffects.MAGICAL_INTERFERENCE)));

        // Emptying the pool switches Black Form off on the next tick.
        amp.setMagicule(0.0D);
        TestGame.tick(1);
        assertFalse(antiMagic.isToggled());
    }
}
