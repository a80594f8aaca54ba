/*
 * Registers the mod's data component types under the tensura_lower namespace. The single string
 * component is written with the item stack on save (Codec.STRING) and copied to clients as UTF-8,
 * so server and client read the same value.
 */
package com.lanbetro.tensuralower.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data components used by LowerTensura.
 */
public final class ModDataComponents {
  public static final DeferredRegister.DataComponents DATA_COMPONENTS =
      DeferredRegister.createDataComponents("tensura_lower");

  public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>>
      CONDENSED_PRESSURE_OWNER = DATA_COMPONENTS.registerComponentType(
          "condensed_pressure_owner",
          builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

  private ModDataComponents() {}
}
