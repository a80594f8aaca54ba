/*
 * Renders the dismantle projectile with AbsoluteSeveranceRenderer's model and behaviour,
 * overriding only the tint. The tint is a fixed opaque red (255, 24, 24) that ignores partial tick
 * and light.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.DismantleProjectileEntity;

import io.github.manasmods.tensura.client.entity.projectile.magic.AbsoluteSeveranceRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.util.Color;

public final class DismantleProjectileRenderer extends AbsoluteSeveranceRenderer<DismantleProjectileEntity> {
    public DismantleProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public Color getRenderColor(DismantleProjectileEntity animatable, float partialTick,
            int packedLight) {
        return Color.ofRGBA(255, 24, 24, 255);
    }
}
