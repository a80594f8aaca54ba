/*
 * Runs a charge-and-release melee skill on the server. A press seeds a charge stage in the skill
 * instance's tag. Each held tick recomputes the charge level and announces it with an action-bar
 * message and a particle pulse whenever it changes. Release resolves the final level, damages and
 * knocks back living entities in a cone ahead of the player, spends pressure unless Disaster
 * Manifested is active, and stores a recovery end tick that blocks further use. The instance tag
 * holds both pieces of state, so the calls are expected in the order press, held ticks, then
 * release.
 */
package com.lanbetro.tensuralower.skill.calamity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CalamitousBlowHandler {
    /**
     * Per-tier pressure costs. They also act as the pressure each tier requires when not
     * manifested, so a tier is only chosen if its cost is affordable; the quick cost is the
     * minimum needed to fire at all.
     */
    public static final double QUICK_PRESSURE_COST = 5.0D;
    public static final double HEAVY_PRESSURE_COST = 35.0D;
    public static final double MAXIMUM_PRESSURE_COST = 60.0D;

    /**
     * Held-tick thresholds: a release under 5 ticks does nothing, and heavy and maximum also need
     * enough pressure or manifestation besides these tick counts.
     */
    private static final int MINIMUM_RELEASE_TICKS = 5;
    private static final int HEAVY_CHARGE_TICKS = 20;
    private static final int MAXIMUM_CHARGE_TICKS = 50;

    /**
     * Recovery lengths in game ticks, added to the current game time when a blow resolves.
     */
    private static final int QUICK_RECOVERY_TICKS = 15;
    private static final int HEAVY_RECOVERY_TICKS = 20;
    private static final int MAXIMUM_RECOVERY_TICKS = 30;

    /**
     * Stores the absolute game tick at which recovery ends; a missing or non-positive value means
     * no recovery.
     */
    private static final String RECOVERY_END_TICK_TAG = "CalamityCalamitousBlowRecoveryEndTick";

    /**
     * The main damage uses the tier multiplier, and non-primary targets take 40% of it; a main hit
     * of 10 gives shockwave hits of 4.
     */
    private static final double QUICK_DAMAGE_MULTIPLIER = 1.25D;
    private static final double HEAVY_DAMAGE_MULTIPLIER = 2.0D;
    private static final double MAXIMUM_DAMAGE_MULTIPLIER = 3.0D;
    private static final double SHOCKWAVE_DAMAGE_MULTIPLIER = 0.40D;

    /**
     * Base reach in blocks, later multiplied by the Disaster Manifested range multiplier.
     */
    private static final double QUICK_RANGE = 5.0D;
    private static final double HEAVY_RANGE = 8.0D;
    private static final double MAXIMUM_RANGE = 12.0D;

    /**
     * Minimum cosine between the look vector and the direction to a target; 0.86, 0.70 and 0.50
     * allow roughly 31, 46 and 60 degrees off-axis.
     */
    private static final double QUICK_CONE_DOT = 0.86D;
    private static final double HEAVY_CONE_DOT = 0.70D;
    private static final double MAXIMUM_CONE_DOT = 0.50D;

    /**
     * A primary target must lie within about 20 degrees of the look direction, which is narrower
     * than every cone.
     */
    private static final double PRIMARY_TARGET_DOT = 0.94D;

    /**
     * Horizontal values scale a unit direction; vertical values are passed to push unchanged.
     */
    private static final double QUICK_KNOCKBACK = 1.10D;
    private static final double QUICK_VERTICAL = 0.10D;

    private static final double HEAVY_KNOCKBACK = 1.35D;
    private static final double HEAVY_VERTICAL = 0.35D;

    private static final double MAXIMUM_KNOCKBACK = 1.80D;
    private static final double MAXIMUM_VERTICAL = 0.55D;

    /**
     * Holds the ordinal of the last announced charge level, or -1 right after a press; release
     * removes it.
     */
    private static final String CHARGE_STAGE_TAG = "CalamityCalamitousBlowChargeStage";

    /**
     * Only static members, so no instances are made.
     */
    private CalamitousBlowHandler() {
    }

    /**
     * Allows activation only in mode 0, while not sealed by Critical Mass and not recovering; the
     * recovery check may also delete an expired recovery tag.
     */
    public static boolean canActivate(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode != 0) {
            return false;
        }

        // Critical Mass may seal the skill.
        if (CalamityCriticalMassHandler.isSealed(instance)) {
            return false;
        }

        return !isRecovering(instance, entity);
    }

    public static void onPressed(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode != 0) {
            return;
        }

        // Charging is handled on the server only.
        if (entity.level().isClientSide()) {
            return;
        }

        if (entity instanceof ServerPlayer serverPlayer) {
            if (isRecovering(instance, serverPlayer)) {
                return;
            }

            // CompoundTag.getInt returns 0 for a missing key, which equals QUICK's ordinal.
            // Seeding -1 makes the first level reached in onHeld differ from the stored value, so
            // it is always announced.
            instance.getOrCreateTag().putInt(CHARGE_STAGE_TAG, -1);
            instance.markDirty();
        }
    }

    /**
     * Returns true on the client and while charging can continue; returns false in other modes,
     * for non-players, or when sealed or recovering on the server.
     */
    public static boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != 0) {
            return false;
        }

        // The client keeps holding without checks; all decisions about stage and effects are made
        // on the server.
        if (entity.level().isClientSide()) {
            return true;
        }

        if (entity instanceof ServerPlayer player) {
            if (CalamityCriticalMassHandler.isSealed(instance)) {
                return false;
            }

            if (isRecovering(instance, player)) {
                return false;
            }

            // Under the release threshold nothing is announced, matching onRelease, which ignores
            // such short holds.
            if (heldTicks < MINIMUM_RELEASE_TICKS) {
                return true;
            }

            boolean manifested = DisasterManifestedHandler.isActive(instance);
            double pressure = CalamitySkill.getPressure(instance);
            // Without manifestation and below the quick cost, holding continues with no
            // announcement; the release then shows the not-enough-pressure message.
            if (!manifested && pressure < QUICK_PRESSURE_COST) {
                return true;
            }

            // Uses current pressure each tick, so the announced level follows both time and
            // pressure. For example, 20 held ticks with 40 pressure gives HEAVY (ordinal 1);
            // against a stored 0 it is announced. A change in either direction is announced.
            ChargeLevel target = determineChargeLevel(heldTicks, pressure, manifested);
            int previous = instance.getOrCreateTag().getInt(CHARGE_STAGE_TAG);
            int targetOrdinal = target.ordinal();
            if (targetOrdinal != previous) {
                instance.getOrCreateTag().putInt(CHARGE_STAGE_TAG, targetOrdinal);
                instance.markDirty();
                announceChargeLevel(player, target);
                spawnChargePulse(player, target, manifested);
            }

            return true;
        }

        return false;
    }

    /**
     * Clears the charge stage before any early return, so the stage is dropped even for other
     * modes, on the client, or when the blow is refused.
     */
    public static void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        clearChargeState(instance);

        if (mode != 0) {
            return;
        }

        if (entity.level().isClientSide()) {
            return;
        }

        if (entity instanceof ServerPlayer player) {
            if (CalamityCriticalMassHandler.isSealed(instance)) {
                return;
            }

            if (isRecovering(instance, player)) {
                return;
            }

            if (heldTicks < MINIMUM_RELEASE_TICKS) {
                return;
            }

            boolean manifested = DisasterManifestedHandler.isActive(instance);
            double pressure = CalamitySkill.getPressure(instance);
            if (!manifested && pressure < QUICK_PRESSURE_COST) {
                player.displayClientMessage(
                        Component.translatable("tensura_lower.skill.calamity.calamitous_blow.not_enough_pressure")
                                .withStyle(ChatFormatting.RED),
                        true
                );
                return;
            }

            // The level is recomputed from the release-time ticks and pressure rather than read
            // from the stored stage.
            ChargeLevel chargeLevel = determineChargeLevel(heldTicks, pressure, manifested);
            executeCalamitousBlow(instance, player, chargeLevel, manifested);

            // Pressure is spent after the blow resolves and whether or not anything was hit;
            // manifested blows cost nothing.
            if (!manifested) {
                CalamitySkill.consumePressure(instance, getPressureCost(chargeLevel));
            }

            // Recovery starts for every resolved blow, including misses.
            startRecovery(instance, player, chargeLevel);
        }
    }

    /**
     * Marks the instance dirty even when no stage was stored.
     */
    public static void clearChargeState(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(CHARGE_STAGE_TAG);
        instance.markDirty();
    }

    /**
     * Expires recovery lazily: once game time reaches the end tick, the tag is removed. With end
     * 1030, time 1030 already counts as not recovering.
     */
    private static boolean isRecovering(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long end = tag.getLong(RECOVERY_END_TICK_TAG);
        if (end <= 0L) {
            return false;
        }

        long now = entity.level().getGameTime();
        if (now >= end) {
            tag.remove(RECOVERY_END_TICK_TAG);
            instance.markDirty();
            return false;
        }

        return true;
    }

    /**
     * With game time 1000 and a HEAVY blow, recovery ends at tick 1020.
     */
    private static void startRecovery(ManasSkillInstance instance, LivingEntity entity, ChargeLevel level) {
        long now = entity.level().getGameTime();
        long end = now + getRecoveryTicks(level);
        instance.getOrCreateTag().putLong(RECOVERY_END_TICK_TAG, end);
        instance.markDirty();
    }

    private static int getRecoveryTicks(ChargeLevel level) {
        return switch (level) {
            case QUICK -> QUICK_RECOVERY_TICKS;
            case HEAVY -> HEAVY_RECOVERY_TICKS;
            case MAXIMUM -> MAXIMUM_RECOVERY_TICKS;
        };
    }

    /**
     * Tests the highest tier first. Each tier needs both its tick count and either manifestation
     * or pressure at least its cost. For example, 60 ticks with 40 pressure fails MAXIMUM and
     * gives HEAVY, while 10 ticks with 100 pressure gives QUICK. Callers already ensure quick
     * pressure when not manifested.
     */
    private static ChargeLevel determineChargeLevel(int heldTicks, double currentPressure, boolean manifested) {
        if (heldTicks >= MAXIMUM_CHARGE_TICKS && (manifested || currentPressure >= MAXIMUM_PRESSURE_COST)) {
            return ChargeLevel.MAXIMUM;
        }

        if (heldTicks >= HEAVY_CHARGE_TICKS && (manifested || currentPressure >= HEAVY_PRESSURE_COST)) {
            return ChargeLevel.HEAVY;
        }

        return ChargeLevel.QUICK;
    }

    private static double getPressureCost(ChargeLevel level) {
        return switch (level) {
            case QUICK -> QUICK_PRESSURE_COST;
            case HEAVY -> HEAVY_PRESSURE_COST;
            case MAXIMUM -> MAXIMUM_PRESSURE_COST;
        };
    }

    /**
     * Main damage is attack damage times the EP, tier and manifested multipliers. For example,
     * attack 8, EP 150,000 (1.10), HEAVY (2.0) and a manifested multiplier of 1 give 17.6, with
     * shockwave hits of 7.04.
     */
    private static void executeCalamitousBlow(ManasSkillInstance instance, ServerPlayer player, ChargeLevel chargeLevel, boolean manifested) {
        // Floored at 1 so a player with no attack damage still deals damage.
        double baseDamage = Math.max(1.0D, player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        double epMultiplier = getEPMultiplier(player);
        double tierMultiplier = getTierDamageMultiplier(chargeLevel);

        // Disaster Manifested scales the blow's damage.
        double manifestedDamageMultiplier = DisasterManifestedHandler.getCalamityDamageMultiplier(instance);

        float mainDamage = (float) (baseDamage * epMultiplier * tierMultiplier * manifestedDamageMultiplier);

        double range = getRange(chargeLevel) * DisasterManifestedHandler.getCalamityRangeMultiplier(instance);
        double coneDot = getConeDot(chargeLevel);
        List<LivingEntity> targets = getTargetsInCone(player, range, coneDot);
        // May be null when no target is near the crosshair; then every target in the cone takes
        // shockwave damage.
        LivingEntity primaryTarget = findPrimaryTarget(player, targets, range);

        spawnReleaseVisual(player, chargeLevel, manifested);
        player.swing(InteractionHand.MAIN_HAND, true);

        boolean hitSomething = false;
        for (LivingEntity target : targets) {
            boolean primary = target == primaryTarget;

            // The primary target takes full damage; other targets in the cone take reduced shockwave damage.
            float damageToApply = primary
                    ? mainDamage
                    : (float) (mainDamage * SHOCKWAVE_DAMAGE_MULTIPLIER);

            // When hurt reports no damage applied, that target gets no knockback and does not
            // count toward the mastery reward.
            boolean hurt = target.hurt(player.damageSources().playerAttack(player), damageToApply);
            if (!hurt) {
                continue;
            }

            hitSomething = true;
            applyKnockback(player, target, chargeLevel);
        }

        // The reward is given once per blow, however many targets were hit.
        if (hitSomething) {
            // Mastery reward scales with the charge level.
            double reward = switch (chargeLevel) {
                case QUICK -> 1.0D;
                case HEAVY -> 3.0D;
                case MAXIMUM -> 6.0D;
            };
            CalamityMasteryHelper.award(instance, player, reward);
        }
    }

    /**
     * Tiers are checked from the highest down; EP 250,000 gives 1.10, and anything below 10,000
     * gives no bonus.
     */
    private static double getEPMultiplier(LivingEntity entity) {
        double ep = TensuraStorages.getExistenceFrom(entity).getEP();
        if (ep >= 1_000_000.0D) {
            return 1.30D;
        }
        if (ep >= 500_000.0D) {
            return 1.20D;
        }
        if (ep >= 100_000.0D) {
            return 1.10D;
        }
        if (ep >= 10_000.0D) {
            return 1.05D;
        }
        return 1.0D;
    }

    private static double getTierDamageMultiplier(ChargeLevel level) {
        return switch (level) {
            case QUICK -> QUICK_DAMAGE_MULTIPLIER;
            case HEAVY -> HEAVY_DAMAGE_MULTIPLIER;
            case MAXIMUM -> MAXIMUM_DAMAGE_MULTIPLIER;
        };
    }

    private static double getRange(ChargeLevel level) {
        return switch (level) {
            case QUICK -> QUICK_RANGE;
            case HEAVY -> HEAVY_RANGE;
            case MAXIMUM -> MAXIMUM_RANGE;
        };
    }

    private static double getConeDot(ChargeLevel level) {
        return switch (level) {
            case QUICK -> QUICK_CONE_DOT;
            case HEAVY -> HEAVY_CONE_DOT;
            case MAXIMUM -> MAXIMUM_CONE_DOT;
        };
    }

    /**
     * First does a cheap box query around the player, excluding the player, dead entities and
     * allies. Then it filters each entity exactly by the eye-to-center distance and angle, and
     * sorts the survivors nearest first.
     */
    private static List<LivingEntity> getTargetsInCone(ServerPlayer player, double range, double minDot) {
        Vec3 origin = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();

        AABB area = player.getBoundingBox().inflate(range, range, range);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> target != player && target.isAlive() && !target.isAlliedTo(player)
        );

        entities.removeIf(target -> {
            Vec3 center = target.getBoundingBox().getCenter();
            Vec3 toTarget = center.subtract(origin);
            double distance = toTarget.length();

            // The inflated box reaches past the range at its corners, so a distance test is still
            // needed. A near-zero distance is dropped because normalizing that vector has no
            // usable direction.
            if (distance <= 0.001D || distance > range) {
                return true;
            }

            double dot = look.dot(toTarget.normalize());
            return dot < minDot;
        });

        // Sorting uses squared distance from the player's position, not the eye-based distance
        // used in filtering.
        entities.sort(Comparator.comparingDouble(player::distanceToSqr));
        return entities;
    }

    /**
     * Picks the most centered target within the primary angle. When two dots are within 0.005 of
     * each other, the closer one wins.
     */
    private static LivingEntity findPrimaryTarget(ServerPlayer player, List<LivingEntity> targets, double range) {
        Vec3 origin = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        LivingEntity best = null;
        // Starting bestDot at the threshold lets any qualifying target replace the null initial
        // choice through either branch of the comparison.
        double bestDot = PRIMARY_TARGET_DOT;
        double bestDistance = Double.MAX_VALUE;

        for (LivingEntity target : targets) {
            Vec3 center = target.getBoundingBox().getCenter();
            Vec3 toTarget = center.subtract(origin);
            double distance = toTarget.length();

            if (distance <= 0.001D || distance > range) {
                continue;
            }

            double dot = look.dot(toTarget.normalize());
            if (dot < PRIMARY_TARGET_DOT) {
                continue;
            }

            // With a best of dot 0.97 at 6 blocks, a target at dot 0.968 and 3 blocks replaces it
            // as nearly equal and closer, while one at dot 0.96 and 2 blocks does not.
            if (dot > bestDot + 0.005D || (Math.abs(dot - bestDot) <= 0.005D && distance < bestDistance)) {
                best = target;
                bestDot = dot;
                bestDistance = distance;
            }
        }

        return best;
    }

    private static void applyKnockback(ServerPlayer player, LivingEntity target, ChargeLevel level) {
        // Pushes away from the caster's feet position horizontally. When the target stands
        // directly above or below, it falls back to the horizontal look direction, and it skips
        // knockback if that is also degenerate.
        Vec3 direction = target.position().subtract(player.position());
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);

        if (horizontal.lengthSqr() < 0.0001D) {
            horizontal = player.getLookAngle();
            horizontal = new Vec3(horizontal.x, 0.0D, horizontal.z);
        }

        if (horizontal.lengthSqr() < 0.0001D) {
            return;
        }

        horizontal = horizontal.normalize();
        double horizontalPower;
        double verticalPower;

        // The default branch lets the compiler treat both powers as assigned; none of the three
        // levels reaches it.
        switch (level) {
            case QUICK -> {
                horizontalPower = QUICK_KNOCKBACK;
                verticalPower = QUICK_VERTICAL;
            }
            case HEAVY -> {
                horizontalPower = HEAVY_KNOCKBACK;
                verticalPower = HEAVY_VERTICAL;
            }
            case MAXIMUM -> {
                horizontalPower = MAXIMUM_KNOCKBACK;
                verticalPower = MAXIMUM_VERTICAL;
            }
            default -> {
                return;
            }
        }

        // For a HEAVY hit on a target due east, this pushes by (1.35, 0.35, 0).
        target.push(horizontal.x * horizontalPower, verticalPower, horizontal.z * horizontalPower);
    }

    private static void announceChargeLevel(ServerPlayer player, ChargeLevel level) {
        String key = switch (level) {
            case QUICK -> "tensura_lower.skill.calamity.calamitous_blow.charge.quick";
            case HEAVY -> "tensura_lower.skill.calamity.calamitous_blow.charge.heavy";
            case MAXIMUM -> "tensura_lower.skill.calamity.calamitous_blow.charge.maximum";
        };

        ChatFormatting color = switch (level) {
            case QUICK -> ChatFormatting.RED;
            case HEAVY -> ChatFormatting.DARK_RED;
            case MAXIMUM -> ChatFormatting.DARK_PURPLE;
        };

        // The true flag sends the message to the action bar rather than chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    /**
     * Centers rings at the player's mid-height. A black ring 1.25 times the scale sits outside a
     * red ring, plus a purple ring only at maximum or when manifested. For example, heavy and
     * manifested gives scale 2.875, black about 3.59 and purple about 4.08.
     */
    private static void spawnChargePulse(ServerPlayer player, ChargeLevel level, boolean manifested) {
        ServerLevel serverLevel = (ServerLevel) player.level();
        float scale = switch (level) {
            case QUICK -> 1.4F;
            case HEAVY -> 2.3F;
            case MAXIMUM -> 3.3F;
        };

        if (manifested) {
            scale *= 1.25F;
        }

        double y = player.getY() + player.getBbHeight() * 0.5D;
        TensuraParticleHelper.spawnServerParticles(
                serverLevel,
                TensuraParticleUtils.getBlackWave(0.70F, scale * 1.25F, 0.0F, false),
                player.getX(),
                y,
                player.getZ()
        );
        TensuraParticleHelper.spawnServerParticles(
                serverLevel,
                TensuraParticleUtils.getRedWave(0.90F, scale, 0.0F, false),
                player.getX(),
                y,
                player.getZ()
        );

        if (level == ChargeLevel.MAXIMUM || manifested) {
            TensuraParticleHelper.spawnServerParticles(
                    serverLevel,
                    TensuraParticleUtils.getPurpleWave(manifested ? 0.45F : 0.30F, scale * 1.42F, 0.0F, false),
                    player.getX(),
                    y,
                    player.getZ()
            );
        }
    }

    private static void spawnReleaseVisual(ServerPlayer player, ChargeLevel level, boolean manifested) {
        ServerLevel serverLevel = (ServerLevel) player.level();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
        // When looking straight up or down, there is no horizontal component, so the basis falls
        // back to +Z.
        if (horizontalLook.lengthSqr() < 0.0001D) {
            horizontalLook = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontalLook = horizontalLook.normalize();
        }

        // Rotates the horizontal look 90 degrees about the vertical axis, giving a sideways axis
        // for flank waves.
        Vec3 right = new Vec3(-horizontalLook.z, 0.0D, horizontalLook.x);
        // Waves start one block in front of the eyes. Offsets use the full look vector, so they
        // tilt with the player's pitch.
        Vec3 origin = player.getEyePosition().add(look.scale(1.0D));
        // Manifestation spreads the waves 1.5 times farther and makes them 1.25 times larger.
        double distanceScale = manifested ? 1.5D : 1.0D;
        float sizeScale = manifested ? 1.25F : 1.0F;

        switch (level) {
            case QUICK -> spawnQuickVisual(serverLevel, origin, look, manifested, distanceScale, sizeScale);
            case HEAVY -> spawnHeavyVisual(serverLevel, player, origin, look, right, manifested, distanceScale, sizeScale);
            case MAXIMUM -> spawnMaximumVisual(serverLevel, player, origin, look, right, manifested, distanceScale, sizeScale);
        }

        float volume = switch (level) {
            case QUICK -> 0.75F;
            case HEAVY -> 1.15F;
            case MAXIMUM -> 1.65F;
        };
        float pitch = switch (level) {
            case QUICK -> 1.20F;
            case HEAVY -> 0.85F;
            case MAXIMUM -> 0.60F;
        };

        if (manifested) {
            volume *= 1.2F;
            pitch *= 0.90F;
        }

        // Passing null as the player makes the sound play for every nearby player, including the
        // caster.
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Two wave pairs at 1 and 3 blocks along the look, the farther one larger.
     */
    private static void spawnQuickVisual(ServerLevel serverLevel, Vec3 origin, Vec3 look, boolean manifested, double distanceScale, float sizeScale) {
        spawnWavePair(serverLevel, origin.add(look.scale(1.0D * distanceScale)), 1.90F * sizeScale, false, manifested);
        spawnWavePair(serverLevel, origin.add(look.scale(3.0D * distanceScale)), 2.60F * sizeScale, false, manifested);
    }

    private static void spawnHeavyVisual(ServerLevel serverLevel, ServerPlayer player, Vec3 origin, Vec3 look,
                                         Vec3 right, boolean manifested, double distanceScale, float sizeScale) {
        Vec3 first = origin.add(look.scale(1.5D * distanceScale));
        Vec3 second = origin.add(look.scale(4.0D * distanceScale));
        Vec3 third = origin.add(look.scale(6.5D * distanceScale));

        spawnWavePair(serverLevel, first, 2.40F * sizeScale, false, manifested);
        spawnWavePair(serverLevel, second, 3.40F * sizeScale, false, manifested);
        spawnWavePair(serverLevel, third, 4.40F * sizeScale, false, manifested);

        // Two smaller flank pairs sit 1.5 blocks to each side of the middle wave.
        double side = 1.5D * distanceScale;
        spawnWavePair(serverLevel, second.add(right.scale(side)), 2.50F * sizeScale, false, manifested);
        spawnWavePair(serverLevel, second.subtract(right.scale(side)), 2.50F * sizeScale, false, manifested);

        // 18 or 26 smoke particles along an 8-block ground line, or 12 blocks when manifested.
        spawnGroundDistortion(serverLevel, player, look, 8.0D * distanceScale, manifested ? 26 : 18);
    }

    /**
     * Four forward waves always pass maximum as true, so each gets a purple ring. From the second
     * wave on, flanks widen to 2.05, 2.7 and 3.35 blocks (before distance scaling), at 0.72 of the
     * center size; for example, 4.20 becomes about 3.02.
     */
    private static void spawnMaximumVisual(ServerLevel serverLevel, ServerPlayer player, Vec3 origin, Vec3 look,
                                           Vec3 right, boolean manifested, double distanceScale, float sizeScale) {
        double[] forwardOffsets = {1.5D, 4.0D, 7.0D, 10.0D};
        float[] baseScales = {3.00F, 4.20F, 5.40F, 6.60F};

        for (int i = 0; i < forwardOffsets.length; i++) {
            Vec3 center = origin.add(look.scale(forwardOffsets[i] * distanceScale));
            spawnWavePair(serverLevel, center, baseScales[i] * sizeScale, true, manifested);

            if (i >= 1) {
                double side = (1.4D + i * 0.65D) * distanceScale;
                spawnWavePair(serverLevel, center.add(right.scale(side)), baseScales[i] * 0.72F * sizeScale, true, manifested);
                spawnWavePair(serverLevel, center.subtract(right.scale(side)), baseScales[i] * 0.72F * sizeScale, true, manifested);
            }
        }

        spawnGroundDistortion(serverLevel, player, look, 12.0D * distanceScale, manifested ? 50 : 35);
    }

    /**
     * Layers up to three rings at one point: black at 1.22 times and red at 1 times the scale,
     * plus purple at 1.42 times for maximum or manifested blows. Manifestation also changes the
     * first argument of the black and purple rings.
     */
    private static void spawnWavePair(ServerLevel serverLevel, Vec3 position, float scale, boolean maximum, boolean manifested) {
        TensuraParticleHelper.spawnServerParticles(
                serverLevel,
                TensuraParticleUtils.getBlackWave(manifested ? 0.90F : 0.78F, scale * 1.22F, 0.0F, false),
                position.x,
                position.y,
                position.z
        );
        TensuraParticleHelper.spawnServerParticles(
                serverLevel,
                TensuraParticleUtils.getRedWave(0.95F, scale, 0.0F, false),
                position.x,
                position.y,
                position.z
        );
        if (maximum || manifested) {
            TensuraParticleHelper.spawnServerParticles(
                    serverLevel,
                    TensuraParticleUtils.getPurpleWave(manifested ? 0.40F : 0.30F, scale * 1.42F, 0.0F, false),
                    position.x,
                    position.y,
                    position.z
            );
        }
    }

    /**
     * Puts four smoke bursts at quarter points along the horizontal look from the player's feet,
     * so 8 blocks gives bursts at 2, 4, 6 and 8. Each burst gets a quarter of the count with a
     * minimum of 2: 18 gives 4 and 50 gives 12. Nothing spawns when looking straight up or down.
     */
    private static void spawnGroundDistortion(ServerLevel serverLevel, ServerPlayer player, Vec3 look, double maxDistance, int particleCount) {
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() < 0.0001D) {
            return;
        }
        horizontal = horizontal.normalize();

        for (int i = 1; i <= 4; i++) {
            double distance = maxDistance * i / 4.0D;
            Vec3 pos = player.position().add(horizontal.scale(distance));
            serverLevel.sendParticles(
                    ParticleTypes.SMOKE,
                    pos.x,
                    pos.y + 0.15D,
                    pos.z,
                    Math.max(2, particleCount / 4),
                    0.65D,
                    0.20D,
                    0.65D,
                    0.03D
            );
        }
    }

    /**
     * The ordinal is stored in the charge stage tag, so reordering the constants changes what
     * stored values mean.
     */
    public enum ChargeLevel {
        QUICK,
        HEAVY,
        MAXIMUM
    }
}
