/*
 * Connects the Nindo handlers to server-side game events for players who hold the Nindo skill.
 * Damage events first route clone combat, then let substitution cancel incoming damage. After
 * damage lands, they interrupt Rasen Shuriken charging and give Nine Tails a chance to activate.
 * Death, logout, dimension change and respawn clear substitution and Rasengan state and remove
 * owned clones. Each player tick keeps the cooldown slots ready and ticks the state, substitution
 * and Rasengan handlers, while KNOWN_NINDO_USERS remembers who held the skill so the tick can
 * clean up once after it disappears.
 */
package com.lanbetro.tensuralower.skill.nindo;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class NindoEvents {
    /**
     * UUIDs of players seen with the skill at login or on a tick; an entry is removed on logout or
     * on the first tick without the skill.
     */
    private static final Set<UUID> KNOWN_NINDO_USERS = new HashSet<>();

    private NindoEvents() {
    }

    /**
     * HIGHEST priority makes clone handling run before other listeners, including this class's
     * LOWEST one. When the attacked entity is handled as a clone, attack modification is skipped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCloneIncomingDamage(final LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (NindoCloneHandler.handleCloneBeingAttacked(event)) {
            return;
        }
        NindoCloneHandler.modifyCloneAttack(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerIncomingDamage(final LivingIncomingDamageEvent event) {
        // The Rasen Shuriken cap runs on every event before the cancel, amount, player and side
        // checks below.
        NindoRasenganHandler.capRasenShurikenDamage(event);
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer player)
                || player.level().isClientSide()) {
            return;
        }
        final Optional<ManasSkillInstance> optional = getNindoInstance(player);
        if (optional.isEmpty()) {
            return;
        }
        final ManasSkillInstance instance = optional.get();
        // A successful substitution cancels the whole incoming damage.
        if (NindoSubstitutionHandler.tryTrigger(instance, player, event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamagePost(final LivingDamageEvent.Post event) {
        // Only damage that actually landed (new damage above 0) counts. Clone damage is handled
        // for any entity, and for Nindo players taking damage breaks a Rasen Shuriken charge.
        if (event.getEntity().level().isClientSide() || event.getNewDamage() <= 0.0F) {
            return;
        }
        NindoCloneHandler.handleSuccessfulCloneDamage(event);
        if (event.getEntity() instanceof ServerPlayer player) {
            getNindoInstance(player).ifPresent(instance -> {
                if (NindoRasenganHandler.isCharging(instance)) {
                    NindoRasenganHandler.interruptRasenShuriken(instance, player, true);
                }
                NindoStateHandler.tryActivateNineTails(instance, player);
            });
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(final LivingDeathEvent event) {
        // A canceled death leaves all Nindo state and clones untouched.
        if (event.isCanceled()) {
            return;
        }
        final LivingEntity defeated = event.getEntity();
        if (defeated.level().isClientSide()) {
            return;
        }
        if (defeated instanceof ServerPlayer player) {
            getNindoInstance(player).ifPresent(instance -> {
                NindoStateHandler.onDeath(instance, player);
                NindoSubstitutionHandler.clear(instance, player);
                NindoRasenganHandler.clearAll(instance, player);
                NindoCloneHandler.removeAllOwnedClones(player);
            });
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        final Optional<ManasSkillInstance> optional = getNindoInstance(player);
        if (optional.isEmpty()) {
            // remove returns true only on the first tick after the skill is lost, so this cleanup
            // runs once; no instance exists, hence the null arguments below.
            if (KNOWN_NINDO_USERS.remove(player.getUUID())) {
                NindoStateHandler.prepareForLogout(player);
                NindoCloneHandler.removeAllOwnedClones(player);
                // The skill is gone, so there is no instance to pass.
                NindoSubstitutionHandler.clear(null, player);
                NindoRasenganHandler.clearAll(null, player);
            }
            return;
        }
        // Added on every tick; the set ignores duplicates.
        KNOWN_NINDO_USERS.add(player.getUUID());
        final ManasSkillInstance instance = optional.get();
        // Slots are ensured before the handler ticks so the handlers read a four-slot list.
        NindoCooldownHelper.ensureCooldownSlots(instance);
        NindoStateHandler.tick(instance, player);
        NindoSubstitutionHandler.tick(instance, player);
        NindoRasenganHandler.tick(instance, player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            getNindoInstance(player).ifPresent(instance -> {
                // Registering at login lets a later tick without the skill still trigger the
                // cleanup above.
                KNOWN_NINDO_USERS.add(player.getUUID());
                NindoStateHandler.tick(instance, player);
            });
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The UUID is removed and clones are removed even when the player no longer holds the
            // skill.
            KNOWN_NINDO_USERS.remove(player.getUUID());
            getNindoInstance(player).ifPresent(instance -> {
                NindoStateHandler.prepareForLogout(player);
                NindoSubstitutionHandler.clear(instance, player);
                NindoRasenganHandler.interruptRasenShuriken(instance, player, false);
                NindoRasenganHandler.clearAll(instance, player);
            });
            NindoCloneHandler.removeAllOwnedClones(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            getNindoInstance(player).ifPresent(instance -> {
                NindoSubstitutionHandler.clear(instance, player);
                NindoRasenganHandler.interruptRasenShuriken(instance, player, true);
                NindoRasenganHandler.clearAll(instance, player);
            });
            // Clones are removed outside ifPresent, so they go on a dimension change even without
            // the skill.
            NindoCloneHandler.removeAllOwnedClones(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        // Respawning after the End exit is skipped, so state and clones are not cleared on that
        // respawn.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        getNindoInstance(player).ifPresent(instance -> {
            NindoStateHandler.onRespawn(instance, player);
            NindoSubstitutionHandler.clear(instance, player);
            NindoRasenganHandler.clearAll(instance, player);
        });
        NindoCloneHandler.removeAllOwnedClones(player);
    }

    private static Optional<ManasSkillInstance> getNindoInstance(final ServerPlayer player) {
        // Empty when the player does not hold the Nindo skill.
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.NINDO.get());
    }
}
