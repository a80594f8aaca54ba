// Stand-in for Minecraft 1.21.1's PlayerModel: the humanoid model with the skin's outer layer on each part.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart jacket = part(-4.25F, -0.25F, -2.25F, 4.25F, 12.25F, 2.25F, 0, 0);
    public final ModelPart rightSleeve;
    public final ModelPart leftSleeve;
    public final ModelPart rightPants = part(-2.25F, -0.25F, -2.25F, 2.25F, 12.25F, 2.25F, -1.9F, 12);
    public final ModelPart leftPants = part(-2.25F, -0.25F, -2.25F, 2.25F, 12.25F, 2.25F, 1.9F, 12);

    public PlayerModel(boolean slim) {
        super(slim ? 3.0F : 4.0F);
        float armWidth = slim ? 3.0F : 4.0F;
        rightSleeve = part(0.75F - armWidth, -2.25F, -2.25F, 1.25F, 10.25F, 2.25F, -5, 2);
        leftSleeve = part(-1.25F, -2.25F, -2.25F, armWidth - 0.75F, 10.25F, 2.25F, 5, 2);
    }

    /** The outer layer follows the part under it. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        jacket.copyFrom(body);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
    }

    @Override
    protected List<ModelPart> parts() {
        return List.of(head, hat, body, jacket, rightArm, rightSleeve, leftArm, leftSleeve, rightLeg, rightPants, leftLeg, leftPants);
    }
}
