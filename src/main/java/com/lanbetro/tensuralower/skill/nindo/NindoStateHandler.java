/*
 * Keeps a skill instance's attribute bonuses, regeneration and timed nine-tails state up to date
 * for a server player, storing all per-instance state in the instance's NBT tag. tick is meant to
 * run every server tick. It reapplies the Uzumaki max-health and max-magicule multipliers, toggles
 * a movement bonus below a health threshold, counts down the nine-tails active and cooldown
 * counters, and heals and restores magicules on fixed intervals. tryActivateNineTails starts both
 * counters together, and getDamageMultiplier reads the same threshold and active counter to scale
 * damage. The death, respawn, logout and forget hooks strip the modifiers this class adds and
 * clear counters, so transient bonuses do not linger.
 */
package com.lanbetro.tensuralower.skill.nindo;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Vector3f;

public final class NindoStateHandler {

    /**
     * Holds the game time of the last processed tick, so repeated calls within one game tick do
     * the work only once.
     */
    private static final String LAST_TICK_TAG = "TensuraLowerNindoLastStateTickV1";
    private static final String NINE_TAILS_ACTIVE_TICKS_TAG = "TensuraLowerNindoNineTailsActiveTicksV1";
    private static final String NINE_TAILS_COOLDOWN_TICKS_TAG = "TensuraLowerNindoNineTailsCooldownTicksV1";

    /**
     * Fixed IDs let ensureModifier replace and removeModifier find exactly these modifiers. The
     * two movement-speed IDs differ so the ninja-way and nine-tails bonuses stack instead of
     * overwriting each other.
     */
    private static final ResourceLocation UZUMAKI_HEALTH_MODIFIER_ID = id("nindo_uzumaki_health");
    private static final ResourceLocation UZUMAKI_MAGICULE_MODIFIER_ID = id("nindo_uzumaki_magicules");
    private static final ResourceLocation NINJA_WAY_SPEED_MODIFIER_ID = id("nindo_ninja_way_speed");
    private static final ResourceLocation NINE_TAILS_SPEED_MODIFIER_ID = id("nindo_nine_tails_speed");
    private static final ResourceLocation NINE_TAILS_KNOCKBACK_MODIFIER_ID = id("nindo_nine_tails_knockback_resistance");

    private static final DustParticleOptions ORANGE_CHAKRA =
            new DustParticleOptions(new Vector3f(1.0F, 0.22F, 0.02F), 1.35F);
    private static final DustParticleOptions RED_CHAKRA =
            new DustParticleOptions(new Vector3f(0.72F, 0.02F, 0.01F), 1.05F);

    private NindoStateHandler() {
    }

    /**
     * Server-only per-tick update. Later steps read the health ratio after the max-health modifier
     * has been reapplied.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();
        long gameTime = player.level().getGameTime();
        if (tag.getLong(LAST_TICK_TAG) == gameTime) return;
        tag.putLong(LAST_TICK_TAG, gameTime);

        // Calling this every tick is cheap because ensureModifier returns early when an identical
        // modifier is present. A changed config amount is picked up on the next tick.
        ensureModifier(player, Attributes.MAX_HEALTH, UZUMAKI_HEALTH_MODIFIER_ID,
                UniqueSkillBalanceConfig.NINDO_UZUMAKI_MAXIMUM_BONUS.get(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player, TensuraAttributes.MAX_MAGICULE, UZUMAKI_MAGICULE_MODIFIER_ID,
                UniqueSkillBalanceConfig.NINDO_UZUMAKI_MAXIMUM_BONUS.get(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        boolean mastered = instance.isMastered(player);
        // Exclusive comparison: with a threshold of 0.5, a player at 10 of 20 health has a ratio
        // of exactly 0.5 and gets no bonus.
        boolean ninjaWayActive = isBelowFraction(player,
                UniqueSkillBalanceConfig.NINDO_NINJA_WAY_THRESHOLD.get(), false);

        if (ninjaWayActive) {
            ensureModifier(player, Attributes.MOVEMENT_SPEED, NINJA_WAY_SPEED_MODIFIER_ID,
                    mastered ? UniqueSkillBalanceConfig.NINDO_MASTERED_NINJA_WAY_BONUS.get()
                            : UniqueSkillBalanceConfig.NINDO_NORMAL_NINJA_WAY_BONUS.get(),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            removeModifier(player, Attributes.MOVEMENT_SPEED, NINJA_WAY_SPEED_MODIFIER_ID);
        }

        // Missing keys read as 0, and the clamp keeps negative stored values from counting as
        // active or cooling down.
        int activeTicks = Math.max(0, tag.getInt(NINE_TAILS_ACTIVE_TICKS_TAG));
        int cooldownTicks = Math.max(0, tag.getInt(NINE_TAILS_COOLDOWN_TICKS_TAG));
        if (activeTicks > 0) {
            ensureModifier(player, Attributes.MOVEMENT_SPEED, NINE_TAILS_SPEED_MODIFIER_ID,
                    UniqueSkillBalanceConfig.NINDO_NINE_TAILS_SPEED_BONUS.get(),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            ensureModifier(player, Attributes.KNOCKBACK_RESISTANCE, NINE_TAILS_KNOCKBACK_MODIFIER_ID,
                    UniqueSkillBalanceConfig.NINDO_NINE_TAILS_KNOCKBACK_RESISTANCE.get(),
                    AttributeModifier.Operation.ADD_VALUE);

            // The counter is decremented after the bonuses are applied, so a duration of 200
            // grants the effect on exactly 200 processed ticks, ending on the call that reaches 0.
            activeTicks--;
            tag.putInt(NINE_TAILS_ACTIVE_TICKS_TAG, activeTicks);
            spawnNineTailsAura(player);
            // Heals once every 20 ticks by a fraction of max health, for example 0.05 of 40 gives
            // 2. The clamp stops a negative fraction from producing a negative heal.
            if (player.tickCount % 20 == 0) {
                player.heal((float) Math.max(0.0, player.getMaxHealth()
                        * UniqueSkillBalanceConfig.NINDO_NINE_TAILS_HEAL_FRACTION.get()));
            }
            // The modifiers are removed on the same tick the counter hits 0, and the end message
            // is skipped if the player has died.
            if (activeTicks == 0) {
                removeNineTailsModifiers(player);
                if (player.isAlive()) {
                    message(player, "tensura_lower.skill.nindo.nine_tails.ended", ChatFormatting.GOLD);
                }
            }
        } else {
            // Runs on every inactive tick, so nine-tails modifiers are dropped once the active
            // counter is gone, for example after onDeath clears it.
            removeNineTailsModifiers(player);
        }
        // The cooldown counts down independently of the active counter, and both start together,
        // so the cooldown time includes the active duration.
        if (cooldownTicks > 0) {
            tag.putInt(NINE_TAILS_COOLDOWN_TICKS_TAG, cooldownTicks - 1);
        }

        // Heals only living, damaged players, on ticks whose count is a multiple of the configured
        // interval.
        if (player.tickCount % UniqueSkillBalanceConfig.NINDO_UZUMAKI_HEAL_INTERVAL_TICKS.get() == 0
                && player.getHealth() > 0.0F && player.getHealth() < player.getMaxHealth()) {
            player.heal(UniqueSkillBalanceConfig.NINDO_UZUMAKI_HEAL_AMOUNT.get().floatValue());
        }
        if (player.tickCount % 20 == 0) {
            NindoEnergyHelper.restoreMagicules(player, mastered
                    ? UniqueSkillBalanceConfig.NINDO_MASTERED_MAGICULE_REGEN.get()
                    : UniqueSkillBalanceConfig.NINDO_NORMAL_MAGICULE_REGEN.get());
            // The counters written to the tag each tick are flagged as changed only here and in
            // the event hooks.
            instance.markDirty();
        }
    }

    /**
     * Uses an inclusive threshold, unlike the ninja-way check. Fails while the effect is still
     * active or the cooldown is running.
     */
    public static boolean tryActivateNineTails(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || !player.isAlive()) return false;
        if (!isBelowFraction(player, UniqueSkillBalanceConfig.NINDO_NINE_TAILS_THRESHOLD.get(), true)) return false;

        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(NINE_TAILS_ACTIVE_TICKS_TAG) > 0 || tag.getInt(NINE_TAILS_COOLDOWN_TICKS_TAG) > 0) {
            return false;
        }

        tag.putInt(NINE_TAILS_ACTIVE_TICKS_TAG, UniqueSkillBalanceConfig.NINDO_NINE_TAILS_DURATION_TICKS.get());
        tag.putInt(NINE_TAILS_COOLDOWN_TICKS_TAG, instance.isMastered(player)
                ? UniqueSkillBalanceConfig.NINDO_MASTERED_NINE_TAILS_COOLDOWN_TICKS.get()
                : UniqueSkillBalanceConfig.NINDO_NORMAL_NINE_TAILS_COOLDOWN_TICKS.get());
        instance.markDirty();
        // The bonuses are applied immediately, so they are in place before the next tick.
        ensureModifier(player, Attributes.MOVEMENT_SPEED, NINE_TAILS_SPEED_MODIFIER_ID,
                UniqueSkillBalanceConfig.NINDO_NINE_TAILS_SPEED_BONUS.get(),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player, Attributes.KNOCKBACK_RESISTANCE, NINE_TAILS_KNOCKBACK_MODIFIER_ID,
                UniqueSkillBalanceConfig.NINDO_NINE_TAILS_KNOCKBACK_RESISTANCE.get(),
                AttributeModifier.Operation.ADD_VALUE);

        if (player.level() instanceof ServerLevel level) {
            // A null player argument means the growl is also sent to the activating player.
            level.playSound(null, player.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.8F, 1.45F);
        }
        message(player, "tensura_lower.skill.nindo.nine_tails.activated", ChatFormatting.DARK_RED);
        return true;
    }

    /**
     * getOrCreateTag may create an empty tag as a side effect of this read.
     */
    public static boolean isNineTailsActive(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getInt(NINE_TAILS_ACTIVE_TICKS_TAG) > 0;
    }

    /**
     * The bonuses multiply. For example, a ninja-way bonus of 0.3 and a nine-tails bonus of 0.5
     * give 1.3 × 1.5 = 1.95.
     */
    public static double getDamageMultiplier(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null) return 1.0;
        double multiplier = 1.0;
        if (isBelowFraction(owner, UniqueSkillBalanceConfig.NINDO_NINJA_WAY_THRESHOLD.get(), false)) {
            multiplier *= 1.0 + (instance.isMastered(owner)
                    ? UniqueSkillBalanceConfig.NINDO_MASTERED_NINJA_WAY_BONUS.get()
                    : UniqueSkillBalanceConfig.NINDO_NORMAL_NINJA_WAY_BONUS.get());
        }
        if (isNineTailsActive(instance)) {
            multiplier *= 1.0 + UniqueSkillBalanceConfig.NINDO_NINE_TAILS_DAMAGE_BONUS.get();
        }
        return multiplier;
    }

    /**
     * Only the modifiers are stripped. The counters stay in the tag, so a still-active nine-tails
     * effect has its bonuses reapplied by the next tick.
     */
    public static void prepareForLogout(ServerPlayer player) {
        removeAllModifiers(player);
    }

    /**
     * Ends nine-tails but keeps the cooldown counter, so dying does not reset the wait.
     */
    public static void onDeath(ManasSkillInstance instance, ServerPlayer player) {
        instance.getOrCreateTag().remove(NINE_TAILS_ACTIVE_TICKS_TAG);
        removeAllModifiers(player);
        instance.markDirty();
    }

    public static void onRespawn(ManasSkillInstance instance, ServerPlayer player) {
        instance.getOrCreateTag().remove(NINE_TAILS_ACTIVE_TICKS_TAG);
        // Clearing the last-tick marker lets the first tick after respawn run even if the stored
        // time matches.
        instance.getOrCreateTag().remove(LAST_TICK_TAG);
        removeAllModifiers(player);
        instance.markDirty();
    }

    /**
     * Clears every counter and modifier, returning the tag keys this class owns to their absent
     * state.
     */
    public static void onForget(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(LAST_TICK_TAG);
        tag.remove(NINE_TAILS_ACTIVE_TICKS_TAG);
        tag.remove(NINE_TAILS_COOLDOWN_TICKS_TAG);
        removeAllModifiers(player);
        instance.markDirty();
    }

    private static void spawnNineTailsAura(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // The particles are centred near mid-body height and spread in proportion to the hitbox.
        double y = player.getY() + player.getBbHeight() * 0.52;
        level.sendParticles(ORANGE_CHAKRA, player.getX(), y, player.getZ(), 5,
                player.getBbWidth() * 0.65, player.getBbHeight() * 0.48, player.getBbWidth() * 0.65, 0.025);
        // The red layer is emitted only every third tick, on top of the orange layer that is
        // emitted every tick.
        if (player.tickCount % 3 == 0) {
            level.sendParticles(RED_CHAKRA, player.getX(), y, player.getZ(), 3,
                    player.getBbWidth() * 0.55, player.getBbHeight() * 0.40, player.getBbWidth() * 0.55, 0.018);
        }
    }

    private static boolean isBelowFraction(LivingEntity entity, double fraction, boolean inclusive) {
        // A floor of 1 on the divisor avoids dividing by zero when max health is 0.
        double maximum = Math.max(1.0, entity.getMaxHealth());
        double ratio = entity.getHealth() / maximum;
        return inclusive ? ratio <= fraction : ratio < fraction;
    }

    private static void removeAllModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.MAX_HEALTH, UZUMAKI_HEALTH_MODIFIER_ID);
        removeModifier(entity, TensuraAttributes.MAX_MAGICULE, UZUMAKI_MAGICULE_MODIFIER_ID);
        removeModifier(entity, Attributes.MOVEMENT_SPEED, NINJA_WAY_SPEED_MODIFIER_ID);
        removeNineTailsModifiers(entity);
        // Removing the health bonus can leave health above the new maximum, for example 30 of 30
        // dropping to a maximum of 20. This clamps it to 20.
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    private static void removeNineTailsModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.MOVEMENT_SPEED, NINE_TAILS_SPEED_MODIFIER_ID);
        removeModifier(entity, Attributes.KNOCKBACK_RESISTANCE, NINE_TAILS_KNOCKBACK_MODIFIER_ID);
    }

    private static void ensureModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                                       double amount, AttributeModifier.Operation operation) {
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance == null) return;
        AttributeModifier existing = attributeInstance.getModifier(id);
        // The tolerance absorbs floating-point differences in config values, so an equal modifier
        // is not needlessly removed and re-added.
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001 && existing.operation() == operation) return;
        attributeInstance.removeModifier(id);
        // Transient modifiers are not saved with the entity, which is why tick reapplies them
        // continuously.
        attributeInstance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance != null) attributeInstance.removeModifier(id);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", path);
    }

    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        // Passing true shows the message in the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }
}
