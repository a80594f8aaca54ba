/*
 * A harmful mob effect that lowers movement speed through a single attribute modifier. With
 * ADD_MULTIPLIED_TOTAL and -0.65, the final speed at amplifier 0 is multiplied by 1 - 0.65 = 0.35.
 */
package com.lanbetro.tensuralower.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TrueFearEffect extends MobEffect {
    /**
     * A fixed modifier id lets the attribute system replace this modifier when the effect is
     * reapplied, instead of adding a second copy.
     */
    private static final ResourceLocation MOVEMENT_MODIFIER = ResourceLocation.fromNamespaceAndPath(
        "tensura_lower",
        "true_fear_movement_speed"
    );

    public TrueFearEffect() {
        super(MobEffectCategory.HARMFUL, 0x650000);
        this.addAttributeModifier(
            Attributes.MOVEMENT_SPEED,
            MOVEMENT_MODIFIER,
            -0.65D,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }
}
