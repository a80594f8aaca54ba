/*
 * Registers the mod's seventeen skills into ManasCore's shared SkillRegistry.SKILLS, each under a
 * tensura_lower id built by a private helper. Touching any constant here or calling init has the
 * same effect, and the class must load before the skill registry is closed, or none of the skills
 * exist. Callers keep the returned RegistrySupplier and resolve the skill from it. The skill
 * constructors run when the registry is populated, not here.
 */
package com.lanbetro.tensuralower.registry;

import com.lanbetro.tensuralower.skill.antimagic.AntiMagicSkill;
import com.lanbetro.tensuralower.skill.blackswordsman.BlackSwordsmanSkill;
import com.lanbetro.tensuralower.skill.boost.BoostSkill;
import com.lanbetro.tensuralower.skill.calamity.CalamitySkill;
import com.lanbetro.tensuralower.skill.deeprecovery.DeepRecoverySkill;
import com.lanbetro.tensuralower.skill.infinity.InfinitySkill;
import com.lanbetro.tensuralower.skill.malevolent.MalevolentSkill;
import com.lanbetro.tensuralower.skill.nindo.NindoSkill;
import com.lanbetro.tensuralower.skill.oredetector.OreDetectorSkill;
import com.lanbetro.tensuralower.skill.pinkglutton.PinkGluttonSkill;
import com.lanbetro.tensuralower.skill.presencesense.PresenceSenseSkill;
import com.lanbetro.tensuralower.skill.shieldhero.ShieldHeroSkill;
import com.lanbetro.tensuralower.skill.sovereign.SovereignSkill;
import com.lanbetro.tensuralower.skill.symbolofpeace.SymbolOfPeaceSkill;
import com.lanbetro.tensuralower.skill.tempter.TempterSkill;
import com.lanbetro.tensuralower.skill.vessel.VesselSkill;
import com.lanbetro.tensuralower.skill.witchknight.WitchKnightSkill;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Registration point for skills, using the ManasCore SkillRegistry.
 */
public final class ModSkills {

  /**
   * No instances; everything here is static.
   */
  private ModSkills() {}

  /**
   * Helper for registering skills cleanly using ResourceLocation and Supplier.
   */
  private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skillSupplier) {
    // Produces ids such as tensura_lower:ore_detector. Names must be unique, because two skills
    // cannot share one id in the registry. The supplier is passed through without being called.
    return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura_lower", name), skillSupplier);
  }

  /**
   * Static fields initialize top to bottom, so skills are queued in declaration order. The helper
   * above is a method, so it works the same wherever it is declared.
   */
  public static final RegistrySupplier<OreDetectorSkill> ORE_DETECTOR = register("ore_detector", OreDetectorSkill::new);
  public static final RegistrySupplier<DeepRecoverySkill> DEEP_RECOVERY = register("deep_recovery", DeepRecoverySkill::new);
  public static final RegistrySupplier<PresenceSenseSkill> PRESENCE_SENSE = register("presence_sense", PresenceSenseSkill::new);

  public static final RegistrySupplier<CalamitySkill> CALAMITY = register("calamity", CalamitySkill::new);
  public static final RegistrySupplier<SovereignSkill> SOVEREIGN = register("sovereign", SovereignSkill::new);
  public static final RegistrySupplier<VesselSkill> VESSEL = register("vessel", VesselSkill::new);

  public static final RegistrySupplier<ShieldHeroSkill> SHIELD_HERO = register("shield_hero", ShieldHeroSkill::new);
  public static final RegistrySupplier<SymbolOfPeaceSkill> SYMBOL_OF_PEACE = register("symbol_of_peace", SymbolOfPeaceSkill::new);
  public static final RegistrySupplier<AntiMagicSkill> ANTI_MAGIC = register("anti_magic", AntiMagicSkill::new);
  public static final RegistrySupplier<InfinitySkill> INFINITY = register("infinity", InfinitySkill::new);
  public static final RegistrySupplier<BoostSkill> BOOST = register("boost", BoostSkill::new);
  public static final RegistrySupplier<MalevolentSkill> MALEVOLENT = register("malevolent", MalevolentSkill::new);
  public static final RegistrySupplier<NindoSkill> NINDO = register("nindo", NindoSkill::new);
  public static final RegistrySupplier<PinkGluttonSkill> PINK_GLUTTON = register("pink_glutton", PinkGluttonSkill::new);
  public static final RegistrySupplier<TempterSkill> TEMPTER = register("tempter", TempterSkill::new);
  public static final RegistrySupplier<WitchKnightSkill> WITCH_KNIGHT = register("witch_knight", WitchKnightSkill::new);
  /**
   * A new skill needs only one more line like this one; no separate registration call is needed,
   * because loading the class already registers every constant.
   */
  public static final RegistrySupplier<BlackSwordsmanSkill> BLACK_SWORDSMAN = register("black_swordsman", BlackSwordsmanSkill::new);

  /**
   * Loads this class; the skills above are registered in its static initializer.
   */
  public static void init() {}
}
