// Stand-in for Tensura's AbsoluteSeveranceRenderer: the GeckoLib renderer of the severance cutter, tinted per caster.
package io.github.manasmods.tensura.client.entity.projectile.magic;

import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AbsoluteSeveranceRenderer<T extends SeveranceCutterProjectile> extends GeoEntityRenderer<T> {
    public AbsoluteSeveranceRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(ResourceLocation.fromNamespaceAndPath("tensura", "projectile/absolute_severance")));
    }
}
