/*
 * Summons, ticks and removes short-lived clone entities for a player's skill, keeping each clone's
 * state in its persistent NBT data. A summon checks the shared cooldown, pays a magicule cost,
 * clears the owner's earlier clones, spawns a ring of new ones and points nearby hostile mobs at
 * them. Each server tick counts a clone's lifetime down, pulls it back to its owner and picks its
 * target. Damage-event hooks cancel hits on clones and count them down, and they rewrite clone
 * attacks to a stored damage value; a swarm clone vanishes once it lands a hit. A static map from
 * owner UUID to clone UUIDs follows the live clones, filled by rememberClone and emptied through
 * disperse.
 */
package com.lanbetro.tensuralower.skill.nindo;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.ModSounds;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

public final class NindoCloneHandler {
    /**
     * Squared 64-block leash, compared against distanceToSqr so no square root is needed; a clone
     * farther away than this is teleported back beside its owner.
     */
    private static final double MAXIMUM_FOLLOW_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * Mode values stored in the skill tag; isSwarmMode treats any value other than ATTACK_MODE as
     * swarm, so an absent tag (read as 0) means swarm.
     */
    private static final int SWARM_MODE = 0;
    private static final int ATTACK_MODE = 1;
    /**
     * Mastery points given to the owner once per clone, when a non-owner entity uses up the
     * clone's last hit.
     */
    private static final double KILLED_CLONE_MASTERY_REWARD = 2.0;

    /**
     * Key stored on the skill instance's tag; the keys below are written into each clone's
     * persistent data.
     */
    private static final String CLONE_MODE_TAG = "TensuraLowerNindoCloneModeV2";
    private static final String CLONE_TAG = "TensuraLowerNindoCloneV1";
    private static final String OWNER_TAG = "TensuraLowerNindoCloneOwnerV1";
    private static final String SWARM_TAG = "TensuraLowerNindoCloneSwarmV1";
    private static final String REMAINING_TICKS_TAG = "TensuraLowerNindoCloneRemainingTicksV1";
    private static final String HITS_REMAINING_TAG = "TensuraLowerNindoCloneHitsRemainingV1";
    private static final String DAMAGE_TAG = "TensuraLowerNindoCloneDamageV1";
    private static final String LAST_ATTACK_TICK_TAG = "TensuraLowerNindoCloneLastAttackTickV1";
    private static final String DISPERSION_PENDING_TAG = "TensuraLowerNindoCloneDispersionPendingV1";
    private static final String KILLED_MASTERY_REWARDED_TAG = "TensuraLowerNindoCloneKilledMasteryRewardedV2";

    /**
     * Owner UUID to the UUIDs of that owner's live clones; an owner's entry is dropped when its
     * set empties, and onCloneTick adds each ticking clone back so the map refills after it is
     * cleared.
     */
    private static final Map<UUID, Set<UUID>> ACTIVE_CLONES = new HashMap<>();

    private NindoCloneHandler() {
    }

    /**
     * A null skill counts as swarm mode.
     */
    public static boolean isSwarmMode(ManasSkillInstance skill) {
        return skill == null || skill.getOrCreateTag().getInt(CLONE_MODE_TAG) != ATTACK_MODE;
    }

    public static void cycleCloneMode(ManasSkillInstance skill, ServerPlayer player) {
        if (skill == null || player == null) {
            return;
        }

        // Flips the current mode, then marks the instance dirty so the changed tag is picked up.
        boolean newSwarmMode = !isSwarmMode(skill);
        skill.getOrCreateTag().putInt(CLONE_MODE_TAG, newSwarmMode ? SWARM_MODE : ATTACK_MODE);
        skill.markDirty();
        player.displayClientMessage(Component.translatable(newSwarmMode
            ? "tensura_lower.skill.nindo.clone.mode.swarm_selected"
            : "tensura_lower.skill.nindo.clone.mode.attack_selected").withStyle(ChatFormatting.DARK_AQUA), true);
    }

    /**
     * Steps run in a set order: cooldown check, payment, removal of old clones, spawning, then
     * cooldown. A failed check or payment returns before any clone is touched.
     */
    public static void attemptSummon(ManasSkillInstance skill, ServerPlayer player, boolean swarmMode) {
        if (skill == null || player == null || !player.isAlive() || player.isSpectator() || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        int remainingCooldown = NindoCooldownHelper.getCloneCooldown(skill);
        if (remainingCooldown > 0) {
            player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.nindo.clone.cooldown",
                remainingCooldown
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        // Cost is a fraction of maximum magicules, e.g. 10000 max with a 0.1 fraction costs 1000;
        // a negative maximum is clamped to 0, giving a free cast.
        double maxMagicules = Math.max(0.0, EnergyHelper.getMaxMagicule(player));
        double cost = maxMagicules * UniqueSkillBalanceConfig.NINDO_CLONE_MAGICULE_COST_FRACTION.get();
        if (!NindoEnergyHelper.tryPay(player, cost)) {
            player.displayClientMessage(Component.translatable(
                "tensura_lower.skill.nindo.clone.not_enough_magicules",
                Math.round(cost)
            ).withStyle(ChatFormatting.RED), true);
            return;
        }

        // Old clones are dispersed before spawning, so clone groups never stack across casts.
        removeAllOwnedClones(player);

        boolean mastered = skill.isMastered(player);
        int cloneCount = swarmMode
            ? mastered ? UniqueSkillBalanceConfig.NINDO_MASTERED_SWARM_COUNT.get() : UniqueSkillBalanceConfig.NINDO_NORMAL_SWARM_COUNT.get()
            : mastered ? UniqueSkillBalanceConfig.NINDO_MASTERED_ATTACK_CLONE_COUNT.get() : UniqueSkillBalanceConfig.NINDO_NORMAL_ATTACK_CLONE_COUNT.get();
        int durationTicks = swarmMode
            ? mastered ? UniqueSkillBalanceConfig.NINDO_MASTERED_SWARM_DURATION_TICKS.get() : UniqueSkillBalanceConfig.NINDO_NORMAL_SWARM_DURATION_TICKS.get()
            : mastered ? UniqueSkillBalanceConfig.NINDO_MASTERED_ATTACK_DURATION_TICKS.get() : UniqueSkillBalanceConfig.NINDO_NORMAL_ATTACK_DURATION_TICKS.get();
        // Only mastered attack-mode clones survive two hits; all others break on the first.
        int attacksRemaining = swarmMode || !mastered ? 1 : 2;
        // Swarm clones deal a flat configured amount, while attack clones scale with the owner's
        // attack, e.g. 20 attack times a 0.5 fraction gives 10.
        float damage = swarmMode
            ? UniqueSkillBalanceConfig.NINDO_SWARM_DAMAGE.get().floatValue()
            : (float) Math.max(0.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * UniqueSkillBalanceConfig.NINDO_ATTACK_CLONE_DAMAGE_FRACTION.get());

        List<CloneEntity> clones = new ArrayList<>(cloneCount);
        // Clones that fail to spawn are skipped, so clones.size() may be below cloneCount, but the
        // full count still drives the angles to keep the ring evenly spaced.
        for (int index = 0; index < cloneCount; index++) {
            CloneEntity clone = createClone(skill, player, level, index, cloneCount, swarmMode,
                durationTicks, attacksRemaining, damage);
            if (clone != null) {
                clones.add(clone);
            }
        }

        int cooldownSeconds = mastered
            ? UniqueSkillBalanceConfig.NINDO_MASTERED_CLONE_COOLDOWN_SECONDS.get()
            : UniqueSkillBalanceConfig.NINDO_NORMAL_CLONE_COOLDOWN_SECONDS.get();
        // The cooldown is applied even if no clone spawned.
        NindoCooldownHelper.applySharedCloneCooldown(skill, cooldownSeconds);
        retargetNearbyEnemies(player, clones);
        playMassSummonParticles(level, player, swarmMode, clones.size());
        // Sound plays at the first spawned clone and is skipped when none spawned.
        if (!clones.isEmpty()) {
            CloneEntity soundOrigin = clones.get(0);
            level.playSound(null, soundOrigin.getX(), soundOrigin.getY(), soundOrigin.getZ(),
                ModSounds.NINDO_SHADOW_CLONE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        player.displayClientMessage(Component.translatable(
            swarmMode ? "tensura_lower.skill.nindo.clone.swarm_summoned"
                : "tensura_lower.skill.nindo.clone.attack_summoned",
            clones.size()
        ).withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Builds a tamed clone with 1 health, the given damage and the owner's equipment, writes its
     * state into persistent data before adding it to the level, and records it only if the level
     * accepts it, otherwise returning null.
     */
    @Nullable
    private static CloneEntity createClone(ManasSkillInstance skill, ServerPlayer owner, ServerLevel level,
        int index, int cloneCount, boolean swarmMode, int durationTicks,
        int attacksRemaining, float damage) {
        EntityType<CloneEntity> type = (EntityType<CloneEntity>) HumanEntityTypes.CLONE.get();
        CloneEntity clone = new CloneEntity(type, level);
        clone.tame(owner);
        clone.setSkill(skill);
        clone.setLife(-1);
        clone.setOwnerCommand(0);
        clone.setBehaviour(0);
        clone.setOrderedToSit(false);
        clone.setCustomNameVisible(false);
        clone.copyEquipments(owner);

        Vec3 position = resolveSpawnPosition(level, owner, clone, index, cloneCount, swarmMode);
        clone.setPos(position);

        // Health is set to 1, though handleCloneBeingAttacked cancels incoming damage and counts
        // hits instead.
        AttributeInstance maxHealth = clone.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(1.0D);
        }
        clone.setHealth(1.0F);

        AttributeInstance attackDamage = clone.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(Math.max(0.0F, damage));
        }

        // Speed is raised toward the owner's, capped at 0.55, and never lowered: base 0.3 with
        // owner 0.7 gives 0.55, while owner 0.1 keeps 0.3.
        AttributeInstance movementSpeed = clone.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.setBaseValue(Math.max(movementSpeed.getBaseValue(),
                Math.min(0.55D, owner.getAttributeValue(Attributes.MOVEMENT_SPEED))));
        }

        CompoundTag data = clone.getPersistentData();
        data.putBoolean(CLONE_TAG, true);
        data.putUUID(OWNER_TAG, owner.getUUID());
        data.putBoolean(SWARM_TAG, swarmMode);
        data.putInt(REMAINING_TICKS_TAG, durationTicks);
        // At least one hit is stored, so a clone always breaks on some hit.
        data.putInt(HITS_REMAINING_TAG, Math.max(1, attacksRemaining));
        data.putFloat(DAMAGE_TAG, Math.max(0.0F, damage));
        // Starting far in the past lets the first attack pass the interval check in
        // modifyCloneAttack; halving Long.MIN_VALUE keeps gameTime minus this value from
        // overflowing.
        data.putLong(LAST_ATTACK_TICK_TAG, Long.MIN_VALUE / 2L);

        if (!level.addFreshEntity(clone)) {
            return null;
        }

        rememberClone(owner.getUUID(), clone.getUUID());
        return clone;
    }

    /**
     * Runs per clone tick on the server only; the clone disperses if its owner is not a live
     * server player with the stored UUID in the same level.
     */
    public static void onCloneTick(CloneEntity clone, LivingEntity rawOwner) {
        if (clone == null || clone.level().isClientSide() || !isNindoClone(clone)) {
            return;
        }

        UUID ownerUuid = getOwnerUuid(clone);
        if (!(rawOwner instanceof ServerPlayer owner) || ownerUuid == null || !ownerUuid.equals(owner.getUUID())
            || !owner.isAlive() || owner.level() != clone.level()) {
            disperse(clone);
            return;
        }

        // Re-registers the clone every tick so ACTIVE_CLONES covers clones that existed before the
        // map was filled.
        rememberClone(ownerUuid, clone.getUUID());
        CompoundTag data = clone.getPersistentData();
        // Set by modifyCloneAttack when a swarm clone strikes; the clone disperses on its next
        // tick.
        if (data.getBoolean(DISPERSION_PENDING_TAG)) {
            disperse(clone);
            return;
        }

        // Countdown: with 3 ticks stored, the value becomes 2, then 1, and the clone disperses on
        // the third tick; a missing or negative value disperses at once.
        int remainingTicks = Math.max(0, data.getInt(REMAINING_TICKS_TAG));
        if (remainingTicks <= 1) {
            disperse(clone);
            return;
        }
        data.putInt(REMAINING_TICKS_TAG, remainingTicks - 1);

        // Smoke plays at the old spot before a teleport to a random point within 1.5 blocks of the
        // owner on x and z.
        if (clone.distanceToSqr(owner) > MAXIMUM_FOLLOW_DISTANCE_SQUARED) {
            Vec3 target = owner.position().add(owner.getRandom().nextDouble() * 3.0D - 1.5D, 0.0D,
                owner.getRandom().nextDouble() * 3.0D - 1.5D);
            playDisperseEffects(clone);
            clone.teleportTo(target.x, target.y, target.z);
        }

        // An owner-derived target overrides the clone's own; otherwise a current target is kept
        // only while it remains a valid enemy.
        LivingEntity ownerTarget = selectOwnerTarget(owner, clone.getTarget());
        if (ownerTarget != null) {
            clone.setTarget(ownerTarget);
        } else if (clone.getTarget() != null && !isValidEnemy(owner, clone.getTarget())) {
            clone.setTarget(null);
        }
    }

    /**
     * Cancels every positive hit on a clone and spends one stored hit. A mastered attack clone
     * with 2 hits shows smoke on the first hit and disperses on the second, with mastery awarded.
     * Returns true when the event was handled here.
     */
    public static boolean handleCloneBeingAttacked(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof CloneEntity clone) || !isNindoClone(clone) || event.getAmount() <= 0.0F) {
            return false;
        }

        event.setCanceled(true);

        CompoundTag data = clone.getPersistentData();
        // A missing tag is read as 1, so the first hit disperses such a clone.
        int hitsRemaining = Math.max(1, data.getInt(HITS_REMAINING_TAG));
        hitsRemaining--;
        data.putInt(HITS_REMAINING_TAG, Math.max(0, hitsRemaining));
        if (hitsRemaining <= 0) {
            awardKilledCloneMastery(clone, event.getSource());
            disperse(clone);
        } else {
            playDisperseEffects(clone);
        }
        return true;
    }

    /**
     * Returns true whenever the source is a clone, whether the hit was cancelled or rewritten.
     * Hits on non-enemies, or while the owner is offline or in another level, are cancelled.
     */
    public static boolean modifyCloneAttack(LivingIncomingDamageEvent event) {
        CloneEntity clone = resolveNindoClone(event.getSource());
        if (clone == null) {
            return false;
        }

        ServerPlayer owner = resolveOnlineOwner(clone);
        LivingEntity target = event.getEntity();
        if (owner == null || !isValidEnemy(owner, target)) {
            event.setCanceled(true);
            return true;
        }

        CompoundTag data = clone.getPersistentData();
        long gameTime = target.level().getGameTime();
        long lastAttackTick = data.getLong(LAST_ATTACK_TICK_TAG);
        // With a 10-tick interval, a last attack at 100 and a hit at 105 gives 5, below 10, so the
        // hit is cancelled.
        if (gameTime - lastAttackTick < UniqueSkillBalanceConfig.NINDO_CLONE_MINIMUM_ATTACK_INTERVAL_TICKS.get()) {
            event.setCanceled(true);
            return true;
        }

        float damage = Math.max(0.0F, data.getFloat(DAMAGE_TAG));
        if (damage <= 0.0F) {
            event.setCanceled(true);
            return true;
        }

        // The tick is stored only after every check passes, so cancelled hits do not reset the
        // interval.
        data.putLong(LAST_ATTACK_TICK_TAG, gameTime);
        event.setAmount(damage);
        // A swarm clone gets one strike: the flag makes the next tick disperse it, and
        // handleSuccessfulCloneDamage disperses it as soon as damage lands.
        if (data.getBoolean(SWARM_TAG)) {
            data.putBoolean(DISPERSION_PENDING_TAG, true);
        }
        return true;
    }

    /**
     * Acts only on damage that landed (final amount above 0) and came from a swarm clone.
     */
    public static void handleSuccessfulCloneDamage(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F) {
            return;
        }

        CloneEntity clone = resolveNindoClone(event.getSource());
        if (clone == null || !clone.getPersistentData().getBoolean(SWARM_TAG)) {
            return;
        }

        disperse(clone);
    }

    public static boolean isNindoClone(Entity entity) {
        return entity instanceof CloneEntity && entity.getPersistentData().getBoolean(CLONE_TAG);
    }

    @Nullable
    public static UUID getOwnerUuid(Entity entity) {
        if (!isNindoClone(entity)) {
            return null;
        }

        CompoundTag data = entity.getPersistentData();
        return data.hasUUID(OWNER_TAG) ? data.getUUID(OWNER_TAG) : null;
    }

    /**
     * Takes the owner's map entry out first, then in every level disperses both the remembered
     * clones and any clone found by scanning with this owner's UUID, which also catches clones
     * absent from the map. Dispersing the same clone twice is harmless because disperse skips
     * removed entities.
     */
    public static void removeAllOwnedClones(ServerPlayer owner) {
        if (owner == null || owner.server == null) {
            return;
        }

        UUID ownerUuid = owner.getUUID();
        Set<UUID> rememberedClones = ACTIVE_CLONES.remove(ownerUuid);
        for (ServerLevel level : owner.server.getAllLevels()) {
            if (rememberedClones != null) {
                for (UUID cloneUuid : Set.copyOf(rememberedClones)) {
                    Entity entity = level.getEntity(cloneUuid);
                    if (entity instanceof CloneEntity clone && ownerUuid.equals(getOwnerUuid(clone))) {
                        disperse(clone);
                    }
                }
            }

            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof CloneEntity clone && ownerUuid.equals(getOwnerUuid(clone))) {
                    disperse(clone);
                }
            }
        }
    }

    /**
     * Removes the clone's map entry before discarding it; already removed clones are ignored, so
     * repeated calls do nothing.
     */
    public static void disperse(CloneEntity clone) {
        if (clone == null || clone.isRemoved()) {
            return;
        }

        UUID ownerUuid = getOwnerUuid(clone);
        if (ownerUuid != null) {
            forgetClone(ownerUuid, clone.getUUID());
        }
        playDisperseEffects(clone);
        clone.discard();
    }

    @Nullable
    public static CloneEntity resolveNindoClone(DamageSource source) {
        Entity causing = source.getEntity();
        if (causing instanceof CloneEntity clone && isNindoClone(clone)) {
            return clone;
        }

        Entity direct = source.getDirectEntity();
        return direct instanceof CloneEntity clone && isNindoClone(clone) ? clone : null;
    }

    @Nullable
    public static ServerPlayer resolveOnlineOwner(CloneEntity clone) {
        UUID ownerUuid = getOwnerUuid(clone);
        if (ownerUuid == null || !(clone.level() instanceof ServerLevel level)) {
            return null;
        }

        // Returns null if the owner is offline or in a different level from the clone.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
        return owner != null && owner.level() == clone.level() ? owner : null;
    }

    /**
     * The stored flag limits the reward to one per clone; it is set only when the owner is online
     * and the attacker is a non-null entity other than the owner, so self-hits and damage without
     * an entity give nothing.
     */
    private static void awardKilledCloneMastery(CloneEntity clone, DamageSource source) {
        CompoundTag data = clone.getPersistentData();
        if (data.getBoolean(KILLED_MASTERY_REWARDED_TAG)) {
            return;
        }

        ServerPlayer owner = resolveOnlineOwner(clone);
        Entity attacker = source.getEntity();
        if (owner == null || attacker == null || attacker == owner) {
            return;
        }

        data.putBoolean(KILLED_MASTERY_REWARDED_TAG, true);
        SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill) ModSkills.NINDO.get())
            .ifPresent(skill -> skill.addMasteryPoint(owner, KILLED_CLONE_MASTERY_REWARD));
    }

    /**
     * Spreads clones on a circle by index. Index 2 of 8 gives angle π/2 and band 1 + 2 × 0.72 =
     * 2.44, so radius is min(5.5, 3.94) = 3.94 in swarm and min(3.5, 1 + 2.44 × 0.55) ≈ 2.34 in
     * attack. Heights 0, +1, −1 and +2 are tried for a collision-free box, falling back to the
     * owner's position.
     */
    private static Vec3 resolveSpawnPosition(ServerLevel level, ServerPlayer owner, CloneEntity clone,
        int index, int cloneCount, boolean swarmMode) {
        double angle = Math.PI * 2.0D * index / Math.max(1, cloneCount);
        double band = 1.0D + (index % 5) * 0.72D;
        double radius = swarmMode ? Math.min(5.5D, 1.5D + band) : Math.min(3.5D, 1.0D + band * 0.55D);
        Vec3 requested = owner.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
        for (int verticalOffset : new int[]{0, 1, -1, 2}) {
            Vec3 candidate = requested.add(0.0D, verticalOffset, 0.0D);
            // The bounding box sits at the clone's current position, so it is shifted by the
            // offset to the candidate rather than rebuilt there.
            Vec3 movement = candidate.subtract(clone.position());
            AABB translated = clone.getBoundingBox().move(movement);
            if (level.noCollision(clone, translated)) {
                return candidate;
            }
        }

        return owner.position();
    }

    /**
     * Priority: the mob the owner last hurt, then the mob that last hurt the owner, then the
     * clone's current target, each only if it is a valid enemy.
     */
    @Nullable
    private static LivingEntity selectOwnerTarget(ServerPlayer owner, @Nullable LivingEntity current) {
        LivingEntity lastHurt = owner.getLastHurtMob();
        if (isValidEnemy(owner, lastHurt)) {
            return lastHurt;
        }

        LivingEntity attacker = owner.getLastHurtByMob();
        if (isValidEnemy(owner, attacker)) {
            return attacker;
        }

        return isValidEnemy(owner, current) ? current : null;
    }

    /**
     * Rejects missing, dead or spectating targets and alliances in either direction; players count
     * only when the owner can harm them.
     */
    private static boolean isValidEnemy(ServerPlayer owner, @Nullable LivingEntity target) {
        if (target == null || target == owner || !target.isAlive() || target.isSpectator()
            || owner.isAlliedTo(target) || target.isAlliedTo(owner)) {
            return false;
        }

        return !(target instanceof Player enemyPlayer) || owner.canHarmPlayer(enemyPlayer);
    }

    /**
     * Mobs within 18 blocks that target the owner are spread round-robin over the clones: 5 mobs
     * and 2 clones map to clones 0, 1, 0, 1, 0.
     */
    private static void retargetNearbyEnemies(ServerPlayer owner, List<CloneEntity> clones) {
        if (clones.isEmpty()) {
            return;
        }

        List<Mob> attackers = owner.level().getEntitiesOfClass(Mob.class,
            owner.getBoundingBox().inflate(18.0D),
            mob -> mob.isAlive() && mob.getTarget() == owner);

        for (int index = 0; index < attackers.size(); index++) {
            attackers.get(index).setTarget(clones.get(index % clones.size()));
        }
    }

    /**
     * Particle count is twice the clone count clamped to 20–100: 5 clones give 20, 30 give 60, 80
     * give 100.
     */
    private static void playMassSummonParticles(ServerLevel level, ServerPlayer owner,
        boolean swarmMode, int cloneCount) {
        level.sendParticles(ParticleTypes.POOF, owner.getX(), owner.getY() + owner.getBbHeight() * 0.5D,
            owner.getZ(), Math.max(20, Math.min(100, cloneCount * 2)),
            swarmMode ? 3.5D : 2.0D, 1.0D, swarmMode ? 3.5D : 2.0D, 0.08D);
    }

    /**
     * Effects are sent only from a server level; on any other level nothing happens.
     */
    private static void playDisperseEffects(CloneEntity clone) {
        if (!(clone.level() instanceof ServerLevel level)) {
            return;
        }

        level.sendParticles(ParticleTypes.POOF, clone.getX(), clone.getY() + clone.getBbHeight() * 0.52D,
            clone.getZ(), 12, 0.32D, 0.58D, 0.32D, 0.055D);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, clone.getX(),
            clone.getY() + clone.getBbHeight() * 0.45D, clone.getZ(),
            4, 0.18D, 0.24D, 0.18D, 0.01D);
    }

    private static void rememberClone(UUID ownerUuid, UUID cloneUuid) {
        ACTIVE_CLONES.computeIfAbsent(ownerUuid, ignored -> new HashSet<>()).add(cloneUuid);
    }

    /**
     * Drops the owner's entry once its last clone is forgotten so empty sets do not linger.
     */
    private static void forgetClone(UUID ownerUuid, UUID cloneUuid) {
        Set<UUID> clones = ACTIVE_CLONES.get(ownerUuid);
        if (clones == null) {
            return;
        }

        clones.remove(cloneUuid);
        if (clones.isEmpty()) {
            ACTIVE_CLONES.remove(ownerUuid);
        }
    }
}
