// Stand-in for Tensura's MagicLanceRenderer: the GeckoLib renderer of the lance projectiles, tinted per caster.
package io.github.manasmods.tensura.client.entity.projectile.magic;

import io.github.manasmods.tensura.entity.projectile.magic.FireLanceProjectile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MagicLanceRenderer<T extends FireLanceProjectile> extends GeoEntityRenderer<T> {
    public MagicLanceRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(ResourceLocation.fromNamespaceAndPath("tensura", "projectile/magic_lance")));
    }
}
