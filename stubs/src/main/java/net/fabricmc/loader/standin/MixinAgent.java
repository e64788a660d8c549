// Stand-in for Fabric Loader's mixin set-up, as a Java agent (the stubs jar's Premain-Class): starts sponge-mixin
// with MixinService, adds every mixin config named by a fabric.mod.json on the class path and hands each class
// that loads afterwards to the mixin transformer.
package net.fabricmc.loader.standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private MixinAgent() {}

    static volatile boolean active;

    // Classes of the JDK and of the libraries are never mixin targets; mixin's own must not pass through it.
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "com/google/", "io/netty/", "org/slf4j/", "org/lwjgl/", "it/unimi/", "org/junit/",
            "org/apache/", "org/opentest4j/", "net/fabricmc/loader/standin/"};

    public static void premain(String args, Instrumentation inst) throws ReflectiveOperationException {
        // Named outright, so the services sponge-mixin's own jar lists (for other launchers) are never tried.
        System.setProperty("mixin.bootstrapService", MixinService.class.getName());
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        for (var mod : StandInLoader.modJsons(ClassLoader.getSystemClassLoader()))
            for (String config : StandInLoader.names(mod, "mixins")) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (loader == null || name == null || redefined != null) return null;
                for (String prefix : SKIP) if (name.startsWith(prefix)) return null;
                try {
                    String dotted = name.replace('/', '.');
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    // The JVM would drop this silently and load the class untouched.
                    System.err.println("[MixinAgent] mixin failed on " + name);
                    t.printStackTrace();
                    return null;
                }
            }
        });
        active = true;
    }
}
