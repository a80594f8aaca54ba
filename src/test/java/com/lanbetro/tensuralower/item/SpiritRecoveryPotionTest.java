/*
 * Each test starts from a reset game with a player holding the potion in the main hand and a
 * handle to that player's spirit storage. One test runs the brewing step directly on a four-slot
 * list: two vacuumed bottles, an empty slot and two cores. The other tests drink through the
 * server game mode, tick twenty times, then check the spirit cooldown, the item in hand and the
 * action bar key.
 */
package com.lanbetro.tensuralower.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbetro.tensuralower.TestGame;
import com.lanbetro.tensuralower.registry.ModItems;

import io.github.manasmods.tensura.registry.item.TensuraConsumableItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Spirit Recovery Potion: brewed from a core, drunk to reset the spirit cooldown. */
class SpiritRecoveryPotionTest {
    private ServerPlayer player;
    private ISpiritWielder spirit;

    @BeforeEach
    void holdAPotion() {
        TestGame.reset();
        player = TestGame.player("Brewer");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPIRIT_RECOVERY_POTION.get()));
        spirit = TensuraStorages.getSpiritFrom(player);
    }

    private void drink() {
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // The tests read their results only after these twenty ticks following the start of the
        // use.
        TestGame.tick(20);
    }

    @Test
    void aBrewingStandTurnsOneVacuumedBottleIntoThePotionWithOneCore() {
        // Slots 0 to 2 are the bottle slots and slot 3 is the ingredient, which is the order
        // doBrew reads the list in.
        List<ItemStack> stand = new ArrayList<>(List.of(new ItemStack(TensuraConsumableItems.VACUUMED_WATER_MAGIC_BOTTLE.get()),
                new ItemStack(TensuraConsumableItems.VACUUMED_WATER_MAGIC_BOTTLE.get()), ItemStack.EMPTY,
                new ItemStack(ModItems.SPIRIT_RECOVERY_CORE.get(), 2)));
        BrewingStandBlockEntity.doBrew(player.level(), BlockPos.ZERO, stand);
        assertTrue(stand.get(0).is(ModItems.SPIRIT_RECOVERY_POTION.get()));
        // The second bottle is unchanged, so one brew turns only one bottle into the potion.
        assertTrue(stand.get(1).is(TensuraConsumableItems.VACUUMED_WATER_MAGIC_BOTTLE.get()));
        // Two cores go in and one is left, so each brew uses one core.
        assertEquals(1, stand.get(3).getCount());
    }

    @Test
    void drinkingResetsTheSpiritCooldownAndLeavesAMagicBottle() {
        // A 1200-tick cooldown gives the drink something to reset.
        spirit.setSpiritCooldown(1200);
        drink();
        assertEquals(0, spirit.getSpiritCooldown());
        assertTrue(player.getMainHandItem().is(TensuraConsumableItems.MAGIC_BOTTLE.get()));
    }

    @Test
    void withNoCooldownTheDrinkIsRefusedAndThePotionKept() {
        drink();
        // With the cooldown already at zero, the only result is this action bar key and the potion
        // stays in hand.
        assertEquals("tensura_lower.item.spirit_recovery_potion.prayer_ready", TestGame.key(player.actionBarMessages.getLast()));
        assertTrue(player.getMainHandItem().is(ModItems.SPIRIT_RECOVERY_POTION.get()));
    }
}
