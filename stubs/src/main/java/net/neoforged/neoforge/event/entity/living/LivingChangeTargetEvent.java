// Stand-in for NeoForge 21.1's LivingChangeTargetEvent: a mob is about to pick a new target; it may be changed or cancelled.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private final LivingTargetType targetType;
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity target, LivingTargetType targetType) {
        super(entity);
        this.originalTarget = target;
        this.newTarget = target;
        this.targetType = targetType;
    }

    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }

    public void setNewAboutToBeSetTarget(LivingEntity target) {
        newTarget = target;
    }

    public LivingEntity getOriginalAboutToBeSetTarget() {
        return originalTarget;
    }

    public LivingTargetType getTargetType() {
        return targetType;
    }

    public enum LivingTargetType {
        MOB_TARGET,
        BEHAVIOR_TARGET
    }
}
