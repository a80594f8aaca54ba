// Stand-in for Tensura's TensuraItemTags.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class TensuraItemTags {
    /** The great swords, two-handed blades. */
    public static final TagKey<Item> GREAT_SWORDS =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", "great_swords"));

    private TensuraItemTags() {}
}
