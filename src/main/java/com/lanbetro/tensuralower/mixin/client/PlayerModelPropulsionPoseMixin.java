/*
 * Adjusts the player model's limb rotations at the end of setupAnim for three poses, tried in
 * priority order. The pink glutton charge raises the right arm overhead, the slayer propulsion
 * pose replaces most of the body's rotations and positions, and the dragon shot charge brings the
 * left arm forward. Each call applies only the first of these that matches. The dragon shot blend
 * eases in and out over time, with state kept per entity in a weak map: it rises over ten ticks of
 * charging and falls over six after charging stops.
 */
package com.lanbetro.tensuralower.mixin.client;

import com.lanbetro.tensuralower.client.AntiMagicClientEvents;
import com.lanbetro.tensuralower.client.render.PinkGluttonRenderer;
import com.lanbetro.tensuralower.skill.boost.BoostCombatHandler;
import com.lanbetro.tensuralower.skill.boost.BoostStateHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelPropulsionPoseMixin {
    private static final float DRAGON_SHOT_RAISE_TICKS = 10.0F;
    private static final float DRAGON_SHOT_LOWER_TICKS = 6.0F;
    /**
     * Per-entity state holds the blend progress from 0 to 1 and the last ageInTicks seen. Weak
     * keys let entities that are no longer referenced be collected without explicit removal.
     */
    private static final Map<LivingEntity, float[]> DRAGON_SHOT_POSES = new WeakHashMap<>();

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void tensuraLower$poseSlayerPropulsion(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                                   float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // ageInTicks minus tickCount recovers this frame's partial tick, which chargePose takes.
        float chargePose = PinkGluttonRenderer.chargePose(entity, ageInTicks - entity.tickCount);
        if (chargePose > 0.0F) {
            PlayerModel<?> model = (PlayerModel<?>) (Object) this;
            // Blending from the vanilla rotation toward -pi about X, which points the arm straight
            // up, keeps the change smooth: at 0.5 the arm sits halfway between its walking swing
            // and overhead.
            model.rightArm.xRot = lerp(chargePose, model.rightArm.xRot, (float) -Math.PI);
            model.rightArm.yRot = lerp(chargePose, model.rightArm.yRot, 0.0F);
            model.rightArm.zRot = lerp(chargePose, model.rightArm.zRot, -0.12F);
            // The sleeve overlay has to copy the arm again, since vanilla setupAnim already synced
            // it before this TAIL hook.
            model.rightSleeve.copyFrom(model.rightArm);
            return;
        }

        if (AntiMagicClientEvents.shouldRenderSlayerPropulsionPose(entity)) {
            poseSlayerPropulsion(entity);
            return;
        }

        ManasSkillInstance boost = BoostStateHandler.getBoost(entity).orElse(null);
        boolean charging = BoostCombatHandler.isCharging(boost);
        float dragonShotPose = updateDragonShotPose(entity, ageInTicks, charging);
        if (dragonShotPose > 0.0F) {
            poseDragonShotCharge(dragonShotPose);
        }
    }

    private void poseSlayerPropulsion(LivingEntity entity) {
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart swordArm = rightHanded ? model.rightArm : model.leftArm;
        ModelPart freeArm = rightHanded ? model.leftArm : model.rightArm;

        // -pi about X points the sword arm straight up, while the free arm hangs nearly vertical
        // with a slight outward tilt whose sign flips with handedness.
        swordArm.xRot = (float) -Math.PI;
        swordArm.yRot = 0.0F;
        swordArm.zRot = 0.0F;

        freeArm.xRot = 0.04F;
        freeArm.yRot = 0.0F;
        freeArm.zRot = rightHanded ? -0.035F : 0.035F;

        model.body.xRot = 0.0F;

        model.body.yRot = 0.0F;
        model.body.zRot = 0.0F;
        model.head.xRot = -0.175F;
        model.head.yRot = 0.0F;
        model.head.zRot = 0.0F;

        // Positions are reset as well as rotations, which undoes offsets such as the crouch shift
        // that vanilla setupAnim applies.
        model.head.setPos(0.0F, 0.0F, 0.0F);
        model.body.setPos(0.0F, 0.0F, 0.0F);

        model.rightArm.setPos(model.rightArm.x, 2.0F, 0.0F);
        model.leftArm.setPos(model.leftArm.x, 2.0F, 0.0F);
        model.rightLeg.setPos(model.rightLeg.x, 12.0F, 0.0F);
        model.leftLeg.setPos(model.leftLeg.x, 12.0F, 0.0F);
        model.rightLeg.xRot = 0.08F;
        model.rightLeg.yRot = 0.0F;
        model.rightLeg.zRot = 0.0F;
        model.leftLeg.xRot = 0.12F;
        model.leftLeg.yRot = 0.0F;
        model.leftLeg.zRot = 0.0F;

        // Overlay layers are copied last so they match the final poses of the base parts.
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);
    }

    private void poseDragonShotCharge(float blend) {
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        // At full blend, -pi/2 about X holds the left arm straight forward.
        model.leftArm.xRot = lerp(blend, model.leftArm.xRot, (float) -(Math.PI / 2.0D));
        model.leftArm.yRot = lerp(blend, model.leftArm.yRot, -0.055F);
        model.leftArm.zRot = lerp(blend, model.leftArm.zRot, 0.035F);
        model.leftSleeve.copyFrom(model.leftArm);
    }

    private static float updateDragonShotPose(LivingEntity entity, float ageInTicks, boolean charging) {
        // With no entry and no charging, the arm is at rest, so nothing is stored and 0 is
        // returned.
        float[] state = DRAGON_SHOT_POSES.get(entity);
        if (state == null) {
            if (!charging)
                return 0.0F;

            // A new entry starts at blend 0 with the current time, so its first frame has no
            // elapsed time.
            state = new float[]{0.0F, ageInTicks};
            DRAGON_SHOT_POSES.put(entity, state);
        }

        float elapsed = ageInTicks - state[1];
        // Elapsed time that is not finite or is negative, for example when ageInTicks is lower
        // than the stored value, counts as no movement.
        if (!Float.isFinite(elapsed) || elapsed < 0.0F)
            elapsed = 0.0F;

        elapsed = Math.min(20.0F, elapsed);
        state[1] = ageInTicks;
        float span = charging ? DRAGON_SHOT_RAISE_TICKS : DRAGON_SHOT_LOWER_TICKS;
        // Example: 3 elapsed ticks add 0.3 to the blend while charging and subtract 0.5 while
        // lowering.
        float movement = elapsed / span;
        if (charging) {
            state[0] = Math.min(1.0F, state[0] + movement);
        } else {
            state[0] = Math.max(0.0F, state[0] - movement);
            // The entry is removed once the arm is fully lowered, so the map only holds entities
            // that are charging or still lowering.
            if (state[0] <= 0.0F) {
                DRAGON_SHOT_POSES.remove(entity);
                return 0.0F;
            }
        }

        // Smoothstep easing, 3t^2 - 2t^3: a progress of 0.5 gives 0.5, and a progress of 0.25
        // gives 0.15625.
        return state[0] * state[0] * (3.0F - 2.0F * state[0]);
    }

    /**
     * Linear interpolation: an amount of 0 gives start and 1 gives end.
     */
    private static float lerp(float amount, float start, float end) {
        return start + amount * (end - start);
    }
}
