// Stand-in for Minecraft 1.21.1's HumanoidModel: head, body, two arms and two legs.
package net.minecraft.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head = part(-4, -8, -4, 4, 0, 4, 0, 0);
    public final ModelPart hat = part(-4.5F, -8.5F, -4.5F, 4.5F, 0.5F, 4.5F, 0, 0);
    public final ModelPart body = part(-4, 0, -2, 4, 12, 2, 0, 0);
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg = part(-2, 0, -2, 2, 12, 2, -1.9F, 12);
    public final ModelPart leftLeg = part(-2, 0, -2, 2, 12, 2, 1.9F, 12);

    /** Arms are four pixels wide, or three for a slim model. */
    protected HumanoidModel(float armWidth) {
        rightArm = part(1 - armWidth, -2, -2, 1, 10, 2, -5, 2);
        leftArm = part(-1, -2, -2, armWidth - 1, 10, 2, 5, 2);
    }

    protected static ModelPart part(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float x, float y) {
        ModelPart part = new ModelPart(List.of(new float[] {minX, minY, minZ, maxX, maxY, maxZ}));
        part.setPos(x, y, 0.0F);
        return part;
    }

    /** The head follows the look; arms and legs swing against each other as the entity walks. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = (float) Math.toRadians(netHeadYaw);
        head.xRot = (float) Math.toRadians(headPitch);
        // Simpler than the game's walk: one sine swing for arms and legs alike.
        float swing = (float) Math.sin(limbSwing * 0.6F) * limbSwingAmount;
        rightArm.xRot = -swing;
        leftArm.xRot = swing;
        rightLeg.xRot = swing;
        leftLeg.xRot = -swing;
        hat.copyFrom(head);
    }

    protected List<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : parts()) {
            part.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
    }

    /** Moves the pose to the arm's pivot, where held items are drawn. */
    public void translateToHand(HumanoidArm side, PoseStack poseStack) {
        (side == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(poseStack);
    }
}
