/*
 * Works on mobs that have the pure blindness effect, through two paths. The target-change event
 * hook cancels any new target before it is set. The per-tick hook passes server-side mobs to
 * clearMobPerception, which drops the current target, stops pathing and erases four brain
 * memories. isActive is the check that both hooks share, and it returns false for null.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.registry.ModEffects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Keeps mobs under pure blindness from holding or acquiring targets.
 * Attack targets and combat memory are cleared every tick while the effect is active, and new targets are refused.
 */
public final class WitchKnightPureBlindnessHandler {
    private WitchKnightPureBlindnessHandler() {
    }

    public static boolean isActive(LivingEntity entity) {
        return entity != null && entity.hasEffect(ModEffects.getReference(ModEffects.PURE_BLINDNESS));
    }

    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Only a pending non-null target is blocked, so an event that is already clearing a target
        // goes through unchanged.
        if (event == null || event.getNewAboutToBeSetTarget() == null || !isActive(event.getEntity())) {
            return;
        }
        event.setNewAboutToBeSetTarget(null);
    }

    public static void tickEntity(Entity entity) {
        if (!(entity instanceof Mob mob) || entity.level().isClientSide() || !isActive(mob)) {
            return;
        }
        clearMobPerception(mob);
    }

    public static void clearMobPerception(Mob mob) {
        if (mob == null) {
            return;
        }
        if (mob.getTarget() != null) {
            mob.setTarget(null);
        }
        // Navigation is stopped even when the mob had no target, so any path in progress also
        // halts, not just a chase.
        mob.getNavigation().stop();
        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        mob.getBrain().eraseMemory(MemoryModuleType.ANGRY_AT);
        mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        mob.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
    }
}
