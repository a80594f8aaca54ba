// Stand-in for Minecraft 1.21.1's DataComponents: the vanilla item components the mod reads and writes.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", DataComponentType.<CustomData>builder()
            .persistent(new Codec<>() {
                @Override
                public Tag encode(CustomData value) {
                    return value.copyTag();
                }

                @Override
                public CustomData decode(Tag tag) {
                    return CustomData.of((CompoundTag) tag);
                }
            }));
    /** Picks one of the item's alternative models. */
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", DataComponentType.builder());
    /** How worn a damageable item is. */
    public static final DataComponentType<Integer> DAMAGE = register("damage", DataComponentType.builder());
    /**
     * Built here with no codec, like the two above, these three count as transient, whereas the
     * game gives each a persistent codec.
     */
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", DataComponentType.builder());

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build());
    }
}
