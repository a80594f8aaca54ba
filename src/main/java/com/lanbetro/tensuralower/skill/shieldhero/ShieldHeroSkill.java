/*
 * Defines the Shield Hero unique skill with five modes, and routes each key press to that mode's
 * handler. Most hooks act only for a ServerPlayer on the server side. Every tick runs cooldown
 * slot setup, then the Chimera Viper, passive and Dog Bite handlers in that order. Incoming damage
 * tries the Dog Bite counter before Air Strike interception. Outgoing damage tries a Chimera Viper
 * empowered strike before the passive suppression. Learn and respawn set up the passive state, and
 * forgetting the skill tears it down.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ShieldHeroSkill extends Skill {
    /**
     * Mode numbers 0 to 4 also set the order in which nextMode cycles through them.
     */
    public static final int AIR_STRIKE_SHIELD_MODE = 0;
    public static final int SLAVE_CREST_MODE = 1;
    public static final int DOG_BITE_SHIELD_MODE = 2;
    public static final int SHIELD_PRISON_MODE = 3;
    public static final int CHIMERA_VIPER_SHIELD_MODE = 4;
    private static final int MAX_MASTERY = 1000;
    /**
     * Returned as the default acquiring cost.
     */
    private static final double REACQUISITION_MAGICULE_COST = 200_000D;
    private static final ResourceLocation SKILL_ICON =
        ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/shield_hero.png");

    public ShieldHeroSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return REACQUISITION_MAGICULE_COST;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Equals the number of mode constants; nextMode wraps with this value.
        return 5;
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return true;
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        final int direction = reverse ? -1 : 1;
        // floorMod wraps both ways: forward from 4 gives (4+1) mod 5 = 0, and reverse from 0 gives
        // 4 where % would give -1.
        return Math.floorMod(currentMode + direction, this.getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any number outside 0 to 4 maps to "unknown".
        return switch (mode) {
            case AIR_STRIKE_SHIELD_MODE -> "air_strike_shield";
            case SLAVE_CREST_MODE -> "slave_crest";
            case DOG_BITE_SHIELD_MODE -> "dog_bite_shield";
            case SHIELD_PRISON_MODE -> "shield_prison";
            case CHIMERA_VIPER_SHIELD_MODE -> "chimera_viper_shield";
            default -> "unknown";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case AIR_STRIKE_SHIELD_MODE -> Component.translatable("tensura_lower.skill.shield_hero.mode.air_strike_shield");
            case SLAVE_CREST_MODE -> Component.translatable("tensura_lower.skill.shield_hero.mode.slave_crest");
            case DOG_BITE_SHIELD_MODE -> Component.translatable("tensura_lower.skill.shield_hero.mode.dog_bite_shield");
            case SHIELD_PRISON_MODE -> Component.translatable("tensura_lower.skill.shield_hero.mode.shield_prison");
            case CHIMERA_VIPER_SHIELD_MODE -> Component.translatable("tensura_lower.skill.shield_hero.mode.chimera_viper_shield");
            default -> Component.literal("Unknown Mode");
        };
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        // Every one of the five modes can be slotted.
        return mode == AIR_STRIKE_SHIELD_MODE
            || mode == SLAVE_CREST_MODE
            || mode == DOG_BITE_SHIELD_MODE
            || mode == SHIELD_PRISON_MODE
            || mode == CHIMERA_VIPER_SHIELD_MODE;
    }

    @Override
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The skill is never toggled; its abilities run through press, hold and release.
        return false;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Unknown mode numbers are refused before the base checks run.
        return (mode == AIR_STRIKE_SHIELD_MODE
            || mode == SLAVE_CREST_MODE
            || mode == DOG_BITE_SHIELD_MODE
            || mode == SHIELD_PRISON_MODE
            || mode == CHIMERA_VIPER_SHIELD_MODE) && super.canActivateSkill(instance, entity, mode);
    }

    /**
     * Dispatches on mode only; keyNumber is not used.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        if (mode == AIR_STRIKE_SHIELD_MODE) {
            AirStrikeShieldHandler.startCharging(instance, player);
        } else if (mode == SLAVE_CREST_MODE) {
            SlaveCrestHandler.attemptApply(instance, player);
        } else if (mode == DOG_BITE_SHIELD_MODE) {
            DogBiteShieldHandler.armCounter(instance, player);
        } else if (mode == SHIELD_PRISON_MODE) {
            ShieldPrisonHandler.attemptCast(instance, player);
        } else if (mode == CHIMERA_VIPER_SHIELD_MODE) {
            ChimeraViperShieldHandler.attemptTransform(instance, player);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only Air Strike uses holding. The client returns true without doing any work. On the
        // server, holdCharge decides, and a non-player entity returns false.
        if (mode != AIR_STRIKE_SHIELD_MODE) {
            return false;
        }

        if (entity.level().isClientSide()) {
            return true;
        }

        return entity instanceof ServerPlayer player
            && AirStrikeShieldHandler.holdCharge(instance, player, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        // Only Air Strike reacts to release; the other modes act entirely on press.
        if (mode == AIR_STRIKE_SHIELD_MODE) {
            AirStrikeShieldHandler.releaseCharge(instance, player, heldTicks);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Client-side calls and non-player entities do nothing.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        // Cooldown slots are ensured before any handler runs.
        ShieldHeroCooldownHelper.ensureCooldownSlots(instance);
        // Chimera Viper ticks before the passive handler, which reads its transformed shield in
        // the same tick.
        ChimeraViperShieldHandler.tick(instance, player);
        ShieldHeroPassiveHandler.tick(instance, player);
        DogBiteShieldHandler.tick(instance, player);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                 DamageSource source, Changeable<Float> damage) {
        // Counter damage skips both handlers below.
        if (ShieldHeroDamageSources.isDogBiteCounter(source)) {
            // Never recursively intercept the counterattack it triggers.
            return true;
        }

        // When the Dog Bite counter takes the hit, Air Strike is not consulted.
        if (DogBiteShieldHandler.tryCounter(instance, entity, source, damage)) {
            return true;
        }

        return AirStrikeShieldHandler.interceptIncomingDamage(instance, entity, source, damage);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source,
                                  Changeable<Float> damage) {
        if (!(owner instanceof ServerPlayer player) || owner.level().isClientSide()) {
            return true;
        }

        Float currentDamage = damage.get();
        // Null, zero or negative damage is left as is.
        if (currentDamage == null || currentDamage <= 0.0F) {
            return true;
        }

        // An empowered strike returns early, so passive suppression never zeroes it.
        if (ChimeraViperShieldHandler.tryEmpowerStrike(instance, player, target, source, damage)) {
            return true;
        }

        if (ShieldHeroPassiveHandler.shouldSuppressOutgoingDamage(player, target, source)) {
            // Suppression sets the damage to zero rather than cancelling the event.
            damage.set(0.0F);
        }

        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Runs the base learn logic before granting cooldown slots, armor and shield.
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            ShieldHeroCooldownHelper.ensureCooldownSlots(instance);
            ShieldHeroPassiveHandler.initialize(instance, player);
        }
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            // Refreshes the shield right away instead of waiting for the next tick.
            ShieldHeroPassiveHandler.tick(instance, player);
        }
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean conqueredEnd) {
        super.onRespawn(instance, player, conqueredEnd);
        // Ends Dog Bite and Chimera Viper state before initialize grants the armor and shield
        // again.
        DogBiteShieldHandler.cleanup(instance, player);
        ChimeraViperShieldHandler.cleanup(instance, player, ChimeraViperShieldHandler.EndReason.RESPAWN);
        ShieldHeroPassiveHandler.initialize(instance, player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cleanup runs only on the server; non-player entities use the Dog Bite cleanup without a
        // player, and the base method is called last.
        if (!entity.level().isClientSide()) {
            if (entity instanceof ServerPlayer player) {
                ChimeraViperShieldHandler.cleanup(instance, player, ChimeraViperShieldHandler.EndReason.SKILL_FORGOTTEN);
                DogBiteShieldHandler.cleanup(instance, player);
            } else {
                DogBiteShieldHandler.cleanup(instance);
            }

            ShieldHeroPassiveHandler.cleanup(instance, entity);
        }
        super.onForgetSkill(instance, entity);
    }
}
