// Stand-in for Tensura's TensuraEntityEvents: asked before an entity falls into sleep mode or has energy drained; the host's sleep mode and drains fire them, and the stand-in has neither.
package io.github.manasmods.tensura.event;

import java.util.List;
import java.util.function.Function;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraEntityEvents {
    public static final Event<EnterSleepMode> ENTER_SLEEP_MODE_EVENT = new Event<>(listeners -> (entity, sleepTime, startMagicule) ->
            first(listeners, listener -> listener.enter(entity, sleepTime, startMagicule)));
    public static final Event<EnergyDrain> ENERGY_DRAIN_EVENT = new Event<>(listeners -> (entity, attacker, drainType, gainType, amount, percentage) ->
            first(listeners, listener -> listener.drain(entity, attacker, drainType, gainType, amount, percentage)));

    private TensuraEntityEvents() {}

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
    public interface EnterSleepMode {
        EventResult enter(LivingEntity entity, Changeable<Integer> sleepTime, Changeable<Boolean> startMagicule);
    }

    @FunctionalInterface
    public interface EnergyDrain {
        EventResult drain(LivingEntity entity, Entity attacker, Changeable<EnergyHelper.DrainType> drainType,
                          Changeable<EnergyHelper.GainType> gainType, Changeable<Double> amount, Changeable<Boolean> percentage);
    }
}
