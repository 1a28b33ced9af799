/*
 * Finds where the mod keeps its config file and the user's font files, reads and writes the JSON
 * config, lists .ttf/.otf files and checks whether a file parses as a font. Every directory comes
 * from gameDir or configDir, which try the Fabric loader, then NeoForge, then Forge by reflection
 * before falling back. loadConfig sends every parsed config through sanitizeConfig, which migrates
 * older versions and repairs ids and sizes. isReadableFontFile keeps its results in one shared
 * concurrent map, keyed by normalized path and held in check by trimFontCheckCache.
 */
package JP.BrileTec.font.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontStorage {
    /**
     * sanitizeConfig raises a stored version to at least this value; stored versions 2 and 6
     * trigger one-time migrations first.
     */
    public static final int CONFIG_VERSION = 7;
    /**
     * Ratio between the size the user sees and the runtime size, e.g. the default 25.0 becomes 25
     * / 12.5 = 2.0 at runtime.
     */
    public static final double DISPLAY_SIZE_SCALE = 12.5;
    public static final double DEFAULT_SIZE = 25.0;
    public static final int DEFAULT_WEIGHT = 0;

    /**
     * 5 * 60 * 1000 = 300000 ms, the age after which a cached readability result is checked again.
     */
    private static final long FONT_CHECK_TTL_MILLIS = 5 * 60 * 1000L;
    /**
     * Cache size above which trimFontCheckCache starts evicting entries.
     */
    private static final int MAX_FONT_CHECKS = 2048;

    private static final Logger LOGGER = LoggerFactory.getLogger("font-storage");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "font-config.json";
    /**
     * Shared by all callers of isReadableFontFile; the key is the normalized absolute path, or the
     * raw absolute path when normalizing fails.
     */
    private static final ConcurrentHashMap<String, FontCheck> FONT_CHECKS = new ConcurrentHashMap<>();

    private FontStorage() {
    }

    public static Path getConfigDir() {
        return configDir().resolve("font");
    }

    public static Path getUserFontsDir() {
        return chooseUserFontsDir();
    }

    /**
     * Returns a fresh default config when the file is missing, when Gson yields null (for example
     * an empty file) or when reading throws. A null profile list is replaced before sanitizing
     * because sanitizeConfig iterates it.
     */
    public static FontConfig loadConfig() {
        Path config = getConfigDir().resolve(CONFIG_FILE);
        if (Files.exists(config)) {
            try (Reader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
                FontConfig cfg = GSON.fromJson(reader, FontConfig.class);
                if (cfg == null) {
                    return new FontConfig();
                }
                if (cfg.profiles == null) {
                    cfg.profiles = new ArrayList<>();
                }
                sanitizeConfig(cfg);
                return cfg;
            } catch (Exception exception) {
                // fall back to default config, keeping the unreadable file so a later save does not lose it
                LOGGER.warn("Could not read {} ({}); using defaults and keeping the file as {}.bak", config, exception.toString(), CONFIG_FILE);
                try {
                    // If the backup copy fails too, that is ignored and the defaults are still
                    // returned.
                    Files.copy(config, config.resolveSibling(CONFIG_FILE + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                }
            }
        }
        return new FontConfig();
    }

    /**
     * Creates the directory first, because the writer cannot create missing parent folders. Either
     * failure is only logged, so callers get no signal that nothing was written.
     */
    public static void saveConfig(FontConfig config) {
        Path dir = getConfigDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException exception) {
            LOGGER.warn("Could not save the font config in {}: {}", dir, exception.toString());
            return;
        }
        Path configFile = dir.resolve(CONFIG_FILE);
        try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        } catch (IOException exception) {
            LOGGER.warn("Could not save the font config in {}: {}", dir, exception.toString());
        }
    }

    /**
     * A failure to create the directory is ignored, so the returned path may not exist.
     */
    public static Path ensureUserFontsDir() {
        Path dir = chooseUserFontsDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    /**
     * Returns true as soon as either launch call finishes without throwing; that only shows the
     * open request was started.
     */
    public static boolean openUserFontsDir() {
        Path dir = ensureUserFontsDir();
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir.toFile());
                return true;
            }
        } catch (Exception ignored) {
        }

        try {
            // Used when Desktop is unsupported or its open call throws; where explorer.exe is
            // missing, start throws and the method returns false.
            new ProcessBuilder("explorer.exe", dir.toString()).start();
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Collects matches from each existing candidate directory in candidate order, with no removal
     * of duplicate paths.
     */
    public static List<Path> listUserFontFiles() {
        List<Path> results = new ArrayList<>();
        for (Path dir : getCandidateFontDirs()) {
            if (dir == null || !Files.exists(dir)) {
                continue;
            }
            results.addAll(listUserFontFilesFromDir(dir));
        }
        return results;
    }

    private static List<Path> listUserFontFilesFromDir(Path dir) {
        List<Path> results = new ArrayList<>();
        // Files.walk has no depth limit here. Any exception during the walk, such as an unreadable
        // subfolder, discards the partial list and reruns the scan with the File-based walk, which
        // skips folders it cannot list.
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase();
                        return name.endsWith(".ttf") || name.endsWith(".otf");
                    })
                    .forEach(results::add);
            return results;
        } catch (Exception ignored) {
            return listUserFontFilesLegacy(dir);
        }
    }

    /**
     * Walks depth-first with an explicit stack. A null result from listFiles, for an unlistable
     * folder, skips only that folder.
     */
    private static List<Path> listUserFontFilesLegacy(Path dir) {
        List<Path> results = new ArrayList<>();
        File root = dir.toFile();
        if (!root.exists() || !root.isDirectory()) {
            return results;
        }
        ArrayDeque<File> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            File current = stack.pop();
            File[] files = current.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    stack.push(file);
                    continue;
                }
                String name = file.getName().toLowerCase();
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    results.add(file.toPath());
                }
            }
        }
        return results;
    }

    /**
     * Candidate order is <game>/Font/Fonts, then <parent of game>/Font/Fonts when a parent exists;
     * this order sets the priority in chooseUserFontsDir.
     */
    private static List<Path> getCandidateFontDirs() {
        Path root = gameDir();
        ArrayList<Path> dirs = new ArrayList<>();
        dirs.add(root.resolve("Font").resolve("Fonts"));
        Path parent = root.getParent();
        if (parent != null) {
            dirs.add(parent.resolve("Font").resolve("Fonts"));
        }
        return dirs;
    }

    /**
     * Prefers a candidate that holds font files, then one that merely exists, then the first
     * candidate. For example, an empty <game>/Font/Fonts loses to a parent folder that holds a
     * .ttf.
     */
    private static Path chooseUserFontsDir() {
        List<Path> dirs = getCandidateFontDirs();
        for (Path dir : dirs) {
            if (containsFontFiles(dir)) {
                return dir;
            }
        }
        for (Path dir : dirs) {
            if (Files.exists(dir)) {
                return dir;
            }
        }
        return dirs.isEmpty() ? gameDir().resolve("Font").resolve("Fonts") : dirs.get(0);
    }

    /**
     * Lookup order is Fabric, then NeoForge FMLPaths, then Forge FMLPaths, then <game>/config.
     */
    private static Path configDir() {
        Path fabric = fabricPath("getConfigDir");
        if (fabric != null) {
            return fabric;
        }
        Path neoforge = fmlPath("net.neoforged.fml.loading.FMLPaths", "CONFIGDIR");
        if (neoforge != null) {
            return neoforge;
        }
        Path forge = fmlPath("net.minecraftforge.fml.loading.FMLPaths", "CONFIGDIR");
        if (forge != null) {
            return forge;
        }
        return gameDir().resolve("config");
    }

    /**
     * Uses the same loader order as configDir, then the field_1697 directory of the class_310
     * instance, and finally the absolute, normalized working directory.
     */
    private static Path gameDir() {
        Path fabric = fabricPath("getGameDir");
        if (fabric != null) {
            return fabric;
        }
        Path neoforge = fmlPath("net.neoforged.fml.loading.FMLPaths", "GAMEDIR");
        if (neoforge != null) {
            return neoforge;
        }
        Path forge = fmlPath("net.minecraftforge.fml.loading.FMLPaths", "GAMEDIR");
        if (forge != null) {
            return forge;
        }
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1697 != null) {
            return client.field_1697.toPath();
        }
        return Path.of(".").toAbsolutePath().normalize();
    }

    /**
     * Works through reflection, so this class still loads without Fabric: a missing class is a
     * ReflectiveOperationException and a failed class init is a LinkageError. Both give null, as
     * does a non-Path result.
     */
    private static Path fabricPath(String methodName) {
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Object value = loaderClass.getMethod(methodName).invoke(loader);
            return value instanceof Path path ? path : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Reads the static field named on the given class and calls its no-argument get(); the value
     * is used only when it is a Path.
     */
    private static Path fmlPath(String className, String fieldName) {
        try {
            Object enumValue = Class.forName(className).getField(fieldName).get(null);
            Method getMethod = enumValue.getClass().getMethod("get");
            Object value = getMethod.invoke(enumValue);
            return value instanceof Path path ? path : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Walk depth is capped at 3, so fonts nested deeper are listed by listUserFontFiles but do not
     * count here when choosing a folder.
     */
    private static boolean containsFontFiles(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return false;
        }
        try (var stream = Files.walk(dir, 3)) {
            return stream.anyMatch(path -> {
                if (!Files.isRegularFile(path)) {
                    return false;
                }
                String name = path.getFileName().toString().toLowerCase();
                return name.endsWith(".ttf") || name.endsWith(".otf");
            });
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rejects non-font paths first. It then reuses a cached result when the file's modification
     * time matches and the entry is at most 300000 ms old; otherwise it parses the file again and
     * caches the new result.
     */
    public static boolean isReadableFontFile(Path path) {
        if (!isSupportedFontFile(path)) {
            return false;
        }

        String key = normalizePath(path);
        if (key == null) {
            key = path.toAbsolutePath().toString();
        }

        long now = System.currentTimeMillis();
        // -1 marks an unreadable modification time; it is still compared, so two failed reads
        // count as unchanged.
        long modified = -1L;
        try {
            modified = Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
            modified = -1L;
        }

        FontCheck cached = FONT_CHECKS.get(key);
        // Example: an entry checked at t=0 is reused at t=300000 and parsed again at t=300001.
        if (cached != null
                && cached.lastModified == modified
                && now - cached.checkedAt <= FONT_CHECK_TTL_MILLIS) {
            return cached.readable;
        }

        boolean readable = false;
        try (InputStream in = Files.newInputStream(path)) {
            // Any exception marks the file unreadable; that negative result is cached too, so a
            // broken file is not parsed again until it changes or the entry expires.
            Font font = Font.createFont(Font.TRUETYPE_FONT, in);
            readable = font != null;
        } catch (Exception ignored) {
            readable = false;
        }

        FONT_CHECKS.put(key, new FontCheck(modified, readable, now));
        trimFontCheckCache(now);
        return readable;
    }

    /**
     * Only regular files pass. The extension check is case-insensitive, so "A.TTF" is accepted.
     */
    public static boolean isSupportedFontFile(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".ttf") || name.endsWith(".otf");
    }

    /**
     * Does nothing for a null profile or path, and ignores delete failures.
     */
    public static void deleteFontFile(FontProfile profile) {
        if (profile == null) {
            return;
        }
        Path path = profile.filePath();
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns null instead of throwing, so callers must handle a null key.
     */
    public static String normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            return path.toAbsolutePath().normalize().toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Blank input gives null; a string Path.of rejects is caught and also gives null.
     */
    public static String normalizePathString(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        try {
            return normalizePath(Path.of(path));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Divides by 12.5 with a floor of 0.5, e.g. 25 gives 2.0, and 5 gives 0.4, which is clamped to
     * 0.5.
     */
    public static double userSizeToRuntimeSize(double userSize) {
        return Math.max(0.5, userSize / DISPLAY_SIZE_SCALE);
    }

    /**
     * Inverse mapping with the same floor applied before scaling, e.g. 2.0 gives 25.0 and 0.2
     * gives 0.5 * 12.5 = 6.25.
     */
    public static double runtimeSizeToUserSize(double runtimeSize) {
        return Math.max(0.5, runtimeSize) * DISPLAY_SIZE_SCALE;
    }

    private static void sanitizeConfig(FontConfig config) {
        // Version 2 files stored runtime sizes, so valid sizes are scaled up, e.g. 2.0 becomes
        // 25.0. Invalid sizes are left for the reset loop below.
        if (config.version == 2) {
            for (FontProfile profile : config.profiles) {
                if (profile == null || !Double.isFinite(profile.size) || profile.size <= 0.0D) {
                    continue;
                }
                profile.size = runtimeSizeToUserSize(profile.size);
            }
        }
        // Version 6 configs get the default antialiasing id regardless of what they stored.
        if (config.version == 6) {
            config.antialiasing = FontAntialiasingMode.DEFAULT.id;
        }
        // Never lowers a newer version. A saved config then carries at least 7, so the migrations
        // above run only once.
        config.version = Math.max(config.version, CONFIG_VERSION);
        // Both ids are replaced by the id of the mode that fromId resolves them to.
        config.renderMode = FontRenderMode.fromId(config.renderMode).id;
        config.antialiasing = FontAntialiasingMode.fromId(config.antialiasing).id;
        for (FontProfile profile : config.profiles) {
            // Sizes that are NaN, infinite, zero or negative are reset to DEFAULT_SIZE; null
            // entries are skipped.
            if (profile == null || (Double.isFinite(profile.size) && profile.size > 0.0D)) {
                continue;
            }
            profile.size = DEFAULT_SIZE;
        }
    }

    /**
     * Does nothing at 2048 entries or fewer. Above that it first drops entries older than the time
     * limit, and if the map is still over the limit it clears it completely.
     */
    private static void trimFontCheckCache(long now) {
        if (FONT_CHECKS.size() <= MAX_FONT_CHECKS) {
            return;
        }
        FONT_CHECKS.entrySet().removeIf(entry -> now - entry.getValue().checkedAt > FONT_CHECK_TTL_MILLIS);
        if (FONT_CHECKS.size() > MAX_FONT_CHECKS) {
            FONT_CHECKS.clear();
        }
    }

    /**
     * One cached result: the file's modification time when checked, whether it parsed, and when
     * the check ran.
     */
    private static final class FontCheck {
        private final long lastModified;
        private final boolean readable;
        private final long checkedAt;

        private FontCheck(long lastModified, boolean readable, long checkedAt) {
            this.lastModified = lastModified;
            this.readable = readable;
            this.checkedAt = checkedAt;
        }
    }
}
