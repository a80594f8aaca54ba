// Stand-in for Tensura's MagicUtils: the host's checks on spell casters.
package io.github.manasmods.tensura.ability.magic;

import net.minecraft.world.entity.LivingEntity;

public final class MagicUtils {
    private MagicUtils() {}

    /** Whether the caster skips chanting; no skill of the stand-in host grants it. */
    public static boolean hasChantAnnulment(LivingEntity cast) {
        return false;
    }
}
