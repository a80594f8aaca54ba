/*
 * Defines a unique skill with three modes, indexed by the constants below, and routes each key
 * press to the Divergent Fist, Relentless Pursuit or Soul Punch handler. The activation rules tie
 * the modes together. Once Divergent Fist is active, it bypasses the normal activation and
 * cooldown checks. Soul Punch is allowed only while Divergent Fist is active. Passives are
 * initialized on learn and on every server tick, and hits accepted by
 * VesselCombatHandler.isRecordedDirectMelee deal 20% more damage.
 */
package com.lanbetro.tensuralower.skill.vessel;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class VesselSkill extends Skill {

    /**
     * Mode indices must stay a contiguous run 0, 1, 2: the range checks below use the first and
     * last as bounds, and getModes reports 3.
     */
    public static final int DIVERGENT_FIST_MODE = 0;
    public static final int RELENTLESS_PURSUIT_MODE = 1;
    public static final int SOUL_PUNCH_MODE = 2;

    private static final int MAX_MASTERY = 1000;
    /**
     * Returned as the default acquiring magicule cost.
     */
    private static final double REACQUISITION_MAGICULE_COST = 200_000.0D;

    public VesselSkill() {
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
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/vessel.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return true;
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // An out-of-range current mode restarts the cycle at the first mode when going forward or
        // at the last mode when going backward.
        if (currentMode < DIVERGENT_FIST_MODE || currentMode > SOUL_PUNCH_MODE) {
            return reverse ? SOUL_PUNCH_MODE : DIVERGENT_FIST_MODE;
        }

        // The forward cycle is 0 to 1 to 2 to 0, and the reverse cycle is 0 to 2 to 1 to 0.
        return reverse
                ? switch (currentMode) {
                    case DIVERGENT_FIST_MODE -> SOUL_PUNCH_MODE;
                    case RELENTLESS_PURSUIT_MODE -> DIVERGENT_FIST_MODE;
                    case SOUL_PUNCH_MODE -> RELENTLESS_PURSUIT_MODE;
                    default -> DIVERGENT_FIST_MODE;
                }
                : switch (currentMode) {
                    case DIVERGENT_FIST_MODE -> RELENTLESS_PURSUIT_MODE;
                    case RELENTLESS_PURSUIT_MODE -> SOUL_PUNCH_MODE;
                    case SOUL_PUNCH_MODE -> DIVERGENT_FIST_MODE;
                    default -> DIVERGENT_FIST_MODE;
                };
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Unknown modes get the id "unknown" here, while getModeName gives them the literal
        // "Unknown Mode" rather than a translation key.
        return switch (mode) {
            case DIVERGENT_FIST_MODE -> "divergent_fist";
            case RELENTLESS_PURSUIT_MODE -> "relentless_pursuit";
            case SOUL_PUNCH_MODE -> "soul_punch";
            default -> "unknown";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component = switch (mode) {
            case DIVERGENT_FIST_MODE -> Component.translatable("tensura_lower.skill.vessel.mode.divergent_fist");
            case RELENTLESS_PURSUIT_MODE -> Component.translatable("tensura_lower.skill.vessel.mode.relentless_pursuit");
            case SOUL_PUNCH_MODE -> Component.translatable("tensura_lower.skill.vessel.mode.soul_punch");
            default -> Component.literal("Unknown Mode");
        };
        return component;
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode >= DIVERGENT_FIST_MODE && mode <= SOUL_PUNCH_MODE;
    }

    @Override
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on every server tick for a player holder, so initializePassives is called
        // repeatedly; other entities and the client side are ignored.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        VesselActivationHandler.initializePassives(instance, player);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Checked before the superclass so an already active Divergent Fist can always be pressed
        // again, even when the inherited checks or its cooldown would refuse; canIgnoreCoolDown
        // mirrors this case.
        if (mode == DIVERGENT_FIST_MODE && VesselActivationHandler.isDivergentFistActive(instance)) {
            return true;
        }

        if (!super.canActivateSkill(instance, entity, mode)) {
            return false;
        }

        if (mode < DIVERGENT_FIST_MODE || mode > SOUL_PUNCH_MODE) {
            return false;
        }

        // Divergent Fist and Relentless Pursuit need only their own cooldowns to be over; Soul
        // Punch, the remaining mode, also needs Divergent Fist active.
        if (mode == DIVERGENT_FIST_MODE) {
            return !instance.onCoolDown(DIVERGENT_FIST_MODE);
        }
        if (mode == RELENTLESS_PURSUIT_MODE) {
            return !instance.onCoolDown(RELENTLESS_PURSUIT_MODE);
        }

        return VesselActivationHandler.isDivergentFistActive(instance)
                && !instance.onCoolDown(SOUL_PUNCH_MODE);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == DIVERGENT_FIST_MODE && VesselActivationHandler.isDivergentFistActive(instance);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Handlers run only on the server for player holders. keyNumber is not read, so whichever
        // key fires the skill triggers the current mode.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        if (mode == DIVERGENT_FIST_MODE) {
            VesselActivationHandler.activateOrToggle(instance, player);
        } else if (mode == RELENTLESS_PURSUIT_MODE) {
            VesselRelentlessPursuitHandler.attemptPursuit(instance, player);
        } else if (mode == SOUL_PUNCH_MODE) {
            VesselSoulPunchHandler.attemptSoulPunch(instance, player);
        }
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity owner,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> damage
    ) {
        // Always returns true and only ever scales damage. A positive amount from a recorded
        // direct melee hit is raised by 20%, e.g. 10 becomes 12. Null, zero or negative amounts
        // and any other source pass through unchanged.
        if (!(owner instanceof ServerPlayer player) || owner.level().isClientSide()) {
            return true;
        }

        Float currentDamage = damage.get();
        if (currentDamage == null || currentDamage <= 0.0F) {
            return true;
        }

        if (!VesselCombatHandler.isRecordedDirectMelee(player, target, source)) {
            return true;
        }

        damage.set(currentDamage * 1.20F);
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Passives and battle prowess are applied at once instead of waiting for the next tick.
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            VesselActivationHandler.initializePassives(instance, player);
            VesselBattleProwessHandler.tick(player);
        }
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            VesselActivationHandler.onMastered(instance, player);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Server-side cleanup runs before the inherited forget handling, which runs on both sides.
        if (!entity.level().isClientSide()) {
            VesselActivationHandler.cleanup(instance, entity);
        }
        super.onForgetSkill(instance, entity);
    }
}
