// Stand-in for Tensura's GeoHumanoidLayerRenderer: draws a GeckoLib model worn on a humanoid, over its body.
package io.github.manasmods.tensura.client.layer.template;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public abstract class GeoHumanoidLayerRenderer<T extends GeoAnimatable> {
    private final GeoModel<T> model;

    protected GeoHumanoidLayerRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public abstract ResourceLocation getTextureLocation(T animatable);

    /** Draws the model in the parent model's body pose. */
    public void render(PoseStack poseStack, LivingEntity entity, T animatable, HumanoidModel<?> parentModel,
            MultiBufferSource buffers, int packedLight, float limbSwing, float limbSwingAmount, float partialTick,
            float netHeadYaw, float headPitch) {
        poseStack.pushPose();
        parentModel.body.translateAndRotate(poseStack);
        BakedGeoModel.load(model.getModelResource(animatable)).render(poseStack,
                buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(animatable))), packedLight,
                OverlayTexture.NO_OVERLAY, -1);
        poseStack.popPose();
    }
}
