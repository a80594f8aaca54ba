// Stand-in for ManasCore's mod class: sets up the skill registry and ticks every entity's skills.
package io.github.manasmods.manascore;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@Mod("manascore")
public final class ManasCore {
    public ManasCore(IEventBus modBus) {
        SkillRegistry.SKILLS.listen(modBus);
        RaceAPI.RACES.listen(modBus);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide() && living.isAlive()) {
                SkillStorage.of(living).tick();
            }
        });
    }
}
