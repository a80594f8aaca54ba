// Stand-in for Tensura's Curse Bind: a necromancy spell that binds the creature the caster looks at.
package io.github.manasmods.tensura.ability.magic.spiritual.necromancy;

import io.github.manasmods.tensura.ability.magic.Magic;

public class CurseBindMagic extends Magic {
    public static final Config CONFIG = new Config();

    public CurseBindMagic() {
        super(MagicType.SPIRITUAL, 40);
    }

    /** The spell's settings. */
    public static final class Config {
        /** How far the bound creature may be. */
        public double range = 16.0D;
    }
}
