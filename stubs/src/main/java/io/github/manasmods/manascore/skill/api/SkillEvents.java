// Stand-in for ManasCore's SkillEvents: asked before a skill is learned, removed, used, toggled, scrolled, ticked or mastered; the first interrupting listener decides.
package io.github.manasmods.manascore.skill.api;

import java.util.List;
import java.util.function.Function;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public final class SkillEvents {
    /**
     * In Architectury, Event is an interface that EventFactory builds. This stub instead
     * constructs Event directly from a function of the listener list.
     */
    public static final Event<UnlockSkill> UNLOCK_SKILL = new Event<>(listeners -> (instance, user, message) ->
            first(listeners, listener -> listener.unlock(instance, user, message)));
    public static final Event<ActivateSkill> ACTIVATE_SKILL = new Event<>(listeners -> (skill, user, key, mode) ->
            first(listeners, listener -> listener.activate(skill, user, key, mode)));
    public static final Event<ReleaseSkill> RELEASE_SKILL = new Event<>(listeners -> (skill, user, key, mode, heldTicks) ->
            first(listeners, listener -> listener.release(skill, user, key, mode, heldTicks)));
    public static final Event<ToggleSkill> TOGGLE_SKILL = new Event<>(listeners -> (skill, user) ->
            first(listeners, listener -> listener.toggle(skill, user)));
    public static final Event<SkillScroll> SKILL_SCROLL = new Event<>(listeners -> (skill, user, mode, scroll) ->
            first(listeners, listener -> listener.scroll(skill, user, mode, scroll)));
    public static final Event<RemoveSkill> REMOVE_SKILL = new Event<>(listeners -> (instance, user, message) ->
            first(listeners, listener -> listener.remove(instance, user, message)));
    public static final Event<SkillMastery> SKILL_MASTERY = new Event<>(listeners -> (instance, user, amount) ->
            first(listeners, listener -> listener.gain(instance, user, amount)));
    public static final Event<SkillTick> SKILL_PRE_TICK = new Event<>(listeners -> (instance, user) ->
            first(listeners, listener -> listener.tick(instance, user)));

    private SkillEvents() {}

    /** Asks the listeners in order and stops at the first that interrupts. */
    private static <T> EventResult first(List<T> listeners, Function<T, EventResult> call) {
        for (T listener : listeners) {
            EventResult result = call.apply(listener);
            if (result.interruptsFurtherEvaluation()) {
                return result;
            }
        }
        return EventResult.pass();
    }

    @FunctionalInterface
    public interface UnlockSkill {
        EventResult unlock(ManasSkillInstance instance, LivingEntity user, Changeable<MutableComponent> message);
    }

    @FunctionalInterface
    public interface ActivateSkill {
        EventResult activate(Changeable<ManasSkillInstance> skill, LivingEntity user, int key, int mode);
    }

    @FunctionalInterface
    public interface ReleaseSkill {
        EventResult release(Changeable<ManasSkillInstance> skill, LivingEntity user, int key, int mode, Changeable<Integer> heldTicks);
    }

    @FunctionalInterface
    public interface ToggleSkill {
        EventResult toggle(Changeable<ManasSkillInstance> skill, LivingEntity user);
    }

    @FunctionalInterface
    public interface SkillScroll {
        EventResult scroll(Changeable<ManasSkillInstance> skill, LivingEntity user, Changeable<Integer> mode, Changeable<Double> scroll);
    }

    @FunctionalInterface
    public interface RemoveSkill {
        EventResult remove(ManasSkillInstance instance, LivingEntity user, Changeable<MutableComponent> message);
    }

    @FunctionalInterface
    public interface SkillMastery {
        EventResult gain(ManasSkillInstance instance, LivingEntity user, Changeable<Double> amount);
    }

    @FunctionalInterface
    public interface SkillTick {
        EventResult tick(ManasSkillInstance instance, LivingEntity user);
    }
}
