// Stand-in for Tensura's CharmSkill: the host's check whether a mind can be charmed.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class CharmSkill {
    private CharmSkill() {}

    /** The stand-in host has no charm immunities of its own, so any living mind may be charmed. */
    public static boolean canMindControl(LivingEntity target, Level level, boolean ignoreResistance, boolean ignoreOwner) {
        return target.isAlive();
    }
}
