/*
 * Runs the night-time sacrifice waves of the brand skill, driven by tick once per player tick on
 * the server. tick keeps a night-active flag and a next-wave game tick in the skill instance tag,
 * picks a tier from the player's EP and spawns as many undead as the tier's free slots allow. Each
 * sacrifice is recognised only through its persistent-data flag and owner UUID, which every scan,
 * count and cleanup here checks. Marker and target upkeep share one 20-tick cadence. Leaving the
 * overworld removes sacrifices silently, while daybreak removes them with the burnout effect from
 * the VFX handler.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Black Swordsman night brand sacrifice.
 *
 * Each player keeps a next-wave tick in the skill tag. During an overworld night, once that tick has
 * passed, a tiered wave of undead enemies spawns around the player. Every spawned enemy stores its
 * base EP, has its attributes scaled by the tier and targets its owner. At daybreak the owner's
 * sacrifices are removed with a burnout effect.
 */
public final class BlackSwordsmanBrandHandler {

    /**
     * Persistent-data keys written on each spawned mob; the marker flag must be set for the other
     * three to be read back.
     */
    public static final String SACRIFICE_MARKER_TAG = "TensuraLowerBlackSwordsmanSacrifice";
    public static final String SACRIFICE_OWNER_TAG = "TensuraLowerBlackSwordsmanSacrificeOwner";
    public static final String SACRIFICE_BASE_EP_TAG = "TensuraLowerBlackSwordsmanSacrificeBaseEp";
    public static final String SACRIFICE_TIER_TAG = "TensuraLowerBlackSwordsmanSacrificeTier";

    /**
     * Skill-tag keys: the night-active flag and the absolute game tick at or after which the next
     * wave may spawn.
     */
    private static final String BRAND_NIGHT_ACTIVE_TAG = "TensuraLowerBlackSwordsmanBrandNightActive";
    private static final String NEXT_WAVE_TICK_TAG = "TensuraLowerBlackSwordsmanBrandNextWaveTick";

    /**
     * Both cadences are measured against the owner's tickCount, so with equal values marker and
     * target upkeep run on the same ticks.
     */
    private static final int TARGET_MAINTENANCE_INTERVAL = 20;
    private static final int BRAND_MARKER_INTERVAL = 20;
    /**
     * Each attempt rolls a new spawn column, so a wave slot is skipped only after 14 columns fail
     * in a row.
     */
    private static final int SPAWN_POSITION_ATTEMPTS = 14;
    private static final int VERTICAL_SEARCH_ABOVE = 8;
    private static final int VERTICAL_SEARCH_BELOW = 12;

    /**
     * Types are drawn uniformly, one new draw per spawn attempt.
     */
    private static final List<EntityType<? extends Mob>> UNDEAD_POOL = List.of(
            EntityType.ZOMBIE,
            EntityType.SKELETON,
            EntityType.HUSK,
            EntityType.STRAY,
            EntityType.DROWNED
    );

    private BlackSwordsmanBrandHandler() {
    }

    /**
     * Order matters: dimension check, then day check, then night start, upkeep and finally the
     * wave timer, so no wave ever spawns outside an overworld night.
     */
    public static void tick(ManasSkillInstance instance, ServerPlayer player) {
        if (instance == null || player == null || player.level().isClientSide()) {
            return;
        }

        ServerLevel level = player.serverLevel();
        CompoundTag skillTag = instance.getOrCreateTag();
        // Leaving the overworld during a night removes the sacrifices without burnout effects and
        // re-arms the state for the next night.
        if (!level.dimension().equals(Level.OVERWORLD)) {
            if (skillTag.getBoolean(BRAND_NIGHT_ACTIVE_TAG)) {
                cleanupOwnedSacrifices(player);
                resetNightState(instance);
            }
            return;
        }

        if (level.isDay()) {
            handleImmediateDayCleanup(instance, player);
            return;
        }

        long gameTime = level.getGameTime();
        // The first night tick sets the next wave to the current game time, so the first wave
        // spawns on that same tick.
        if (!skillTag.getBoolean(BRAND_NIGHT_ACTIVE_TAG)) {
            skillTag.putBoolean(BRAND_NIGHT_ACTIVE_TAG, true);
            skillTag.putLong(NEXT_WAVE_TICK_TAG, gameTime);
            instance.markDirty();
        }

        if (player.tickCount % BRAND_MARKER_INTERVAL == 0) {
            maintainOwnedBrandMarkers(player);
        }

        if (player.tickCount % TARGET_MAINTENANCE_INTERVAL == 0) {
            maintainOwnedTargets(player);
        }

        long nextWaveTick = skillTag.getLong(NEXT_WAVE_TICK_TAG);
        // Waves wait until the stored tick has passed; the rest of the night only runs upkeep.
        if (gameTime < nextWaveTick) {
            return;
        }

        // The tier is re-evaluated for every wave from the player's current EP, for example
        // 150,000 EP gives HIGH (minimum 100,000).
        BrandTier tier = BrandTier.forEp(getStableEp(player));
        int aliveCount = countOwnedSacrifices(level, player.getUUID());
        // Only sacrifices in the player's current level count toward the cap. With HIGH (wave 15,
        // cap 40) and 30 alive, slots = 10 and 10 spawns are requested.
        int availableSlots = Math.max(0, tier.aliveCap - aliveCount);
        int requestedSpawns = Math.min(tier.waveSize, availableSlots);

        // A spawn that finds no valid position adds nothing, so a wave can be smaller than
        // requested.
        for (int index = 0; index < requestedSpawns; index++) {
            spawnSacrificedEnemy(level, player, tier);
        }

        // The interval is counted from this wave's game time, not from the previous scheduled
        // tick.
        skillTag.putLong(NEXT_WAVE_TICK_TAG,
                gameTime + UniqueSkillBalanceConfig.BRAND_WAVE_INTERVAL_TICKS.get());
        instance.markDirty();
    }

    public static void resetNightState(ManasSkillInstance instance) {
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(BRAND_NIGHT_ACTIVE_TAG, false);
        tag.putLong(NEXT_WAVE_TICK_TAG, 0L);
        instance.markDirty();
    }

    /**
     * Only acts in the overworld during the day. The first daytime call after an active night
     * burns out every owned sacrifice and clears the night state.
     */
    public static void handleImmediateDayCleanup(ManasSkillInstance instance, ServerPlayer owner) {
        if (instance == null || owner == null || owner.level().isClientSide()) {
            return;
        }

        ServerLevel level = owner.serverLevel();
        if (!level.dimension().equals(Level.OVERWORLD) || !level.isDay()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        boolean nightWasActive = tag.getBoolean(BRAND_NIGHT_ACTIVE_TAG);
        if (nightWasActive) {
            cleanupOwnedSacrificesAtSunrise(owner);
            resetNightState(instance);
            return;
        }

        // After that first call, every 20 owner ticks it sweeps again so that owned sacrifices
        // still present in any level are also burned out.
        if (owner.tickCount % BRAND_MARKER_INTERVAL == 0) {
            cleanupOwnedSacrificesAtSunrise(owner);
        }
    }

    public static boolean isNightActive(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(BRAND_NIGHT_ACTIVE_TAG);
    }

    /**
     * Returns how many entities it discarded across all levels; 0 when the owner or server is
     * missing.
     */
    public static int cleanupOwnedSacrificesAtSunrise(ServerPlayer owner) {
        if (owner == null) {
            return 0;
        }
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return 0;
        }

        UUID ownerUuid = owner.getUUID();
        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Markers are removed and the burnout played before discard, while the entity still
            // has its position and passengers.
            for (LivingEntity living : snapshotOwnedSacrifices(level, ownerUuid)) {
                BlackSwordsmanBrandMarkerHandler.removeAttachedMarkers(living);
                BlackSwordsmanBrandVfxHandler.playSacrificeBurnout(level, living);
                living.discard();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Same sweep as the sunrise version but with no particles or sound and no count.
     */
    public static void cleanupOwnedSacrifices(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return;
        }

        UUID ownerUuid = owner.getUUID();
        for (ServerLevel level : server.getAllLevels()) {
            for (LivingEntity living : snapshotOwnedSacrifices(level, ownerUuid)) {
                BlackSwordsmanBrandMarkerHandler.removeAttachedMarkers(living);
                living.discard();
            }
        }
    }

    /**
     * Collects matches into a new list first, so callers can discard entities without changing the
     * level's entity iteration; dead but not yet removed entities are included.
     */
    private static List<LivingEntity> snapshotOwnedSacrifices(ServerLevel level, UUID ownerUuid) {
        List<LivingEntity> sacrifices = new ArrayList<>();
        if (level == null || ownerUuid == null) {
            return sacrifices;
        }

        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living
                    && !living.isRemoved()
                    && isSacrificed(living)
                    && ownerUuid.equals(getOwnerUuid(living))) {
                sacrifices.add(living);
            }
        }
        return sacrifices;
    }

    public static boolean isSacrificed(LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(SACRIFICE_MARKER_TAG);
    }

    public static UUID getOwnerUuid(LivingEntity entity) {
        if (!isSacrificed(entity)) {
            return null;
        }
        CompoundTag data = entity.getPersistentData();
        // A flagged entity without a stored owner yields null and so matches no owner UUID.
        return data.hasUUID(SACRIFICE_OWNER_TAG) ? data.getUUID(SACRIFICE_OWNER_TAG) : null;
    }

    public static double getStoredBaseEp(LivingEntity entity) {
        if (!isSacrificed(entity)) {
            return 0.0D;
        }
        double value = entity.getPersistentData().getDouble(SACRIFICE_BASE_EP_TAG);
        // A missing key reads as 0, and NaN, infinite or negative values also fall back to 0.
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    public static BrandTier getTier(LivingEntity entity) {
        if (!isSacrificed(entity)) {
            return BrandTier.LOW;
        }
        // A missing tier key reads as 0, which is LOW; an ordinal outside the enum also falls back
        // to LOW.
        int ordinal = entity.getPersistentData().getInt(SACRIFICE_TIER_TAG);
        BrandTier[] values = BrandTier.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : BrandTier.LOW;
    }

    /**
     * Scans only the owner's current level and gives each live owned sacrifice exactly one marker
     * through ensureMarker.
     */
    private static void maintainOwnedBrandMarkers(ServerPlayer owner) {
        ServerLevel level = owner.serverLevel();
        UUID ownerUuid = owner.getUUID();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living
                    && living.isAlive()
                    && !living.isRemoved()
                    && isSacrificed(living)
                    && ownerUuid.equals(getOwnerUuid(living))) {
                BlackSwordsmanBrandMarkerHandler.ensureMarker(living);
            }
        }
    }

    /**
     * Re-aims every owned sacrifice mob in the owner's level at the owner, or clears its target
     * while the owner is dead, so sacrifices keep hunting their owner even after retargeting
     * themselves.
     */
    private static void maintainOwnedTargets(ServerPlayer owner) {
        ServerLevel level = owner.serverLevel();
        UUID ownerUuid = owner.getUUID();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && isSacrificed(mob) && ownerUuid.equals(getOwnerUuid(mob))) {
                if (!owner.isAlive()) {
                    mob.setTarget(null);
                } else if (mob.getTarget() != owner) {
                    mob.setTarget(owner);
                }
            }
        }
    }

    /**
     * Counts only live owned sacrifices in the given level; this count is what the tier's alive
     * cap is compared against.
     */
    private static int countOwnedSacrifices(ServerLevel level, UUID ownerUuid) {
        int count = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living
                    && living.isAlive()
                    && !living.isRemoved()
                    && isSacrificed(living)
                    && ownerUuid.equals(getOwnerUuid(living))) {
                count++;
            }
        }
        return count;
    }

    private static void spawnSacrificedEnemy(ServerLevel level, ServerPlayer owner, BrandTier tier) {
        RandomSource random = level.getRandom();
        // The loop ends at the first successful spawn, so one call adds at most one mob.
        for (int attempt = 0; attempt < SPAWN_POSITION_ATTEMPTS; attempt++) {
            BlockPos spawnPos = findSpawnPosition(level, owner, random);
            if (spawnPos == null) {
                continue;
            }

            EntityType<? extends Mob> type = UNDEAD_POOL.get(random.nextInt(UNDEAD_POOL.size()));
            Mob mob = type.create(level);
            if (mob == null) {
                continue;
            }

            // Centres the mob on the block so it stands in the middle of the clear column.
            mob.setPos(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D);
            mob.finalizeSpawn(
                    level,
                    level.getCurrentDifficultyAt(spawnPos),
                    MobSpawnType.MOB_SUMMONED,
                    null
            );

            // The sacrifice tags are written before addFreshEntity, so the mob already carries
            // them when it joins the level.
            CompoundTag data = mob.getPersistentData();
            data.putBoolean(SACRIFICE_MARKER_TAG, true);
            data.putUUID(SACRIFICE_OWNER_TAG, owner.getUUID());
            data.putInt(SACRIFICE_TIER_TAG, tier.ordinal());

            level.addFreshEntity(mob);
            // Base EP is read after the mob is added but before applyCombatScaling, so the stored
            // value does not include the tier multipliers.
            double baseEp = getStableEp(mob);
            data.putDouble(SACRIFICE_BASE_EP_TAG, baseEp);
            applyCombatScaling(mob, tier);
            mob.setTarget(owner);
            BlackSwordsmanBrandMarkerHandler.ensureMarker(mob);
            return;
        }
    }

    /**
     * Picks a random angle and a radius between the configured minimum and maximum distances, then
     * scans that one column.
     */
    private static BlockPos findSpawnPosition(ServerLevel level, ServerPlayer owner, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double radius = UniqueSkillBalanceConfig.BRAND_MINIMUM_SPAWN_DISTANCE.get()
                + random.nextDouble() * (UniqueSkillBalanceConfig.BRAND_MAXIMUM_SPAWN_DISTANCE.get()
                - UniqueSkillBalanceConfig.BRAND_MINIMUM_SPAWN_DISTANCE.get());
        int x = (int) Math.floor(owner.getX() + Math.cos(angle) * radius);
        int z = (int) Math.floor(owner.getZ() + Math.sin(angle) * radius);
        int centerY = owner.blockPosition().getY();

        // Scans from 8 above to 12 below the owner's block Y, top down, for example y 72 down to
        // 52 for a player at 64, and returns the highest feet block with air at feet and head over
        // a solid floor, or null.
        for (int y = centerY + VERTICAL_SEARCH_ABOVE; y >= centerY - VERTICAL_SEARCH_BELOW; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            BlockState feetState = level.getBlockState(feet);
            BlockState headState = level.getBlockState(feet.above());
            BlockState floorState = level.getBlockState(feet.below());
            if (feetState.isAir() && headState.isAir() && floorState.isSolid()) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Multiplies base values, then refills health to the new maximum. A zombie's base 20 health
     * under HIGH becomes 40 max and 40 current.
     */
    private static void applyCombatScaling(Mob mob, BrandTier tier) {
        multiplyBaseAttribute(mob.getAttribute(Attributes.MAX_HEALTH), tier.healthMultiplier);
        multiplyBaseAttribute(mob.getAttribute(Attributes.ATTACK_DAMAGE), tier.attackMultiplier);
        multiplyBaseAttribute(mob.getAttribute(Attributes.MOVEMENT_SPEED), tier.speedMultiplier);
        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * Skips attributes the mob lacks and any multiplier or result that is non-finite or out of
     * range, leaving the base value unchanged.
     */
    private static void multiplyBaseAttribute(AttributeInstance attribute, double multiplier) {
        if (attribute == null || !Double.isFinite(multiplier) || multiplier <= 0.0D) {
            return;
        }
        double currentBase = attribute.getBaseValue();
        double requestedBase = currentBase * multiplier;
        if (!Double.isFinite(requestedBase) || requestedBase < 0.0D) {
            return;
        }
        attribute.setBaseValue(requestedBase);
    }

    /**
     * Uses the larger of the entity's existence EP and its max aura plus max magicule, each
     * clamped to a finite non-negative value, so a negative or NaN reading counts as 0.
     */
    private static double getStableEp(LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        double existenceEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        double capacityEp = sanitize(EnergyHelper.getMaxAura(entity)) + sanitize(EnergyHelper.getMaxMagicule(entity));
        return Math.max(existenceEp, capacityEp);
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    /**
     * Constants are listed in ascending minimumEp order, which forEp depends on. Fields: EP
     * threshold, spawns per wave, alive cap, health, attack and speed multipliers, resistance
     * bypass level.
     */
    public enum BrandTier {
        LOW(0.0D, 5, 10, 1.00D, 1.00D, 1.00D, 0.0F),
        MID(10_000.0D, 10, 30, 1.50D, 1.25D, 1.10D, 0.0F),
        HIGH(100_000.0D, 15, 40, 2.00D, 1.50D, 1.15D, 0.0F),
        VERY_HIGH(400_000.0D, 25, 50, 3.00D, 2.00D, 1.20D, 1.0F),
        EXTREME(800_000.0D, 25, 50, 4.00D, 2.50D, 1.25D, 2.0F);

        private final double minimumEp;
        private final int waveSize;
        private final int aliveCap;
        private final double healthMultiplier;
        private final double attackMultiplier;
        private final double speedMultiplier;
        private final float resistanceBypassLevel;

        BrandTier(double minimumEp, int waveSize, int aliveCap,
                  double healthMultiplier, double attackMultiplier, double speedMultiplier,
                  float resistanceBypassLevel) {
            this.minimumEp = minimumEp;
            this.waveSize = waveSize;
            this.aliveCap = aliveCap;
            this.healthMultiplier = healthMultiplier;
            this.attackMultiplier = attackMultiplier;
            this.speedMultiplier = speedMultiplier;
            this.resistanceBypassLevel = resistanceBypassLevel;
        }

        /**
         * Only the bypass level is exposed outside the enum; the other fields are read only inside
         * this file.
         */
        public float resistanceBypassLevel() {
            return resistanceBypassLevel;
        }

        /**
         * Returns the last tier whose threshold the EP meets; NaN, infinite or negative EP count
         * as 0 and give LOW. For example 400,000 gives VERY_HIGH, because the comparison is
         * inclusive.
         */
        public static BrandTier forEp(double ep) {
            double safeEp = Double.isFinite(ep) ? Math.max(0.0D, ep) : 0.0D;
            BrandTier result = LOW;
            for (BrandTier tier : values()) {
                if (safeEp >= tier.minimumEp) {
                    result = tier;
                }
            }
            return result;
        }
    }
}
