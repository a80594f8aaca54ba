/*
 * Defines a unique skill with two modes: a soul conversation mode (0) and a distortion mode (1),
 * whose id and display name change once mastery reaches 1000. Key presses, holds, releases,
 * toggles, learning, mastering and forgetting act only on the server and only for a ServerPlayer,
 * and each hands the work to TempterHandler. Mode 0 acts once on press. Mode 1 begins on press,
 * charges on each held tick while its cooldown slot is clear, and finishes on release. Toggling on
 * or off switches desire analysis, and activation is gated by a config flag.
 */
package com.lanbetro.tensuralower.skill.tempter;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class TempterSkill extends Skill {
    /**
     * Mode numbers double as cooldown slot indices, as in the onCoolDown(DISTORTION_MODE) check in
     * onHeld.
     */
    public static final int SOUL_CONVERSATION_MODE = 0;
    public static final int DISTORTION_MODE = 1;
    /**
     * Serves both as the skill's mastery cap and as the threshold at which mode 1 is renamed.
     */
    public static final int MAX_MASTERY = 1000;

    private static final int MODE_COUNT = 2;
    private static final double REACQUISITION_MAGICULE_COST = 500_000.0D;
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "tensura_lower",
            "textures/skill/tempter.png");

    public TempterSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.tempter");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.tempter.description");
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return REACQUISITION_MAGICULE_COST;
    }

    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        // Only modes 0 and 1 can be scrolled to. canBeSlotted applies the same range.
        return mode >= 0 && mode < MODE_COUNT;
    }

    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions: forward from 1 gives 2 mod 2 = 0, and reverse from 0
        // gives floorMod(-1, 2) = 1, where a plain % would return -1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), MODE_COUNT);
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case SOUL_CONVERSATION_MODE -> "soul_conversation";
            // A null instance, or mastery below 1000, keeps the "distortion" id, so callers
            // without an instance still get a valid id.
            case DISTORTION_MODE -> instance != null && instance.getMastery() >= MAX_MASTERY
                    ? "world_of_temptation"
                    : "distortion";
            // Any out-of-range mode maps to "unknown" rather than throwing. getModeName falls back
            // to a literal label in the same way.
            default -> "unknown";
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case SOUL_CONVERSATION_MODE -> Component.translatable("tensura_lower.skill.tempter.mode.soul_conversation");
            case DISTORTION_MODE -> Component.translatable(instance != null && instance.getMastery() >= MAX_MASTERY
                    ? "tensura_lower.skill.tempter.mode.world_of_temptation"
                    : "tensura_lower.skill.tempter.mode.distortion");
            default -> Component.literal("Unknown Mode");
        };
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity user, int mode) {
        return mode >= 0 && mode < MODE_COUNT;
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity user, int mode) {
        // The config flag and the mode range are checked before the superclass check, so a
        // disabled skill or a bad mode never reaches it.
        return UniqueSkillsConfig.TEMPTER_ENABLED.get()
                && mode >= 0
                && mode < MODE_COUNT
                && super.canActivateSkill(instance, user, mode);
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // This method reports no magicule cost for either mode.
        return 0.0D;
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity user) {
        // Caps a hold at 200 ticks, which is 10 seconds at the usual 20 ticks per second.
        return 200;
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity user, int heldTicks,
            int mode) {
        // Only mode 1 has a charge that needs resolving, so only it asks for a release when a hold
        // is interrupted.
        return mode == DISTORTION_MODE;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity user, int keyNumber, int mode) {
        // Client-side calls and non-player users stop here, so TempterHandler only ever receives a
        // server-side ServerPlayer.
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide()) {
            return;
        }
        // Cooldown slots are prepared before either mode's handler runs.
        TempterHandler.ensureCooldowns(instance);
        if (mode == SOUL_CONVERSATION_MODE) {
            TempterHandler.useSoulConversation(instance, player);
        } else if (mode == DISTORTION_MODE) {
            TempterHandler.beginDistortion(instance, player);
        }
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        if (mode == DISTORTION_MODE && user instanceof ServerPlayer player
                && !user.level().isClientSide() && !instance.onCoolDown(DISTORTION_MODE)) {
            TempterHandler.tickDistortionCharge(instance, player, heldTicks, instance.isMastered(player));
        }
        return mode == DISTORTION_MODE;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity user, int heldTicks, int keyNumber, int mode) {
        if (mode == DISTORTION_MODE && user instanceof ServerPlayer player && !user.level().isClientSide()) {
            // Receives the total held ticks so TempterHandler can resolve whatever charge has
            // built up.
            TempterHandler.releaseDistortion(instance, player, heldTicks);
        }
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity user) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            TempterHandler.setDesireAnalysis(instance, player, true);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            TempterHandler.setDesireAnalysis(instance, player, false);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity user) {
        super.onLearnSkill(instance, user);
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            TempterHandler.ensureCooldowns(instance);
            // Runs one handler tick at once on learning, after cooldown slots exist, instead of
            // waiting for a later tick.
            TempterHandler.tickPlayer(instance, player);
        }
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity user) {
        super.onSkillMastered(instance, user);
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            // Ticks the player once at the moment of mastery, before the chat message is shown.
            TempterHandler.tickPlayer(instance, player);
            player.displayClientMessage(Component.translatable("tensura_lower.skill.tempter.mastered"), false);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity user) {
        if (user instanceof ServerPlayer player && !user.level().isClientSide()) {
            // Handler cleanup runs before the superclass forget logic.
            TempterHandler.cleanup(instance, player, true);
        }
        super.onForgetSkill(instance, user);
    }
}
