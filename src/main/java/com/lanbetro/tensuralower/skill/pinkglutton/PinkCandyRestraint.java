/*
 * Slows a candy-hit entity until an overworld game-time deadline kept in its persistent data,
 * using one multiplicative modifier on movement, flying, jump and swim attributes. apply sets the
 * deadline and runs tick at once. tick runs on every entity tick from PinkGluttonEvents and
 * refreshes the modifiers while the deadline lies ahead and the config is enabled. Otherwise tick
 * calls clear, which drops both the deadline and the modifiers.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import com.lanbetro.tensuralower.config.PinkGluttonConfig;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Reversible candy-only slowdown; it never stores pre-debuff movement attributes. */
public final class PinkCandyRestraint {
    private static final String UNTIL = "LowerPinkCandyRestraintUntil";
    private static final ResourceLocation MODIFIER = ResourceLocation.fromNamespaceAndPath("tensura_lower", "pink_candy_restraint");

    private PinkCandyRestraint() {}

    public static void apply(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive()) return;
        // Overworld time gives the deadline the same clock in every dimension; a repeat hit resets
        // the deadline from now rather than extending it.
        target.getPersistentData().putLong(UNTIL, level.getServer().overworld().getGameTime()
                + PinkGluttonConfig.CANDY_RESTRAINT.get());
        tick(target);
    }

    public static void tick(LivingEntity target) {
        // Entities with no deadline return at once, so untouched mobs cost only one tag lookup per
        // tick.
        if (!(target.level() instanceof ServerLevel level) || !target.getPersistentData().contains(UNTIL)) return;
        if (target.isAlive() && PinkGluttonConfig.ENABLED.get()
                && level.getServer().overworld().getGameTime() < target.getPersistentData().getLong(UNTIL)) {
            var reduction = PinkGluttonConfig.CANDY_RESTRAINED_MOVEMENT.get();
            for (var type : List.of(Attributes.MOVEMENT_SPEED, Attributes.FLYING_SPEED, Attributes.JUMP_STRENGTH,
                    ManasCoreAttributes.SWIM_SPEED_MULTIPLIER)) {
                AttributeInstance attribute = target.getAttribute(type);
                if (attribute == null) continue;
                AttributeModifier existing = attribute.getModifier(MODIFIER);
                // ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount, so a configured
                // reduction of 0.3 gives amount -0.7 and leaves 30% speed, and a reduction of 1
                // gives 0 and no modifier.
                double amount = reduction - 1D;
                // An unchanged modifier is left in place, but a config change between ticks still
                // replaces it with the new amount.
                if (existing != null && Double.compare(existing.amount(), amount) == 0) continue;
                attribute.removeModifier(MODIFIER);
                if (amount != 0) {
                    attribute.addTransientModifier(new AttributeModifier(MODIFIER, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
            // Mobs often replace movement input with velocity, so scale their already-committed horizontal motion too.
            if (target instanceof Mob && reduction < 1D) {
                var motion = target.getDeltaMovement();
                double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
                // Horizontal speed is capped at 0.5 blocks per tick times the reduction, for
                // example 0.15 at 0.3; the direction and vertical motion are kept.
                double cap = 0.5D * reduction;
                if (horizontal > cap) {
                    double ratio = cap / horizontal;
                    target.setDeltaMovement(motion.x * ratio, motion.y, motion.z * ratio);
                    // hurtMarked makes the server send the changed velocity to clients.
                    target.hurtMarked = true;
                }
            }
        } else {
            clear(target);
        }
    }

    public static void clear(LivingEntity target) {
        if (target.level().isClientSide()) return;
        target.getPersistentData().remove(UNTIL);
        for (var type : List.of(Attributes.MOVEMENT_SPEED, Attributes.FLYING_SPEED, Attributes.JUMP_STRENGTH,
                ManasCoreAttributes.SWIM_SPEED_MULTIPLIER)) {
            AttributeInstance attribute = target.getAttribute(type);
            if (attribute != null) attribute.removeModifier(MODIFIER);
        }
    }
}
