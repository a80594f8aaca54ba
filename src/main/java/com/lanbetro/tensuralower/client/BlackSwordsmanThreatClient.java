/*
 * Holds the entity ids the server marked as threats; the whole list is replaced at once and
 * queried by id. Each call first compares the current client level with the remembered one and
 * empties the set on a change, so ids from a previous world or dimension are never matched.
 */
package com.lanbetro.tensuralower.client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class BlackSwordsmanThreatClient {

	private static final Set<Integer> THREAT_ENTITY_IDS = new HashSet<>();
	private static ClientLevel activeLevel;

	private BlackSwordsmanThreatClient() {
	}

	public static void replaceThreats(List<Integer> entityIds) {
		refreshLevel();
		THREAT_ENTITY_IDS.clear();
		if (entityIds == null) {
			return;
		}
		for (Integer entityId : entityIds) {
			// Null and negative ids are skipped.
			if (entityId != null && entityId >= 0) {
				THREAT_ENTITY_IDS.add(entityId);
			}
		}
	}

	public static boolean isThreat(int entityId) {
		refreshLevel();
		return THREAT_ENTITY_IDS.contains(entityId);
	}

	private static void refreshLevel() {
		ClientLevel currentLevel = Minecraft.getInstance().level;
		if (currentLevel == activeLevel) {
			return;
		}
		activeLevel = currentLevel;
		THREAT_ENTITY_IDS.clear();
	}
}
