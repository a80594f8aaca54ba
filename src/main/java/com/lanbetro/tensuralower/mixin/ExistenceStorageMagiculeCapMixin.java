/*
 * Limits an entity's magicule pool by binding vows at two points in ExistenceStorage. Every value
 * passed to setMagicule is rewritten before the original body stores it. In the regen routine, the
 * maximum-magicule lookup is replaced with a vow-adjusted ceiling. The shadowed owner accessor
 * supplies the entity whose vows apply.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.skill.malevolent.BindingVowHandler;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ExistenceStorage.class, remap = false)
public abstract class ExistenceStorageMagiculeCapMixin {

    @Shadow
    protected abstract LivingEntity getOwner();

    /**
     * argsOnly with ordinal 0 selects the first double parameter of setMagicule. The returned
     * value replaces that argument at the head of the method, so no write skips
     * limitMagiculeWrite.
     */
    @ModifyVariable(
            method = "setMagicule",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            remap = false
    )
    private double tensuraLower$capMagiculeWrite(double current) {
        return BindingVowHandler.limitMagiculeWrite(getOwner(), current);
    }

    @Redirect(
            method = "handleEnergyRegen",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/util/EnergyHelper;getMaxMagicule(Lnet/minecraft/world/entity/LivingEntity;)D"
            ),
            remap = false
    )
    private static double tensuraLower$useVowMagiculeRegenCeiling(LivingEntity livingEntity) {
        // The original maximum is still computed and passed as the base value. Regen then aims at
        // whatever ceiling getMagiculeCap returns rather than the raw maximum.
        return BindingVowHandler.getMagiculeCap(
                livingEntity,
                EnergyHelper.getMaxMagicule(livingEntity)
        );
    }
}
