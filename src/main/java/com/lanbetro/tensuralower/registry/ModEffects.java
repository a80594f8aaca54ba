/*
 * Declares the mod's nine status effects through an Architectury deferred register, with ids such
 * as tensura_lower:true_fear, and offers a lookup that turns one of those suppliers into a
 * registry Holder. The register is empty for the game until init hands the queued entries to the
 * mob effect registry, so the suppliers and getReference only resolve after that.
 */
package com.lanbetro.tensuralower.registry;

import com.lanbetro.tensuralower.effect.AntiSkillEffect;
import com.lanbetro.tensuralower.effect.DisorientationEffect;
import com.lanbetro.tensuralower.effect.EmbersEffect;
import com.lanbetro.tensuralower.effect.HemorrhageEffect;
import com.lanbetro.tensuralower.effect.MagicalInterferenceEffect;
import com.lanbetro.tensuralower.effect.PlusUltraEffect;
import com.lanbetro.tensuralower.effect.PureBlindnessEffect;
import com.lanbetro.tensuralower.effect.TrueFearEffect;
import com.lanbetro.tensuralower.effect.WillSuppressionEffect;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;

/**
 * Registry for all LowerTensura mob effects (status effects).
 *
 * @see TrueFearEffect
 * @see EmbersEffect
 * @see PlusUltraEffect
 * @see PureBlindnessEffect
 * @see AntiSkillEffect
 * @see MagicalInterferenceEffect
 * @see HemorrhageEffect
 * @see DisorientationEffect
 * @see WillSuppressionEffect
 */
public final class ModEffects {
  /**
   * Private, so entries come only from the constants below and reach the game only through init.
   */
  private static final DeferredRegister<MobEffect> MOB_EFFECTS =
      DeferredRegister.create("tensura_lower", Registries.MOB_EFFECT);

  /**
   * Each constructor reference runs when the registry is filled, not when this class loads.
   */
  public static final RegistrySupplier<MobEffect> TRUE_FEAR =
      MOB_EFFECTS.register("true_fear", TrueFearEffect::new);
  public static final RegistrySupplier<MobEffect> EMBERS =
      MOB_EFFECTS.register("embers", EmbersEffect::new);
  public static final RegistrySupplier<MobEffect> PLUS_ULTRA =
      MOB_EFFECTS.register("plus_ultra", PlusUltraEffect::new);
  public static final RegistrySupplier<MobEffect> PURE_BLINDNESS =
      MOB_EFFECTS.register("pure_blindness", PureBlindnessEffect::new);
  public static final RegistrySupplier<MobEffect> ANTI_SKILL =
      MOB_EFFECTS.register("anti_skill", AntiSkillEffect::new);
  public static final RegistrySupplier<MobEffect> MAGICAL_INTERFERENCE =
      MOB_EFFECTS.register("magical_interference", MagicalInterferenceEffect::new);
  public static final RegistrySupplier<MobEffect> HEMORRHAGE =
      MOB_EFFECTS.register("hemorrhage", HemorrhageEffect::new);
  public static final RegistrySupplier<MobEffect> DISORIENTATION =
      MOB_EFFECTS.register("disorientation", DisorientationEffect::new);
  public static final RegistrySupplier<MobEffect> WILL_SUPPRESSION =
      MOB_EFFECTS.register("will_suppression", WillSuppressionEffect::new);

  private ModEffects() {}

  /**
   * Resolves the Holder by the supplier's id through the registrar rather than wrapping the effect
   * object itself, for APIs that take Holder<MobEffect>. It only applies to suppliers from this
   * class, and only once init has registered them.
   */
  public static Holder<MobEffect> getReference(RegistrySupplier<MobEffect> effect) {
    return MOB_EFFECTS.getRegistrar().getHolder(effect.getId());
  }

  public static void init() {
    MOB_EFFECTS.register();
  }
}
