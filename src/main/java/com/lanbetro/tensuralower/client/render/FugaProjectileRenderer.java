/*
 * Renders the Fuga projectile with MagicLanceRenderer's model, changing only its lighting and
 * tint.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.FugaProjectileEntity;

import io.github.manasmods.tensura.client.entity.projectile.magic.MagicLanceRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;

import software.bernie.geckolib.util.Color;

public final class FugaProjectileRenderer extends MagicLanceRenderer<FugaProjectileEntity> {
    public FugaProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected int getBlockLightLevel(FugaProjectileEntity entity, BlockPos position) {
        // Block light is fixed at 15, so the projectile stays fully lit even in darkness.
        return 15;
    }

    @Override
    public Color getRenderColor(FugaProjectileEntity animatable, float partialTick,
            int packedLight) {
        // Constant opaque orange-red (255, 72, 24), unaffected by partial tick or packed light.
        return Color.ofRGBA(255, 72, 24, 255);
    }
}
