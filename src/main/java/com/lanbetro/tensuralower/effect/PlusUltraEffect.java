/*
 * A beneficial mob effect with colour 0xF6D94A and no attribute modifiers of its own.
 */
package com.lanbetro.tensuralower.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class PlusUltraEffect extends MobEffect {
    public PlusUltraEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xF6D94A);
    }
}
