/*
 * Defines Infinity as a unique skill with four modes: the barrier, two charged techniques and a
 * mastered-only cast. getModes offers three modes until mastery reaches 1000 and four after that.
 * Press, hold and release route mode 0 to InfinityStateHandler's barrier methods, modes 1 and 2 to
 * InfinityTechniqueHandler's charge methods, and mode 3 to castPurple on press only. Toggling
 * drives Six Eyes through InfinityStateHandler, and each tick repairs cooldown slots and then
 * advances state and charge. Each hook that changes state acts only for a ServerPlayer on the
 * server.
 */
package com.lanbetro.tensuralower.skill.infinity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Infinity / Six Eyes.
 *
 * <p>Server-authoritative modes:</p>
 * <ul>
 *   <li>0 - Infinity: barrier.</li>
 *   <li>1 - Blue: charged technique.</li>
 *   <li>2 - Red: charged technique.</li>
 *   <li>3 - Hollow Purple: available once mastered.</li>
 * </ul>
 */
public final class InfinitySkill extends Skill {
    public static final int INFINITY_MODE = 0;
    public static final int BLUE_MODE = 1;
    public static final int RED_MODE = 2;
    public static final int PURPLE_MODE = 3;

    private static final int NORMAL_MODE_COUNT = 3;
    private static final int MASTERED_MODE_COUNT = 4;
    /**
     * Also the threshold in getModes: the fourth mode appears only once mastery is at least this
     * value.
     */
    private static final int MAX_MASTERY = 1000;
    private static final double REACQUISITION_MAGICULE_COST = 500_000.0D;
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "tensura_lower",
            "textures/skill/infinity.png");

    public InfinitySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.infinity");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.infinity.description");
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
     * A null instance counts as unmastered and gets 3 modes.
     */
    public int getModes(ManasSkillInstance instance) {
        return instance != null && instance.getMastery() >= MAX_MASTERY
                ? MASTERED_MODE_COUNT
                : NORMAL_MODE_COUNT;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        // Mode 3 is valid only when getModes returns 4; negative modes are always rejected.
        return mode >= INFINITY_MODE && mode < getModes(instance);
    }

    /**
     * On the server, changing modes always ends a running charge, and an unmastered user also
     * loses an active barrier.
     */
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (!user.level().isClientSide) {
            InfinityTechniqueHandler.interruptCharge(instance, user, true);
            if (!instance.isMastered(user)) {
                InfinityStateHandler.deactivateBarrier(instance, user);
            }
        }
        // floorMod wraps both ways: with 3 modes, stepping back from 0 gives floorMod(-1, 3) = 2,
        // and stepping forward from 2 gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case INFINITY_MODE -> "infinity";
            case BLUE_MODE -> "lapse_blue";
            case RED_MODE -> "reversal_red";
            case PURPLE_MODE -> "hollow_purple";
            // Any mode outside 0 to 3 gets the fallback id.
            default -> "unknown";
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case INFINITY_MODE -> Component.translatable("tensura_lower.skill.infinity.mode.infinity");
            case BLUE_MODE -> Component.translatable("tensura_lower.skill.infinity.mode.blue");
            case RED_MODE -> Component.translatable("tensura_lower.skill.infinity.mode.red");
            case PURPLE_MODE -> Component.translatable("tensura_lower.skill.infinity.mode.purple");
            default -> Component.literal("Unknown Mode");
        };
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode >= INFINITY_MODE && mode < getModes(instance);
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity user, int mode) {
        // Modes outside 0 to 3 fail, and Purple also requires isMastered for this user before the
        // parent's checks run.
        if (mode < INFINITY_MODE || mode > PURPLE_MODE) {
            return false;
        }
        if (mode == PURPLE_MODE && !instance.isMastered(user)) {
            return false;
        }
        return super.canActivateSkill(instance, user, mode);
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity user) {
        // The same 60 is returned for every instance and user.
        return 60;
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        // When a hold is interrupted, the held modes 0, 1 and 2 still get their release; Purple
        // does not.
        return mode == INFINITY_MODE || mode == BLUE_MODE || mode == RED_MODE;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity user, int keyNumber, int mode) {
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide) {
            return;
        }

        // Cooldown slots are rebuilt if needed before any mode handler runs.
        InfinityCooldownHelper.ensureCooldownSlots(instance);
        switch (mode) {
            case INFINITY_MODE -> InfinityStateHandler.pressBarrier(instance, player);
            case BLUE_MODE, RED_MODE -> InfinityTechniqueHandler.beginCharge(instance, player, mode);
            case PURPLE_MODE -> InfinityTechniqueHandler.castPurple(instance, player);
            default -> {
            }
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        // Only modes 0, 1 and 2 take part in holding. On the client they report true without doing
        // any work, and a non-player on the server reports false.
        if (mode != INFINITY_MODE && mode != BLUE_MODE && mode != RED_MODE) {
            return false;
        }

        if (user.level().isClientSide) {
            return true;
        }
        if (!(user instanceof ServerPlayer player)) {
            return false;
        }

        // The barrier hold returns its own result, and the techniques return holdCharge's result
        // with the held tick count.
        if (mode == INFINITY_MODE) {
            return InfinityStateHandler.holdBarrier(instance, player);
        }
        return InfinityTechniqueHandler.holdCharge(instance, player, heldTicks, mode);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity user, int heldTicks, int keyNumber, int mode) {
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide) {
            return;
        }

        // Releasing Purple does nothing, since it is cast on press.
        if (mode == INFINITY_MODE) {
            InfinityStateHandler.releaseBarrier(instance, player);
        } else if (mode == BLUE_MODE || mode == RED_MODE) {
            InfinityTechniqueHandler.releaseCharge(instance, player, heldTicks, mode);
        }
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity user) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide) {
            // The true or false flag passes the new toggle state to the Six Eyes handler.
            InfinityStateHandler.onSixEyesToggleChanged(instance, player, true);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide) {
            InfinityStateHandler.onSixEyesToggleChanged(instance, player, false);
        }
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity user) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity user) {
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide) {
            return;
        }
        // The order is slot repair first, then barrier and Six Eyes state, then charge progress.
        InfinityCooldownHelper.ensureCooldownSlots(instance);
        InfinityStateHandler.tick(instance, player);
        InfinityTechniqueHandler.tickCharge(instance, player);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity user) {
        // The parent's learn logic runs before the slots are created and Six Eyes is synced.
        super.onLearnSkill(instance, user);
        if (user instanceof ServerPlayer player && !user.level().isClientSide) {
            InfinityCooldownHelper.ensureCooldownSlots(instance);
            InfinityStateHandler.syncSixEyes(instance, player);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity user) {
        // Charges end and state is cleaned up with true before the parent's forget logic runs.
        if (user instanceof ServerPlayer player && !user.level().isClientSide) {
            InfinityTechniqueHandler.interruptCharge(instance, player, true);
            InfinityStateHandler.cleanup(instance, player, true);
        }
        super.onForgetSkill(instance, user);
    }
}
