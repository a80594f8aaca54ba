// Stand-in for Minecraft 1.21.1's Level: blocks over a flat world, the entities in it, and what was heard.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps a flat world in which an unplaced position reads as bedrock, deepslate, stone or air by
 * its height, and placed blocks in a map override it. Entities sit in an id-keyed map kept in
 * insertion order. Sounds, particles, and level, entity and game events are appended to public
 * lists rather than sent to any client.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /** Blocks below this height are stone (deepslate below -8 and bedrock at the floor); above, air. */
    public static final int SURFACE_Y = 0;
    public static final int MIN_BUILD_HEIGHT = -64;
    public static final int MAX_BUILD_HEIGHT = 320;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    /** Every sound played here, in order, so a run can see what was heard. */
    public final List<PlayedSound> sounds = new ArrayList<>();
    /** Every particle burst sent or added here, in order. */
    public final List<SentParticles> particles = new ArrayList<>();
    /** Every level event (block breaking effects and the like) played here. */
    public final List<LevelEvent> levelEvents = new ArrayList<>();
    public final List<EntityEvent> entityEvents = new ArrayList<>();
    /** Every game event (vibration) emitted here. */
    public final List<Holder<GameEvent>> gameEvents = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private boolean raining;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RandomSource getRandom() {
        return random;
    }

    public int getMinBuildHeight() {
        return MIN_BUILD_HEIGHT;
    }

    public int getMaxBuildHeight() {
        return MAX_BUILD_HEIGHT;
    }

    /** The stand-in world holds blocks only, so every spot's fluid is empty. */
    public FluidState getFluidState(BlockPos pos) {
        return FluidState.EMPTY;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Day lasts from sunrise (0) to dusk (13000) of each 24000-tick day. */
    public boolean isDay() {
        return dayTime % 24000L < 13000L;
    }

    public boolean isRaining() {
        return raining;
    }

    protected void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isRainingAt(BlockPos pos) {
        return raining && canSeeSky(pos);
    }

    /** Nothing solid above: the ground is open sky, and placed blocks may roof it. */
    public boolean canSeeSky(BlockPos pos) {
        if (pos.getY() + 1 < SURFACE_Y) {
            return false;
        }
        for (Map.Entry<BlockPos, BlockState> placed : blocks.entrySet()) {
            BlockPos at = placed.getKey();
            if (at.getX() == pos.getX() && at.getZ() == pos.getZ() && at.getY() > pos.getY() && !placed.getValue().isAir()) {
                return false;
            }
        }
        return true;
    }

    public abstract MinecraftServer getServer();

    public abstract RegistryAccess registryAccess();

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public GameRules getGameRules() {
        return getServer().getGameRules();
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        if (placed != null) {
            return placed;
        }
        int y = pos.getY();
        if (y >= SURFACE_Y || y < MIN_BUILD_HEIGHT) {
            return Blocks.AIR.defaultBlockState();
        }
        return (y == MIN_BUILD_HEIGHT ? Blocks.BEDROCK : y < -8 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
    }

    /**
     * Ignores the flags and the build height, updates no neighbours and always returns true.
     * Minecraft's returns false outside the build height or when the state is unchanged.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos.immutable(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block as an explosion or mob would; no item drops in this world. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        if (getBlockState(pos).isAir()) {
            return false;
        }
        return removeBlock(pos, false);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /**
     * Builds a new chunk object on each call, where Minecraft returns the loaded chunk, so nothing
     * stored on it lasts.
     */
    public LevelChunk getChunkAt(BlockPos pos) {
        return new LevelChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /**
     * Counts every non-air block as a full cube and ignores entities, unlike Minecraft, which
     * tests collision shapes and entities.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = Mth.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Walks the ray block by block and stops at the first solid one. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Samples eight points per block and ignores the context's block and fluid modes, so it
        // can miss a corner that Minecraft's exact traversal would hit.
        int steps = Math.max(1, (int) Math.ceil(length * 8.0D));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point);
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            if (!getBlockState(pos).isAir()) {
                Vec3 previous = i == 0 ? point : from.add(delta.scale((double) (i - 1) / steps));
                Vec3 hit = new AABB(pos).clip(previous, to).orElse(point);
                // The face is the axis nearest the reverse of the ray, which is not always the
                // face crossed as in Minecraft.
                return new BlockHitResult(hit, Direction.getNearest(-delta.x, -delta.y, -delta.z), pos, false);
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
    }

    // Entities

    /** EntityJoinLevelEvent may refuse the entity. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        addEntityDirect(entity);
        return true;
    }

    /**
     * Places an entity without the join event, as moving between levels does. The players here
     * start tracking it, and a player starts tracking everything here.
     */
    public void addEntityDirect(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        if (isClientSide) {
            return;
        }
        // Tracking starts at once whatever the distance, unlike Minecraft's view-range tracking.
        for (Player player : players()) {
            if (player != entity) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        }
        if (entity instanceof Player player) {
            for (Entity other : getAllEntities()) {
                if (other != player) {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, other));
                }
            }
        }
    }

    /** Called by the entity when it is removed. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId(), entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities.values()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        entities.values().forEach(entity -> {
            if (entity instanceof Player player) {
                players.add(player);
            }
        });
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T candidate = type.cast(entity);
                if (filter.test(candidate)) {
                    found.add(candidate);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, entity -> entity != except && filter.test(entity));
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    // Sounds, particles and game events

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only records the sound; the excluded player is ignored, whereas Minecraft's server sends
        // it to nearby players other than that one.
        sounds.add(new PlayedSound(sound.getLocation(), source, new Vec3(x, y, z), volume, pitch));
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    public void playSeededSound(Player except, Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume,
                                float pitch, long seed) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed) {
        // Recorded on either side; Minecraft's base Level ignores particles, which only the client
        // level draws.
        particles.add(new SentParticles(particle, new Vec3(x, y, z), 1));
    }

    /**
     * An explosion at the position; blocks break unless the interaction is NONE, or is MOB while
     * mob griefing is off. Fire is not modelled.
     */
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 pos, float radius,
                             boolean fire, ExplosionInteraction interaction) {
        boolean breaksBlocks = interaction == ExplosionInteraction.BLOCK || interaction == ExplosionInteraction.TNT
                || interaction == ExplosionInteraction.MOB && getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        Explosion explosion = new Explosion(this, source, damageSource, calculator, pos, radius, breaksBlocks);
        if (!isClientSide) {
            explosion.explode();
        }
        return explosion;
    }

    /** Tells the clients tracking the entity to play one of its effects, such as the totem's (35); recorded here. */
    public void broadcastEntityEvent(Entity entity, byte event) {
        entityEvents.add(new EntityEvent(entity, event));
    }

    /** A world event clients play, such as 2001: the particles and sound of a broken block. */
    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvents.add(new LevelEvent(type, pos, data));
    }

    public void recordGameEvent(Holder<GameEvent> event, Entity entity) {
        gameEvents.add(event);
    }

    /** A sound as played: which, where, on which channel and how loud. */
    public record PlayedSound(ResourceLocation sound, SoundSource source, Vec3 position, float volume, float pitch) {}

    public record LevelEvent(int type, BlockPos pos, int data) {}

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }

    public record EntityEvent(Entity entity, byte event) {}

    /** A particle burst: which particle, where and how many. */
    public record SentParticles(net.minecraft.core.particles.ParticleOptions particle, Vec3 position, int count) {}
}
