/*
 * Post-processes the magicule cost returned by TensuraSkill.getMagiculeCost by passing it through
 * three adjusters in sequence. Each adjuster receives the previous one's output, so the final
 * value depends on their order as well as on each rule. The adjusted cost is written back as the
 * method's result on every call.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicRestrictionHandler;
import com.lanbetro.tensuralower.skill.infinity.InfinityCostHelper;
import com.lanbetro.tensuralower.skill.malevolent.MalevolentPassiveHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraSkill.class, remap = false)
public abstract class TensuraSkillMagiculeCostMixin {

    @Inject(method = "getMagiculeCost",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void tensuraLower$adjustNativeMagiculeCost(LivingEntity cast, ManasSkillInstance skill, int mode,
                                                       CallbackInfoReturnable<Double> cir) {
        // Read as a primitive double after the original calculation has finished.
        double cost = cir.getReturnValueD();

        // Infinity runs first, then Malevolent, then Anti-Magic.
        cost = InfinityCostHelper.discountNativeSkillCost(cast, skill, mode, cost);

        // Unlike the other two adjusters, this one does not receive the mode. Its change therefore
        // cannot depend on which mode is being costed.
        cost = MalevolentPassiveHelper.adjustNativeMagiculeCost(cast, skill, cost);

        // Anti-Magic sees the cost left by both earlier adjusters, so its rule applies to the
        // already-discounted value.
        cost = AntiMagicRestrictionHandler.adjustNativeMagiculeCost(cast, skill, mode, cost);
        cir.setReturnValue(cost);
    }
}
