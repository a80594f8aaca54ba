/*
 * Defines the mod's twenty sound events, registers them when NeoForge fires RegisterEvent on the
 * mod bus, and adds two helpers that play one of them around a player or an entity. Each sound is
 * a ResourceLocation id plus a SoundEvent built from it, both static fields, and registerSounds
 * hands every pair to the sound event registry. A new sound needs the id, the event and a register
 * line, or it is never registered. Because the SoundEvent objects exist before registration, the
 * helpers take the constants directly.
 */
package com.lanbetro.tensuralower.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The annotation makes NeoForge find registerSounds and subscribe it to the mod event bus at load
 * time, so no listener has to be added by hand.
 */
@EventBusSubscriber(modid = "tensura_lower", bus = EventBusSubscriber.Bus.MOD)
public final class ModSounds {
  /**
   * Every id here uses the tensura_lower namespace; its path is also the key the game uses to look
   * up the sound's definition and audio.
   */
  public static final ResourceLocation SOVEREIGN_ARISE_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "sovereign_arise");
  /**
   * With a variable-range event, hearing distance grows with volume. At volume 1 or less it stays
   * at the default 16 blocks, while volume 4 gives 4 × 16 = 64 blocks.
   */
  public static final SoundEvent SOVEREIGN_ARISE = SoundEvent.createVariableRangeEvent(SOVEREIGN_ARISE_ID);
  public static final ResourceLocation SYMBOL_OF_PEACE_EMBERS_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "symbol_of_peace_embers");
  public static final SoundEvent SYMBOL_OF_PEACE_EMBERS = SoundEvent.createVariableRangeEvent(
      SYMBOL_OF_PEACE_EMBERS_ID);
  public static final ResourceLocation SYMBOL_OF_PEACE_PLUS_ULTRA_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "symbol_of_peace_plus_ultra");
  public static final SoundEvent SYMBOL_OF_PEACE_PLUS_ULTRA = SoundEvent.createVariableRangeEvent(
      SYMBOL_OF_PEACE_PLUS_ULTRA_ID);
  public static final ResourceLocation PRESENCE_SENSE_SCAN_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "presence_sense_scan");
  public static final SoundEvent PRESENCE_SENSE_SCAN = SoundEvent.createVariableRangeEvent(PRESENCE_SENSE_SCAN_ID);
  public static final ResourceLocation ANTI_MAGIC_ARMORY_SUMMON_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "anti_magic_armory_summon");
  public static final SoundEvent ANTI_MAGIC_ARMORY_SUMMON = SoundEvent.createVariableRangeEvent(ANTI_MAGIC_ARMORY_SUMMON_ID);
  public static final ResourceLocation ANTI_MAGIC_BLACK_FORM_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "anti_magic_black_form");
  public static final SoundEvent ANTI_MAGIC_BLACK_FORM = SoundEvent.createVariableRangeEvent(ANTI_MAGIC_BLACK_FORM_ID);
  public static final ResourceLocation ANTI_MAGIC_BLACK_HURRICANE_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "anti_magic_black_hurricane");
  public static final SoundEvent ANTI_MAGIC_BLACK_HURRICANE = SoundEvent.createVariableRangeEvent(ANTI_MAGIC_BLACK_HURRICANE_ID);
  public static final ResourceLocation ANTI_MAGIC_METEORITE_IMPACT_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "anti_magic_meteorite_impact");
  public static final SoundEvent ANTI_MAGIC_METEORITE_IMPACT = SoundEvent.createVariableRangeEvent(ANTI_MAGIC_METEORITE_IMPACT_ID);
  public static final ResourceLocation ANTI_MAGIC_SLAYER_LANDING_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "anti_magic_slayer_landing");
  public static final SoundEvent ANTI_MAGIC_SLAYER_LANDING = SoundEvent.createVariableRangeEvent(ANTI_MAGIC_SLAYER_LANDING_ID);
  public static final ResourceLocation INFINITY_HONORED_ONE_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "infinity_honored_one");
  public static final SoundEvent INFINITY_HONORED_ONE = SoundEvent.createVariableRangeEvent(INFINITY_HONORED_ONE_ID);
  /**
   * The Boost sounds are declared here in the middle of the list but registered last. Order inside
   * registerSounds does not matter; only that every pair appears.
   */
  public static final ResourceLocation BOOST_CALL_ONE_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "boost_call_one");
  public static final SoundEvent BOOST_CALL_ONE = SoundEvent.createVariableRangeEvent(BOOST_CALL_ONE_ID);
  public static final ResourceLocation BOOST_CALL_TWO_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "boost_call_two");
  public static final SoundEvent BOOST_CALL_TWO = SoundEvent.createVariableRangeEvent(BOOST_CALL_TWO_ID);
  public static final ResourceLocation BOOST_DRAGON_SHOT_CHARGE_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "boost_dragon_shot_charge");
  public static final SoundEvent BOOST_DRAGON_SHOT_CHARGE = SoundEvent.createVariableRangeEvent(BOOST_DRAGON_SHOT_CHARGE_ID);
  public static final ResourceLocation BOOST_DRAGON_SHOT_FIRE_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "boost_dragon_shot_fire");
  public static final SoundEvent BOOST_DRAGON_SHOT_FIRE = SoundEvent.createVariableRangeEvent(BOOST_DRAGON_SHOT_FIRE_ID);
  public static final ResourceLocation MALEVOLENT_BINDING_VOW_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "malevolent_binding_vow");
  public static final SoundEvent MALEVOLENT_BINDING_VOW = SoundEvent.createVariableRangeEvent(MALEVOLENT_BINDING_VOW_ID);
  public static final ResourceLocation MALEVOLENT_CLEAVE_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "malevolent_cleave");
  public static final SoundEvent MALEVOLENT_CLEAVE = SoundEvent.createVariableRangeEvent(MALEVOLENT_CLEAVE_ID);
  public static final ResourceLocation MALEVOLENT_FUGA_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "malevolent_fuga");
  public static final SoundEvent MALEVOLENT_FUGA = SoundEvent.createVariableRangeEvent(MALEVOLENT_FUGA_ID);
  public static final ResourceLocation NINDO_SHADOW_CLONE_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "nindo_shadow_clone");
  public static final SoundEvent NINDO_SHADOW_CLONE = SoundEvent.createVariableRangeEvent(NINDO_SHADOW_CLONE_ID);
  public static final ResourceLocation NINDO_SUBSTITUTION_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "nindo_substitution");
  public static final SoundEvent NINDO_SUBSTITUTION = SoundEvent.createVariableRangeEvent(NINDO_SUBSTITUTION_ID);
  public static final ResourceLocation WITCH_KNIGHT_RETURN_BY_DEATH_ID =
      ResourceLocation.fromNamespaceAndPath("tensura_lower", "witch_knight_return_by_death");
  public static final SoundEvent WITCH_KNIGHT_RETURN_BY_DEATH = SoundEvent.createVariableRangeEvent(WITCH_KNIGHT_RETURN_BY_DEATH_ID);

  /**
   * Static holder; never instantiated.
   */
  private ModSounds() {}

  /**
   * Uses the entity-bound playSeededSound overload, so clients attach the sound to the player and
   * it moves with them while it plays. The null first argument excludes nobody, so the player
   * hears it too. The seed comes from the player's random, so every client picks the same variant
   * when a sound has several. wrapAsHolder gives the Holder form this overload takes, and
   * SoundSource.PLAYERS puts it under the players volume slider.
   */
  public static void playFollowingPlayer(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
    player.serverLevel().playSeededSound(
        null,
        player,
        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
        SoundSource.PLAYERS,
        volume,
        pitch,
        player.getRandom().nextLong());
  }

  /**
   * Plays the sound once where the entity stands, for everyone nearby; unlike playFollowingPlayer
   * it stays at that spot.
   */
  public static void playAtEntity(Entity entity, SoundEvent sound, float volume, float pitch) {
    // The position is read once at the call, so the sound does not track later movement. With a
    // null player nobody is excluded; called on the server it reaches every player in range, the
    // entity included when it is a player.
    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
  }

  /**
   * NeoForge fires RegisterEvent once per registry. event.register with Registries.SOUND_EVENT
   * only acts during the sound event firing, so the other firings pass through these lines without
   * effect.
   */
  @SubscribeEvent
  public static void registerSounds(RegisterEvent event) {
    // Each supplier returns the already-built constant, so the registered object is the same
    // instance the helpers are called with.
    event.register(Registries.SOUND_EVENT, SOVEREIGN_ARISE_ID, () -> SOVEREIGN_ARISE);
    event.register(Registries.SOUND_EVENT, SYMBOL_OF_PEACE_EMBERS_ID, () -> SYMBOL_OF_PEACE_EMBERS);
    event.register(Registries.SOUND_EVENT, SYMBOL_OF_PEACE_PLUS_ULTRA_ID, () -> SYMBOL_OF_PEACE_PLUS_ULTRA);
    event.register(Registries.SOUND_EVENT, PRESENCE_SENSE_SCAN_ID, () -> PRESENCE_SENSE_SCAN);
    event.register(Registries.SOUND_EVENT, ANTI_MAGIC_ARMORY_SUMMON_ID, () -> ANTI_MAGIC_ARMORY_SUMMON);
    event.register(Registries.SOUND_EVENT, ANTI_MAGIC_BLACK_FORM_ID, () -> ANTI_MAGIC_BLACK_FORM);
    event.register(Registries.SOUND_EVENT, ANTI_MAGIC_BLACK_HURRICANE_ID, () -> ANTI_MAGIC_BLACK_HURRICANE);
    event.register(Registries.SOUND_EVENT, ANTI_MAGIC_METEORITE_IMPACT_ID, () -> ANTI_MAGIC_METEORITE_IMPACT);
    event.register(Registries.SOUND_EVENT, ANTI_MAGIC_SLAYER_LANDING_ID, () -> ANTI_MAGIC_SLAYER_LANDING);
    event.register(Registries.SOUND_EVENT, INFINITY_HONORED_ONE_ID, () -> INFINITY_HONORED_ONE);
    event.register(Registries.SOUND_EVENT, MALEVOLENT_BINDING_VOW_ID, () -> MALEVOLENT_BINDING_VOW);
    event.register(Registries.SOUND_EVENT, MALEVOLENT_CLEAVE_ID, () -> MALEVOLENT_CLEAVE);
    event.register(Registries.SOUND_EVENT, MALEVOLENT_FUGA_ID, () -> MALEVOLENT_FUGA);
    event.register(Registries.SOUND_EVENT, NINDO_SHADOW_CLONE_ID, () -> NINDO_SHADOW_CLONE);
    event.register(Registries.SOUND_EVENT, NINDO_SUBSTITUTION_ID, () -> NINDO_SUBSTITUTION);
    event.register(Registries.SOUND_EVENT, WITCH_KNIGHT_RETURN_BY_DEATH_ID, () -> WITCH_KNIGHT_RETURN_BY_DEATH);
    event.register(Registries.SOUND_EVENT, BOOST_CALL_ONE_ID, () -> BOOST_CALL_ONE);
    event.register(Registries.SOUND_EVENT, BOOST_CALL_TWO_ID, () -> BOOST_CALL_TWO);
    event.register(Registries.SOUND_EVENT, BOOST_DRAGON_SHOT_CHARGE_ID, () -> BOOST_DRAGON_SHOT_CHARGE);
    // Twenty registrations, one for each declared sound; leaving one out means its id gets no
    // registry entry.
    event.register(Registries.SOUND_EVENT, BOOST_DRAGON_SHOT_FIRE_ID, () -> BOOST_DRAGON_SHOT_FIRE);
  }
}
