/*
 * Drives the one shared client with real key states, mouse presses and key presses against a fresh
 * server and a player named Hero. One test holds the forward key and shows that Disorientation
 * reverses the walking direction while the key stays down. The other test opens the inventory
 * screen and shows that the Cardinal Shield in the offhand slot can be neither picked up nor
 * swapped out, while an ordinary slot still works.
 */
package com.lanbetro.tensuralower.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the client does with keys and clicks: Disorientation's scrambled keys and the Cardinal Shield's locked slot. */
class ClientInputTest {
    /**
     * The client instance is shared across all tests in the JVM, so any state set on it carries
     * over unless it is undone.
     */
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Reassigned before each test, after the server reset, so no test sees another test's player.
     */
    private ServerPlayer player;

    @BeforeEach
    void logIn() {
        TestGame.reset();
        player = TestGame.player("Hero");
    }

    /**
     * Releases the forward key and closes any screen, because both would otherwise leak into the
     * next test on the shared client.
     */
    @AfterEach
    void letGo() {
        minecraft.options.keyUp.setDown(false);
        minecraft.setScreen(null);
    }

    @Test
    void aDisorientedPlayerWalksBackWhenPressingForward() {
        minecraft.options.keyUp.setDown(true);
        // One tick lets the client read the held key into its input, giving a forward impulse of
        // 1.
        TestGame.tick(1);
        assertEquals(1.0F, minecraft.player.input.forwardImpulse);
        // 40 ticks is long enough to cover the single tick that follows.
        player.addEffect(new MobEffectInstance(ModEffects.getReference(ModEffects.DISORIENTATION), 40));
        TestGame.tick(1);
        // The impulse flips to -1, but the key itself still reads as held, so the effect changes
        // only the movement input.
        assertEquals(-1.0F, minecraft.player.input.forwardImpulse);
        assertTrue(minecraft.options.keyUp.isDown());
    }

    @Test
    void theCardinalShieldsSlotRefusesClicksAndKeysOtherSlotsDoNot() {
        // Learning Shield Hero is what places the Cardinal Shield in the offhand, as slot 40 is
        // checked below.
        SkillStorage.of(player).learnSkill(ModSkills.SHIELD_HERO.get());
        player.getInventory().setItem(0, new ItemStack(Items.ARROW));
        // Two ticks run before the screen opens, so that the client inventory holds the shield and
        // the arrow.
        TestGame.tick(2);
        minecraft.setScreen(new InventoryScreen(minecraft.player));
        InventoryScreen screen = (InventoryScreen) minecraft.screen;
        // The offhand is the inventory's slot 40: fifth row, fifth column.
        minecraft.mouseHandler.onPress(screen.getGuiLeft() + 85, screen.getGuiTop() + 85, 0);
        // Nothing is carried after clicking the offhand, and the shield stays in slot 40.
        assertTrue(screen.getMenu().getCarried().isEmpty());
        assertTrue(minecraft.player.getInventory().getItem(40).is(ModItems.CARDINAL_SHIELD.get()));
        // A click on the arrow's slot picks it up, which shows that ordinary slots still take
        // clicks.
        minecraft.mouseHandler.onPress(screen.getGuiLeft() + 13, screen.getGuiTop() + 13, 0);
        assertTrue(screen.getMenu().getCarried().is(Items.ARROW));

        // Put back, the arrow is under the mouse: the swap-hands key (F) is refused, the key 2
        // swaps it into the hotbar.
        minecraft.mouseHandler.onPress(screen.getGuiLeft() + 13, screen.getGuiTop() + 13, 0);
        minecraft.keyboardHandler.keyPress(70, 0, 0);
        // The shield is still in slot 40 after F, so the swap is blocked for this slot as well.
        assertTrue(minecraft.player.getInventory().getItem(40).is(ModItems.CARDINAL_SHIELD.get()));
        minecraft.keyboardHandler.keyPress(50, 0, 0);
        // Key 2 moves the arrow to inventory slot 1, the second hotbar slot, so number-key swaps
        // still work.
        assertTrue(minecraft.player.getInventory().getItem(1).is(Items.ARROW));
    }
}
