/*
 * Adjusts cooldowns assigned to a skill instance using its owner's passive, both for one mode
 * (setCoolDown) and for all modes at once (setCoolDowns). Each hook computes an adjusted value,
 * calls the same setter again with it, and cancels the original call. A per-instance flag lets
 * that inner call pass straight through. Without it, the hook would adjust its own result again
 * and recurse without end.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.skill.malevolent.MalevolentPassiveHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class ManasSkillCooldownMixin {

    /**
     * True only while a hook is re-invoking a setter with its adjusted value; both hooks return at
     * once while it is set. The finally blocks reset it even if the inner call throws.
     */
    @Unique
    private boolean tensuraLower$settingAdjustedCooldown;

    @Inject(
            method = "setCoolDown",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void tensuraLower$adjustNewCooldown(int newCooldown, int mode, CallbackInfo ci) {
        if (tensuraLower$settingAdjustedCooldown) {
            return;
        }

        ManasSkillInstance instance = (ManasSkillInstance)(Object)this;

        // Without an owning storage there is no owner entity to consult, so the cooldown is left
        // as assigned.
        if (!instance.hasOwningStorage()) {
            return;
        }

        int currentCooldown = instance.getCoolDown(mode);

        // Only increases are adjusted. Lowering or clearing a cooldown, for example setting it to
        // 0, passes through untouched.
        if (newCooldown <= currentCooldown) {
            return;
        }

        LivingEntity cast = instance.getOwningStorage().getOwner();
        int adjustedCooldown = MalevolentPassiveHelper.adjustAssignedCooldown(
                cast,
                instance,
                newCooldown
        );

        // Do not shorten a cooldown that is already running.
        adjustedCooldown = Math.max(currentCooldown, adjustedCooldown);

        // Example: current 40, new 100, helper returns 30; the floor raises it to 40, which
        // differs from 100, so 40 is set and the call for 100 is cancelled. If the result equals
        // newCooldown, the original call simply proceeds.
        if (adjustedCooldown == newCooldown) {
            return;
        }

        tensuraLower$settingAdjustedCooldown = true;

        try {
            instance.setCoolDown(adjustedCooldown, mode);
        } finally {
            tensuraLower$settingAdjustedCooldown = false;
        }

        ci.cancel();
    }

    @Inject(
            method = "setCoolDowns",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void tensuraLower$adjustNewSharedCooldown(int newCooldown, CallbackInfo ci) {
        // Unlike the single-mode hook, this one has no current-cooldown comparison and no Math.max
        // floor. Any positive shared value is adjusted, and only non-positive values pass through
        // as they are.
        if (tensuraLower$settingAdjustedCooldown || newCooldown <= 0) {
            return;
        }

        ManasSkillInstance instance = (ManasSkillInstance)(Object)this;

        if (!instance.hasOwningStorage()) {
            return;
        }

        LivingEntity cast = instance.getOwningStorage().getOwner();
        int adjustedCooldown = MalevolentPassiveHelper.adjustAssignedCooldown(
                cast,
                instance,
                newCooldown
        );

        // An unchanged result lets the original setCoolDowns run, which avoids a redundant
        // re-call.
        if (adjustedCooldown == newCooldown) {
            return;
        }

        tensuraLower$settingAdjustedCooldown = true;

        try {
            instance.setCoolDowns(adjustedCooldown);
        } finally {
            tensuraLower$settingAdjustedCooldown = false;
        }

        ci.cancel();
    }
}
