/*
 * Keeps a client-side set of entity ids flagged as shadows. Ids are added and removed one at a
 * time and duplicates collapse, while snapshot returns an unmodifiable copy that later changes do
 * not affect.
 */
package com.lanbetro.tensuralower.client;

import java.util.HashSet;
import java.util.Set;

public final class SovereignShadowVisualClient {
    private static final Set<Integer> SHADOW_ENTITY_IDS = new HashSet<>();

    private SovereignShadowVisualClient() {
    }

    public static void markShadow(int entityId) {
        SHADOW_ENTITY_IDS.add(entityId);
    }

    public static void unmarkShadow(int entityId) {
        SHADOW_ENTITY_IDS.remove(entityId);
    }

    public static boolean hasShadows() {
        return !SHADOW_ENTITY_IDS.isEmpty();
    }

    public static Set<Integer> snapshot() {
        return Set.copyOf(SHADOW_ENTITY_IDS);
    }
}
