/*
 * Defines a harmful status effect whose only setup is its category and a fixed colour.
 */
package com.lanbetro.tensuralower.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class AntiSkillEffect extends MobEffect {
    public AntiSkillEffect() { super(MobEffectCategory.HARMFUL, 0x09070A); }
}
