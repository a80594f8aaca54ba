// Stand-in for Tensura's Magic: a spell, an ability learned and cast with magicules rather than a skill.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.tensura.ability.TensuraSkill;

public abstract class Magic extends TensuraSkill {
    /** The kind of magic damage carries. */
    public enum MagicType {
        ASPECTUAL
    }
}
