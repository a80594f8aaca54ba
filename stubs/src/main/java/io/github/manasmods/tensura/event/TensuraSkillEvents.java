// Stand-in for Tensura's TensuraSkillEvents: asked as an entity earns points toward learning a skill; the host's learning by practice fires it, and the stand-in has none.
package io.github.manasmods.tensura.event;

import java.util.List;
import java.util.function.Function;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public final class TensuraSkillEvents {
    public static final Event<SkillLearning> SKILL_LEARNING = new Event<>(listeners -> (instance, user, mode, requirement, points) ->
            first(listeners, listener -> listener.learn(instance, user, mode, requirement, points)));

    private TensuraSkillEvents() {}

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
    public interface SkillLearning {
        EventResult learn(ManasSkillInstance instance, LivingEntity user, int mode, double requirement, Changeable<Double> points);
    }
}
