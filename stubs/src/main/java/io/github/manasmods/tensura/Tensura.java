// Stand-in for Tensura's mod class: registers the host content the mod names, and regenerates energy.
package io.github.manasmods.tensura;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraItemTags;
import io.github.manasmods.tensura.handler.DeathHandler;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraConsumableItems;
import io.github.manasmods.tensura.registry.item.TensuraSmithingSchematicItems;
import io.github.manasmods.tensura.registry.item.misc.TensuraCreativeTabs;
import io.github.manasmods.tensura.registry.item.tool.TensuraToolItems;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.BattlewillSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@Mod("tensura")
public final class Tensura {
    public Tensura(IEventBus modBus) {
        TensuraAttributes.register(modBus);
        TensuraMobEffects.init();
        TensuraBlocks.init();
        TensuraConsumableItems.init();
        TensuraToolItems.init();
        HumanEntityTypes.init();
        TensuraSmithingSchematicItems.init();
        TensuraCreativeTabs.init();
        CommonSkills.init();
        ExtraSkills.init();
        SpiritualMagics.init();
        ResistanceSkills.init();
        BattlewillSkills.init();
        TensuraRaces.init();
        ConfigRegistry.registerConfig(new ReincarnationConfig());
        NeoForge.EVENT_BUS.addListener(DeathHandler::onLivingDeath);
        // Zombies take names in this world, as Tensura's monsters do.
        ((MappedRegistry<EntityType<?>>) BuiltInRegistries.ENTITY_TYPE).bindTag(TensuraEntityTags.NAMEABLE,
                BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.ZOMBIE));
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTag(TensuraItemTags.GREAT_SWORDS,
                ResourceLocation.fromNamespaceAndPath("tensura", "pure_magisteel_great_sword"));
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()
                    && living.isAlive() && living.tickCount % 20 == 0) {
                ExistenceStorage.handleEnergyRegen(living);
            }
        });
    }
}
