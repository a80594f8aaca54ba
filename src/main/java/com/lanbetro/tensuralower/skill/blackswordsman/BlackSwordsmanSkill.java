/*
 * Defines a unique skill with two key-activated modes, arrow volley (0) and cannon (1), and
 * forwards game events to separate handlers. Each server tick sets up cooldowns and then runs the
 * arrow volley, rage, great-sword and brand handlers. Damage taken feeds rage, while damage dealt
 * passes through the great-sword, rage and dragon-slayer handlers in that order, so their changes
 * build on one value. Learning sets up handler state; death, respawn and forgetting clear per-life
 * state, remove the attack-speed modifier and clean up owned sacrifices.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Server-side shell for the Black Swordsman unique skill.
 * <p>
 * This class exposes two slottable modes (arrow volley and cannon), ticks the rage, great-sword and
 * brand handlers, and routes incoming and outgoing damage through them.
 */
public final class BlackSwordsmanSkill extends Skill {
    /**
     * Mode indices checked by every mode method below; any other value is rejected or named as
     * unknown.
     */
    public static final int ARROW_VOLLEY_MODE = 0;
    public static final int CANNON_MODE = 1;

    private static final int MAX_MASTERY = 1000;
    private static final double REACQUISITION_MAGICULE_COST = 200000.0D;
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "tensura_lower",
            "textures/skill/black_swordsman.png"
    );

    public BlackSwordsmanSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.black_swordsman");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.black_swordsman.description");
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return REACQUISITION_MAGICULE_COST;
    }

    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    /**
     * Fixed count that matches the two mode constants and the modulus used in nextMode.
     */
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode == ARROW_VOLLEY_MODE || mode == CANNON_MODE;
    }

    /**
     * floorMod keeps the result in 0..1 when stepping backwards: reversing from 0 gives -1, which
     * wraps to 1.
     */
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 2);
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case ARROW_VOLLEY_MODE -> "arrow_volley";
            case CANNON_MODE -> "cannon";
            // Fallback for indices outside the two modes.
            default -> "unknown";
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case ARROW_VOLLEY_MODE -> Component.translatable("tensura_lower.skill.black_swordsman.mode.arrow_volley");
            case CANNON_MODE -> Component.translatable("tensura_lower.skill.black_swordsman.mode.cannon");
            default -> Component.literal("Unknown Mode");
        };
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode == ARROW_VOLLEY_MODE || mode == CANNON_MODE;
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    /**
     * Toggling is offered only after the user has mastered the skill, and null arguments give
     * false.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance != null && entity != null && instance.isMastered(entity);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Limits activation to the two known modes before the base checks run.
        return (mode == ARROW_VOLLEY_MODE || mode == CANNON_MODE)
                && super.canActivateSkill(instance, entity, mode);
    }

    /**
     * Only server players trigger mode actions; other entities and client calls do nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        if (mode == ARROW_VOLLEY_MODE) {
            BlackSwordsmanArrowVolleyHandler.attemptArrowVolley(instance, player);
        } else if (mode == CANNON_MODE) {
            BlackSwordsmanCannonHandler.attemptCannon(instance, player);
        }
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        // Runs first on every tick, before any handler.
        BlackSwordsmanCooldownHelper.ensureCooldownSlots(instance);
        BlackSwordsmanArrowVolleyHandler.tick(instance, player);
        BlackSwordsmanRageHandler.tick(instance, player);
        BlackSwordsmanGreatswordHandler.tick(player);
        BlackSwordsmanBrandHandler.tick(instance, player);
    }

    /**
     * Server side only: rage amplifies the incoming damage and gains stacks from it. The method
     * returns true in every case.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> baseDamage) {
        if (!entity.level().isClientSide()) {
            BlackSwordsmanRageHandler.handleIncomingDamage(instance, entity, baseDamage);
        }
        return true;
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> baseDamage) {
        if (!owner.level().isClientSide()) {
            // The great-sword multiplier is applied before the rage bonus on the same value: 10
            // damage at 1.5 and then 1.2 ends at 18.
            BlackSwordsmanGreatswordHandler.handleOutgoingDamage(owner, target, source, baseDamage);
            BlackSwordsmanRageHandler.applyOutgoingDamage(instance, owner, target, baseDamage);
            BlackSwordsmanDragonSlayerHandler.handleOutgoingDamage(instance, owner, target, source, baseDamage);
        }
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Only server players get the handler setup and the schematic; for other entities only the
        // base learning logic runs.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        BlackSwordsmanCooldownHelper.ensureCooldownSlots(instance);
        BlackSwordsmanArrowVolleyHandler.clear(instance);
        BlackSwordsmanRageHandler.initialize(instance);
        BlackSwordsmanBrandHandler.resetNightState(instance);
        BlackSwordsmanGreatswordHandler.unlockGreatSwordSchematic(player);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery can change the rage cap, so the current rage is shown again with the new
        // maximum.
        super.onSkillMastered(instance, entity);
        if (!entity.level().isClientSide()) {
            BlackSwordsmanCooldownHelper.ensureCooldownSlots(instance);
            if (entity instanceof ServerPlayer player) {
                BlackSwordsmanRageHandler.displayCurrentRage(instance, player);
            }
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (!entity.level().isClientSide()) {
            BlackSwordsmanArrowVolleyHandler.clear(instance);
            // Quiet reset with no message; the respawn hook shows the zeroed count.
            BlackSwordsmanRageHandler.reset(instance);
            BlackSwordsmanGreatswordHandler.cleanup(entity);
            BlackSwordsmanBrandHandler.resetNightState(instance);
            if (entity instanceof ServerPlayer player) {
                BlackSwordsmanBrandHandler.cleanupOwnedSacrifices(player);
            }
        }
        // Handler cleanup runs before the base death logic, whose result is returned.
        return super.onDeath(instance, entity, source);
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean isEndExit) {
        super.onRespawn(instance, player, isEndExit);
        BlackSwordsmanRageHandler.reset(instance, player);
        BlackSwordsmanArrowVolleyHandler.clear(instance);
        BlackSwordsmanGreatswordHandler.cleanup(player);
        BlackSwordsmanBrandHandler.resetNightState(instance);
        BlackSwordsmanBrandHandler.cleanupOwnedSacrifices(player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            BlackSwordsmanArrowVolleyHandler.clear(instance);
            BlackSwordsmanGreatswordHandler.cleanup(entity);
            BlackSwordsmanBrandHandler.resetNightState(instance);
            if (entity instanceof ServerPlayer player) {
                BlackSwordsmanBrandHandler.cleanupOwnedSacrifices(player);
            }
            // The toggle is switched off before the base forget logic runs.
            if (instance.isToggled()) {
                instance.setToggled(false);
            }
        }
        super.onForgetSkill(instance, entity);
    }
}
