/*
 * Loads and saves the JSON config in a "font" folder under the loader's config directory, and
 * keeps its profiles in step with a Font/Fonts folder under the game directory. loadConfig always
 * returns a usable config: a missing, empty or unreadable file gives defaults, and an unreadable
 * file is first copied to a .bak sibling. Read configs get their version raised and their ids
 * normalized. syncProfilesWithFolder adds a profile for each new .ttf or .otf file, comparing
 * paths by case-insensitive absolute form.
 */
package JP.BrileTec.font.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FontStorage {
    public static final int CONFIG_VERSION = 6;
    /**
     * User sizes are divided by this, so the default 25 becomes a runtime size of 2.0.
     */
    public static final double DISPLAY_SIZE_SCALE = 12.5D;
    public static final double DEFAULT_SIZE = 25.0D;
    public static final int DEFAULT_WEIGHT = 0;

    private static final Logger LOGGER = LoggerFactory.getLogger("font-storage");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private FontStorage() {
    }

    public static Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("font");
    }

    public static FontConfig loadConfig() {
        Path configPath = getConfigDir().resolve("font-config.json");
        if (!Files.isRegularFile(configPath)) {
            return new FontConfig();
        }
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            FontConfig config = GSON.fromJson(reader, FontConfig.class);
            if (config == null) {
                return new FontConfig();
            }
            if (config.profiles == null) {
                config.profiles = new ArrayList<>();
            }
            // Older configs fall back to the default antialiasing mode
            if (config.version <= 5) {
                config.antialiasing = FontAntialiasingMode.DEFAULT.id;
            }
            // The version is raised here, so once the config is saved back, the reset for version
            // 5 or lower is not repeated.
            config.version = CONFIG_VERSION;
            config.renderMode = FontRenderMode.fromId(config.renderMode).id;
            // fromId turns unknown or missing ids into FXAA, so the stored value is always a known
            // id.
            config.antialiasing = FontAntialiasingMode.fromId(config.antialiasing).id;
            return config;
        } catch (Exception exception) {
            LOGGER.warn("Could not read {} ({}); using defaults and keeping the file as {}.bak", configPath, exception.toString(), configPath.getFileName());
            try {
                Files.copy(configPath, configPath.resolveSibling(configPath.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            return new FontConfig();
        }
    }

    public static void saveConfig(FontConfig config) {
        try {
            Files.createDirectories(getConfigDir());
            Path configPath = getConfigDir().resolve("font-config.json");
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException exception) {
            // Errors are logged rather than thrown, so callers cannot tell whether the save
            // succeeded.
            LOGGER.warn("Could not save the font config in {}: {}", getConfigDir(), exception.toString());
        }
    }

    public static double userSizeToRuntimeSize(double userSize) {
        // Clamped at 0.5: a user size of 5 gives 5 / 12.5 = 0.4, which is raised to 0.5.
        return Math.max(0.5D, userSize / DISPLAY_SIZE_SCALE);
    }

    public static boolean isSupportedFontFile(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        // The extension check ignores case, so .TTF and .OTF also qualify.
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".ttf") || name.endsWith(".otf");
    }

    public static boolean isReadableFontFile(Path path) {
        return isSupportedFontFile(path) && Files.isReadable(path);
    }

    public static Path ensureUserFontsDir() {
        Path dir = FabricLoader.getInstance().getGameDir().resolve("Font").resolve("Fonts");
        try {
            // Creation errors are ignored, so the returned path may not exist.
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    public static void syncProfilesWithFolder(FontConfig config) {
        if (config == null) {
            return;
        }
        if (config.profiles == null) {
            config.profiles = new ArrayList<>();
        }

        // Existing profile paths are collected in the same normalized form as found files, so a
        // file that already has a profile is not added again.
        Set<String> known = new HashSet<>();
        for (FontProfile profile : config.profiles) {
            if (profile != null && profile.file != null) {
                known.add(normalize(profile.file));
            }
        }

        Path dir = ensureUserFontsDir();

        // Files.walk also descends into subfolders, so nested fonts get profiles too.
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(FontStorage::isSupportedFontFile)
                    .forEach(p -> {
                        String absolute = p.toAbsolutePath().normalize().toString();
                        String normalized = normalize(absolute);
                        // A false result means the path was already known, either from a profile
                        // or from earlier in this walk.
                        if (!known.add(normalized)) {
                            return;
                        }

                        FontProfile profile = new FontProfile();
                        // Each new profile gets a random UUID as its id and the file name,
                        // extension included, as its name.
                        profile.id = UUID.randomUUID().toString();
                        profile.name = p.getFileName().toString();
                        profile.file = p.toAbsolutePath().normalize().toString();
                        config.profiles.add(profile);
                    });
        } catch (IOException ignored) {
        }
    }

    public static boolean openUserFontsDir() {
        try {
            // Starts explorer.exe on the folder; true only means the process started.
            new ProcessBuilder("explorer.exe", ensureUserFontsDir().toString()).start();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Lowercases the absolute normalized path, so paths differing only in case or in . and ..
     * segments compare equal. If Path.of throws, including on null, the raw string is lowercased
     * instead.
     */
    private static String normalize(String value) {
        try {
            return Path.of(value).toAbsolutePath().normalize().toString().toLowerCase();
        } catch (Exception ignored) {
            return value == null ? "" : value.toLowerCase();
        }
    }
}
