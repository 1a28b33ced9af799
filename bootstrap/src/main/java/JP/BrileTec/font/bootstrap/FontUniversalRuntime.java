/*
 * Picks a bundled runtime jar that matches the running Minecraft version, copies it into a
 * per-variant cache directory under the game directory, and adds it to the Fabric launcher
 * classpath before registering the mixin configs. It then reflectively calls no-argument
 * entrypoints. ensureConfigured is synchronized and guarded by a static flag, so the preparation
 * runs at most once per successful start. invokeNoArg calls it first, so entrypoint classes are
 * looked up only after the runtime jar is on the classpath. To find the jar, the code first tries
 * the fixed jar name under the variant directory, then scans the code source and class-loader
 * resource locations (plain directories or jar files) for any jar there.
 */
package JP.BrileTec.font.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.spongepowered.asm.mixin.Mixins;

final class FontUniversalRuntime {
    private static final String MOD_ID = "font";
    private static final String DISPLAY_NAME = "Font";
    /**
     * The variant directory is appended to this path, for example META-INF/font/runtime/1_21_1.
     */
    private static final String RUNTIME_ROOT = "META-INF/font/runtime";
    /**
     * Used both as the preferred resource name inside a variant directory and as the extracted
     * file name, so each variant cache holds exactly one jar.
     */
    private static final String RUNTIME_JAR_NAME = "font-runtime.jar";
    private static final String[] MIXIN_CONFIGS = {
            "font.mixins.json",
    };

    /**
     * Set only after every step succeeds, so an IOException leaves it false and a later call
     * repeats the whole preparation.
     */
    private static boolean configured;
    /**
     * Assigned before the try block, so it keeps the chosen variant even when preparation then
     * fails.
     */
    private static RuntimeVariant selectedVariant;

    private FontUniversalRuntime() {
    }

    static synchronized void ensureConfigured() {
        if (configured) {
            return;
        }

        // Falls back to an empty string when no "minecraft" container exists, and select then
        // throws because an empty string matches none of its cases.
        String minecraftVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        selectedVariant = RuntimeVariant.select(minecraftVersion);

        try {
            // For example <gameDir>/.fabric/font-universal/mc-1_21_1, so each supported version
            // range gets its own cache directory.
            Path cacheDir = FabricLoader.getInstance().getGameDir()
                    .resolve(".fabric")
                    .resolve(MOD_ID + "-universal")
                    .resolve(selectedVariant.cacheKey());
            Files.createDirectories(cacheDir);
            addBundledJar(cacheDir);
            for (String mixinConfig : MIXIN_CONFIGS) {
                Mixins.addConfiguration(mixinConfig);
            }
            configured = true;
            System.out.println("[" + DISPLAY_NAME + "] Selected runtime " + selectedVariant.directory()
                    + " for Minecraft " + minecraftVersion + ".");
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to prepare " + DISPLAY_NAME + " runtime for "
                    + minecraftVersion + ".", exception);
        }
    }

    /**
     * The class needs a no-argument constructor, and getMethod finds only public methods,
     * inherited ones included; a fresh instance is created on every call.
     */
    static void invokeNoArg(String className, String methodName) {
        ensureConfigured();

        try {
            Class<?> type = Class.forName(className);
            Object instance = type.getDeclaredConstructor().newInstance();
            Method method = type.getMethod(methodName);
            method.invoke(instance);
        } catch (InvocationTargetException exception) {
            // Unchecked exceptions and errors thrown by the entrypoint are rethrown unchanged;
            // only checked ones are wrapped with the class and method name.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(DISPLAY_NAME + " runtime entrypoint failed: "
                    + className + "#" + methodName, cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(DISPLAY_NAME + " runtime entrypoint not found: "
                    + className + "#" + methodName, exception);
        }
    }

    private static void addBundledJar(Path cacheDir) throws IOException {
        Path jarPath = extractRuntimeJar(selectedVariant.directory(), cacheDir);
        FabricLauncherBase.getLauncher().addToClassPath(jarPath);
    }

    private static Path extractRuntimeJar(String directory, Path cacheDir) throws IOException {
        String resourceName = resolveRuntimeResource(directory);
        Path output = cacheDir.resolve(RUNTIME_JAR_NAME);

        // Reads the jar through this class's own loader; a missing resource yields null and
        // becomes an IOException.
        try (InputStream input = FontUniversalRuntime.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (input == null) {
                throw new IOException("Missing bundled runtime jar: " + resourceName);
            }

            // REPLACE_EXISTING overwrites the copy from an earlier launch, so the cached file
            // always matches the jar bundled now.
            Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING);
        }

        return output;
    }

    /**
     * For variant 1_21 the first path tried is META-INF/font/runtime/1_21/font-runtime.jar.
     */
    private static String resolveRuntimeResource(String directory) throws IOException {
        String runtimeDirectory = RUNTIME_ROOT + "/" + directory;
        String stableResource = runtimeDirectory + "/" + RUNTIME_JAR_NAME;
        if (resourceExists(stableResource)) {
            return stableResource;
        }

        List<String> candidates = listRuntimeJarResources(runtimeDirectory);
        if (!candidates.isEmpty()) {
            // After sorting, the first candidate is any jar with the stable name, and otherwise
            // the alphabetically first jar.
            return candidates.get(0);
        }

        throw new IOException("Missing bundled runtime jar under " + runtimeDirectory
                + " (expected " + stableResource + " or any *.jar).");
    }

    private static boolean resourceExists(String resourceName) throws IOException {
        try (InputStream input = FontUniversalRuntime.class.getClassLoader().getResourceAsStream(resourceName)) {
            return input != null;
        }
    }

    private static List<String> listRuntimeJarResources(String runtimeDirectory) throws IOException {
        List<String> candidates = new ArrayList<>();
        // The code source location may be the mod jar itself or a directory; both this and every
        // resource URL for the directory are scanned, and distinct later removes names found
        // twice.
        scanRuntimeLocation(FontUniversalRuntime.class.getProtectionDomain().getCodeSource().getLocation(), runtimeDirectory, candidates);

        Enumeration<URL> resources = FontUniversalRuntime.class.getClassLoader().getResources(runtimeDirectory);
        while (resources.hasMoreElements()) {
            scanRuntimeLocation(resources.nextElement(), runtimeDirectory, candidates);
        }

        // Jars named like the stable runtime jar come first, the rest in natural order.
        return candidates.stream()
                .distinct()
                .sorted(Comparator.comparing((String name) -> !name.endsWith("/" + RUNTIME_JAR_NAME))
                        .thenComparing(Comparator.naturalOrder()))
                .toList();
    }

    private static void scanRuntimeLocation(URL location, String runtimeDirectory, List<String> candidates) throws IOException {
        if (location == null) {
            return;
        }

        try {
            // A file URL points either to a jar or to a directory; a directory is either a
            // classpath root or already the runtime directory itself.
            if ("file".equals(location.getProtocol())) {
                Path path = Path.of(location.toURI());
                if (Files.isRegularFile(path)) {
                    scanRuntimeJarFile(path, runtimeDirectory, candidates);
                    return;
                }

                scanRuntimeDirectory(resolveRuntimeDirectory(path, runtimeDirectory), runtimeDirectory, candidates);
                return;
            }

            if ("jar".equals(location.getProtocol())) {
                String spec = location.getFile();
                // A jar URL spec looks like file:/mods/x.jar!/META-INF/font/runtime/1_21, and the
                // part before "!/" is the outer jar's URL.
                int separator = spec.indexOf("!/");
                if (separator >= 0) {
                    URL jarUrl = new URL(spec.substring(0, separator));
                    scanRuntimeJarFile(Path.of(jarUrl.toURI()), runtimeDirectory, candidates);
                }
            }
        } catch (URISyntaxException | IllegalArgumentException exception) {
            // Path.of can throw IllegalArgumentException for URIs it cannot map to the default
            // file system; both failures surface as IOException.
            throw new IOException("Failed to inspect bundled runtime resources at " + location + ".", exception);
        }
    }

    private static Path resolveRuntimeDirectory(Path path, String runtimeDirectory) {
        // Backslashes become slashes so the slash-separated resource path can be compared on
        // Windows too.
        String normalizedPath = path.toAbsolutePath().normalize().toString().replace('\\', '/');
        // A location already ending in META-INF/font/runtime/1_21 is used as is, while a classpath
        // root gets that path appended.
        if (normalizedPath.endsWith(runtimeDirectory)) {
            return path;
        }
        return path.resolve(runtimeDirectory);
    }

    private static void scanRuntimeDirectory(Path directory, String runtimeDirectory, List<String> candidates) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }

        // Lists only direct children, then turns each jar file name back into a resource path
        // under the runtime directory.
        try (Stream<Path> stream = Files.list(directory)) {
            stream.filter(Files::isRegularFile)
                    .map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".jar"))
                    .map(name -> runtimeDirectory + "/" + name)
                    .forEach(candidates::add);
        }
    }

    private static void scanRuntimeJarFile(Path jarPath, String runtimeDirectory, List<String> candidates) throws IOException {
        if (!Files.isRegularFile(jarPath)) {
            return;
        }

        String prefix = runtimeDirectory + "/";
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Matches jar entries at any depth below the prefix, since only the start and end
                // of the name are checked.
                if (!entry.isDirectory() && name.startsWith(prefix) && name.endsWith(".jar")) {
                    candidates.add(name);
                }
            }
        }
    }

    private record RuntimeVariant(String directory, String cacheKey) {
        private static RuntimeVariant select(String minecraftVersion) {
            // Lowercasing makes the later prefix and equality checks ignore case in the version
            // text.
            String normalized = minecraftVersion == null ? "" : minecraftVersion.toLowerCase(Locale.ROOT);

            // Plain 1.21 needs an exact check, because it does not start with "1.21."; for
            // example, 1.21.4 falls through to the 1_21 variant below.
            if (normalized.equals("1.21") || normalized.equals("1.21.1")) {
                return new RuntimeVariant("1_21_1", "mc-1_21_1");
            }
            if (normalized.startsWith("1.21.")) {
                return new RuntimeVariant("1_21", "mc-1_21");
            }
            // Each remaining case tests a prefix in order, so 26.3-rc1 selects 26_3 and 26.1.2
            // selects 26_1.
            if (normalized.startsWith("26.3")) {
                return new RuntimeVariant("26_3", "mc-26_3");
            }
            if (normalized.startsWith("26.2")) {
                return new RuntimeVariant("26_2", "mc-26_2");
            }
            if (normalized.startsWith("26.1")) {
                return new RuntimeVariant("26_1", "mc-26_1");
            }

            // Any other version, including the empty fallback, stops startup with this message
            // instead of choosing a jar.
            throw new IllegalStateException(MOD_ID + " supports Minecraft 1.21.x, 26.1.x, 26.2.x, and 26.3 snapshots, but found "
                    + minecraftVersion + ".");
        }
    }
}
