/*
 * Builds damage sources for two ability damage types in the tensura_lower namespace, and
 * recognises incoming damage as belonging to those types. The two keys are created once as static
 * constants. The factory methods look each key up in the current level's damage-type registry. The
 * predicates compare a source against the same keys, so callers can tell ability damage apart from
 * other damage.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class ShieldHeroDamageSources {
    private static final ResourceKey<DamageType> AIR_STRIKE_SHIELD = createKey("shield_hero_air_strike");
    private static final ResourceKey<DamageType> DOG_BITE_COUNTER = createKey("shield_hero_dog_bite_counter");

    private ShieldHeroDamageSources() {
    }

    /**
     * Both registry lookups throw rather than return null when the damage type is not registered,
     * so the matching damage-type data must be loaded before this is called.
     */
    public static DamageSource airStrikeShield(ServerLevel level, ServerPlayer player) {
        Holder<DamageType> type = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(AIR_STRIKE_SHIELD);
        // Passing the player twice makes both getEntity() and getDirectEntity() on the source
        // return that player.
        return new DamageSource(type, player, player);
    }

    public static DamageSource dogBiteCounter(ServerLevel level, ServerPlayer player) {
        Holder<DamageType> type = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DOG_BITE_COUNTER);
        return new DamageSource(type, player, player);
    }

    public static boolean isDogBiteCounter(DamageSource source) {
        // A null source yields false instead of throwing.
        return source != null && source.is(DOG_BITE_COUNTER);
    }

    /**
     * True for either ability type, so both count as the same family of damage for callers.
     */
    public static boolean isShieldHeroAbilityDamage(DamageSource source) {
        return source != null
                && (source.is(AIR_STRIKE_SHIELD) || source.is(DOG_BITE_COUNTER));
    }

    private static ResourceKey<DamageType> createKey(String path) {
        return ResourceKey.create(
                Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("tensura_lower", path));
    }
}
