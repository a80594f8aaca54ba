// Stand-in for Tensura's DeathHandler: a player's kill gives them part of the slain entity's EP.
package io.github.manasmods.tensura.handler;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class DeathHandler {
    private DeathHandler() {}

    /** A player's kill pays the EP gain, scaled by the game rule, unless the dead gives none. */
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide() || !(event.getSource().getEntity() instanceof Player killer) || killer == dead
                || TensuraStorages.getExistenceFrom(dead).isSkippingEPDrop() || dead.getType().is(TensuraEntityTags.EP_DROP_EXCLUDED)) {
            return;
        }
        double gain = EnergyHelper.getEPGain(dead, killer, true) * dead.level().getGameRules().getInt(TensuraGameRules.EP_GAIN_MULTIPLIER);
        if (gain > 0.0D) {
            gainEPEntity(killer, dead, gain);
        }
    }

    /** The gain raises the killer's EP and, half each, their maximum aura and magicules. */
    public static void gainEPEntity(LivingEntity killer, LivingEntity dead, double gain) {
        IExistence existence = TensuraStorages.getExistenceFrom(killer);
        existence.setEP(existence.getEP() + gain);
        for (AttributeInstance maximum : new AttributeInstance[] {killer.getAttribute(TensuraAttributes.MAX_AURA),
                killer.getAttribute(TensuraAttributes.MAX_MAGICULE)}) {
            maximum.setBaseValue(maximum.getBaseValue() + gain / 2.0D);
        }
        existence.markDirty();
        if (killer instanceof Player player) {
            SkillUtils.acquireSkills(player, existence.getEP());
        }
    }
}
