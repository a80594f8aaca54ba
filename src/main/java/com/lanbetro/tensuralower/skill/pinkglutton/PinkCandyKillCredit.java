/*
 * Kills a target through its own die path with the caster set as last attacking player for 100
 * ticks. If the death is not committed, it restores the previous attacker, attack time and health.
 * A persistent-data flag marks the target while die runs, so the drops handler in
 * PinkGluttonEvents can recognise this death through isConverting.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import com.lanbetro.tensuralower.mixin.PinkCandyDeathAccessor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Routes a death-candy victim through the victim's own death path with the thrower credited as the
 * last attacking player; the previous credit is restored if the death does not go through.
 */
public final class PinkCandyKillCredit {
    private static final String CONVERTING = "LowerPinkCandyDeathInProgress";

    private PinkCandyKillCredit() {}

    public static boolean isConverting(LivingEntity target) {
        return target.getPersistentData().getBoolean(CONVERTING);
    }

    public static boolean convert(LivingEntity target, ServerPlayer caster, DamageSource source) {
        PinkCandyDeathAccessor death = (PinkCandyDeathAccessor) target;
        // Refuses client side, dead, removed or already-dying targets, and a target already inside
        // a conversion, which also stops re-entry from within die.
        if (target.level().isClientSide() || !target.isAlive() || target.isRemoved()
                || death.tensuraLower$isDeathCommitted() || isConverting(target)) return false;

        float health = target.getHealth();
        Player previousPlayer = death.tensuraLower$getLastHurtByPlayer();
        int previousTime = death.tensuraLower$getLastHurtByPlayerTime();
        target.getPersistentData().putBoolean(CONVERTING, true);
        death.tensuraLower$setLastHurtByPlayer(caster);
        death.tensuraLower$setLastHurtByPlayerTime(100);
        try {
            target.setHealth(0F);
            target.die(source);
            return death.tensuraLower$isDeathCommitted();
        } finally {
            target.getPersistentData().remove(CONVERTING);
            if (!death.tensuraLower$isDeathCommitted()) {
                // Health is put back only while it is still at or below zero, so a die path that
                // revived the target keeps its own value.
                if (!target.isRemoved() && target.getHealth() <= 0F) target.setHealth(health);
                death.tensuraLower$setLastHurtByPlayer(previousPlayer);
                death.tensuraLower$setLastHurtByPlayerTime(previousTime);
            }
        }
    }
}
