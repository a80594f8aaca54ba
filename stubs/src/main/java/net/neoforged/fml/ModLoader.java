// Stand-in for FML's mod loading: finds the mods on the classpath, constructs them and fires their setup events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    /** Server and client share this JVM, as in single-player. */
    public static final Dist DIST = Dist.CLIENT;
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private static boolean loaded;

    private ModLoader() {}

    /**
     * Loads every mod once per JVM: vanilla bootstrap, mod construction in dependency order,
     * subscribers, then RegisterEvent per registry, payloads, configs (read from config/ in the
     * working directory) and the creative tab contents.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Bootstrap.bootStrap();
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        scanClasspath(modClasses, subscriberClasses);

        Map<String, Class<?>> mods = new LinkedHashMap<>();
        for (String name : modClasses) {
            Class<?> type = loadClass(name);
            mods.put(type.getAnnotation(Mod.class).value(), type);
        }
        for (String modId : loadOrder(mods.keySet())) {
            Class<?> type = mods.get(modId);
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(modId, bus);
            ModList.get().add(container);
            construct(type, bus, container);
        }
        subscriberClasses.stream().sorted().forEach(ModLoader::registerSubscriber);

        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            postToMods(new RegisterEvent(registry.key(), registry));
        }
        postToMods(new RegisterPayloadHandlersEvent());
        for (ModContainer container : ModList.get().getSortedMods()) {
            for (ModConfig config : container.getConfigs()) {
                // All config types are read from config/ here; FML reads SERVER configs from each
                // world's serverconfig folder.
                config.getSpec().load(Path.of("config", config.getFileName()));
            }
        }
        setUpClient(Minecraft.getInstance());
        BuiltInRegistries.CREATIVE_MODE_TAB.entrySet().forEach(entry ->
                postToMods(new BuildCreativeModeTabContentsEvent(entry.getValue(), entry.getKey())));
    }

    /**
     * The client's setup: the mods' own, then their entity renderers are built and get their
     * layers; the HUD gets the host's layer, then the mods'.
     */
    private static void setUpClient(Minecraft minecraft) {
        // FMLCommonSetupEvent is never posted here, unlike FML.
        postToMods(new FMLClientSetupEvent());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        postToMods(renderers);
        minecraft.getEntityRenderDispatcher().createRenderers(renderers.getProviders());
        postToMods(new EntityRenderersEvent.AddLayers(minecraft.getEntityRenderDispatcher()));
        minecraft.gui.addLayer(OverlayHandler::render);
        postToMods(new RegisterGuiLayersEvent(minecraft.gui));
    }

    /** Mod bus events go to every mod's bus, in load order. */
    public static <T extends Event & IModBusEvent> void postToMods(T event) {
        ModList.get().getSortedMods().forEach(mod -> mod.getEventBus().post(event));
    }

    private static void scanClasspath(List<String> modClasses, List<String> subscriberClasses) {
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path root = Path.of(entry);
            // Jars on the classpath are skipped, unlike FML, which scans mod jars.
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class")).sorted().forEach(file -> {
                    try (InputStream in = Files.newInputStream(file)) {
                        String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                        List<String> annotations = annotationsOf(in);
                        if (annotations.contains(MOD)) {
                            modClasses.add(name);
                        }
                        if (annotations.contains(SUBSCRIBER)) {
                            subscriberClasses.add(name);
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static List<String> annotationsOf(InputStream classFile) throws IOException {
        List<String> found = new ArrayList<>();
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                found.add(descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found;
    }

    /**
     * Mods sorted by id, then each moved after the mods its META-INF/neoforge.mods.toml says it
     * loads AFTER.
     */
    private static List<String> loadOrder(java.util.Set<String> modIds) {
        Map<String, List<String>> after = readDependencies();
        List<String> ordered = new ArrayList<>();
        List<String> pending = new ArrayList<>(modIds.stream().sorted().toList());
        while (!pending.isEmpty()) {
            // Only AFTER orderings count here; FML also honors BEFORE and stops on a missing
            // required dependency, while this ignores ids that are not loaded.
            String next = pending.stream()
                    .filter(id -> after.getOrDefault(id, List.of()).stream().noneMatch(pending::contains))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Mod dependency cycle among " + pending));
            pending.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    private static Map<String, List<String>> readDependencies() {
        Map<String, List<String>> after = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Config toml = new TomlParser().parse(in);
                    Config dependencies = toml.get("dependencies");
                    if (dependencies == null) {
                        continue;
                    }
                    for (Config.Entry entry : dependencies.entrySet()) {
                        List<Config> list = entry.getValue();
                        for (Config dependency : list) {
                            if ("AFTER".equals(dependency.get("ordering"))) {
                                after.computeIfAbsent(entry.getKey(), id -> new ArrayList<>()).add(dependency.get("modId"));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return after;
    }

    /** Mod classes take (IEventBus, ModContainer), (IEventBus), (ModContainer) or nothing. */
    private static void construct(Class<?> type, IEventBus bus, ModContainer container) {
        try {
            // FML wants one public constructor and passes the side for Dist, rejecting other
            // types; here the longest wins and unknown parameters get null.
            Constructor<?> constructor = Arrays.stream(type.getConstructors())
                    .max(Comparator.comparingInt(Constructor::getParameterCount))
                    .orElseThrow(() -> new IllegalStateException(type + " has no public constructor"));
            Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                    .map(parameter -> parameter == IEventBus.class ? bus : parameter == ModContainer.class ? container : null)
                    .toArray();
            constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), e);
        }
    }

    /** Static @SubscribeEvent methods go on the mod's bus or the game bus, if the side matches. */
    private static void registerSubscriber(String name) {
        Class<?> type = loadClass(name);
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (!Arrays.asList(subscriber.value()).contains(DIST)) {
            return;
        }
        if (subscriber.bus() == EventBusSubscriber.Bus.MOD) {
            owningMod(type, subscriber.modid()).getEventBus().register(type);
        } else {
            NeoForge.EVENT_BUS.register(type);
        }
    }

    private static ModContainer owningMod(Class<?> type, String modId) {
        if (!modId.isEmpty()) {
            return ModList.get().getModContainerById(modId)
                    .orElseThrow(() -> new IllegalStateException(type + " subscribes for unknown mod " + modId));
        }
        // FML would fall back to the mod that owns the class; this stub throws instead.
        throw new IllegalStateException(type + " subscribes to a mod bus without naming its mod");
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
