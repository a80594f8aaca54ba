// Stand-in for Tensura's TensuraEntityTags.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class TensuraEntityTags {
    /** Entity types a player may give a name to. */
    public static final TagKey<EntityType<?>> NAMEABLE =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "nameable"));

    /** Entity types whose death gives no EP. */
    public static final TagKey<EntityType<?>> EP_DROP_EXCLUDED =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "ep_drop_excluded"));

    /** Monsters, and the hostile ones among them. */
    public static final TagKey<EntityType<?>> MONSTER =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "monster"));
    public static final TagKey<EntityType<?>> HOSTILE_MONSTER =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "hostile_monster"));

    private TensuraEntityTags() {}
}
