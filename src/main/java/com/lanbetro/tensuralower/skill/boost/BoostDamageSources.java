/*
 * Builds and recognises damage sources of the Dragon Shot damage type, looked up by key in the
 * level's damage type registry.
 */
package com.lanbetro.tensuralower.skill.boost;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Provides a data-driven damage type for Boost Dragon Shot.
 */
public final class BoostDamageSources {
    private static final ResourceKey<DamageType> DRAGON_SHOT = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "boost_dragon_shot")
    );

    private BoostDamageSources() {
    }

    /**
     * Throws if the key is not in the level's registry. The caster is both the direct and the
     * causing entity of the source.
     */
    public static DamageSource dragonShot(ServerLevel level, ServerPlayer player) {
        Holder<DamageType> holder = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DRAGON_SHOT);
        return new DamageSource(holder, player, player);
    }

    /**
     * Null-safe check by registry key.
     */
    public static boolean isDragonShot(DamageSource source) {
        return source != null && source.is(DRAGON_SHOT);
    }
}
