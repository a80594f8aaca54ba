/*
 * Defines a harmful status effect whose only setup is its category and a fixed colour.
 */
package com.lanbetro.tensuralower.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class HemorrhageEffect extends MobEffect {
    public HemorrhageEffect() { super(MobEffectCategory.HARMFUL, 0x8A0015); }
}
