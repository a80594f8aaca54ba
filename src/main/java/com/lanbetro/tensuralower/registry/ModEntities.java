/*
 * Registers the mod's nine entity types with a NeoForge deferred register. Each constant is a lazy
 * supplier whose builder lambda runs only when the register is processed, and the string passed to
 * build repeats the registered id. All of them are in the MISC category and tracked by clients
 * within 8 chunks. All but the summoned sword ask for position updates every tick through
 * updateInterval(1).
 */
package com.lanbetro.tensuralower.registry;

import com.lanbetro.tensuralower.entity.AirStrikeShieldEntity;
import com.lanbetro.tensuralower.entity.AntiMagicLightningEntity;
import com.lanbetro.tensuralower.entity.AntiMagicSlashEntity;
import com.lanbetro.tensuralower.entity.DismantleProjectileEntity;
import com.lanbetro.tensuralower.entity.DragonShotBeamEntity;
import com.lanbetro.tensuralower.entity.FugaProjectileEntity;
import com.lanbetro.tensuralower.entity.ShamakFieldEntity;
import com.lanbetro.tensuralower.entity.SpatialTechniqueEntity;
import com.lanbetro.tensuralower.entity.SummonedDemonSwordEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for all entity types.
 */
public final class ModEntities {
  public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
      Registries.ENTITY_TYPE,
      "tensura_lower"
  );

  /**
   * A 1.5 by 1.5 block box. noSave keeps it out of chunk data, so it disappears on unload or
   * restart, and noSummon stops the /summon command from creating one.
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

  /**
   * It is the only type besides the shield without updateInterval(1), so it uses the builder's
   * default interval. Unlike the shield it has no noSave, so a sword still standing is written
   * with its chunk. Its box is 0.5 wide and 1.75 tall.
   */
  public static final Supplier<EntityType<SummonedDemonSwordEntity>> SUMMONED_DEMON_SWORD =
      ENTITY_TYPES.register("summoned_demon_sword", () ->
          EntityType.Builder.<SummonedDemonSwordEntity>of(SummonedDemonSwordEntity::new, MobCategory.MISC)
              .sized(0.5F, 1.75F)
              .clientTrackingRange(8)
              .build("tensura_lower:summoned_demon_sword")
      );

  public static final Supplier<EntityType<AntiMagicSlashEntity>> ANTI_MAGIC_SLASH =
      ENTITY_TYPES.register("anti_magic_slash", () ->
          EntityType.Builder.<AntiMagicSlashEntity>of(AntiMagicSlashEntity::new, MobCategory.MISC)
              .sized(1.0F, 1.0F)
              .clientTrackingRange(8)
              .updateInterval(1)
              .build("tensura_lower:anti_magic_slash")
      );

  /**
   * A 0.1 by 0.1 box collides only with what lies almost exactly on its position; the dragon shot
   * beam uses the same size.
   */
  public static final Supplier<EntityType<AntiMagicLightningEntity>> ANTI_MAGIC_LIGHTNING =
      ENTITY_TYPES.register("anti_magic_lightning", () ->
          EntityType.Builder.<AntiMagicLightningEntity>of(AntiMagicLightningEntity::new, MobCategory.MISC)
              .sized(0.1F, 0.1F)
              .clientTrackingRange(8)
              .updateInterval(1)
              .build("tensura_lower:anti_magic_lightning")
      );

  public static final Supplier<EntityType<SpatialTechniqueEntity>> SPATIAL_TECHNIQUE =
      ENTITY_TYPES.register("spatial_technique", () ->
          EntityType.Builder.<SpatialTechniqueEntity>of(SpatialTechniqueEntity::new, MobCategory.MISC)
              .sized(1.0F, 1.0F)
              .clientTrackingRange(8)
              .updateInterval(1)
              .build("tensura_lower:spatial_technique")
      );

  public static final Supplier<EntityType<DragonShotBeamEntity>> DRAGON_SHOT_BEAM =
      ENTITY_TYPES.register("dragon_shot_beam", () ->
          EntityType.Builder.<DragonShotBeamEntity>of(DragonShotBeamEntity::new, MobCategory.MISC)
              .sized(0.1F, 0.1F)
              .clientTrackingRange(8)
              .updateInterval(1)
              .build("tensura_lower:dragon_shot_beam")
      );

  /**
   * The constant is DISMANTLE while the class is DismantleProjectileEntity. The id stays
   * dismantle, and renaming it would break saved entities and any data that refers to
   * tensura_lower:dismantle.
   */
  public static final Supplier<EntityType<DismantleProjectileEntity>> DISMANTLE =
      ENTITY_TYPES.register("dismantle", () ->
          EntityType.Builder.<DismantleProjectileEntity>of(DismantleProjectileEntity::new, MobCategory.MISC)
              .sized(1.0F, 1.0F)
              .clientTrackingRange(8)
              .updateInterval(1)
              .build("tensura_lower:dismantle")
      );

  /**
   * Half-block box. Like every type here except the shield, it is saved with its chunk and can be
   * summoned by command.
   */
  public static final Supplier<EntityType<FugaProjectileEntity>> FUGA =
      ENTITY_TYPES.register("fuga", () ->
          EntityType.Builder.<FugaProjectileEntity>of(FugaProjectileEntity::new, MobCategory.MISC)
              .sized(0.5F, 0.5F)
              .clientTrackingRange(8)
              .updateInterval(1)
              .build("tensura_lower:fuga")
      );

  /**
   * Same settings as the spatial technique and the dismantle projectile: a one-block box, tracked
   * within 8 chunks and updated every tick.
   */
  public static final Supplier<EntityType<ShamakFieldEntity>> SHAMAK_FIELD =
      ENTITY_TYPES.register("shamak_field", () ->
          EntityType.Builder.<ShamakFieldEntity>of(ShamakFieldEntity::new, MobCategory.MISC)
              .sized(1.0F, 1.0F)
              .clientTrackingRange(8)
              .updateInterval(1)
              .build("tensura_lower:shamak_field")
      );

  private ModEntities() {
    // Utility classes should not be instantiated
  }
}
