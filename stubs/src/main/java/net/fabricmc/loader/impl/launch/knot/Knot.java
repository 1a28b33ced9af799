// Stand-in for Fabric Loader's Knot class loader: a Java agent that weaves the mixins into the game's classes
// (net/minecraft/ and com/mojang/) as they load and puts jars on the system class path.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Knot extends FabricLauncherBase implements ClassFileTransformer {
    private final Instrumentation instrumentation;

    private Knot(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    // The agent's argument, if any, names mixin configs to register at once (comma-separated).
    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        Knot knot = new Knot(instrumentation);
        setLauncher(knot);
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        if (args != null && !args.isBlank()) {
            Mixins.addConfigurations(args.split(","));
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(knot);
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || !(name.startsWith("net/minecraft/") || name.startsWith("com/mojang/"))) {
            return null;
        }
        try {
            String className = name.replace('/', '.');
            return MixinServiceKnot.transformer.transformClassBytes(className, className, bytes);
        } catch (Throwable exception) {
            // The JVM drops what a transformer throws without a word.
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public void addToClassPath(Path path, String... allowedPrefixes) {
        try {
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(path.toFile()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
