// Stand-in for GeckoLib 4's GeoItemRenderer: draws a GeckoLib item from its model.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer {
    private final GeoModel<T> model;
    protected ItemStack currentItemStack = ItemStack.EMPTY;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public ItemStack getCurrentItemStack() {
        return currentItemStack;
    }

    /** The texture the current stack is drawn with, from whichever model applies to it. */
    @SuppressWarnings("unchecked")
    public ResourceLocation getTextureLocation(ItemStack stack) {
        currentItemStack = stack;
        return getGeoModel().getTextureResource((T) stack.getItem());
    }

    /** Draws the stack's model, with whichever model and texture apply to it. */
    @Override
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, int packedOverlay) {
        ResourceLocation texture = getTextureLocation(stack);
        BakedGeoModel.load(getGeoModel().getModelResource((T) stack.getItem()))
                .render(poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(texture)), packedLight, packedOverlay, -1);
    }
}
