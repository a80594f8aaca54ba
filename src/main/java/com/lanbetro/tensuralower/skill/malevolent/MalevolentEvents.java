/*
 * Connects Malevolent to game and skill events. The annotated methods are subscribed on the
 * NeoForge bus, while registerHooks adds the manascore and Tensura listeners once, including those
 * of HemorrhageHandler. Player ticks, login and respawn all run MalevolentStateHandler.tick. Heals
 * are capped through BindingVowHandler, and every living entity's tick drives HemorrhageHandler.
 * Logout and dimension change interrupt FugaHandler. Holders also gain bonus learning points on
 * other skills and mastery from completed curse casts.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.necromancy.CurseBindMagic;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class MalevolentEvents {
    /**
     * Stored in the Malevolent instance's own tag; it holds the game time of the last mastery
     * grant from a curse cast.
     */
    private static final String LAST_CURSE_MASTERY_TAG = "TensuraLowerMalevolentLastCurseMasteryV1";
    private static boolean learningHookRegistered;

    private MalevolentEvents() {}

    public static void registerHooks() {
        if (learningHookRegistered) return;
        learningHookRegistered = true;
        TensuraSkillEvents.SKILL_LEARNING.register(MalevolentEvents::onSkillLearning);
        SkillEvents.RELEASE_SKILL.register(MalevolentEvents::onSkillRelease);
        HemorrhageHandler.registerSkillHooks();
    }

    /**
     * For a holder of Malevolent, learning any other skill gets 5 extra points per learning step.
     * Example: a computed new point of 12 becomes 17. Null or non-finite values are left alone.
     */
    private static EventResult onSkillLearning(ManasSkillInstance learningInstance, LivingEntity user, int currentMode,
                                               double oldPoint, Changeable<Double> newPoint) {
        if (user == null || user.level().isClientSide() || learningInstance == null
                || learningInstance.getSkill() == ModSkills.MALEVOLENT.get()
                || getMalevolent(user).isEmpty()) return EventResult.pass();
        Double updated = newPoint.get();
        if (updated != null && Double.isFinite(updated)) {
            newPoint.set(updated + 5.0);
        }
        return EventResult.pass();
    }

    private static EventResult onSkillRelease(Changeable<ManasSkillInstance> released, LivingEntity user, int key,
                                              int mode, Changeable<Integer> holdTime) {
        ManasSkillInstance instance = released == null ? null : released.get();
        if (!(user instanceof ServerPlayer player)) return EventResult.pass();
        if (user.level().isClientSide() || !MalevolentPassiveHelper.isCurseMagic(instance)) return EventResult.pass();
        Integer held = holdTime == null ? null : holdTime.get();
        // For Magic skills the release must have lasted the full casting time. A missing hold time
        // counts as too short.
        if (instance.getSkill() instanceof Magic magic
                && (held == null || held < magic.getCastingTime(instance, player))) return EventResult.pass();
        // A Curse Bind release with no entity targeted within the configured range is not counted
        // as a cast.
        if (instance.getSkill() == SpiritualMagics.CURSE_BIND.get()
                && ObjectSelectionHelper.getTargetingEntity(player,
                CurseBindMagic.CONFIG.range, false, true) == null) return EventResult.pass();

        // Curse mastery is granted at most once every 200 ticks
        getMalevolent(player).ifPresent(malevolent -> {
            long now = player.level().getGameTime();
            long last = malevolent.getOrCreateTag().getLong(LAST_CURSE_MASTERY_TAG);
            if (last <= 0L || now - last >= 200L) {
                // Stored as at least 1 because 0 means never granted. Example: last 1000 means now
                // 1150 is skipped and now 1200 grants a point.
                malevolent.getOrCreateTag().putLong(LAST_CURSE_MASTERY_TAG, Math.max(1L, now));
                malevolent.addMasteryPoint(player, 1.0);
                malevolent.markDirty();
            }
        });
        return EventResult.pass();
    }

    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        getMalevolent(player).ifPresent(instance -> MalevolentStateHandler.tick(instance, player));
    }

    /**
     * Lowest priority lets this listener see the amount after other listeners have changed it, so
     * the cap applies to the final value.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        getMalevolent(player).ifPresent(instance -> event.setAmount(
                BindingVowHandler.limitHealing(instance, player, event.getAmount())));
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        // Runs for every living entity on the server, not just players.
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide()) return;
        HemorrhageHandler.tick(entity);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        getMalevolent(player).ifPresent(instance -> MalevolentStateHandler.tick(instance, player));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End is not a new life, so the vow state is reset only on other
        // respawns.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer player)) return;
        BindingVowHandler.resetForNewLife(player);
        getMalevolent(player).ifPresent(instance -> MalevolentStateHandler.tick(instance, player));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        getMalevolent(player).ifPresent(FugaHandler::interrupt);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        getMalevolent(player).ifPresent(FugaHandler::interrupt);
    }

    private static Optional<ManasSkillInstance> getMalevolent(LivingEntity user) {
        return SkillAPI.getSkillsFrom(user).getSkill(ModSkills.MALEVOLENT.get());
    }
}
