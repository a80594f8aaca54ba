package com.lanbetro.tensuralower.registry;

import com.lanbetro.tensuralower.entity.AirStrikeShieldEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for all entity types.
 */
public final class ModEntities {
  /**
   * Entity types exist only after this register is attached to the mod event bus.
   */
  public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
      Registries.ENTITY_TYPE,
      "tensura_lower"
  );

  /**
   * Tracked every tick within eight chunks so the shield follows its owner smoothly; not saved to
   * disk and not summonable by command, so it only exists while spawned in code.
   */
  public static final Supplier<EntityType<AirStrikeShieldEntity>> AIR_STRIKE_SHIELD =
      ENTITY_TYPES.register("air_strike_shield", () ->
          EntityType.Builder.<AirStrikeShieldEntity>of(AirStrikeShieldEntity::new, MobCategory.MISC)
              .sized(1.5F, 1.5F)
              .clientTrackingRange(8)
              .updateInterval(1)
              .noSave()
              .noSummon()
              .build("tensura_lower:air_strike_shield")
      );

  private ModEntities() {
    // Utility classes should not be instantiated
  }
}
