/*
 * Applies a timed cut to a living entity's maximum health and keeps it in place each server tick
 * until it ends. apply stores an end tick and a reduction fraction in the entity's persistent data
 * and adds a transient max-health modifier. onEntityTickPost reads that data every tick, reapplies
 * the modifier, trims health to the new maximum and plays effects. It clears the data and the
 * modifier once the entity is dead or the end tick is reached. Because the modifier is transient,
 * the stored tags are what let the tick handler restore it.
 */
package com.lanbetro.tensuralower.skill.symbolofpeace;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SymbolOfPeaceSeveranceHandler {
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second, the figure shown in the message.
     */
    public static final int DURATION_TICKS = 1200;
    public static final double EMBERS_REDUCTION = 0.3D;
    public static final double PLUS_ULTRA_REDUCTION = 0.4D;

    private static final String UNTIL_TICK_TAG = "TensuraLowerUnitedStatesSeveranceUntilV39";
    private static final String REDUCTION_TAG = "TensuraLowerUnitedStatesSeveranceReductionV39";
    private static final ResourceLocation MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "united_states_smash_severance");

    private SymbolOfPeaceSeveranceHandler() {
    }

    public static void apply(LivingEntity target, ServerPlayer source, double requestedReduction) {
        if (target.level().isClientSide()) {
            return;
        }

        // Capped at 0.95, so at least 5% of max health remains. Zero or negative requests do
        // nothing.
        double reduction = Math.max(0.0D, Math.min(0.95D, requestedReduction));
        if (reduction <= 0.0D) {
            return;
        }

        CompoundTag data = target.getPersistentData();
        long gameTick = target.level().getGameTime();
        long existingUntil = data.getLong(UNTIL_TICK_TAG);
        // The stronger reduction wins and the end tick only moves later. For example, an active
        // 0.4 ending at tick 1500 hit by 0.3 at tick 1000 keeps 0.4 and ends at max(1500, 2200) =
        // 2200. An expired entry counts as 0.
        double existingReduction = existingUntil > gameTick ? data.getDouble(REDUCTION_TAG) : 0.0D;
        double appliedReduction = Math.max(existingReduction, reduction);
        data.putLong(UNTIL_TICK_TAG, Math.max(existingUntil, gameTick + DURATION_TICKS));
        data.putDouble(REDUCTION_TAG, appliedReduction);
        applyModifier(target, appliedReduction);
        // Health above the lowered maximum is cut down to it at once.
        if (target.getHealth() > target.getMaxHealth()) {
            target.setHealth(target.getMaxHealth());
        }

        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.displayClientMessage(Component.translatable(
                            "tensura_lower.skill.symbol_of_peace.united_states.severed",
                            source.getDisplayName(), Math.round(appliedReduction * 100.0D),
                            DURATION_TICKS / 20)
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity target) || target.level().isClientSide()) {
            return;
        }

        CompoundTag data = target.getPersistentData();
        long untilTick = data.getLong(UNTIL_TICK_TAG);
        // getLong returns 0 when the tag is absent, so unaffected entities leave here.
        if (untilTick <= 0L) {
            return;
        }
        if (!target.isAlive() || untilTick <= target.level().getGameTime()) {
            clear(target);
            return;
        }

        // The stored value is clamped again, and a non-positive one clears the effect.
        double reduction = Math.max(0.0D, Math.min(0.95D, data.getDouble(REDUCTION_TAG)));
        if (reduction <= 0.0D) {
            clear(target);
            return;
        }

        applyModifier(target, reduction);
        if (target.getHealth() > target.getMaxHealth()) {
            target.setHealth(target.getMaxHealth());
        }
        SymbolOfPeaceVfxHandler.tickSeverance(target);
    }

    private static void applyModifier(LivingEntity target, double reduction) {
        AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }

        AttributeModifier current = maxHealth.getModifier(MODIFIER_ID);
        // The modifier stores -reduction, so a sum near zero means the current modifier already
        // matches and nothing needs re-adding this tick.
        if (current != null && Math.abs(current.amount() + reduction) <= 0.0001D) {
            return;
        }

        maxHealth.removeModifier(MODIFIER_ID);
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 - reduction); with 0.4, a max health
        // of 20 becomes 12.
        maxHealth.addTransientModifier(new AttributeModifier(
                MODIFIER_ID,
                -reduction,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Removes both tags and the modifier, so the next tick exits at the untilTick check.
     */
    private static void clear(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        data.remove(UNTIL_TICK_TAG);
        data.remove(REDUCTION_TAG);
        AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.removeModifier(MODIFIER_ID);
        }
    }
}
