// Stand-in for Tensura's MagicCircleVariant: the look of a magic circle, by school of magic.
package io.github.manasmods.tensura.entity.variant;

public enum MagicCircleVariant {
    DEFAULT,
    NECROMANCY,
    DARK
}
