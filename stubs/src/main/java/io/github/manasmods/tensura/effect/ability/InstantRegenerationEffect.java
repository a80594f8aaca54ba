// Stand-in for Tensura's InstantRegenerationEffect: heals every tick, paying magicules for each point of health.
package io.github.manasmods.tensura.effect.ability;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class InstantRegenerationEffect extends MobEffect {
    /** Magicules one point of health costs. */
    private static final double MAGICULES_PER_HEALTH = 50.0D;

    public InstantRegenerationEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xF4A8D0);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    /** A wounded entity heals a point a tick per level, as far as the magicules it pays for reach. */
    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        float missing = entity.getMaxHealth() - entity.getHealth();
        if (missing <= 0.0F) {
            return true;
        }
        float heal = Math.min(missing, amplifier + 1.0F);
        double paid = EnergyHelper.isOutOfMagiculeConsuming(entity, heal * MAGICULES_PER_HEALTH, 0.0D);
        entity.heal((float) (paid / MAGICULES_PER_HEALTH));
        return true;
    }
}
