/*
 * Persists the font config as pretty-printed JSON under the Fabric config directory and keeps its
 * profile list in step with font files found in Font/Fonts folders beside and above the game
 * directory. Loading repairs old or damaged data through sanitizeConfig. syncProfilesWithFolder
 * normalizes stored paths, adds profiles for new readable fonts and drops profiles whose files are
 * gone. Readability is decided by parsing with java.awt.Font and is cached in FONT_CHECKS by
 * normalized path. I/O failures are logged or swallowed and turn into defaults, false or empty
 * lists rather than exceptions.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontStorage {
    public static final int CONFIG_VERSION = 7;
    /**
     * Ratio between the size shown to users and the size given to the glyph loader: user size 25.0
     * maps to runtime size 2.0.
     */
    public static final double DISPLAY_SIZE_SCALE = 12.5;
    public static final double DEFAULT_SIZE = 25.0;
    public static final int DEFAULT_WEIGHT = 0;
    /**
     * A cached readability result is reused for at most five minutes (300000 ms), and only while
     * the file's modification time is unchanged.
     */
    private static final long FONT_CHECK_TTL_MILLIS = 5 * 60 * 1000L;
    private static final int MAX_FONT_CHECKS = 2048;

    private static final Logger LOGGER = LoggerFactory.getLogger("font-storage");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ConcurrentHashMap<String, FontCheck> FONT_CHECKS = new ConcurrentHashMap<>();

    private FontStorage() {
    }

    public static Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("font");
    }

    /**
     * A missing file yields defaults without writing anything, and an empty file, which Gson reads
     * as null, does the same.
     */
    public static FontConfig loadConfig() {
        Path path = getConfigDir().resolve("font-config.json");
        if (!Files.isRegularFile(path)) {
            return new FontConfig();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            FontConfig config = GSON.fromJson(reader, FontConfig.class);
            if (config == null) {
                return new FontConfig();
            }
            if (config.profiles == null) {
                config.profiles = new ArrayList<>();
            }
            sanitizeConfig(config);
            return config;
        } catch (Exception exception) {
            // A file that fails to parse is copied to font-config.json.bak, replacing any earlier
            // backup, and defaults are returned; the original stays until the next saveConfig
            // overwrites it.
            LOGGER.warn("Could not read {} ({}); using defaults and keeping the file as {}.bak", path, exception.toString(), path.getFileName());
            try {
                Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            return new FontConfig();
        }
    }

    /**
     * Creates the directory on demand and overwrites the whole file; an IOException is only
     * logged, so callers cannot tell that the write failed.
     */
    public static void saveConfig(FontConfig config) {
        try {
            Files.createDirectories(getConfigDir());
            try (Writer writer = Files.newBufferedWriter(getConfigDir().resolve("font-config.json"), StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not save the font config in {}: {}", getConfigDir(), exception.toString());
        }
    }

    /**
     * Divides by DISPLAY_SIZE_SCALE with a floor of 0.5: 25.0 gives 2.0, while 3.0 would give 0.24
     * and is raised to 0.5.
     */
    public static double userSizeToRuntimeSize(double userSize) {
        return Math.max(0.5, userSize / DISPLAY_SIZE_SCALE);
    }

    /**
     * Inverse of userSizeToRuntimeSize, with the floor applied first: 2.0 gives 25.0, and anything
     * below 0.5 gives 6.25.
     */
    public static double runtimeSizeToUserSize(double runtimeSize) {
        return Math.max(0.5, runtimeSize) * DISPLAY_SIZE_SCALE;
    }

    /**
     * The absolute, normalized string is the identity of a font file for the cache and for profile
     * matching, so a relative path with ".." and its resolved form compare equal.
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

    public static String normalizePathString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return normalizePath(Path.of(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts only existing regular files ending in .ttf or .otf, compared case-insensitively, so
     * X.TTF passes and a directory named x.ttf does not.
     */
    public static boolean isSupportedFontFile(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".ttf") || name.endsWith(".otf");
    }

    /**
     * True only when java.awt.Font can build a font from the file contents; the parse is skipped
     * when a cached result for the same path and modification time is at most five minutes old.
     */
    public static boolean isReadableFontFile(Path path) {
        if (!isSupportedFontFile(path) || !Files.isReadable(path)) {
            return false;
        }
        String key = normalizePath(path);
        if (key == null) {
            key = path.toAbsolutePath().toString();
        }
        long now = System.currentTimeMillis();
        long lastModified;
        try {
            lastModified = Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
            // An unreadable modification time is stored as -1, and two such reads still match each
            // other in the cache check.
            lastModified = -1L;
        }
        FontCheck cached = FONT_CHECKS.get(key);
        // Example: a file checked at t=0 and asked about again at t=200000 with the same
        // modification time returns the cached value; at t=300001, or after the file changes, it
        // is parsed again.
        if (cached != null && cached.lastModified == lastModified && now - cached.checkedAt <= FONT_CHECK_TTL_MILLIS) {
            return cached.readable;
        }
        boolean readable;
        try (InputStream input = Files.newInputStream(path)) {
            readable = Font.createFont(Font.TRUETYPE_FONT, input) != null;
        } catch (Exception ignored) {
            readable = false;
        }
        FONT_CHECKS.put(key, new FontCheck(lastModified, readable, now));
        // Runs after every put, so without concurrent writers the map holds at most
        // MAX_FONT_CHECKS entries once this returns.
        trimFontCheckCache(now);
        return readable;
    }

    /**
     * Directory creation failures are ignored, so the returned path may not exist.
     */
    public static Path ensureUserFontsDir() {
        Path dir = chooseUserFontsDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    public static Path getUserFontsDir() {
        return chooseUserFontsDir();
    }

    /**
     * Scans every existing candidate directory, the game-directory folder first, at any depth, not
     * only the one chooseUserFontsDir picks; readability is not checked here.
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

    /**
     * Returns true when anything in config changed, and the caller decides whether to save.
     * Profile file strings are normalized in place first. Then each readable font found in the
     * folders that has no matching profile gets a new one. Finally, profiles are removed unless
     * their file was found in the folders or is readable elsewhere.
     */
    public static boolean syncProfilesWithFolder(FontConfig config) {
        if (config == null) {
            return false;
        }
        boolean changed = false;
        if (config.profiles == null) {
            config.profiles = new ArrayList<>();
            changed = true;
        }

        Map<String, FontProfile> byPath = new HashMap<>();
        for (FontProfile profile : config.profiles) {
            if (profile == null || profile.file == null) {
                continue;
            }
            String normalized = normalizePathString(profile.file);
            if (normalized == null) {
                continue;
            }
            if (!normalized.equals(profile.file)) {
                profile.file = normalized;
                changed = true;
            }
            byPath.put(normalized, profile);
        }

        ensureUserFontsDir();
        List<Path> discovered = new ArrayList<>();
        for (Path fontPath : listUserFontFiles()) {
            if (isReadableFontFile(fontPath)) {
                discovered.add(fontPath);
            }
        }
        Set<String> seen = new HashSet<>();

        for (Path fontPath : discovered) {
            String normalized = normalizePath(fontPath);
            if (normalized == null) {
                continue;
            }
            seen.add(normalized);
            if (byPath.containsKey(normalized)) {
                continue;
            }

            // The profile name is the file name without its last extension: "Noto.Sans.ttf"
            // becomes "Noto.Sans", while ".ttf" keeps its leading dot because dot must be above 0.
            String name = fontPath.getFileName().toString();
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            FontProfile profile = new FontProfile();
            profile.id = UUID.randomUUID().toString();
            profile.name = name;
            profile.file = normalized;
            config.profiles.add(profile);
            byPath.put(normalized, profile);
            changed = true;
        }

        // Null profiles, profiles with no usable path, and profiles whose file is neither in the
        // scanned folders nor readable elsewhere are removed; a readable file kept outside the
        // folders survives each sync.
        Iterator<FontProfile> iterator = config.profiles.iterator();
        while (iterator.hasNext()) {
            FontProfile profile = iterator.next();
            String normalized = profile == null ? null : normalizePathString(profile.file);
            boolean readableOutsideFolder = normalized != null && isReadableNormalizedPath(normalized);
            if (normalized != null && (seen.contains(normalized) || readableOutsideFolder)) {
                continue;
            }
            if (profile != null && Objects.equals(config.activeProfileId, profile.id)) {
                config.activeProfileId = null;
            }
            iterator.remove();
            changed = true;
        }
        return changed;
    }

    /**
     * Tries desktop integration first and falls back to launching explorer.exe; true only means
     * one of the two calls returned without throwing.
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
            new ProcessBuilder("explorer.exe", dir.toString()).start();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Any failure of Files.walk, including one raised while the stream is being consumed, restarts
     * the listing with the File-based walk below.
     */
    private static List<Path> listUserFontFilesFromDir(Path dir) {
        List<Path> results = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.filter(FontStorage::isSupportedFontFile)
                    .forEach(results::add);
            return results;
        } catch (Exception ignored) {
            return listUserFontFilesLegacy(dir);
        }
    }

    private static List<Path> listUserFontFilesLegacy(Path dir) {
        List<Path> results = new ArrayList<>();
        File root = dir.toFile();
        if (!root.exists() || !root.isDirectory()) {
            return results;
        }
        ArrayDeque<File> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            File[] files = stack.pop().listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    stack.push(file);
                } else if (isSupportedFontFile(file.toPath())) {
                    results.add(file.toPath());
                }
            }
        }
        return results;
    }

    /**
     * Font/Fonts under the game directory, then Font/Fonts under its parent; for example, /x/game
     * gives /x/game/Font/Fonts and /x/Font/Fonts, and the second is left out when there is no
     * parent.
     */
    private static List<Path> getCandidateFontDirs() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        List<Path> dirs = new ArrayList<>();
        dirs.add(gameDir.resolve("Font").resolve("Fonts"));

        Path parent = gameDir.getParent();
        if (parent != null) {
            dirs.add(parent.resolve("Font").resolve("Fonts"));
        }
        return dirs;
    }

    /**
     * Prefers the first candidate holding a font file within three levels, then the first existing
     * candidate, and otherwise the game-directory candidate even if it does not exist.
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
        return dirs.getFirst();
    }

    private static boolean containsFontFiles(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return false;
        }
        // Depth 3 reaches dir/a/b/font.ttf but not dir/a/b/c/font.ttf, so deeper files are still
        // listed but do not affect which directory is chosen.
        try (Stream<Path> stream = Files.walk(dir, 3)) {
            return stream.anyMatch(FontStorage::isSupportedFontFile);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isReadableNormalizedPath(String normalizedPath) {
        try {
            return isReadableFontFile(Path.of(normalizedPath));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs on every successful load. Version 2 files stored runtime sizes, so positive finite
     * sizes are scaled up (2.0 becomes 25.0), and version 6 files get the default antialiasing.
     * The version is then raised to at least CONFIG_VERSION, so a saved config is not upgraded
     * twice.
     */
    private static void sanitizeConfig(FontConfig config) {
        if (config.version == 2) {
            for (FontProfile profile : config.profiles) {
                if (profile != null && Double.isFinite(profile.size) && profile.size > 0.0) {
                    profile.size = runtimeSizeToUserSize(profile.size);
                }
            }
        }
        if (config.version == 6) {
            config.antialiasing = FontAntialiasingMode.DEFAULT.id;
        }
        config.version = Math.max(config.version, CONFIG_VERSION);
        // Unknown render mode and antialiasing ids are replaced by their defaults, and the legacy
        // ultra_quality id becomes quality.
        config.renderMode = FontRenderMode.fromId(config.renderMode).id;
        config.antialiasing = FontAntialiasingMode.fromId(config.antialiasing).id;
        for (FontProfile profile : config.profiles) {
            if (profile == null) {
                continue;
            }
            // Sizes that are NaN, infinite, zero or negative fall back to DEFAULT_SIZE; for
            // version 2 files this runs after the scaling, which skipped them.
            if (!Double.isFinite(profile.size) || profile.size <= 0.0) {
                profile.size = DEFAULT_SIZE;
            }
        }
    }

    /**
     * Does nothing at or below MAX_FONT_CHECKS. Above it, expired entries are removed first, and
     * the whole map is cleared if that is not enough; for example, 2049 entries all checked within
     * five minutes are all dropped.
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
