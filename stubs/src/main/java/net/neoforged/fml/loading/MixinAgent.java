// Stand-in for FML's mixin launch: a Java agent that starts Mixin and weaves each class as it loads.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    private MixinAgent() {}

    /**
     * Starts Mixin on the client side (server and client share this JVM), adds every mixin
     * config a mod's META-INF/neoforge.mods.toml names, moves Mixin to its default phase and
     * weaves every class loaded from then on.
     */
    public static void premain(String arguments, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        // Mixin moves between phases only through this package-private step, as launchers do.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinStandInService.transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (loader == null || className == null || isPlatformClass(className) || TRANSFORMING.get()) {
                    return null;
                }
                TRANSFORMING.set(true);
                try {
                    String name = className.replace('/', '.');
                    byte[] woven = transformer.transformClassBytes(name, name, bytes);
                    return woven == bytes ? null : woven;
                } catch (Throwable failure) {
                    // The JVM would drop an exception thrown here and load the class unwoven, so a
                    // mixin that cannot apply stops the game instead.
                    System.err.println("Mixin could not be applied to " + className + "; stopping.");
                    failure.printStackTrace();
                    Runtime.getRuntime().halt(70);
                    return null;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }

    private static boolean isPlatformClass(String className) {
        return className.startsWith("java/") || className.startsWith("jdk/") || className.startsWith("sun/")
                || className.startsWith("com/sun/") || className.startsWith("org/spongepowered/")
                || className.startsWith("org/objectweb/");
    }

    /** The [[mixins]] config entries of every mod on the classpath. */
    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            for (URL url : Collections.list(MixinAgent.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    List<Config> mixins = new TomlParser().parse(in).get("mixins");
                    if (mixins != null) {
                        mixins.forEach(mixin -> configs.add(mixin.get("config")));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }
}
