/*
 * Adds two lines to demon sword tooltips for players who hold stored anti-magic: an estimated
 * wielded damage and the EP damage bonus as a percent. Damage is rebuilt from the player's attack
 * damage attribute, with the hovered sword's own modifier in place of the held item's base
 * modifier. It is then scaled by the EP bonus, given a flat Destroyer bonus, and multiplied by the
 * anti-magic melee multiplier.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicCombatHandler;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class DemonSwordTooltipEvents {

	private static final ResourceLocation EP_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath(
			"tensura_lower", "demon_sword_ep_damage");

	private DemonSwordTooltipEvents() {
	}

	@SubscribeEvent
	public static void onItemTooltip(ItemTooltipEvent event) {
		if (!(event.getItemStack().getItem() instanceof DemonSwordItem sword)) {
			return;
		}
		Player player = event.getEntity();
		if (player == null) {
			return;
		}
		ManasSkillInstance antiMagic = (ManasSkillInstance) AntiMagicStateHandler.getStoredAntiMagic(player).orElse(null);
		if (antiMagic == null) {
			return;
		}
		double damage = calculateWieldedDamage(player, sword, antiMagic);
		// The bonus is a fraction, so 0.25 displays as 25.0.
		double epBonus = AntiMagicStateHandler.getDemonSwordEpDamageBonus(player) * 100.0D;
		event.getToolTip().add(Component.translatable(
				"tensura_lower.tooltip.demon_sword.scaled_damage", decimal(damage)).withStyle(ChatFormatting.DARK_RED));
		event.getToolTip().add(Component.translatable(
				"tensura_lower.tooltip.demon_sword.ep_bonus", decimal(epBonus)).withStyle(ChatFormatting.DARK_GRAY));
	}

	private static double calculateWieldedDamage(
			Player player,
			DemonSwordItem sword,
			ManasSkillInstance antiMagic
	) {
		AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
		if (attack == null) {
			return 0.0D;
		}
		double additive = sword.getAttackDamageModifier();
		double multipliedBase = 0.0D;
		List<Double> multipliedTotal = new ArrayList<>();
		for (AttributeModifier modifier : attack.getModifiers()) {
			// Skips the base modifier, which belongs to whatever item is held and is replaced by
			// the hovered sword's value above. Also skips the EP modifier, because the EP bonus is
			// applied once further down and would otherwise count twice.
			if (modifier.id().equals(Item.BASE_ATTACK_DAMAGE_ID) || modifier.id().equals(EP_DAMAGE_ID)) {
				continue;
			}
			switch (modifier.operation()) {
				case ADD_VALUE -> additive += modifier.amount();
				case ADD_MULTIPLIED_BASE -> multipliedBase += modifier.amount();
				case ADD_MULTIPLIED_TOTAL -> multipliedTotal.add(modifier.amount());
			}
		}
		// Follows the attribute order: with base 1, additive 7 and multipliedBase 0.5, the result
		// is 8 + 4 = 12. A total multiplier of 0.1 gives 13.2, and an EP bonus of 0.25 gives 16.5.
		double damage = attack.getBaseValue() + additive;
		damage += damage * multipliedBase;
		for (double multiplier : multipliedTotal) {
			damage *= 1.0D + multiplier;
		}
		damage *= 1.0D + AntiMagicStateHandler.getDemonSwordEpDamageBonus(player);
		// The Destroyer +3 comes after EP scaling, so EP does not scale it but the melee
		// multiplier does.
		if (sword.getSwordType() == DemonSwordType.DESTROYER) {
			damage += 3.0D;
		}
		damage *= AntiMagicCombatHandler.getDemonSwordMeleeMultiplier(antiMagic, player, sword.getSwordType());
		// Clamped so negative modifiers never show a negative damage.
		return Math.max(0.0D, damage);
	}

	private static String decimal(double value) {
		// Locale.ROOT keeps a dot decimal separator whatever the player's locale is.
		return String.format(Locale.ROOT, "%.1f", value);
	}
}
