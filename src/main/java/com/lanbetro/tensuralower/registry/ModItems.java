/*
 * Registers the mod's items through NeoForge's item register. registerItem hands each factory the
 * Item.Properties given beside it, so stack size, rarity and fire resistance are fixed here while
 * behaviour lives in the item classes. Several entries are bare Item instances used as cores,
 * markers or render models. The three demon swords share one class and differ only in the
 * DemonSwordType their lambda passes in.
 */
package com.lanbetro.tensuralower.registry;

import com.lanbetro.tensuralower.item.CardinalShieldItem;
import com.lanbetro.tensuralower.item.CondensedPressureItem;
import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.item.DragonSlayerRenderItem;
import com.lanbetro.tensuralower.item.PinkCandyItem;
import com.lanbetro.tensuralower.item.SpiritRecoveryPotionItem;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for all LowerTensura items.
 *
 * @see CondensedPressureItem
 * @see CardinalShieldItem
 */
public final class ModItems {
  /**
   * Every item id below gets the tensura_lower namespace from this register.
   */
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("tensura_lower");

  /**
   * At most 5 per stack, and shown with the epic rarity colour.
   */
  public static final Supplier<CondensedPressureItem> CONDENSED_PRESSURE = ITEMS.registerItem(
      "condensed_pressure",
  CondensedPressureItem::new,
      new Item.Properties().stacksTo(5).rarity(Rarity.EPIC)
  );

  /**
   * Both cores take default properties, so they stack to 64 and have no use action of their own.
   */
  public static final Supplier<Item> UNREFINED_SPIRIT_RECOVERY_CORE = ITEMS.registerItem(
      "unrefined_spirit_recovery_core",
      Item::new,
      new Item.Properties()
  );

  public static final Supplier<Item> SPIRIT_RECOVERY_CORE = ITEMS.registerItem(
      "spirit_recovery_core",
      Item::new,
      new Item.Properties()
  );

  /**
   * Stacks to 16 rather than the default 64.
   */
  public static final Supplier<SpiritRecoveryPotionItem> SPIRIT_RECOVERY_POTION = ITEMS.registerItem(
      "spirit_recovery_potion",
      SpiritRecoveryPotionItem::new,
      new Item.Properties().stacksTo(16)
  );

  /**
   * One per stack and fire resistant, so a dropped shield is not destroyed by fire or lava.
   */
  public static final Supplier<CardinalShieldItem> CARDINAL_SHIELD = ITEMS.registerItem(
      "cardinal_shield",
      CardinalShieldItem::new,
      new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()
  );

  /**
   * Bare Item limited to one per stack with epic rarity; the sacrifice brand marker below uses the
   * same properties.
   */
  public static final Supplier<Item> SLAVE_CREST_MARKER = ITEMS.registerItem(
      "slave_crest_marker",
      Item::new,
      new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
  );

  /**
   * Owner-bound demon swords, one per type; the sword tier sets their durability.
   */
  public static final Supplier<DemonSwordItem> DEMON_SLAYER_SWORD = ITEMS.registerItem(
      "demon_slayer_sword",
      properties -> new DemonSwordItem(DemonSwordType.SLAYER, properties),
      new Item.Properties()
  );

  /**
   * Same default properties as the slayer sword; only the DemonSwordType differs.
   */
  public static final Supplier<DemonSwordItem> DEMON_DWELLER_SWORD = ITEMS.registerItem(
      "demon_dweller_sword",
      properties -> new DemonSwordItem(DemonSwordType.DWELLER, properties),
      new Item.Properties()
  );

  /**
   * Third variant, built with DemonSwordType.DESTROYER on default properties.
   */
  public static final Supplier<DemonSwordItem> DEMON_DESTROYER_SWORD = ITEMS.registerItem(
      "demon_destroyer_sword",
      properties -> new DemonSwordItem(DemonSwordType.DESTROYER, properties),
      new Item.Properties()
  );

  /**
   * Render-only models of the mastered black swords; plain single-stack items.
   */
  public static final Supplier<Item> BLACK_DIVIDER_RENDER_ITEM = ITEMS.registerItem(
      "black_divider_render_item",
      Item::new,
      new Item.Properties().stacksTo(1)
  );

  /**
   * Same single-stack bare Item as the divider model; only the id differs.
   */
  public static final Supplier<Item> BLACK_DWELLER_RENDER_ITEM = ITEMS.registerItem(
      "black_dweller_render_item",
      Item::new,
      new Item.Properties().stacksTo(1)
  );

  public static final Supplier<Item> BLACK_DESTROYER_RENDER_ITEM = ITEMS.registerItem(
      "black_destroyer_render_item",
      Item::new,
      new Item.Properties().stacksTo(1)
  );

  /**
   * Plain item with no behaviour of its own, like the slave crest marker; shown on the Brand's
   * marker display.
   */
  public static final Supplier<Item> SACRIFICE_BRAND_MARKER = ITEMS.registerItem(
      "sacrifice_brand_marker",
      Item::new,
      new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
  );

  /**
   * Render-only model of the Dragon Slayer greatsword.
   */
  public static final Supplier<DragonSlayerRenderItem> DRAGON_SLAYER_RENDER_ITEM = ITEMS.registerItem(
      "dragon_slayer_render_item",
      DragonSlayerRenderItem::new,
      new Item.Properties().stacksTo(1)
  );

  /**
   * Candy a creature was turned into; the item makes it single-stack.
   */
  public static final Supplier<PinkCandyItem> PINK_CANDY = ITEMS.registerItem(
      "pink_candy",
      PinkCandyItem::new,
      new Item.Properties()
  );

  /**
   * No instances; the class only holds static suppliers.
   */
  private ModItems() {}
}
