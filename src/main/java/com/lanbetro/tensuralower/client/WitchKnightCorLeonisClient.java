/*
 * Keeps the set of entity ids the server reports as linked allies, for client code that asks
 * isLinked. replaceLinkedAllies replaces the whole set on every call. A null list leaves it empty,
 * and null or negative ids are skipped. Both public methods first call refreshLevel, which empties
 * the set when the client level object changes, so ids from a previous level never match.
 */
package com.lanbetro.tensuralower.client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class WitchKnightCorLeonisClient {
    /**
     * Ids are only meaningful within activeLevel, and every reader goes through refreshLevel
     * before use.
     */
    private static final Set<Integer> LINKED_ENTITY_IDS = new HashSet<>();
    private static ClientLevel activeLevel;

    private WitchKnightCorLeonisClient() {
    }

    public static void replaceLinkedAllies(List<Integer> entityIds) {
        refreshLevel();
        LINKED_ENTITY_IDS.clear();
        if (entityIds == null) {
            return;
        }
        for (Integer entityId : entityIds) {
            if (entityId != null && entityId >= 0) {
                LINKED_ENTITY_IDS.add(entityId);
            }
        }
    }

    public static boolean isLinked(int entityId) {
        refreshLevel();
        return LINKED_ENTITY_IDS.contains(entityId);
    }

    private static void refreshLevel() {
        ClientLevel currentLevel = Minecraft.getInstance().level;
        if (currentLevel == activeLevel) {
            return;
        }
        activeLevel = currentLevel;
        LINKED_ENTITY_IDS.clear();
    }
}
