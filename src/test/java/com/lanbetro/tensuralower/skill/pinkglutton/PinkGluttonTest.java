/*
 * Exercises Pink Glutton through a player holding 100000 of 100000 magicules. Mode 0 fires Candy
 * Beam. Mode 1 consumes a mob, and a sneaking press selects Release. Mode 2 is the charged ball
 * after the max command, and toggling runs Reconstruction. Results are read from action-bar
 * translation keys, entity health and attributes, the player's skill storage and the stomach
 * compound kept in persistent data. The test that shortens the shared candy lifetime config puts
 * the old value back in a finally block, so later tests see the original.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.config.PinkGluttonConfig;
import com.lanbetro.tensuralower.mixin.PinkCandyDeathAccessor;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pink Glutton through the host: Candy Beam and its candy, Consume and Release, Reconstruction and the ball. */
class PinkGluttonTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance glutton;
    private IExistence existence;

    @BeforeEach
    void learnPinkGlutton() {
        TestGame.reset();
        player = TestGame.player("Majin");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.PINK_GLUTTON.get());
        glutton = skills.getSkill(ModSkills.PINK_GLUTTON.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(100_000.0D);
        TestGame.tick(20);
    }

    /**
     * A zombie with 1000000 max magicule and 1000 health: too strong to become candy, and sturdy
     * enough that ball damage shows as a drop in health.
     */
    private Zombie strongZombie(double z) {
        Zombie zombie = TestGame.zombie(0.5D, z, false);
        zombie.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1_000_000.0D);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
        zombie.setHealth(1_000.0F);
        return zombie;
    }

    /** Shoots the beam at a weak zombie and walks over the candy it leaves. */
    private ItemStack candy() {
        // The weak zombie must be removed by the beam and recorded, through the mixin accessor, as
        // last hurt by this player, so the kill is credited to the caster.
        Zombie zombie = TestGame.zombie(0.5D, 4.5D, false);
        skills.pressSkill(glutton, 0, 0);
        assertEquals("tensura_lower.pink.candy_created", TestGame.key(player.actionBarMessages.getLast()));
        assertTrue(zombie.isRemoved());
        assertEquals(player, ((PinkCandyDeathAccessor) zombie).tensuraLower$getLastHurtByPlayer());
        // Standing on the drop spot for 60 ticks picks up the candy. The player then steps back,
        // and the candy is expected in the first inventory slot.
        player.moveTo(0.5D, 0.0D, 4.5D);
        TestGame.tick(60);
        player.moveTo(0.5D, 0.0D, 0.5D);
        ItemStack candy = player.getInventory().items.getFirst();
        assertTrue(candy.is(ModItems.PINK_CANDY.get()));
        return candy;
    }

    /**
     * Puts the stack in the main hand and uses it, then runs 25 ticks so that effects following
     * the use can apply before the caller checks health or attributes.
     */
    private InteractionResult eat(ServerPlayer eater, ItemStack candy) {
        eater.setItemInHand(InteractionHand.MAIN_HAND, candy);
        InteractionResult result = candy.use(eater.level(), eater, InteractionHand.MAIN_HAND).getResult();
        TestGame.tick(25);
        return result;
    }

    @Test
    void candyBeamTurnsAWeakFoeIntoCandyForItsOwnerAndRestrainsAStrongOne() {
        ItemStack candy = candy();
        ServerPlayer other = TestGame.player("Other");
        other.moveTo(-5.0D, 0.0D, -5.0D);
        SkillStorage.of(other).learnSkill(ModSkills.PINK_GLUTTON.get());
        // A different Pink Glutton user is refused with the owner key. A copy is eaten, so the
        // original stack is still there for the owner.
        assertEquals(InteractionResult.FAIL, eat(other, candy.copy()));
        assertEquals("tensura_lower.pink.candy_owner", TestGame.key(other.actionBarMessages.getLast()));

        double maximum = player.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE);
        player.setHealth(5.0F);
        // Eating from 5 health must raise health and the base max magicule, and must use up the
        // stack.
        eat(player, candy);
        assertTrue(player.getHealth() > 5.0F);
        assertTrue(player.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE) > maximum);
        assertTrue(player.getMainHandItem().isEmpty());

        Zombie strong = strongZombie(4.5D);
        // Cooldown for mode 0 is cleared so the beam fires again. The strong zombie must then lose
        // at least 30 health and drop below 0.01 movement speed.
        glutton.setCoolDown(0, 0);
        TestGame.tick(10);
        skills.pressSkill(glutton, 0, 0);
        assertTrue(strong.getHealth() <= 1_000.0F - 30.0F);
        assertTrue(strong.getAttribute(Attributes.MOVEMENT_SPEED).getValue() < 0.01D);
    }

    @Test
    void anExpiredCandyVanishesWhereItLies() {
        int lifetime = PinkGluttonConfig.CANDY_LIFETIME.get();
        // With a lifetime of 1, the one item entity present right after the beam must be gone
        // within 21 ticks.
        PinkGluttonConfig.CANDY_LIFETIME.set(1);
        try {
            TestGame.zombie(0.5D, 4.5D, false);
            skills.pressSkill(glutton, 0, 0);
            assertEquals(1, player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8.0D)).size());
            TestGame.tick(21);
            assertEquals(0, player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8.0D)).size());
        } finally {
            PinkGluttonConfig.CANDY_LIFETIME.set(lifetime);
        }
    }

    @Test
    void consumeLendsTheMobsSkillsUntilReleaseBringsItBack() {
        Zombie zombie = TestGame.zombie(0.5D, 3.5D, false);
        // Max health 60 is set before the consume, so Release can be checked to restore it.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(60.0D);
        SkillStorage.of(zombie).learnSkill(ModSkills.PRESENCE_SENSE.get());
        skills.pressSkill(glutton, 0, 1);
        assertTrue(zombie.isRemoved());
        assertTrue(skills.getSkill(ModSkills.PRESENCE_SENSE.get()).isPresent());

        // A sneaking press only selects Release. The next unsneaked press performs it, and its key
        // names the entity type.
        player.setShiftKeyDown(true);
        skills.pressSkill(glutton, 0, 1);
        assertEquals("tensura_lower.pink.selected_release", TestGame.key(player.actionBarMessages.getLast()));
        player.setShiftKeyDown(false);
        skills.pressSkill(glutton, 0, 1);
        assertEquals("tensura_lower.pink.released[entity.minecraft.zombie]", TestGame.key(player.actionBarMessages.getLast()));
        // Exactly one zombie is back near the player, with 60 max health and Presence Sense. The
        // player's borrowed copy is gone.
        assertEquals(1, player.level().getEntitiesOfClass(Zombie.class, player.getBoundingBox().inflate(8.0D)).size());
        Zombie released = player.level().getEntitiesOfClass(Zombie.class, player.getBoundingBox().inflate(8.0D)).getFirst();
        assertEquals(60.0F, released.getMaxHealth());
        assertTrue(SkillStorage.of(released).getSkill(ModSkills.PRESENCE_SENSE.get()).isPresent());
        assertFalse(skills.getSkill(ModSkills.PRESENCE_SENSE.get()).isPresent());
    }

    @Test
    void borrowedSkillsStayUntilTheStomachsTimeIsUp() {
        SkillStorage.of(TestGame.zombie(0.5D, 3.5D, false)).learnSkill(ModSkills.PRESENCE_SENSE.get());
        skills.pressSkill(glutton, 0, 1);
        // Until minus the handler's current time is used as the number of ticks left. For example,
        // Until 1200 and now 200 give 1000, so the skill is checked at 999 ticks (still there) and
        // again at 1001 (gone).
        long left = player.getPersistentData().getCompound(PinkGluttonHandler.STOMACH).getLong("Until") - PinkGluttonHandler.now(player);
        TestGame.tick((int) left - 1);
        assertTrue(skills.getSkill(ModSkills.PRESENCE_SENSE.get()).isPresent());
        TestGame.tick(2);
        assertFalse(skills.getSkill(ModSkills.PRESENCE_SENSE.get()).isPresent());
    }

    @Test
    void reconstructionHealsForThreeQuartersOfInstantRegenerationsCost() {
        player.setHealth(2.0F);
        // Toggling from 2 health applies Instant Regeneration. One tick later health is 3 and
        // exactly 37.5 magicules are spent, which is three quarters of 50.
        skills.toggleSkill(glutton);
        assertTrue(player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION)));
        TestGame.tick(1);
        assertEquals(3.0F, player.getHealth());
        assertEquals(100_000.0D - 37.5D, existence.getMagicule(), 1.0E-6D);
    }

    @Test
    void theMaxCommandMastersTheSkillForAChargedVanishingBall() {
        // Op rights let the player run "lower pink max". The reply key confirms readiness, and the
        // skill then reports three modes.
        player.server.getPlayerList().op(player.getGameProfile());
        player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "lower pink max");
        assertEquals("tensura_lower.pink.test_ready", TestGame.key(player.chatMessages.getLast()));
        assertEquals(3, glutton.getSkill().getModes(glutton));

        Zombie zombie = strongZombie(10.5D);
        skills.pressSkill(glutton, 0, 2);
        // Sixty held ticks reach the ready key. Releasing costs exactly 25000, and 40 ticks let
        // the ball reach the zombie 10 blocks out and take more than 100 health.
        for (int held = 1; held <= 60; held++) {
            skills.holdSkill(glutton, held, 2);
            TestGame.tick(1);
        }
        assertEquals("tensura_lower.pink.ball_ready", TestGame.key(player.actionBarMessages.getLast()));
        skills.releaseSkill(glutton, 60, 0, 2);
        assertEquals(100_000.0D - 25_000.0D, existence.getMagicule(), 1.0E-6D);
        TestGame.tick(40);
        assertTrue(zombie.getHealth() < 1_000.0F - 100.0F);
    }

    @Test
    void blowsAreSoftenedButMagicIsNot() {
        Zombie zombie = TestGame.zombie(0.5D, 1.5D, false);
        player.hurt(player.damageSources().mobAttack(zombie), 10.0F);
        // A melee hit of 10 is cut by 5 percent: 20 - 9.5 = 10.5.
        assertEquals(20.0F - 10.0F * 0.95F, player.getHealth(), 1.0E-4F);
        // Clearing invulnerableTime stops the hurt cooldown from swallowing the magic hit. That
        // hit lands in full: 10.5 - 5 = 5.5.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().magic(), 5.0F);
        assertEquals(20.0F - 9.5F - 5.0F, player.getHealth(), 1.0E-4F);
    }
}
