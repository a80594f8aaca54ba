/*
 * Listens to item events to keep the Cardinal Shield from leaving its holder. Inventory exchanges
 * and hand swaps involving the shield are cancelled without checking for the skill. A toss is
 * cancelled only when the server player has the Shield Hero skill, after which the shield is
 * re-ensured. A destroyed shield is re-ensured for a skill holder, and shield stacks are stripped
 * from any player's death drops. Shield detection and restoration both go through
 * ShieldHeroPassiveHandler.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.TensuraLower;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class ShieldHeroEvents {
    /**
     * Tag placed in front of each info log line written here, so these cancellations can be
     * searched for in the log.
     */
    private static final String FIX_MARKER = "SHIELD_LOCK_FIX_2026_08_01_SERVER_EVENT";

    private ShieldHeroEvents() {
    }

    /**
     * HIGHEST priority cancels the event before normal-priority listeners run, and listeners that
     * do not accept cancelled events then never see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemStackedOnOther(ItemStackedOnOtherEvent event) {
        boolean cursorIsShield = ShieldHeroPassiveHandler.isCardinalShield(event.getCarriedItem());
        boolean clickedSlotIsShield = ShieldHeroPassiveHandler.isCardinalShield(event.getStackedOnItem());
        // Either side being the shield blocks the exchange, for example picking the shield out of
        // its slot or dropping another stack onto it.
        if (!cursorIsShield && !clickedSlotIsShield) {
            return;
        }

        event.setCanceled(true);
        // Logs both the menu slot index and the backing inventory slot index, plus the logical
        // side, because this event can fire on either side.
        TensuraLower.LOGGER.info("[{}] Canceled Cardinal Shield inventory exchange: cursorShield={}, slotShield={}, menuSlot={}, inventorySlot={}, clientSide={}.",
                FIX_MARKER,
                cursorIsShield,
                clickedSlotIsShield,
                event.getSlot().index,
                event.getSlot().getSlotIndex(),
                event.getPlayer().level().isClientSide());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        // Either direction of the swap is blocked, whether the shield would move into the main
        // hand or into the off hand.
        if (!ShieldHeroPassiveHandler.isCardinalShield(event.getItemSwappedToMainHand())
                && !ShieldHeroPassiveHandler.isCardinalShield(event.getItemSwappedToOffHand())) {
            return;
        }

        event.setCanceled(true);
        TensuraLower.LOGGER.info("[{}] Canceled Cardinal Shield hand swap for {}.",
                FIX_MARKER,
                event.getEntity().getUUID());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemToss(ItemTossEvent event) {
        // Only server players are handled; the instanceof check also rejects a null player.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (!ShieldHeroPassiveHandler.isCardinalShield(event.getEntity().getItem())) {
            return;
        }

        Optional<ManasSkillInstance> shieldHero = getShieldHeroInstance(player);
        // Without the skill the toss goes ahead normally.
        if (shieldHero.isEmpty()) {
            return;
        }
        event.setCanceled(true);
        TensuraLower.LOGGER.info("[{}] Canceled Cardinal Shield toss for {}.",
                FIX_MARKER,
                player.getGameProfile().getName());
        // After the toss is cancelled, the passive handler is asked to make sure the player still
        // has the shield.
        ShieldHeroPassiveHandler.ensureCardinalShield(shieldHero.get(), player);
    }

    /**
     * Default priority and no cancellation: this reacts after the item has already broken.
     */
    @SubscribeEvent
    public static void onPlayerDestroyItem(PlayerDestroyItemEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Checks the stack as it was before destruction.
        if (!ShieldHeroPassiveHandler.isCardinalShield(event.getOriginal())) {
            return;
        }
        getShieldHeroInstance(player).ifPresent(instance ->
                ShieldHeroPassiveHandler.ensureCardinalShield(instance, player));
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        // Applies to any player, skill or not, so a shield stack never drops into the world on
        // death.
        event.getDrops().removeIf(item -> ShieldHeroPassiveHandler.isCardinalShield(item.getItem()));
    }

    /**
     * Empty when the player does not have the Shield Hero skill.
     */
    private static Optional<ManasSkillInstance> getShieldHeroInstance(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SHIELD_HERO.get());
    }
}
