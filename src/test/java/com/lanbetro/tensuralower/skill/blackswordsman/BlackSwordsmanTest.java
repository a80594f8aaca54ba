/*
 * Each test starts from a reset game at day time 6000 with a player who has learned Black
 * Swordsman and has 100,000 max magicules. A husk with no AI, no armor and 1,000 health stands 8.5
 * blocks along z. Techniques are pressed with a third argument of 0 or 1, followed by ticks so
 * shots can land, and damage is read from the husk's health. Other tests cover rage from damage
 * taken, the great sword and the toggled skill's extra blow, client threat marking, and a night
 * Brand wave.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.client.BlackSwordsmanThreatClient;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.tool.TensuraToolItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Black Swordsman through the host: Arrow Volley, Cannon, Rage, threats and the Brand's nights. */
class BlackSwordsmanTest {
    private ServerPlayer player;
    private SkillStorage skills;
    private ManasSkillInstance swordsman;
    private IExistence existence;
    private Husk target;

    @BeforeEach
    void learnBlackSwordsman() {
        TestGame.reset();
        // Daytime, so no Brand wave joins in.
        TestGame.server().overworld().setDayTime(6000L);
        player = TestGame.player("Guts");
        skills = SkillStorage.of(player);
        skills.learnSkill(ModSkills.BLACK_SWORDSMAN.get());
        swordsman = skills.getSkill(ModSkills.BLACK_SWORDSMAN.get()).orElseThrow();
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(100_000.0D);
        existence = TensuraStorages.getExistenceFrom(player);
        // A husk does not burn in the sun, so all it loses comes from the skill.
        target = EntityType.HUSK.create(player.level());
        target.moveTo(0.5D, 0.0D, 8.5D);
        target.setNoAi(true);
        target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
        // Health is set after max health, so 1,000 is not clamped to the default 20.
        target.setHealth(1_000.0F);
        player.level().addFreshEntity(target);
    }

    @Test
    void arrowVolleyFiresFiveBoltsOfTwentyFiveAndNeedsItsMagicules() {
        existence.setMagicule(5_500.0D);
        skills.pressSkill(swordsman, 0, 0);
        // 5,500 is the exact cost: the pool goes to zero, and the later refusal key carries 5500
        // as its argument.
        assertEquals(0.0D, existence.getMagicule(), 1.0E-6D);
        TestGame.tick(20);
        // Five bolts of 25 each leave 1,000 - 125 = 875.
        assertEquals(1_000.0F - 5 * 25.0F, target.getHealth(), 1.0E-3F);
        existence.setMagicule(100.0D);

        // The first cooldown is cleared, so the second press can fail only for lack of magicules.
        swordsman.setCoolDown(0, 0);
        skills.pressSkill(swordsman, 0, 0);
        assertEquals("tensura_lower.skill.black_swordsman.arrow_volley.not_enough_magicules[5500]",
                TestGame.key(player.actionBarMessages.getLast()));
    }

    @Test
    void theCannonShellStrikesForTwoHundredFifty() {
        existence.setMagicule(100_000.0D);
        skills.pressSkill(swordsman, 0, 1);
        TestGame.tick(20);
        // One shell leaves 1,000 - 250 = 750.
        assertEquals(1_000.0F - 250.0F, target.getHealth(), 1.0E-3F);
    }

    @Test
    void sixtyPercentOfHealthTakenIsARageStackThatStrengthensBlows() {
        // 12 of a player's default 20 health is 60 percent, which yields exactly one rage stack.
        player.hurt(player.damageSources().generic(), 12.0F);
        assertEquals(1, BlackSwordsmanRageHandler.getRage(swordsman));
        // The husk is moved to two blocks away so the melee attack reaches it.
        target.moveTo(0.5D, 0.0D, 2.0D);
        TestGame.tick(20);
        player.attack(target);
        // With one stack the empty-handed hit takes 1.02 from the husk.
        assertEquals(1_000.0F - 1.02F, target.getHealth(), 1.0E-3F);
    }

    @Test
    void aGreatSwordStrikesHarderAndDragonSlayerBuysABlowThroughArmor() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TensuraToolItems.PURE_MAGISTEEL_GREAT_SWORD.get()));
        TestGame.player("Viewer");
        RenderType dragonSlayer = RenderType.entityCutoutNoCull(
                ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/item/dragon_slayer_model.png"));
        // Vertices drawn with the dragon slayer texture are counted before and after 20 ticks;
        // only an increase is required.
        int drawn = Minecraft.getInstance().renderBuffers().bufferSource().drawnVertices(dragonSlayer);
        target.moveTo(0.5D, 0.0D, 2.0D);
        TestGame.tick(20);
        assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().drawnVertices(dragonSlayer) > drawn);
        // The heap of iron swings twice as fast.
        assertEquals(2.0D * (4.0D - 3.2D), player.getAttributeValue(Attributes.ATTACK_SPEED), 1.0E-6D);
        double attack = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        player.attack(target);
        // The great sword hit takes 1.5 times the attack value.
        assertEquals(1_000.0F - 1.5F * attack, target.getHealth(), 1.0E-3F);

        swordsman.setMastery(swordsman.getMaxMastery());
        // At full mastery the toggle succeeds.
        assertTrue(skills.toggleSkill(swordsman));
        // Armor is raised to 20 only now, so the next hit must get through it.
        target.getAttribute(Attributes.ARMOR).setBaseValue(20.0D);
        IExistence soul = TensuraStorages.getExistenceFrom(target);
        soul.setSpiritualHealth(1_000.0D);
        float health = target.getHealth();
        TestGame.tick(20);
        existence.setMagicule(10_000.0D);
        player.attack(target);
        // One toggled hit costs 600 magicules.
        assertEquals(10_000.0D - 600.0D, existence.getMagicule(), 1.0E-6D);
        // Health still drops by 1.5 times attack despite the 20 armor, and spiritual health drops
        // by twice that, 3 times attack.
        assertEquals(health - 1.5F * attack, target.getHealth(), 1.0E-2F);
        assertEquals(1_000.0D - 2.0D * 1.5D * attack, soul.getSpiritualHealth(), 1.0E-2D);
    }

    @Test
    void mobsHuntingThePlayerAreSentToTheClientAsThreats() {
        Zombie hunter = TestGame.zombie(5.5D, 0.5D, false);
        // Only the zombie hunting the player is marked; the husk has no AI and no target, so it is
        // not.
        hunter.setTarget(player);
        TestGame.tick(5);
        assertTrue(BlackSwordsmanThreatClient.isThreat(hunter.getId()));
        assertFalse(BlackSwordsmanThreatClient.isThreat(target.getId()));
    }

    @Test
    void atNightABrandWaveRaisesSacrificesThatHuntOnlyThePlayer() {
        // 18,000 is midnight in vanilla day time, so the next tick runs at night.
        TestGame.server().overworld().setDayTime(18_000L);
        TestGame.tick(1);
        // Collects mobs within 64 blocks that are marked as sacrificed; there must be at least
        // one, and every one must target this player.
        List<Mob> sacrifices = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(64.0D),
                BlackSwordsmanBrandHandler::isSacrificed);
        assertFalse(sacrifices.isEmpty());
        assertTrue(sacrifices.stream().allMatch(mob -> mob.getTarget() == player));
    }
}
