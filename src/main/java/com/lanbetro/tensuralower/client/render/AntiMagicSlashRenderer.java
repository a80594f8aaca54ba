/*
 * Renders the slash entity through the inherited magic-slash renderer and changes only its colour,
 * a fixed opaque value that ignores tick, light and entity.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.entity.AntiMagicSlashEntity;

import io.github.manasmods.tensura.client.entity.projectile.magic.MagicSlashRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.util.Color;

public final class AntiMagicSlashRenderer extends MagicSlashRenderer<AntiMagicSlashEntity> {
    public AntiMagicSlashRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public Color getRenderColor(AntiMagicSlashEntity animatable, float partialTick, int packedLight) {
        // Opaque deep black-red.
        return Color.ofRGBA(42, 0, 13, 255);
    }
}
