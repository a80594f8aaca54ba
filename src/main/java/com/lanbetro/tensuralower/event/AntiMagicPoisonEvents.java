/*
 * Stops the magicule poison effect from being applied to entities that have anti-magic, as long as
 * the anti-magic config toggle is on. The handler can only veto. It returns early for a null
 * effect, any other effect, a disabled config, or an entity without anti-magic.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicRestrictionHandler;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class AntiMagicPoisonEvents {
    private AntiMagicPoisonEvents() {
    }

    /**
     * Lowest priority runs this listener after the others, so its DO_NOT_APPLY result overrides
     * any result set earlier.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onApplicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance() == null) {
            return;
        }
        if (!event.getEffectInstance().getEffect()
                .equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
            return;
        }
        if (!UniqueSkillsConfig.ANTI_MAGIC_ENABLED.get()) {
            return;
        }
        if (!AntiMagicRestrictionHandler.hasAntiMagic(event.getEntity())) {
            return;
        }
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }
}
