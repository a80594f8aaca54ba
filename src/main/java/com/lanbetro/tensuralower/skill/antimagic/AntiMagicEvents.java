/*
 * Blocks or reshapes skill use, energy drain, sleep mode and damage for entities holding
 * Anti-Magic, and keeps demon swords from leaving their bound owner. Skill-event and Tensura-event
 * listeners are wired by registerHooks, while the annotated NeoForge handlers are picked up
 * through EventBusSubscriber. Player ticks drive the state, combat and armory handlers in a fixed
 * order, entity ticks switch off skills under the anti-skill or magical interference effects, and
 * death events count Slayer kills in the skill instance's tag. Shared state lives in
 * AntiMagicStateHandler and the skill instance tags; the class itself keeps only a registration
 * flag.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.entity.AntiMagicSlashEntity;
import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.registry.ModEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Owns the runtime loop of Anti-Magic: skill hooks, magicule poison interruption,
 * player ticks, sword/meteorite mechanics, damage modifiers, drops, and persistence cleanup.
 */
@EventBusSubscriber(modid = "tensura_lower")
public final class AntiMagicEvents {
    /**
     * Set on the first registerHooks call so repeated calls do not add the same listeners a second
     * time.
     */
    private static boolean hooksRegistered;

    private AntiMagicEvents() {
    }

    /**
     * Sets the flag before registering, so any later call returns at once; the Anti-Magic checks
     * on activation, toggle, release, sleep and drain only run once this has been called.
     */
    public static void registerHooks() {
        if (hooksRegistered) {
            return;
        }
        hooksRegistered = true;
        SkillEvents.ACTIVATE_SKILL.register(AntiMagicEvents::onActivateSkill);
        SkillEvents.TOGGLE_SKILL.register(AntiMagicEvents::onToggleSkill);
        SkillEvents.RELEASE_SKILL.register(AntiMagicEvents::onReleaseSkill);
        TensuraEntityEvents.ENTER_SLEEP_MODE_EVENT.register(AntiMagicEvents::onEnterSleepMode);
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register(AntiMagicEvents::onEnergyDrain);
    }

    /**
     * Any entity whose Anti-Magic is active gets sleep mode interrupted with false; every other
     * entity passes unchanged.
     */
    private static EventResult onEnterSleepMode(LivingEntity user, Changeable<Integer> sleepTime,
                                                Changeable<Boolean> startMagicule) {
        return AntiMagicStateHandler.getAntiMagic(user).isPresent() ? EventResult.interruptFalse() : EventResult.pass();
    }

    /**
     * Self-inflicted drains, drains on entities without active Anti-Magic and a null drain type
     * all pass. For the rest, magicule, max magicule, EP and max EP drains are interrupted with
     * false, and any other drain type goes through.
     */
    private static EventResult onEnergyDrain(LivingEntity user, Entity attacker,
                                             Changeable<EnergyHelper.DrainType> drainType,
                                             Changeable<EnergyHelper.GainType> gainType,
                                             Changeable<Double> amount, Changeable<Boolean> percentage) {
        if (attacker == user || AntiMagicStateHandler.getAntiMagic(user).isEmpty() || drainType == null) {
            return EventResult.pass();
        }
        EnergyHelper.DrainType type = drainType.get();
        return type == EnergyHelper.DrainType.MAGICULE
                || type == EnergyHelper.DrainType.MAX_MAGICULE
                || type == EnergyHelper.DrainType.EP
                || type == EnergyHelper.DrainType.MAX_EP
                ? EventResult.interruptFalse()
                : EventResult.pass();
    }

    /**
     * Runs two checks in order. Suppression is tested first for any user, so when both apply the
     * suppression message wins; then an Anti-Magic holder is refused skills that
     * AntiMagicRestrictionHandler does not allow. A null wrapper or empty instance passes.
     */
    private static EventResult onActivateSkill(Changeable<ManasSkillInstance> changed, LivingEntity user,
                                               int key, int mode) {
        ManasSkillInstance instance = changed == null ? null : changed.get();
        if (instance == null) {
            return EventResult.pass();
        }
        if (AntiMagicRestrictionHandler.isBlockedBySuppression(user, instance)) {
            blockedMessage(user, true);
            return EventResult.interruptFalse();
        }
        if (AntiMagicRestrictionHandler.hasAntiMagic(user)
                && !AntiMagicRestrictionHandler.isActivationAllowed(user, instance)) {
            blockedMessage(user, false);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * Repeats the activation rules because the toggle listener has a different signature; a change
     * to one rule set must be made in both methods.
     */
    private static EventResult onToggleSkill(Changeable<ManasSkillInstance> changed, LivingEntity user) {
        ManasSkillInstance instance = changed == null ? null : changed.get();
        if (instance == null) {
            return EventResult.pass();
        }
        if (AntiMagicRestrictionHandler.isBlockedBySuppression(user, instance)) {
            blockedMessage(user, true);
            return EventResult.interruptFalse();
        }
        if (AntiMagicRestrictionHandler.hasAntiMagic(user)
                && !AntiMagicRestrictionHandler.isActivationAllowed(user, instance)) {
            blockedMessage(user, false);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * Release gets exactly the activation checks; heldTicks is not consulted.
     */
    private static EventResult onReleaseSkill(Changeable<ManasSkillInstance> changed, LivingEntity user,
                                              int key, int mode, Changeable<Integer> heldTicks) {
        return onActivateSkill(changed, user, key, mode);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Server players only; the state handlers below are never run on the client.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // Reads the stored instance rather than the active one, so a player who holds the skill
        // can still be cleaned up while the feature is off.
        ManasSkillInstance instance = AntiMagicStateHandler.getStoredAntiMagic(player).orElse(null);
        // Runs every tick, before the config check, so a finished Slayer landing is cleared even
        // when Anti-Magic is disabled.
        AntiMagicStateHandler.clearFinishedSlayerLanding(player);
        // With Anti-Magic disabled, propulsion is stopped every tick and cleanup runs once every
        // 20 ticks for players still holding the skill; nothing else in this method runs.
        if (!UniqueSkillsConfig.ANTI_MAGIC_ENABLED.get()) {
            AntiMagicStateHandler.stopSlayerPropulsion(player, true);
            if (instance != null && player.tickCount % 20 == 0) {
                AntiMagicStateHandler.cleanup(player, instance, true);
            }
            return;
        }
        // Placed before the null check so players without the skill also have demon swords
        // enforced out of containers and inventory every 10 ticks; the handlers receive the
        // possibly null instance.
        if (player.tickCount % 10 == 0) {
            AntiMagicArmoryHandler.enforceExternalContainer(instance, player, player.containerMenu);
            AntiMagicArmoryHandler.sanitizeInventory(instance, player);
        }
        if (instance == null) {
            AntiMagicStateHandler.stopSlayerPropulsion(player, true);
            return;
        }
        // Order is state tick first, then Black Hurricane, Black Meteorite and Black Form
        // nullification, so the combat handlers see this tick's state.
        AntiMagicStateHandler.tick(instance, player);
        AntiMagicCombatHandler.tickBlackHurricane(instance, player);
        AntiMagicCombatHandler.tickBlackMeteorite(instance, player);
        AntiMagicCombatHandler.nullifyNearbyForBlackForm(instance, player);
        // Every 10 ticks, any toggled skill that Anti-Magic no longer allows is switched off.
        if (player.tickCount % 10 == 0) {
            disableIncompatibleToggles(player);
        }

        // Deflect and absorb only happen while the player is actively using a demon sword bound to
        // them.
        if (!player.isUsingItem()) {
            return;
        }
        ItemStack used = player.getUseItem();
        if (!(used.getItem() instanceof DemonSwordItem sword) || !DemonSwordItem.isBoundTo(used, player)) {
            return;
        }
        // A Slayer sword deflects only from the main hand and only outside Black Form; a Dweller
        // sword absorbs from either hand. A Slayer sword used in the off hand does nothing here.
        if (sword.getSwordType() == DemonSwordType.SLAYER
                && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && !AntiMagicStateHandler.isBlackFormActive(instance)) {
            AntiMagicCombatHandler.tryDeflect(player, instance);
        } else if (sword.getSwordType() == DemonSwordType.DWELLER) {
            AntiMagicCombatHandler.absorbForDweller(player, instance);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
            return;
        }
        // The magicule seal ticks for every living entity on the server, before the effect check
        // below can return early.
        DemonDestroyerMagiculeSealHandler.tick(living);
        boolean antiSkill = living.hasEffect(ModEffects.getReference(ModEffects.ANTI_SKILL));
        boolean magicInterference = living.hasEffect(ModEffects.getReference(ModEffects.MAGICAL_INTERFERENCE));
        if (!antiSkill && !magicInterference) {
            return;
        }
        // Iterates a copy so that switching skills off inside the loop does not iterate the live
        // learned-skills collection.
        Collection<ManasSkillInstance> snapshot = new ArrayList<>(SkillAPI.getSkillsFrom(living).getLearnedSkills());
        boolean changed = false;
        for (ManasSkillInstance instance : snapshot) {
            // Anti-skill takes precedence: with it, every skill except Battlewill is blocked,
            // whether or not magical interference is also present. With only magical interference,
            // Magic skills and healing skills are blocked. Example: a toggled Battlewill skill
            // stays on under both effects.
            boolean blocked = antiSkill
                    ? !(instance.getSkill() instanceof Battlewill)
                    : instance.getSkill() instanceof Magic
                    || AntiMagicRestrictionHandler.isHealingSkill(instance);
            if (blocked && instance.isToggled()) {
                instance.setToggled(false);
                instance.onToggleOff(living);
                changed = true;
            }
        }
        // The skill storage is marked dirty once, and only if at least one skill was switched off.
        if (changed) {
            SkillAPI.getSkillsFrom(living).markDirty();
        }
    }

    /**
     * Highest priority so the sword bypass and the Anti-Magic cancels and reductions apply before
     * normal-priority listeners see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Configures the bypass for a hit whose direct source is either the attacker or an
        // Anti-Magic slash, while that attacker holds a demon sword bound to them in the main
        // hand; this applies to any victim, not only players.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker
                && attacker.getMainHandItem().getItem() instanceof DemonSwordItem
                && DemonSwordItem.isBoundTo(attacker.getMainHandItem(), attacker)
                && (event.getSource().getDirectEntity() == attacker || event.getSource().getDirectEntity() instanceof AntiMagicSlashEntity)) {
            AntiMagicCombatHandler.configureSwordBypass(event.getSource());
        }

        if (event.getEntity() instanceof ServerPlayer landingPlayer && event.getSource().is(DamageTypes.FALL)) {
            // Both checks are evaluated before the OR, so meteorite landing protection is consumed
            // even when Slayer protection alone would have cancelled the fall damage.
            boolean slayerProtected = AntiMagicStateHandler.hasSlayerLandingProtection(landingPlayer);
            boolean meteoriteProtected = AntiMagicCombatHandler.consumeMeteoriteLandingProtection(landingPlayer);
            if (slayerProtected || meteoriteProtected) {
                event.setCanceled(true);
                return;
            }
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ManasSkillInstance instance = AntiMagicStateHandler.getAntiMagic(player).orElse(null);
        if (instance == null) {
            return;
        }
        // Magicule poison is cancelled outright for any player with active Anti-Magic.
        if (event.getSource().is(TensuraDamageTypes.MAGICULE_POISON)) {
            event.setCanceled(true);
            return;
        }
        // Energy drain damage is cancelled only while the current amp is zero or below.
        if (event.getSource().is(TensuraDamageTypes.ENERGY_DRAIN)
                && AntiMagicStateHandler.currentAmp(player) <= 0.0D) {
            event.setCanceled(true);
            return;
        }

        boolean magicDamage = AntiMagicCombatHandler.isMagicDamage(event.getSource());
        // In Black Form, magic damage is nullified by paying a percentage cost; if the payment
        // fails, Black Form ends and the hit lands at full amount, since the reduction below only
        // applies to non-magic damage.
        if (magicDamage && AntiMagicStateHandler.isBlackFormActive(instance)) {
            double cost = AntiMagicStateHandler.percentCost(
                    player,
                    UniqueSkillsConfig.BLACK_FORM_NULLIFICATION_COST_PERCENT.get()
            );
            if (AntiMagicStateHandler.trySpendAmp(player, cost)) {
                event.setCanceled(true);
                return;
            }
            AntiMagicStateHandler.deactivateBlackForm(instance, player, true);
        }
        if (!magicDamage) {
            // Scales the amount by one minus the configured fraction, with a separate value once
            // mastered. Example: 10 damage with a reduction of 0.25 becomes 7.5.
            double reduction = instance.isMastered(player)
                    ? UniqueSkillsConfig.ANTI_MAGIC_MASTERED_NONMAGIC_DAMAGE_REDUCTION.get()
                    : UniqueSkillsConfig.ANTI_MAGIC_NONMAGIC_DAMAGE_REDUCTION.get();
            event.setAmount((float) (event.getAmount() * (1.0D - reduction)));
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // The seal's death hook runs for every death, on either side, before the Slayer filters
        // below.
        DemonDestroyerMagiculeSealHandler.onDeath(victim);
        // Only a direct melee kill of a hostile or boss victim by a server player holding a bound
        // Slayer sword in the main hand counts.
        if (victim.level().isClientSide()
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player
                || !(player.getMainHandItem().getItem() instanceof DemonSwordItem sword)
                || sword.getSwordType() != DemonSwordType.SLAYER
                || !DemonSwordItem.isBoundTo(player.getMainHandItem(), player)
                || !isHostileOrBoss(victim)) {
            return;
        }
        ManasSkillInstance instance = AntiMagicStateHandler.getAntiMagic(player).orElse(null);
        if (instance == null) {
            return;
        }
        // The kill count is capped at the configured requirement; once it is reached, further
        // kills return early and the tag is left unchanged.
        int requirement = UniqueSkillsConfig.ANTI_MAGIC_DWELLER_KILL_REQUIREMENT.get();
        int previous = AntiMagicStateHandler.getSlayerKills(instance);
        if (previous >= requirement) {
            return;
        }
        int updated = Math.min(requirement, previous + 1);
        instance.getOrCreateTag().putInt("TensuraLowerDemonSlayerKillsV1", updated);
        instance.markDirty();
        // An action-bar progress message is shown on the first kill and on every hundredth.
        // Example: with a requirement of 250, it appears at 1, 100 and 200, while 250 shows the
        // unlock message instead.
        if (updated == 1 || updated % 100 == 0) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.anti_magic.slayer.progress", updated, requirement
            ).withStyle(ChatFormatting.DARK_GRAY), true);
        }
        // Fires exactly once, on the kill that reaches the requirement; the Destroyer message is
        // added only if the skill is mastered at that moment.
        if (previous < requirement && updated >= requirement) {
            player.displayClientMessage(Component.translatable(
                    "tensura_lower.skill.anti_magic.dweller.unlocked"
            ).withStyle(ChatFormatting.DARK_PURPLE), false);
            if (instance.isMastered(player)) {
                player.displayClientMessage(Component.translatable(
                        "tensura_lower.skill.anti_magic.destroyer.unlocked"
                ).withStyle(ChatFormatting.DARK_PURPLE), false);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // Attacks with a demon sword are cancelled unless the sword is bound to this player and
        // their Anti-Magic is active.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getMainHandItem().getItem() instanceof DemonSwordItem) {
            if (!DemonSwordItem.isBoundTo(player.getMainHandItem(), player)
                    || AntiMagicStateHandler.getAntiMagic(player).isEmpty()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().getItem();
        if (!(stack.getItem() instanceof DemonSwordItem)) {
            return;
        }
        // Every toss of a demon sword is cancelled. For a server player, dropBoundSword is tried
        // at the item's position; if it returns false, a copy goes back to the empty main hand or
        // else into the inventory.
        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer player) {
            if (AntiMagicArmoryHandler.dropBoundSword(player, stack, event.getEntity().position())) {
                return;
            }
            ItemStack restored = stack.copy();
            if (player.getMainHandItem().isEmpty()) {
                player.setItemInHand(InteractionHand.MAIN_HAND, restored);
            } else {
                player.getInventory().add(restored);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemStackedOnOther(ItemStackedOnOtherEvent event) {
        // Blocks inventory stacking in both directions, whether the demon sword is the carried
        // stack or the target.
        if (event.getCarriedItem().getItem() instanceof DemonSwordItem
                || event.getStackedOnItem().getItem() instanceof DemonSwordItem) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Demon sword item entities are never allowed to join a server level, so any path that
        // would spawn one in the world is stopped here.
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof ItemEntity item
                && item.getItem().getItem() instanceof DemonSwordItem) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        // On closing a container, the closed container is enforced first and then the player's
        // inventory is sanitized; the instance may be null.
        if (event.getEntity() instanceof ServerPlayer player) {
            ManasSkillInstance instance = AntiMagicStateHandler.getAntiMagic(player).orElse(null);
            AntiMagicArmoryHandler.enforceExternalContainer(instance, player, event.getContainer());
            AntiMagicArmoryHandler.sanitizeInventory(instance, player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            // Demon swords are removed from a player's death drops before other listeners handle
            // the list.
            event.getDrops().removeIf(drop -> drop.getItem().getItem() instanceof DemonSwordItem);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Cleanup runs with false here, while the disabled-config path in the player tick
            // passes true.
            AntiMagicStateHandler.getAntiMagic(player).ifPresent(instance ->
                    AntiMagicStateHandler.cleanup(player, instance, false));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // On respawn the seal is reset, the amp is normalized and Black Form is ended with
            // false.
            DemonDestroyerMagiculeSealHandler.onRespawn(player);
            AntiMagicStateHandler.getAntiMagic(player).ifPresent(instance -> {
                AntiMagicStateHandler.normalizeAmp(instance, player);
                AntiMagicStateHandler.deactivateBlackForm(instance, player, false);
            });
        }
    }

    /**
     * Counts as hostile if any one of five checks matches: the Enemy interface, the monster
     * category, either Tensura monster tag, or the boss tag.
     */
    private static boolean isHostileOrBoss(LivingEntity victim) {
        EntityType<?> type = victim.getType();
        return victim instanceof Enemy
                || type.getCategory() == MobCategory.MONSTER
                || type.is(TensuraEntityTags.HOSTILE_MONSTER)
                || type.is(TensuraEntityTags.MONSTER)
                || type.is(Tags.EntityTypes.BOSSES);
    }

    private static void disableIncompatibleToggles(ServerPlayer player) {
        // Uses the same snapshot and single markDirty pattern as the entity tick, but tests each
        // skill against isActivationAllowed.
        Collection<ManasSkillInstance> snapshot = new ArrayList<>(SkillAPI.getSkillsFrom(player).getLearnedSkills());
        boolean changed = false;
        for (ManasSkillInstance learned : snapshot) {
            if (learned.isToggled() && !AntiMagicRestrictionHandler.isActivationAllowed(player, learned)) {
                learned.setToggled(false);
                learned.onToggleOff(player);
                changed = true;
            }
        }
        if (changed) {
            SkillAPI.getSkillsFrom(player).markDirty();
        }
    }

    /**
     * Non-player users get no message. An Anti-Magic refusal uses the Anti-Magic key; a
     * suppression refusal uses the anti-skill key when that effect is present and the magical
     * interference key otherwise. Every message goes to the action bar.
     */
    private static void blockedMessage(LivingEntity user, boolean suppressed) {
        if (!(user instanceof ServerPlayer player)) {
            return;
        }
        String key = !suppressed
                ? "tensura_lower.skill.anti_magic.blocked"
                : user.hasEffect(ModEffects.getReference(ModEffects.ANTI_SKILL))
                ? "tensura_lower.effect.anti_skill.blocked"
                : "tensura_lower.effect.magical_interference.blocked";
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.DARK_PURPLE), true);
    }
}
