/*
 * Turns per-skill enable switches in the unique skills config off at runtime and checks three ways
 * a disabled skill is stopped. Learning it fails; pressing, releasing or scrolling to an owned
 * copy fails; and a toggled copy is switched off on the next tick. Refusals are counted from the
 * player's chat by translation key prefix. Both switches are set back on after each test.
 */
package com.lanbetro.tensuralower.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A skill whose switch is off can be neither learned nor used. */
class SkillAvailabilityTest {
    private ServerPlayer player;
    private SkillStorage skills;

    @BeforeEach
    void logIn() {
        TestGame.reset();
        player = TestGame.player("Gated");
        skills = SkillStorage.of(player);
    }

    @AfterEach
    void switchBackOn() {
        // Runs even after a failed assertion, so the next test starts with both skills enabled.
        UniqueSkillsConfig.CALAMITY_ENABLED.set(true);
        UniqueSkillsConfig.SYMBOL_OF_PEACE_ENABLED.set(true);
    }

    private long refusals() {
        // Counts chat lines whose key begins with the disabled-skill key and an opening bracket,
        // so the message counts whatever argument it carries.
        return player.chatMessages.stream().filter(m -> TestGame.key(m).startsWith("tensura_lower.skill.disabled[")).count();
    }

    @Test
    void aDisabledSkillCannotBeLearned() {
        UniqueSkillsConfig.CALAMITY_ENABLED.set(false);
        assertFalse(skills.learnSkill(ModSkills.CALAMITY.get()));
        // There is exactly one refusal, and Vessel can still be learned, so the gate works per
        // skill.
        assertEquals(1, refusals());
        assertTrue(skills.learnSkill(ModSkills.VESSEL.get()));
    }

    @Test
    void anOwnedSkillIsRefusedWithOneMessageOnceDisabled() {
        skills.learnSkill(ModSkills.CALAMITY.get());
        ManasSkillInstance calamity = skills.getSkill(ModSkills.CALAMITY.get()).orElseThrow();
        UniqueSkillsConfig.CALAMITY_ENABLED.set(false);

        // Press, release and scroll all fail, yet the test expects a single refusal message across
        // all three attempts.
        assertFalse(skills.pressSkill(calamity, 0, 0));
        assertFalse(skills.releaseSkill(calamity, 20, 0, 0));
        // Scrolling goes through the ability slots rather than an instance, so Calamity is first
        // placed in the first slot returned for index 0.
        TensuraStorages.getAbilityFrom(player).getAbilitySlots(0).getFirst().setSkill(ModSkills.CALAMITY.get());
        assertFalse(skills.scrollSkill(0, 1.0D));
        assertEquals(1, refusals());
    }

    @Test
    void aToggledSkillIsSwitchedOffOnItsNextTick() {
        skills.learnSkill(ModSkills.SYMBOL_OF_PEACE.get());
        ManasSkillInstance symbol = skills.getSkill(ModSkills.SYMBOL_OF_PEACE.get()).orElseThrow();
        assertTrue(skills.toggleSkill(symbol));
        UniqueSkillsConfig.SYMBOL_OF_PEACE_ENABLED.set(false);
        // A single tick is enough for the toggle to be cleared.
        TestGame.tick(1);
        assertFalse(symbol.isToggled());
    }
}
