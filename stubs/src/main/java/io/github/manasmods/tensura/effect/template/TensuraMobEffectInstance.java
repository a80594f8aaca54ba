// Stand-in for Tensura's TensuraMobEffectInstance: what Tensura adds to every effect instance (who applied it, with which ability).
package io.github.manasmods.tensura.effect.template;

import java.util.UUID;

import io.github.manasmods.tensura.storage.ability.AbilitySlot;

public interface TensuraMobEffectInstance {
    /** The skill or magic, and its mode, that applied the effect, or null. */
    AbilitySlot tensura$getSourceAbility();

    /** The entity that applied the effect, or null. */
    UUID tensura$getSource();

    void tensura$setSource(UUID source, AbilitySlot ability);
}
