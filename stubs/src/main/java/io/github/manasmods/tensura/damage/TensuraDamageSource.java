// Stand-in for Tensura's TensuraDamageSource: what Tensura adds to every damage source (its ability, cost and bypasses).
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

public interface TensuraDamageSource {
    /** The skill or magic that dealt the damage, or null. */
    ManasSkillInstance tensura$getAbilityInstance();

    void tensura$setAbilityInstance(ManasSkillInstance instance);

    /** The kind of magic the damage carries, or null for none. */
    Magic.MagicType tensura$getMagicType();

    void tensura$setMagicType(Magic.MagicType type);

    /** Magicules spent on the attack. */
    double tensura$getMagiculeCost();

    void tensura$setMagiculeCost(double cost);

    /** Damage to the soul rather than the body. */
    boolean tensura$isSpiritual();

    /** Damage of another kind that counts as physical. */
    boolean tensura$isPhysicalConverted();

    /** The damage cannot be dodged. */
    void tensura$setDodgeBypass();

    boolean tensura$isDodgeBypass();

    float tensura$getResistanceBypassLevel();

    void tensura$setResistanceBypassLevel(float level);

    float tensura$getBarrierBypassLevel();

    void tensura$setBarrierBypassLevel(float level);
}
