/*
 * Wires the Pink Glutton skill into skill and game events and passes most of the work to
 * PinkGluttonHandler, PinkCandyRestraint and PinkCandyKillCredit. registerHooks is not an event
 * listener and must be called by setup code; the annotated methods are found through
 * EventBusSubscriber. Tick hooks drive the player stomach, restraint timers and level-wide balls,
 * and combat hooks scale physical damage and knockback. Lifecycle hooks clean up or carry state
 * across death, logout, login, dimension change, cloning and shutdown, and an operator command
 * readies a player for testing.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import com.lanbetro.tensuralower.config.PinkGluttonConfig;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicCombatHandler;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class PinkGluttonEvents {
    private PinkGluttonEvents() {}

    public static void registerHooks() {
        // interruptFalse cancels the removal of a skill the player originally owned, unless the
        // skill is Pink Glutton itself or the removal comes during a reward grant.
        SkillEvents.REMOVE_SKILL.register((instance, user, message) -> {
            if (user instanceof ServerPlayer player && PinkGluttonSkills.originallyOwned(player, instance)
                    && instance.getSkill() != ModSkills.PINK_GLUTTON.get() && !PinkGluttonSkills.isRewardGrant()) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // Borrowed skill instances never gain mastery.
        SkillEvents.SKILL_MASTERY.register((instance, user, amount) -> PinkGluttonSkills.borrowed(instance)
                ? EventResult.interruptFalse()
                : EventResult.pass());
        SkillEvents.UNLOCK_SKILL.register((instance, user, message) -> {
            // While a stomach is held, learning any non-borrowed skill outside a reward grant is
            // refused and the player is told learning is paused.
            if (user instanceof ServerPlayer p && PinkGluttonHandler.hasStomach(p)
                    && !PinkGluttonSkills.borrowed(instance) && !PinkGluttonSkills.isRewardGrant()) {
                PinkGluttonHandler.message(p, "learning_paused");
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer p) PinkGluttonHandler.tick(p);
    }

    @SubscribeEvent
    public static void restrainedTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity target) PinkCandyRestraint.tick(target);
    }

    @SubscribeEvent
    public static void levelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) PinkGluttonHandler.tickBalls(level);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingIncomingDamageEvent event) {
        // LOW priority and the isCanceled check let earlier handlers cancel first; damage that
        // bypasses invulnerability, magic damage and spiritual damage pass through unreduced.
        if (event.getEntity().level().isClientSide() || event.isCanceled() || !PinkGluttonHandler.enabled(event.getEntity())) return;
        var source = event.getSource();
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || AntiMagicCombatHandler.isMagicDamage(source)
                || ((TensuraDamageSource) source).tensura$isSpiritual()) return;
        boolean physical = source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypeTags.IS_PROJECTILE)
                || ((TensuraDamageSource) source).tensura$isPhysicalConverted();
        // The amount is multiplied by one minus the reduction, so with a reduction of 0.4, 10
        // damage becomes 6; the mastered value is used once the skill is mastered.
        if (physical) event.setAmount(event.getAmount() * (1F - (PinkGluttonHandler.skill(event.getEntity()).isMastered(event.getEntity())
                ? PinkGluttonConfig.MASTER_PHYSICAL_REDUCTION.get().floatValue()
                : PinkGluttonConfig.PHYSICAL_REDUCTION.get().floatValue())));
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (!event.getEntity().level().isClientSide() && PinkGluttonHandler.enabled(event.getEntity())) {
            // Knockback scales the same way, so a reduction of 0.25 turns strength 0.4 into 0.3.
            event.setStrength(event.getStrength() * (1F - (PinkGluttonHandler.skill(event.getEntity()).isMastered(event.getEntity())
                    ? PinkGluttonConfig.MASTER_KNOCKBACK_REDUCTION.get().floatValue()
                    : PinkGluttonConfig.KNOCKBACK_REDUCTION.get().floatValue())));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void candyDrops(LivingDropsEvent event) {
        // Cancelling drops during a candy conversion means the forced death yields no loot, and
        // LOWEST priority applies this after every other drop handler has run.
        if (PinkCandyKillCredit.isConverting(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Restraint is cleared for every dying living entity, while only players also get stomach
        // cleanup.
        PinkCandyRestraint.clear(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer p) PinkGluttonHandler.cleanup(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) PinkGluttonHandler.cleanup(p);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) PinkGluttonHandler.releaseMob(p);
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension cancels any charge in progress when the player has the skill, then
        // calls releaseMob, as login does.
        if (event.getEntity() instanceof ServerPlayer p) {
            var s = PinkGluttonHandler.skill(p);
            if (s != null) PinkGluttonHandler.cancelCharge(s, p);
            PinkGluttonHandler.releaseMob(p);
        }
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Clone fires for both death and dimension return with no check here, so pink history,
            // issued-candy data and any stomach always move to the new player.
            CompoundTag old = event.getOriginal().getPersistentData();
            CompoundTag persisted = p.getPersistentData().getCompound("PlayerPersisted");
            CompoundTag history = old.getCompound("PlayerPersisted")
                    .getCompound("LowerPinkHistory");
            // getCompound on a missing key returns a new empty tag, so a player with no history
            // gets an empty entry, and copy keeps the new player's tag apart from the discarded
            // one.
            persisted.put("LowerPinkHistory", history.copy());
            // The compound is put back because getCompound returns a detached tag when
            // PlayerPersisted is missing, and writes to it would otherwise be lost.
            p.getPersistentData().put("PlayerPersisted", persisted);
            p.getPersistentData().put("LowerPinkCandyIssued", old.getCompound("LowerPinkCandyIssued").copy());
            if (old.contains("LowerPinkStomach")) p.getPersistentData().put("LowerPinkStomach",
                    old.getCompound("LowerPinkStomach").copy());
        }
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Every online player is cleaned up before shutdown, and stopped then calls reset once the
        // server is gone.
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) PinkGluttonHandler.cleanup(p);
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { PinkGluttonHandler.reset(); }

    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // Permission level 2 limits /lower pink max to operators.
        event.getDispatcher().register(Commands.literal("lower").requires(s -> s.hasPermission(2))
                .then(Commands.literal("pink").then(Commands.literal("max").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The command is refused while a stomach is held, and returns 0 to report
                    // failure.
                    if (PinkGluttonHandler.hasStomach(p)) {
                        PinkGluttonHandler.message(p, "stomach_full");
                        return 0;
                    }
                    var storage = SkillAPI.getSkillsFrom(p);
                    var s = PinkGluttonHandler.skill(p);
                    // A player without the skill is first taught a fresh instance at mastery 0,
                    // and the command returns 0 if learning fails.
                    if (s == null) {
                        s = ModSkills.PINK_GLUTTON.get().createDefaultInstance();
                        s.setMastery(0D);
                        if (!storage.learnSkill(s, null)) return 0;
                    }
                    // Mastery is set straight to 1000, then ensureCooldowns runs before all
                    // cooldowns are zeroed and candy charges are set to the master count.
                    s.setMastery(1000D);
                    PinkGluttonHandler.ensureCooldowns(s);
                    s.setCoolDowns(0);
                    s.getOrCreateTag().putInt("PinkCandyCharges", PinkGluttonConfig.CANDY_MASTER_CHARGES.get());
                    s.markDirty();
                    storage.markDirty();
                    s.getOrCreateTag().remove("PinkDigestUntil");
                    var energy = TensuraStorages.getExistenceFrom(p);
                    // Only magicule is filled to its maximum; aura and health stay as they were.
                    energy.setMagicule(EnergyHelper.getMaxMagicule(p));
                    energy.markDirty();
                    c.getSource().sendSuccess(() -> Component.translatable("tensura_lower.pink.test_ready"), false);
                    return 1;
                }))));
    }
}
