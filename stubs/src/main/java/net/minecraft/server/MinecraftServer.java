// Stand-in for Minecraft 1.21.1's MinecraftServer: the levels, the players, the data registries and the tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Builds the damage type and enchantment registries from JSON on the classpath, posts the start,
 * tick and stop events, and keeps the running server in a static field.
 */
public class MinecraftServer {
    private static MinecraftServer current;

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registryAccess;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Commands commands = new Commands();
    private PotionBrewing potionBrewing;
    private int tickCount;
    private boolean running;

    public MinecraftServer() {
        Map<ResourceKey<?>, Registry<?>> dynamic = new HashMap<>();
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE,
                dataLoader("damage_type", DamageType::fromJson));
        DamageTypes.bootstrap(damageTypes);
        // Only these three damage type tags are read here, where the game loads every tag its data
        // packs hold.
        for (TagKey<DamageType> tag : List.of(DamageTypeTags.BYPASSES_COOLDOWN, DamageTypeTags.BYPASSES_ARMOR,
                DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            tagValues(tag.location(), "damage_type").forEach(id -> damageTypes.bindTag(tag, id));
        }
        dynamic.put(Registries.DAMAGE_TYPE, damageTypes);
        dynamic.put(Registries.ENCHANTMENT, new MappedRegistry<>(Registries.ENCHANTMENT, dataLoader("enchantment", Enchantment::fromJson)));
        this.registryAccess = RegistryAccess.of(dynamic);
    }

    /** The running server, as the game's static accessors reach it; null when none runs. */
    public static MinecraftServer getCurrent() {
        return current;
    }

    /** Reads data/<namespace>/<kind>/<path>.json from the classpath, as a data pack would provide it. */
    private static <T> Function<ResourceLocation, T> dataLoader(String kind, Function<JsonObject, T> reader) {
        return id -> {
            String path = "data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json";
            InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            try (InputStreamReader json = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return reader.apply(JsonParser.parseReader(json).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + path, e);
            }
        };
    }

    /** The entries a tag adds from every data/<namespace>/tags/<kind>/<path>.json on the classpath. */
    private static List<ResourceLocation> tagValues(ResourceLocation tag, String kind) {
        String path = "data/" + tag.getNamespace() + "/tags/" + kind + "/" + tag.getPath() + ".json";
        List<ResourceLocation> values = new java.util.ArrayList<>();
        try {
            for (java.net.URL url : java.util.Collections.list(MinecraftServer.class.getClassLoader().getResources(path))) {
                try (InputStreamReader json = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    // Each entry is parsed as a plain id, unlike the game's tag files, which may
                    // also hold #tag references and objects with an id and a required flag.
                    JsonParser.parseReader(json).getAsJsonObject().getAsJsonArray("values")
                            .forEach(value -> values.add(ResourceLocation.parse(value.getAsString())));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        return values;
    }

    /** Starts as a dedicated server does: commands, brewing recipes, ServerAboutToStartEvent, then the overworld. */
    public void start() {
        current = this;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        PotionBrewing.Builder brewing = new PotionBrewing.Builder();
        NeoForge.EVENT_BUS.post(new RegisterBrewingRecipesEvent(brewing));
        potionBrewing = brewing.build();
        // No ServerStartingEvent or ServerStartedEvent follows, though the game's server posts
        // both once its levels load.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        getLevel(Level.OVERWORLD);
        running = true;
    }

    /** ServerStoppingEvent while the players are still on, then they leave, then ServerStoppedEvent. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (var player : List.copyOf(playerList.getPlayers())) {
            playerList.remove(player);
        }
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (current == this) {
            current = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public PotionBrewing potionBrewing() {
        return potionBrewing;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The server console as a command source, with full permissions; feedback goes to the given output. */
    /** Operators get level 4, as the server's operator level; everyone else 0. */
    public int getProfilePermissions(GameProfile profile) {
        // Every operator gets 4 here, where the game uses the level stored in that operator's
        // entry.
        return getPlayerList().isOp(profile) ? 4 : 0;
    }

    public CommandSourceStack createCommandSourceStack(java.util.function.Consumer<net.minecraft.network.chat.Component> output) {
        return new CommandSourceStack(this, overworld(), null, 4, output);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    /** A level by its key; any dimension is made on first request. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // The game answers null for a dimension it has not loaded, but here any key gets a new
        // level.
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Queues work for the server thread; it runs at the end of the current or next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One server tick: ServerTickEvent Pre, every level, ServerTickEvent Post, then queued work. */
    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runQueuedTasks();
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
