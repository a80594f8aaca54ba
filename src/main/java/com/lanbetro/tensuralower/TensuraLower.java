/*
 * Serves as the mod's entry point: the loader constructs it once with the mod event bus and the
 * mod container, and the constructor wires everything up before any game content exists. Deferred
 * registers for data components, items and entity types attach to the mod bus, as do the creative
 * tab and network payload listeners, while four common configs are registered with the container.
 * Skill hook classes are initialised next, and then gameplay listeners for tools, reincarnation
 * compatibility, commands and several skill effects subscribe to the global NeoForge game bus.
 */
package com.lanbetro.tensuralower;

import com.lanbetro.tensuralower.command.TensuraLowerCommands;
import com.lanbetro.tensuralower.compat.TensuraReincarnationCompat;
import com.lanbetro.tensuralower.compat.TensuraToolAdjustments;
import com.lanbetro.tensuralower.config.ExtraSkillsConfig;
import com.lanbetro.tensuralower.config.PinkGluttonConfig;
import com.lanbetro.tensuralower.config.SkillAvailabilityHandler;
import com.lanbetro.tensuralower.config.TensuraLowerConfig;
import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.event.CalamityEvents;
import com.lanbetro.tensuralower.event.CreativeTabEvents;
import com.lanbetro.tensuralower.event.DeepRecoveryEvents;
import com.lanbetro.tensuralower.event.StressfulStorageEvents;
import com.lanbetro.tensuralower.event.TrueFearEvents;
import com.lanbetro.tensuralower.network.ModNetworking;
import com.lanbetro.tensuralower.registry.ModDataComponents;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModEntities;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicEvents;
import com.lanbetro.tensuralower.skill.boost.BoostEvents;
import com.lanbetro.tensuralower.skill.infinity.InfinityEvents;
import com.lanbetro.tensuralower.skill.malevolent.MalevolentEvents;
import com.lanbetro.tensuralower.skill.pinkglutton.PinkGluttonEvents;
import com.lanbetro.tensuralower.skill.witchknight.WitchKnightEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(TensuraLower.MODID)
public class TensuraLower {
    /**
     * Also serves as the prefix for the extra config file names, so MODID + "-unique_skills.toml"
     * becomes tensura_lower-unique_skills.toml.
     */
    public static final String MODID = "tensura_lower";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TensuraLower(IEventBus modEventBus, ModContainer modContainer) {
        // Deferred registers must attach to the mod bus during construction so their entries are
        // added when the registry events fire; attaching them later would miss those events.
        ModDataComponents.DATA_COMPONENTS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModEntities.ENTITY_TYPES.register(modEventBus);
        // Creative tab contents and payload registration are lifecycle events, so they go on the
        // mod bus rather than the game bus.
        modEventBus.addListener(CreativeTabEvents::onBuildCreativeTabContents);
        ModEffects.init();
        ModSkills.init();
        modEventBus.addListener(ModNetworking::register);
        // Registering without a file name gives this config the default common file name for the
        // mod id, while the next three get their own explicit files.
        modContainer.registerConfig(ModConfig.Type.COMMON, TensuraLowerConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.COMMON, UniqueSkillsConfig.SPEC, MODID + "-unique_skills.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, ExtraSkillsConfig.SPEC, MODID + "-extra_skills.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, PinkGluttonConfig.SPEC, MODID + "-pink_glutton.toml");
        // These hook registrations run after effects, skills and configs have been set up above,
        // in the order written.
        SkillAvailabilityHandler.registerHooks();
        AntiMagicEvents.registerHooks();
        InfinityEvents.registerLearningHook();
        BoostEvents.registerHooks();
        MalevolentEvents.registerHooks();
        PinkGluttonEvents.registerHooks();
        WitchKnightEvents.registerHooks();

        // From here on, listeners go to the game bus, where in-world events such as ticks, damage,
        // interactions and commands fire; addListener infers each event type from the method's
        // parameter.
        NeoForge.EVENT_BUS.addListener(TensuraToolAdjustments::onHarvestCheck);
        NeoForge.EVENT_BUS.addListener(TensuraReincarnationCompat::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(TensuraLowerCommands::onRegisterCommands);

        // True Fear events
        NeoForge.EVENT_BUS.addListener(TrueFearEvents::onPlayerTick);

        // Calamity events
        NeoForge.EVENT_BUS.addListener(CalamityEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(CalamityEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(CalamityEvents::onEffectAdded);
        NeoForge.EVENT_BUS.addListener(CalamityEvents::onLivingChangeTarget);
        NeoForge.EVENT_BUS.addListener(CalamityEvents::onDeath);
        NeoForge.EVENT_BUS.addListener(CalamityEvents::onRespawn);

        // Stressful Storage events
        NeoForge.EVENT_BUS.addListener(StressfulStorageEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(StressfulStorageEvents::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(StressfulStorageEvents::onContainerClose);

        // Deep Recovery events
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onPlayerTick);
        // Deep Recovery listens to attack, item use, block and entity interaction, block breaking,
        // dimension change, logout and death.
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onEntityInteractSpecific);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onUseItem);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onChangeDimension);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onLogout);
        NeoForge.EVENT_BUS.addListener(DeepRecoveryEvents::onDeath);

        LOGGER.info("Tensura Lower is loading.");
    }

}
