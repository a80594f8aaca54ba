/*
 * Runs a toggled "manifested" state for a skill instance, kept entirely as flag and counter
 * entries in the instance's tag. onPressed toggles the state: it ends an active manifestation, or
 * starts one when the instance is not sealed and pressure is at least 80. Each onTick call counts
 * as one tick: it reapplies two attribute modifiers, awards mastery every 100 ticks, drains
 * pressure once per 20 ticks at a rate that doubles after 1500 ticks, and ends the state with a
 * cooldown when sealed or out of pressure. Getter methods give neutral multipliers unless the
 * state is active. The remaining helpers spawn server-side particles and sounds for activation,
 * escalation, weakening and collapse.
 */
package com.lanbetro.tensuralower.skill.calamity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.storage.effect.EffectStorage;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder with a private constructor, so all state lives in the skill instance's tag
 * and the player's attributes, never in this class.
 */
public final class DisasterManifestedHandler {

    /**
     * Compared with the raw pressure in onPressed, while the message shows a rounded value:
     * pressure 79.6 is rejected even though it is displayed as 80.
     */
    public static final double MINIMUM_ACTIVATION_PRESSURE = 80.0D;
    /**
     * Returned by getCalamityDamageMultiplier only while active; the range and reduction values
     * below follow the same rule, falling back to 1.0, 1.0 and 0.0.
     */
    public static final double CALAMITY_DAMAGE_MULTIPLIER = 1.25D;
    public static final double CALAMITY_RANGE_MULTIPLIER = 1.5D;
    public static final double INCOMING_DAMAGE_REDUCTION = 0.25D;

    /**
     * Added with ADD_VALUE, so with the scale attribute's default base of 1.0 and no other
     * modifiers the player becomes 1.5 in scale.
     */
    private static final double MANIFESTED_SCALE_BONUS = 0.50D;
    /**
     * With the vanilla default step height of 0.6 and no other modifiers, this gives 0.9 blocks.
     */
    private static final double MANIFESTED_STEP_HEIGHT_BONUS = 0.30D;

    /**
     * Public so other code can match the modifier id; hasManifestedScale checks this id on the
     * entity itself rather than the skill tag.
     */
    public static final ResourceLocation SCALE_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "disaster_manifested_scale");

    private static final ResourceLocation STEP_HEIGHT_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "disaster_manifested_step_height");

    /**
     * Passed in seconds to setCoolDown: 5 × 60 = 300.
     */
    private static final int COOLDOWN_SECONDS = 5 * 60;
    /**
     * 75 × 20 = 1500 ticks, which is 75 seconds at the standard 20 ticks per second.
     */
    private static final int ESCALATION_TIME_TICKS = 75 * 20;

    /**
     * Amounts removed at each drain, which happens once every 20 onTick calls, not per tick.
     */
    private static final double NORMAL_DRAIN_PER_SECOND = 1.0D;
    private static final double ESCALATED_DRAIN_PER_SECOND = 2.0D;

    /**
     * Mastery is awarded on elapsed ticks 100, 200, 300 and so on, one point each time.
     */
    private static final int MASTERY_INTERVAL_TICKS = 100;

    /**
     * beginManifestation writes all five keys and clearState removes them all; missing keys read
     * back as false or 0, so a cleared instance reads as inactive.
     */
    private static final String ACTIVE_TAG = "CalamityDisasterManifested";
    private static final String ELAPSED_TICKS_TAG = "CalamityDisasterManifestedElapsedTicks";
    private static final String DRAIN_COUNTER_TAG = "CalamityDisasterManifestedDrainCounter";
    private static final String ESCALATION_ANNOUNCED_TAG = "CalamityDisasterManifestedEscalationAnnounced";
    private static final String LAST_VISUAL_STAGE_TAG = "CalamityDisasterManifestedLastVisualStage";

    private DisasterManifestedHandler() {
    }

    /**
     * getOrCreateTag means the tag is never absent here; an instance that has never been activated
     * has no key and reads false.
     */
    public static boolean isActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(ACTIVE_TAG);
    }

    /**
     * Pressure generation is blocked for exactly as long as the manifestation is active.
     */
    public static boolean blocksPressureGeneration(ManasSkillInstance instance) {
        return isActive(instance);
    }

    public static double getCalamityDamageMultiplier(ManasSkillInstance instance) {
        return isActive(instance) ? CALAMITY_DAMAGE_MULTIPLIER : 1.0D;
    }

    public static double getCalamityRangeMultiplier(ManasSkillInstance instance) {
        return isActive(instance) ? CALAMITY_RANGE_MULTIPLIER : 1.0D;
    }

    public static double getIncomingDamageReduction(ManasSkillInstance instance) {
        return isActive(instance) ? INCOMING_DAMAGE_REDUCTION : 0.0D;
    }

    /**
     * Reads the entity's attributes, not any skill tag, so it works for any living entity;
     * entities without a scale attribute return false.
     */
    public static boolean hasManifestedScale(LivingEntity entity) {
        AttributeInstance scaleAttribute = entity.getAttribute(Attributes.SCALE);
        if (scaleAttribute == null) {
            return false;
        }

        return scaleAttribute.hasModifier(SCALE_MODIFIER_ID);
    }

    /**
     * Brings the attributes in line with the tag state; both branches can be called repeatedly
     * because apply checks for an existing modifier first.
     */
    public static void syncBodyTransformation(ManasSkillInstance instance, ServerPlayer player) {
        if (isActive(instance)) {
            applyBodyTransformation(player);
        } else {
            removeBodyTransformation(player);
        }
    }

    /**
     * Returns true while active, even if sealed, so the press that ends the state is never
     * blocked; pressure is not checked here, only in onPressed.
     */
    public static boolean canActivate(ManasSkillInstance instance, ServerPlayer player) {
        if (isActive(instance)) {
            return true;
        }

        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return false;
        }

        return true;
    }

    /**
     * Runs only on the server. The active check comes before the seal check, so a sealed instance
     * can still be switched off, and that path starts the cooldown.
     */
    public static void onPressed(ManasSkillInstance instance, ServerPlayer player) {
        if (player.level().isClientSide()) {
            return;
        }

        if (isActive(instance)) {
            endManifestation(instance, player, true);
            return;
        }

        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return;
        }

        double currentPressure = CalamitySkill.getPressure(instance);
        if (currentPressure < MINIMUM_ACTIVATION_PRESSURE) {
            // The rounding is for the message only; the comparison above uses the unrounded value.
            int displayedPressure = (int) Math.round(currentPressure);

            player.displayClientMessage(
                    Component.translatable(
                            "tensura_lower.skill.calamity.disaster_manifested.need_pressure",
                            displayedPressure
                    ).withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        beginManifestation(instance, player);
    }

    /**
     * Resets every counter so values from an earlier run do not carry over.
     */
    private static void beginManifestation(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();

        tag.putBoolean(ACTIVE_TAG, true);
        tag.putInt(ELAPSED_TICKS_TAG, 0);
        tag.putInt(DRAIN_COUNTER_TAG, 0);
        tag.putBoolean(ESCALATION_ANNOUNCED_TAG, false);
        // Seeds the stage from the activation pressure: 80 gives stage 4, so the first weakening
        // burst comes when pressure falls below 75.
        tag.putInt(LAST_VISUAL_STAGE_TAG, getVisualStage(CalamitySkill.getPressure(instance)));

        // Marks the instance changed so the new tag values are picked up.
        instance.markDirty();

        applyBodyTransformation(player);

        player.displayClientMessage(
                Component.translatable("tensura_lower.skill.calamity.disaster_manifested.activated")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                true
        );

        spawnActivationVisual(player);
    }

    /**
     * onTick calls this on every active tick; because ensureModifier returns early when the
     * modifier already has the right amount, repeat calls only do a lookup.
     */
    private static void applyBodyTransformation(LivingEntity entity) {
        ensureModifier(
                entity,
                Attributes.SCALE,
                SCALE_MODIFIER_ID,
                MANIFESTED_SCALE_BONUS,
                AttributeModifier.Operation.ADD_VALUE
        );

        ensureModifier(
                entity,
                Attributes.STEP_HEIGHT,
                STEP_HEIGHT_MODIFIER_ID,
                MANIFESTED_STEP_HEIGHT_BONUS,
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    /**
     * Called whenever the state ends and again on every inactive tick, so leftover modifiers are
     * cleared even if the tag was cleared elsewhere.
     */
    public static void removeBodyTransformation(LivingEntity entity) {
        removeModifier(entity, Attributes.SCALE, SCALE_MODIFIER_ID);
        removeModifier(entity, Attributes.STEP_HEIGHT, STEP_HEIGHT_MODIFIER_ID);
    }

    /**
     * Transient modifiers are not written to the entity's saved data, so onTick's per-tick
     * reapplication restores them after the player is reloaded while still active.
     */
    private static void ensureModifier(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation modifierId,
            double amount,
            AttributeModifier.Operation operation
    ) {
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance == null) {
            return;
        }

        // A modifier with the same id but a different amount is replaced rather than kept.
        AttributeModifier existing = attributeInstance.getModifier(modifierId);

        if (existing != null) {
            // Keep the modifier if it already has the wanted amount
            if (Math.abs(existing.amount() - amount) < 0.0001D) {
                return;
            }

            // The old modifier is removed first because adding a modifier whose id is already
            // present on the attribute is rejected.
            attributeInstance.removeModifier(modifierId);
        }

        attributeInstance.addTransientModifier(
                new AttributeModifier(modifierId, amount, operation)
        );
    }

    /**
     * Entities that lack the attribute are skipped instead of failing.
     */
    private static void removeModifier(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation modifierId
    ) {
        AttributeInstance attributeInstance = entity.getAttribute(attribute);
        if (attributeInstance != null) {
            attributeInstance.removeModifier(modifierId);
        }
    }

    /**
     * The order matters: attributes are restored first, then end conditions are checked, and only
     * then do counters advance, so an ending tick never counts, drains or awards mastery.
     */
    public static void onTick(ManasSkillInstance instance, ServerPlayer player) {
        if (!isActive(instance)) {
            // Inactive instances keep removing the modifiers on every tick, which clears a
            // transformation left over after the tag was cleared without going through
            // endManifestation.
            removeBodyTransformation(player);
            return;
        }

        // Reapplied before the end checks; if one of them fires, endManifestation removes the
        // modifiers again in the same tick.
        applyBodyTransformation(player);

        // Sealing while active ends the state and starts the cooldown.
        if (CalamityCriticalMassHandler.isSealed(instance)) {
            endManifestation(instance, player, true);
            return;
        }

        // Catches pressure lost outside this handler; a drain to zero inside this tick is handled
        // further down.
        if (CalamitySkill.getPressure(instance) <= 0.0D) {
            endManifestation(instance, player, true);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();

        // The first active tick is 1, so mastery and escalation checks never fire on tick 0.
        int elapsedTicks = tag.getInt(ELAPSED_TICKS_TAG) + 1;
        tag.putInt(ELAPSED_TICKS_TAG, elapsedTicks);

        if (elapsedTicks % MASTERY_INTERVAL_TICKS == 0) {
            CalamityMasteryHelper.award(instance, player, 1.0D);
        }

        // The flag makes the announcement and visual happen once, on tick 1500, no matter how long
        // the state lasts after that.
        if (elapsedTicks >= ESCALATION_TIME_TICKS
                && !tag.getBoolean(ESCALATION_ANNOUNCED_TAG)) {
            tag.putBoolean(ESCALATION_ANNOUNCED_TAG, true);

            player.displayClientMessage(
                    Component.translatable("tensura_lower.skill.calamity.disaster_manifested.escalated")
                            .withStyle(ChatFormatting.DARK_RED),
                    true
            );

            spawnEscalationVisual(player);
        }

        // Pressure drains once per second (every 20 ticks)
        int drainCounter = tag.getInt(DRAIN_COUNTER_TAG) + 1;

        // Both counters start at 0 and rise together, so drains fall on elapsed ticks 20, 40, and
        // so on. Because the check below uses greater-than, the drain on tick 1500 is still 1.0
        // and the doubled 2.0 drain starts at tick 1520.
        if (drainCounter >= 20) {
            drainCounter = 0;

            double drain = elapsedTicks > ESCALATION_TIME_TICKS
                    ? ESCALATED_DRAIN_PER_SECOND
                    : NORMAL_DRAIN_PER_SECOND;

            CalamitySkill.consumePressure(instance, drain);

            // When a drain empties the pressure, the state ends on the same tick and no aura or
            // stage visuals are spawned.
            if (CalamitySkill.getPressure(instance) <= 0.0D) {
                tag.putInt(DRAIN_COUNTER_TAG, drainCounter);
                instance.markDirty();

                endManifestation(instance, player, true);
                return;
            }
        }

        tag.putInt(DRAIN_COUNTER_TAG, drainCounter);

        // Read again after a possible drain, so the stage and aura size reflect the pressure left
        // after this tick.
        double pressure = CalamitySkill.getPressure(instance);
        updateVisualStage(instance, player, pressure);
        spawnManifestedAura(player, pressure, elapsedTicks);

        instance.markDirty();
    }

    /**
     * Spawn rates differ by modulus: ground mist every 3 ticks, smoke every 6, three expanding
     * waves every 20 and an inward pair every 40. Wave size is mainScale = max(5.5, width × (6.5 +
     * pressure/100 × 1.5)); for width 0.9 and pressure 100 that is 0.9 × 8.0 = 7.2, while width
     * 0.6 gives 4.8, which is raised to 5.5.
     */
    private static void spawnManifestedAura(ServerPlayer player, double pressure, int elapsedTicks) {
        ServerLevel level = (ServerLevel) player.level();

        spawnGroundMiasma(player, elapsedTicks);

        if (elapsedTicks % 6 == 0) {
            level.sendParticles(
                    ParticleTypes.LARGE_SMOKE,
                    player.getX(),
                    player.getY() + player.getBbHeight() * 0.16D,
                    player.getZ(),
                    2,
                    player.getBbWidth() * 0.32D,
                    player.getBbHeight() * 0.05D,
                    player.getBbWidth() * 0.32D,
                    0.01D
            );
        }

        if (elapsedTicks % 20 == 0) {
            float width = player.getBbWidth();
            float mainScale = Math.max(5.5F, width * (6.5F + (float) ((pressure / 100.0D) * 1.5D)));

            double lowerY = player.getY() + player.getBbHeight() * 0.22D;
            double middleY = player.getY() + player.getBbHeight() * 0.42D;

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getBlackWave(0.78F, mainScale * 1.15F, 0.12F, false),
                    player.getX(),
                    lowerY,
                    player.getZ()
            );

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getRedWave(0.92F, mainScale, 0.16F, false),
                    player.getX(),
                    middleY,
                    player.getZ()
            );

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getPurpleWave(0.42F, mainScale * 1.30F, 0.08F, false),
                    player.getX(),
                    lowerY,
                    player.getZ()
            );
        }

        if (elapsedTicks % 40 == 0) {
            // Unlike the 20-tick waves, this size does not depend on pressure: width 0.9 gives
            // 7.2, and anything under 0.75 uses the 6.0 floor.
            float scale = Math.max(6.0F, player.getBbWidth() * 8.0F);
            double y = player.getY() + player.getBbHeight() * 0.28D;

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getRedWave(0.55F, scale, -0.45F, true),
                    player.getX(),
                    y,
                    player.getZ()
            );

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getBlackWave(0.48F, scale * 1.18F, -0.36F, true),
                    player.getX(),
                    y,
                    player.getZ()
            );
        }
    }

    /**
     * Runs only on ticks divisible by 3. The four points sit 90 degrees apart on a circle of 0.7 ×
     * width, and the ring turns 0.09 radians per tick, so it shifts 0.27 radians between spawns.
     */
    private static void spawnGroundMiasma(ServerPlayer player, int elapsedTicks) {
        if (elapsedTicks % 3 != 0) {
            return;
        }

        ServerLevel level = (ServerLevel) player.level();

        double width = player.getBbWidth();
        double groundY = player.getY() + 0.06D;
        double rotation = elapsedTicks * 0.09D;

        for (int i = 0; i < 4; i++) {
            double angle = rotation + ((Math.PI * 2.0D * i) / 4.0D);
            double radius = width * 0.70D;

            double x = player.getX() + (Math.cos(angle) * radius);
            double z = player.getZ() + (Math.sin(angle) * radius);

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getBloodMist(24),
                    x,
                    groundY,
                    z
            );

            // Miasmic mist goes only at points 0 and 2, so two of the four points get it.
            if (i % 2 == 0) {
                TensuraParticleHelper.spawnServerParticles(
                        level,
                        TensuraParticleUtils.getMiasmicMist(),
                        x,
                        groundY + 0.025D,
                        z
                );
            }
        }

        Vec3 movement = player.getDeltaMovement();
        Vec3 horizontalMovement = new Vec3(movement.x, 0.0D, movement.z);

        // A squared speed over 0.0025 means more than 0.05 blocks per tick horizontally; vertical
        // motion is ignored, so falling or jumping straight up leaves no trail.
        if (horizontalMovement.lengthSqr() > 0.0025D) {
            // Normalising then negating gives a unit vector pointing behind the player, and the
            // trail points are placed 0.6 and 1.2 widths back.
            Vec3 backwards = horizontalMovement.normalize().scale(-1.0D);

            for (int i = 1; i <= 2; i++) {
                Vec3 trailPosition = player.position()
                        .add(backwards.scale(width * 0.60D * i));

                TensuraParticleHelper.spawnServerParticles(
                        level,
                        TensuraParticleUtils.getBloodMist(20),
                        trailPosition.x,
                        groundY,
                        trailPosition.z
                );

                TensuraParticleHelper.spawnServerParticles(
                        level,
                        TensuraParticleUtils.getMiasmicMist(),
                        trailPosition.x,
                        groundY + 0.02D,
                        trailPosition.z
                );
            }
        }

        // Also runs only on ticks divisible by 6; since the method already requires a multiple of
        // 3, this is every other mist spawn.
        if (elapsedTicks % 6 == 0) {
            level.sendParticles(
                    ParticleTypes.SMOKE,
                    player.getX(),
                    groundY,
                    player.getZ(),
                    4,
                    width * 0.75D,
                    0.035D,
                    width * 0.75D,
                    0.012D
            );
        }
    }

    /**
     * Only a change of stage writes to the tag. A drop spawns a burst sized by the new stage,
     * while a rise is recorded without any visual.
     */
    private static void updateVisualStage(ManasSkillInstance instance, ServerPlayer player, double pressure) {
        CompoundTag tag = instance.getOrCreateTag();

        int currentStage = getVisualStage(pressure);
        int previousStage = tag.getInt(LAST_VISUAL_STAGE_TAG);

        if (currentStage == previousStage) {
            return;
        }

        tag.putInt(LAST_VISUAL_STAGE_TAG, currentStage);
        instance.markDirty();

        if (currentStage < previousStage) {
            spawnWeakeningBurst(player, currentStage);
        }
    }

    /**
     * Bands are closed at the bottom: pressure 75 is stage 4, 50 is 3, 25 is 2, any positive value
     * below 25 is 1, and zero or negative is 0. Activation needs at least 80, so a run always
     * starts at stage 4.
     */
    private static int getVisualStage(double pressure) {
        if (pressure >= 75.0D) {
            return 4;
        }

        if (pressure >= 50.0D) {
            return 3;
        }

        if (pressure >= 25.0D) {
            return 2;
        }

        if (pressure > 0.0D) {
            return 1;
        }

        return 0;
    }

    private static void spawnWeakeningBurst(ServerPlayer player, int newStage) {
        ServerLevel level = (ServerLevel) player.level();

        double y = player.getY() + player.getBbHeight() * 0.32D;

        float width = player.getBbWidth();
        // The lower the new stage, the smaller the multiplier: stage 1 at width 0.9 gives 5.85,
        // while stage 1 at width 0.6 gives 3.9, which is raised to the 5.5 floor.
        float scale = Math.max(
                5.5F,
                width * switch (newStage) {
                    case 1 -> 6.5F;
                    case 2 -> 7.5F;
                    case 3 -> 8.5F;
                    default -> 6.0F;
                }
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(0.92F, scale * 1.25F, 0.22F, false),
                player.getX(),
                y,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getRedWave(0.80F, scale, 0.18F, false),
                player.getX(),
                y,
                player.getZ()
        );

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                player.getX(),
                player.getY() + 0.12D,
                player.getZ(),
                12,
                width * 0.75D,
                0.12D,
                width * 0.75D,
                0.025D
        );
    }

    /**
     * Combines a camera shake, seven waves at three heights, 28 smoke particles, one ground-mist
     * pass and two sounds.
     */
    private static void spawnActivationVisual(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();

        EffectStorage.setCameraShake(player, 5.0D, 0.10F, 10);

        float width = player.getBbWidth();
        // At width 0.9 this gives 9.9; widths under about 0.73 use the 8.0 floor.
        float mainScale = Math.max(8.0F, width * 11.0F);

        double lowerY = player.getY() + player.getBbHeight() * 0.18D;
        double centerY = player.getY() + player.getBbHeight() * 0.42D;
        double upperY = player.getY() + player.getBbHeight() * 0.65D;

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(1.0F, mainScale * 1.20F, 0.38F, false),
                player.getX(),
                centerY,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getRedWave(1.0F, mainScale, 0.32F, false),
                player.getX(),
                centerY,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getPurpleWave(0.68F, mainScale * 1.35F, 0.22F, false),
                player.getX(),
                lowerY,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(0.88F, mainScale * 0.72F, 0.18F, false),
                player.getX(),
                lowerY,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getRedWave(0.90F, mainScale * 0.70F, 0.20F, false),
                player.getX(),
                upperY,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(0.68F, mainScale * 0.95F, -0.50F, true),
                player.getX(),
                centerY,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getRedWave(0.72F, mainScale * 0.82F, -0.55F, true),
                player.getX(),
                centerY,
                player.getZ()
        );

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                player.getX(),
                player.getY() + 0.12D,
                player.getZ(),
                28,
                width,
                0.22D,
                width,
                0.035D
        );

        // Passing 6 satisfies both the %3 and %6 checks in spawnGroundMiasma, so the full ring and
        // the ground smoke are spawned at once.
        spawnGroundMiasma(player, 6);

        // A null player argument excludes no one, so the player and everyone nearby hear the
        // sound.
        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS,
                1.55F,
                0.60F
        );

        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS,
                1.30F,
                0.50F
        );
    }

    /**
     * Called only once per run, from the escalation branch in onTick, which is guarded by its
     * announced flag.
     */
    private static void spawnEscalationVisual(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();

        EffectStorage.setCameraShake(player, 4.0D, 0.08F, 8);

        float scale = Math.max(7.0F, player.getBbWidth() * 9.0F);
        double y = player.getY() + player.getBbHeight() * 0.35D;

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(1.0F, scale * 1.20F, 0.30F, false),
                player.getX(),
                y,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getRedWave(0.95F, scale, 0.25F, false),
                player.getX(),
                y,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getPurpleWave(0.70F, scale * 1.35F, 0.20F, false),
                player.getX(),
                y,
                player.getZ()
        );

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                player.getX(),
                player.getY() + 0.12D,
                player.getZ(),
                24,
                player.getBbWidth(),
                0.18D,
                player.getBbWidth(),
                0.045D
        );
    }

    /**
     * The early return makes repeated ends harmless: no second cooldown, message or visual. The
     * collapse visual runs before the modifiers are removed, so it reads the enlarged bounding box
     * when sizing its waves.
     */
    private static void endManifestation(ManasSkillInstance instance, ServerPlayer player, boolean startCooldown) {
        if (!isActive(instance)) {
            return;
        }

        spawnCollapseVisual(player);
        removeBodyTransformation(player);
        clearState(instance);

        if (startCooldown) {
            // The cooldown is set only when the caller asks for it; forceEnd lets outside code end
            // the state without one.
            instance.setCoolDown(COOLDOWN_SECONDS, 1);
        }

        instance.markDirty();

        player.displayClientMessage(
                Component.translatable("tensura_lower.skill.calamity.disaster_manifested.ended")
                        .withStyle(ChatFormatting.DARK_RED),
                true
        );
    }

    /**
     * Uses the same sizing as the escalation visual, but the waves are created with negative third
     * arguments and true, unlike the expanding ones.
     */
    private static void spawnCollapseVisual(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();

        EffectStorage.setCameraShake(player, 3.0D, 0.07F, 8);

        float scale = Math.max(7.0F, player.getBbWidth() * 9.0F);
        double y = player.getY() + player.getBbHeight() * 0.35D;

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getPurpleWave(0.62F, scale * 1.25F, -0.65F, true),
                player.getX(),
                y,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getRedWave(0.82F, scale, -0.60F, true),
                player.getX(),
                y,
                player.getZ()
        );

        TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getBlackWave(0.95F, scale * 1.38F, -0.52F, true),
                player.getX(),
                y,
                player.getZ()
        );

        level.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                player.getX(),
                player.getY() + 0.12D,
                player.getZ(),
                20,
                player.getBbWidth() * 0.80D,
                0.16D,
                player.getBbWidth() * 0.80D,
                0.025D
        );

        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS,
                1.05F,
                0.42F
        );
    }

    /**
     * Does nothing when the state is not active, because endManifestation checks the flag first.
     */
    public static void forceEnd(ManasSkillInstance instance, ServerPlayer player, boolean startCooldown) {
        endManifestation(instance, player, startCooldown);
    }

    /**
     * Only removes tag keys and does not touch attributes; callers that skip
     * removeBodyTransformation rely on onTick's inactive branch to strip the modifiers on the next
     * tick.
     */
    public static void clearState(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();

        tag.remove(ACTIVE_TAG);
        tag.remove(ELAPSED_TICKS_TAG);
        tag.remove(DRAIN_COUNTER_TAG);
        tag.remove(ESCALATION_ANNOUNCED_TAG);
        tag.remove(LAST_VISUAL_STAGE_TAG);

        instance.markDirty();
    }
}
