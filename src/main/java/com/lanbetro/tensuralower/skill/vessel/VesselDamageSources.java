/*
 * Builds damage sources for the two Vessel damage types, registered under the tensura_lower
 * namespace, with the player as both the causing and the direct entity. The keys are created once
 * and resolved against the level's damage type registry on each call.
 */
package com.lanbetro.tensuralower.skill.vessel;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class VesselDamageSources {
    private static final ResourceKey<DamageType> DIVERGENT_IMPACT = createKey("vessel_divergent_impact");
    private static final ResourceKey<DamageType> SOUL_PUNCH = createKey("vessel_soul_punch");

    private VesselDamageSources() {
    }

    public static DamageSource divergentImpact(ServerLevel level, ServerPlayer player) {
        return createSource(level, player, DIVERGENT_IMPACT);
    }

    public static DamageSource soulPunch(ServerLevel level, ServerPlayer player) {
        return createSource(level, player, SOUL_PUNCH);
    }

    /**
     * Throws if the level's registry lacks the key, so the damage type must be present in the
     * loaded data. Because the player is also the direct entity, damage handlers see a
     * player-caused hit, but not the vanilla player-attack type.
     */
    private static DamageSource createSource(ServerLevel level, ServerPlayer player, ResourceKey<DamageType> key) {
        Holder<DamageType> holder = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key);
        return new DamageSource(holder, player, player);
    }

    private static ResourceKey<DamageType> createKey(String path) {
        return ResourceKey.create(
                Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura_lower", path));
    }
}
