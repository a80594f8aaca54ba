/*
 * Registers an operator-only "/lower" command tree with two actions, "anti max" and "boost max",
 * each aimed at the caller or at a named player. Both actions first make sure the target owns the
 * skill, learning it at zero mastery if it is absent. They then reset its running state, raise
 * mastery to the skill's maximum, clear cooldowns and write the instance back through the player's
 * Skills store. Each action returns 1 on success, or 0 with a failure message when the skill could
 * not be obtained.
 */
package com.lanbetro.tensuralower.command;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicArmoryHandler;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicCooldownHelper;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;
import com.lanbetro.tensuralower.skill.boost.BoostCombatHandler;
import com.lanbetro.tensuralower.skill.boost.BoostCooldownHelper;
import com.lanbetro.tensuralower.skill.boost.BoostStateHandler;
import com.mojang.brigadier.CommandDispatcher;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class TensuraLowerCommands {
    private TensuraLowerCommands() {
    }

    /**
     * Permission level 2 gates the whole tree. The "player" argument is optional; without it,
     * getPlayerOrException makes the source itself the target and raises a command error when that
     * source is not a player, as with the console.
     */
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("lower")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("anti")
                .then(Commands.literal("max")
                    .executes(context -> maxAntiMagic(context.getSource(), context.getSource().getPlayerOrException()))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> maxAntiMagic(context.getSource(), EntityArgument.getPlayer(context, "player"))))))
            .then(Commands.literal("boost")
                .then(Commands.literal("max")
                    .executes(context -> maxBoost(context.getSource(), context.getSource().getPlayerOrException()))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> maxBoost(context.getSource(), EntityArgument.getPlayer(context, "player")))))));
    }

    private static int maxAntiMagic(final CommandSourceStack source, final ServerPlayer target) {
        Skills skills = SkillAPI.getSkillsFrom(target);
        // orElse(null) turns the lookup into a null check, so the learn branch below runs only
        // when the target lacks the skill.
        ManasSkillInstance instance = skills.getSkill(ModSkills.ANTI_MAGIC.get()).orElse(null);
        if (instance == null) {
            instance = ModSkills.ANTI_MAGIC.get().createDefaultInstance();
            instance.setMastery(0.0D);
            boolean learned = skills.learnSkill(instance);
            // A refused learnSkill does not end the grant: if the skill is still missing, the
            // instance is put into the store directly and its learn hook is run by hand.
            if (!learned && skills.getSkill(ModSkills.ANTI_MAGIC.get()).isEmpty()) {
                skills.updateSkill(instance, true);
                instance.onLearnSkill(target);
            }
            // The skill is fetched again so that every later edit acts on the instance the store
            // now holds.
            instance = skills.getSkill(ModSkills.ANTI_MAGIC.get()).orElse(null);
        }
        if (instance == null) {
            source.sendFailure(Component.literal("Anti Magic could not be granted to " + target.getScoreboardName() + "."));
            return 0;
        }

        // Black Form is switched off before mastery and tags change.
        AntiMagicStateHandler.deactivateBlackForm(instance, target, false);
        instance.setMastery(ModSkills.ANTI_MAGIC.get().getMaxMastery());
        // The kill counter is set to the configured requirement, so the demon-slayer count reads
        // as met; the tag names are plain string keys, so renaming one here writes to a different
        // key.
        instance.getOrCreateTag().putInt("TensuraLowerDemonSlayerKillsV1", UniqueSkillsConfig.ANTI_MAGIC_DWELLER_KILL_REQUIREMENT.get());
        // The selected sword is stored as an enum ordinal, so reordering the DemonSwordType
        // constants would change which sword this value selects.
        instance.getOrCreateTag().putInt("TensuraLowerSelectedDemonSwordV1", DemonSwordType.SLAYER.ordinal());
        AntiMagicCooldownHelper.ensure(instance);
        // The cooldown for each of the indices 0, 1 and 2 is set to 0, after
        // AntiMagicCooldownHelper.ensure has run on the instance.
        instance.setCoolDown(0, 0);
        instance.setCoolDown(0, 1);
        instance.setCoolDown(0, 2);
        instance.markDirty();
        // The edited instance is marked dirty and written back through updateSkill, and the store
        // itself is also flagged dirty.
        skills.updateSkill(instance, true);
        skills.markDirty();
        // Swords already bound to the target are removed only after the skill has been updated.
        AntiMagicArmoryHandler.removeAllBoundSwords(target);

        source.sendSuccess(() -> Component.literal("Maxed Anti Magic for " + target.getScoreboardName()
            + "; Black Form and all three demon swords are unlocked.").withStyle(ChatFormatting.DARK_PURPLE), true);
        return 1;
    }

    /**
     * Uses the same learn fallback as maxAntiMagic; the Dragon Shot charge is cancelled and all
     * Boost state is cleared before mastery is raised and cooldowns are cleared.
     */
    private static int maxBoost(final CommandSourceStack source, final ServerPlayer target) {
        Skills skills = SkillAPI.getSkillsFrom(target);
        ManasSkillInstance instance = skills.getSkill(ModSkills.BOOST.get()).orElse(null);
        if (instance == null) {
            instance = ModSkills.BOOST.get().createDefaultInstance();
            instance.setMastery(0.0D);
            boolean learned = skills.learnSkill(instance);
            if (!learned && skills.getSkill(ModSkills.BOOST.get()).isEmpty()) {
                skills.updateSkill(instance, true);
                instance.onLearnSkill(target);
            }
            instance = skills.getSkill(ModSkills.BOOST.get()).orElse(null);
        }
        if (instance == null) {
            source.sendFailure(Component.literal("Boost could not be granted to " + target.getScoreboardName() + "."));
            return 0;
        }

        BoostCombatHandler.cancelDragonShotCharge(instance, target);
        BoostStateHandler.clearAll(instance, target);
        instance.setMastery(ModSkills.BOOST.get().getMaxMastery());
        BoostCooldownHelper.clearAll(instance);
        // The level returned here is kept so that the success message can report it.
        int level = BoostStateHandler.setMaximumLevelForTesting(instance, target);
        instance.markDirty();
        skills.updateSkill(instance, true);
        skills.markDirty();

        source.sendSuccess(() -> Component.literal("Maxed Boost for " + target.getScoreboardName()
            + "; mastery is complete, all cooldowns are zero, and stored Boost is level " + level + ".")
            .withStyle(ChatFormatting.DARK_RED), true);
        return 1;
    }
}
