// Stand-in for Minecraft 1.21.1's DamageTypes: keys of the vanilla damage types, and their data.
package net.minecraft.world.damagesource;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    private DamageTypes() {}

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Fills a new server's damage type registry with the vanilla types and their tags. */
    public static void bootstrap(MappedRegistry<DamageType> registry) {
        registry.register(GENERIC, new DamageType("generic", 0.0F));
        registry.register(GENERIC_KILL, new DamageType("genericKill", 0.0F));
        registry.register(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        registry.register(MAGIC, new DamageType("magic", 0.0F));
        registry.register(INDIRECT_MAGIC, new DamageType("indirectMagic", 0.0F));
        registry.register(ON_FIRE, new DamageType("onFire", 0.0F));
        registry.register(FALL, new DamageType("fall", 0.0F));
        registry.register(EXPLOSION, new DamageType("explosion", 0.1F));
        registry.register(PLAYER_EXPLOSION, new DamageType("explosion.player", 0.1F));
        registry.register(ARROW, new DamageType("arrow", 0.1F));
        registry.register(MOB_PROJECTILE, new DamageType("mob", 0.1F));
        registry.bindTag(DamageTypeTags.IS_FALL, FALL.location());
        registry.bindTag(DamageTypeTags.IS_EXPLOSION, EXPLOSION.location());
        registry.bindTag(DamageTypeTags.IS_EXPLOSION, PLAYER_EXPLOSION.location());
        registry.bindTag(DamageTypeTags.IS_PROJECTILE, ARROW.location());
        registry.bindTag(DamageTypeTags.IS_PROJECTILE, MOB_PROJECTILE.location());
        registry.register(MOB_ATTACK, new DamageType("mob", 0.1F));
        registry.register(MOB_ATTACK_NO_AGGRO, new DamageType("mob", 0.1F));
        registry.register(PLAYER_ATTACK, new DamageType("player", 0.1F));
        // Vanilla's bypasses_armor tag also holds fall, which this stub leaves out, so armour
        // softens fall damage here but not in the game.
        for (ResourceKey<DamageType> key : java.util.List.of(MAGIC, INDIRECT_MAGIC, ON_FIRE, GENERIC_KILL, FELL_OUT_OF_WORLD)) {
            registry.bindTag(DamageTypeTags.BYPASSES_ARMOR, key.location());
        }
        // Nothing is bound to bypasses_resistance here; vanilla puts out_of_world and generic_kill
        // in it, so the Resistance effect still cuts those here.
        registry.bindTag(DamageTypeTags.BYPASSES_INVULNERABILITY, GENERIC_KILL.location());
        registry.bindTag(DamageTypeTags.BYPASSES_INVULNERABILITY, FELL_OUT_OF_WORLD.location());
    }
}
