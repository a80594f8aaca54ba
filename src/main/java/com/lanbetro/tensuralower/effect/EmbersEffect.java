/*
 * A beneficial mob effect with colour 0xE8B84A and no attribute modifiers of its own.
 */
package com.lanbetro.tensuralower.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class EmbersEffect extends MobEffect {
    public EmbersEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xE8B84A);
    }
}
