/*
 * Holds, on the client, the set of entity ids currently marked as threats; replaceThreats replaces
 * the whole set and isThreat queries it. Both call refreshLevel first, so ids from a previous
 * level are discarded before the set is read or replaced.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class BlackSwordsmanThreatClient {
    private static final Set<Integer> THREAT_ENTITY_IDS = new HashSet<>();
    /**
     * The level the stored ids belong to, compared by reference.
     */
    private static ClientLevel activeLevel;

    private BlackSwordsmanThreatClient() {
    }

    /**
     * Clears the old set even when the list is null; null and negative ids are skipped, and
     * duplicates collapse in the set.
     */
    public static void replaceThreats(List<Integer> entityIds) {
        refreshLevel();
        THREAT_ENTITY_IDS.clear();
        if (entityIds == null) {
            return;
        }

        for (Integer entityId : entityIds) {
            if (entityId != null && entityId >= 0) {
                THREAT_ENTITY_IDS.add(entityId);
            }
        }
    }

    public static boolean isThreat(int entityId) {
        refreshLevel();
        return THREAT_ENTITY_IDS.contains(entityId);
    }

    // Entity ids are per level, so the set is dropped whenever the client level changes.
    private static void refreshLevel() {
        ClientLevel currentLevel = Minecraft.getInstance().level;
        if (currentLevel == activeLevel) {
            return;
        }

        activeLevel = currentLevel;
        THREAT_ENTITY_IDS.clear();
    }
}
