// Stand-in for Minecraft 1.21.1's Bootstrap: fills the built-in registries with the vanilla content.
package net.minecraft.server;

import java.util.List;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    /** Loads each vanilla content class once, which registers its entries. */
    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        List.of(net.minecraft.sounds.SoundEvents.class, net.minecraft.world.entity.ai.attributes.Attributes.class,
                net.minecraft.world.effect.MobEffects.class, net.minecraft.world.level.block.Blocks.class,
                net.minecraft.world.item.Items.class, net.minecraft.world.entity.EntityType.class,
                net.minecraft.core.particles.ParticleTypes.class, net.minecraft.core.component.DataComponents.class,
                net.minecraft.world.item.alchemy.Potions.class).forEach(Bootstrap::initialize);
    }

    private static void initialize(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
