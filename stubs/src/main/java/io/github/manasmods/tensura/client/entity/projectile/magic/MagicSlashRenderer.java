// Stand-in for Tensura's MagicSlashRenderer: the GeckoLib renderer of the spatial slash projectiles, tinted per caster.
package io.github.manasmods.tensura.client.entity.projectile.magic;

import io.github.manasmods.tensura.entity.projectile.magic.SpaceCutProjectile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MagicSlashRenderer<T extends SpaceCutProjectile> extends GeoEntityRenderer<T> {
    public MagicSlashRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(ResourceLocation.fromNamespaceAndPath("tensura", "projectile/magic_slash")));
    }
}
