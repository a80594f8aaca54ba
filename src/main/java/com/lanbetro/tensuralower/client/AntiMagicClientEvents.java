/*
 * Each client tick, reads the attack key to drive Slayer propulsion while Black Form is active and
 * a bound Slayer demon sword is in the main hand. A boost request goes to the server only when the
 * wanted boost state changes. While propulsion is active, the player's velocity is set directly
 * every tick, and the first ticks after it starts count as a launch. A fresh attack press with an
 * empty main hand and anti-magic sends a sword recall request. The render helpers share the launch
 * start tick with the tick handler.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.item.DemonSwordItem;
import com.lanbetro.tensuralower.item.DemonSwordType;
import com.lanbetro.tensuralower.network.BlackFormPropulsionBoostPayload;
import com.lanbetro.tensuralower.network.RecallDemonSwordPayload;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicRestrictionHandler;
import com.lanbetro.tensuralower.skill.antimagic.AntiMagicStateHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class AntiMagicClientEvents {

	/**
	 * Attack key state from the previous tick, used to detect a fresh press for the recall
	 * request.
	 */
	private static boolean attackWasDown;
	/**
	 * Last boost state sent to the server; it is compared each tick so a packet goes out only when
	 * the state changes.
	 */
	private static boolean propulsionBoostRequested;
	private static boolean localPropulsionWasActive;
	/**
	 * Player tickCount when local propulsion turned on; up to 3 ticks after it count as launching,
	 * both here and in the render direction.
	 */
	private static int localPropulsionStartTick;

	private AntiMagicClientEvents() {
	}

	@SubscribeEvent
	public static void onClientTickPost(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		boolean attackDown = minecraft.options.keyAttack.isDown();
		// Boost is wanted only with no screen open, attack held, Black Form active and a bound
		// Slayer in hand.
		boolean requestBoost = player != null && minecraft.screen == null && attackDown && isReadyForPropulsion(player);
		if (player != null && requestBoost != propulsionBoostRequested) {
			propulsionBoostRequested = requestBoost;
			PacketDistributor.sendToServer(new BlackFormPropulsionBoostPayload(requestBoost), new CustomPacketPayload[0]);
		} else if (player == null) {
			// With no player the state resets, so in the next world a packet is sent only once
			// boost is actually requested.
			propulsionBoostRequested = false;
		}
		// Propulsion is applied locally only when the state handler reports it active and the
		// player still qualifies.
		boolean localPropulsion = player != null && AntiMagicStateHandler.isSlayerPropulsionActive(player) && isReadyForPropulsion(player);
		if (localPropulsion && !localPropulsionWasActive) {
			localPropulsionStartTick = player.tickCount;
		}
		if (localPropulsion) {
			// If propulsion started at tick 100, ticks 100 to 103 are launching and tick 104
			// onward is not.
			applyLocalPropulsion(player, player.tickCount - localPropulsionStartTick <= 3, propulsionBoostRequested);
		} else if (player != null && AntiMagicStateHandler.isSlayerPropulsionActive(player)) {
			// Propulsion still flagged active when the player no longer qualifies, for example
			// after a sword swap or the end of Black Form, is switched off on the client.
			AntiMagicStateHandler.setClientSlayerPropulsionActive(player, false, true);
		}
		localPropulsionWasActive = localPropulsion;
		// Recall fires once per press, because attack must be down this tick but not the last one.
		if (player != null
				&& minecraft.screen == null
				&& attackDown
				&& !attackWasDown
				&& player.getMainHandItem().isEmpty()
				&& AntiMagicRestrictionHandler.hasAntiMagic(player)) {
			PacketDistributor.sendToServer(new RecallDemonSwordPayload(true), new CustomPacketPayload[0]);
		}
		attackWasDown = attackDown;
	}

	private static boolean isReadyForPropulsion(LocalPlayer player) {
		return AntiMagicStateHandler.isBlackFormActive(player) && isSlayer(player.getMainHandItem(), player);
	}

	private static void applyLocalPropulsion(LocalPlayer player, boolean launching, boolean boosting) {
		Vec3 direction = player.getLookAngle().normalize();
		// During the first ticks of a launch, force at least a slight upward climb
		if (launching && direction.y < 0.22D) {
			// Looking at (0.8, -0.6, 0) becomes (0.8, 0.22, 0), which normalizes to about (0.964,
			// 0.265, 0).
			direction = new Vec3(direction.x, 0.22D, direction.z).normalize();
		}
		double speed = UniqueSkillsConfig.getBlackFormSlayerPropulsionSpeed();
		if (boosting) {
			speed *= UniqueSkillsConfig.BLACK_FORM_SLAYER_PROPULSION_BOOST_MULTIPLIER.get();
		}
		// Replaces the velocity outright, so gravity and earlier momentum do not add to the
		// configured speed, which is scaled by the boost multiplier when boosting.
		player.setDeltaMovement(direction.scale(speed));
		// Clears the fall distance so a long dive does not count toward fall damage on landing.
		player.resetFallDistance();
	}

	/**
	 * Requires a player with Black Form and a bound Slayer. For the local player with propulsion
	 * active the pose always shows. Otherwise the player must be airborne with a squared speed
	 * above 0.45, about 0.67 blocks per tick.
	 */
	public static boolean shouldRenderSlayerPropulsionPose(LivingEntity entity) {
		if (!(entity instanceof Player owner) || !isSlayer(entity.getMainHandItem(), owner) || !AntiMagicStateHandler.isBlackFormActive(entity)) {
			return false;
		}
		if (entity == Minecraft.getInstance().player && AntiMagicStateHandler.isSlayerPropulsionActive(entity)) {
			return true;
		}
		return !entity.onGround() && entity.getDeltaMovement().lengthSqr() > 0.45D;
	}

	public static Vec3 getSlayerPropulsionRenderDirection(LivingEntity entity, float partialTick) {
		Vec3 direction = entity.getViewVector(partialTick).normalize();
		// The launch lift applies only to the local player, since localPropulsionStartTick is
		// tracked only for that player.
		boolean launching = entity == Minecraft.getInstance().player
				&& AntiMagicStateHandler.isSlayerPropulsionActive(entity)
				&& entity.tickCount - localPropulsionStartTick <= 3;
		if (launching && direction.y < 0.22D) {
			direction = new Vec3(direction.x, 0.22D, direction.z).normalize();
		}
		// Falls back to +Z when the vector is near zero, so callers always get a usable direction.
		return direction.lengthSqr() > 0.000001D ? direction : new Vec3(0.0D, 0.0D, 1.0D);
	}

	/**
	 * The sword must be of the Slayer type and also bound to this player.
	 */
	private static boolean isSlayer(ItemStack stack, Player player) {
		return stack.getItem() instanceof DemonSwordItem sword
				&& sword.getSwordType() == DemonSwordType.SLAYER && DemonSwordItem.isBoundTo(stack, player);
	}
}
