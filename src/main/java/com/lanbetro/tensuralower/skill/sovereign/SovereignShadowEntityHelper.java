/*
 * Stores and reads shadow identity in an entity's persistent data: a marker flag, the owner's
 * UUID, a shadow id, and an optional command-target UUID. The UUID readers return null when the
 * entity is not marked, the key is absent or the read throws, so callers test for null instead of
 * catching. isShadowOwnedBy and isCommandedTarget build on those readers and treat any null as
 * false.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SovereignShadowEntityHelper {
	
	public static final String SHADOW_MARKER = "TensuraLowerSovereignShadow";
	public static final String OWNER_UUID = "TensuraLowerSovereignOwner";
	public static final String SHADOW_ID = "TensuraLowerShadowId";
	public static final String COMMAND_TARGET_UUID = "TensuraLowerShadowCommandTarget";
	
	private SovereignShadowEntityHelper() {
	}
	
	/**
	 * Any leftover command target is removed so a re-marked entity starts with no target order.
	 */
	public static void markAsShadow(Entity entity, UUID ownerUuid, UUID shadowId) {
		CompoundTag data = entity.getPersistentData();
		
		data.putBoolean(SHADOW_MARKER, true);
		data.putUUID(OWNER_UUID, ownerUuid);
		data.putUUID(SHADOW_ID, shadowId);
		data.remove(COMMAND_TARGET_UUID);
	}
	
	public static boolean isShadow(Entity entity) {
		return entity != null && entity.getPersistentData().getBoolean(SHADOW_MARKER);
	}
	
	/**
	 * Returns null for unmarked entities even if an owner key is present.
	 */
	public static UUID getOwnerUuid(Entity entity) {
		if (!isShadow(entity)) {
			return null;
		}
		
		CompoundTag data = entity.getPersistentData();
		
		if (!data.contains(OWNER_UUID)) {
			return null;
		}
		
		try {
			return data.getUUID(OWNER_UUID);
		} catch (Exception ignored) {
			return null;
		}
	}
	
	public static UUID getShadowId(Entity entity) {
		if (!isShadow(entity)) {
			return null;
		}
		
		CompoundTag data = entity.getPersistentData();
		
		if (!data.contains(SHADOW_ID)) {
			return null;
		}
		
		try {
			return data.getUUID(SHADOW_ID);
		} catch (Exception ignored) {
			return null;
		}
	}
	
	/**
	 * Null on either side gives false, so an unreadable owner never matches.
	 */
	public static boolean isShadowOwnedBy(Entity entity, UUID ownerUuid) {
		if (entity == null || ownerUuid == null) {
			return false;
		}
		
		UUID storedOwner = getOwnerUuid(entity);
		return ownerUuid.equals(storedOwner);
	}
	
	/**
	 * A null target removes the key rather than storing an empty value, so later reads return
	 * null.
	 */
	public static void setCommandTarget(Entity shadow, LivingEntity target) {
		CompoundTag data = shadow.getPersistentData();
		
		if (target == null) {
			data.remove(COMMAND_TARGET_UUID);
			return;
		}
		
		data.putUUID(COMMAND_TARGET_UUID, target.getUUID());
	}
	
	public static void clearCommandTarget(Entity shadow) {
		shadow.getPersistentData().remove(COMMAND_TARGET_UUID);
	}
	
	/**
	 * Does not check the shadow marker, so it reads the key from any entity.
	 */
	public static UUID getCommandTargetUuid(Entity shadow) {
		CompoundTag data = shadow.getPersistentData();
		
		if (!data.contains(COMMAND_TARGET_UUID)) {
			return null;
		}
		
		try {
			return data.getUUID(COMMAND_TARGET_UUID);
		} catch (Exception ignored) {
			return null;
		}
	}
	
	public static boolean isCommandedTarget(
			Entity shadow,
			LivingEntity target
	) {
		// Null shadow or target returns false, as does a shadow with no stored command target.
		if (shadow == null || target == null) {
			return false;
		}
		
		UUID commandedTarget = getCommandTargetUuid(shadow);
		return commandedTarget != null && commandedTarget.equals(target.getUUID());
	}
}
