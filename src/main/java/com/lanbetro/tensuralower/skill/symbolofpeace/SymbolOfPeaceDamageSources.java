/*
 * Builds DamageSource objects for three smash attacks from damage types registered under the
 * tensura_lower namespace, and tests whether a given source is one of them. Each factory method
 * resolves its key against the level's damage-type registry at call time.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Damage sources for the Symbol of Peace smash attacks, backed by the mod's
 * registered damage types.
 */
public final class SymbolOfPeaceDamageSources {
    /**
     * Keys only name the registry entries; they are not resolved until createSource runs.
     */
    private static final ResourceKey<DamageType> DELAWARE_SMASH =
            createKey("symbol_of_peace_delaware_smash");
    private static final ResourceKey<DamageType> TEXAS_SMASH =
            createKey("symbol_of_peace_texas_smash");
    private static final ResourceKey<DamageType> UNITED_STATES_SMASH =
            createKey("symbol_of_peace_united_states_smash");

    private SymbolOfPeaceDamageSources() {
    }

    public static DamageSource delawareSmash(ServerLevel level, ServerPlayer player) {
        return createSource(level, player, DELAWARE_SMASH);
    }

    public static DamageSource texasSmash(ServerLevel level, ServerPlayer player) {
        return createSource(level, player, TEXAS_SMASH);
    }

    public static DamageSource unitedStatesSmash(ServerLevel level, ServerPlayer player) {
        return createSource(level, player, UNITED_STATES_SMASH);
    }

    /**
     * A null source returns false. Matching is by damage type alone, so any source built with one
     * of these types counts, whoever caused it.
     */
    public static boolean isSmashDamage(DamageSource source) {
        return source != null
                && (source.is(DELAWARE_SMASH) || source.is(TEXAS_SMASH) || source.is(UNITED_STATES_SMASH));
    }

    private static DamageSource createSource(ServerLevel level, ServerPlayer source, ResourceKey<DamageType> type) {
        // getHolderOrThrow throws if the level's damage-type registry has no entry for the key.
        Holder<DamageType> holder = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type);
        // The same player is passed as both the direct and the causing entity.
        return new DamageSource(holder, source, source);
    }

    private static ResourceKey<DamageType> createKey(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura_lower", path));
    }
}
