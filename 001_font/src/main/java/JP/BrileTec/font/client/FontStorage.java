/*
 * Reads and writes font-config.json in a font folder under the Fabric config directory, using
 * pretty-printed Gson, and normalizes what it reads. Loading never throws. A missing file, an
 * empty file or a file that parses to null gives default settings. A file that fails to read or
 * parse is first copied to a .bak sibling. Also converts user sizes to runtime sizes and checks
 * candidate font files by extension and readability.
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

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 設定ファイルの保存場所と形式を管理するクラス。
 */
public final class FontStorage {
    public static final int CONFIG_VERSION = 6;
    /**
     * Divisor from the user-facing size to the runtime size, so the default 25.0 becomes 2.0.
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

    /**
     * An absent file, or one Gson reads as null such as an empty file, gives a fresh default
     * config.
     */
    public static FontConfig loadConfig() {
        Path file = getConfigDir().resolve("font-config.json");
        if (!Files.isRegularFile(file)) {
            return new FontConfig();
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            FontConfig config = GSON.fromJson(reader, FontConfig.class);
            if (config == null) {
                return new FontConfig();
            }
            // An explicit null in the JSON overrides the field's initial list, so it is replaced
            // to keep findById and the callers free of null checks.
            if (config.profiles == null) {
                config.profiles = new ArrayList<>();
            }
            if (config.version <= 5) {
                // 旧バージョンの設定ではアンチエイリアス設定を既定値に戻す。
                config.antialiasing = FontAntialiasingMode.DEFAULT.id;
            }
            // The raised version exists only in memory until saveConfig writes the config back.
            config.version = CONFIG_VERSION;
            // Unknown ids are replaced by the defaults and known ones are lowercased, so the saved
            // ids always match a mode.
            config.renderMode = FontRenderMode.fromId(config.renderMode).id;
            config.antialiasing = FontAntialiasingMode.fromId(config.antialiasing).id;
            return config;
        } catch (Exception exception) {
            // On a read or parse failure the file is copied to font-config.json.bak, replacing any
            // older backup; a failed copy is ignored and defaults are still returned.
            LOGGER.warn("Could not read {} ({}); using defaults and keeping the file as {}.bak", file, exception.toString(), file.getFileName());
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            return new FontConfig();
        }
    }

    /**
     * Creates the folder when needed and overwrites the file. I/O errors are only logged, so
     * callers cannot tell whether the save succeeded.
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
     * Divides by 12.5 with a floor of 0.5: 25.0 gives 2.0, and 5.0 gives 0.5 rather than 0.4.
     */
    public static double userSizeToRuntimeSize(double userSize) {
        return Math.max(0.5D, userSize / DISPLAY_SIZE_SCALE);
    }

    /**
     * Accepts only existing regular files whose names end in .ttf or .otf in any letter case; the
     * contents are not inspected.
     */
    public static boolean isSupportedFontFile(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".ttf") || name.endsWith(".otf");
    }

    public static boolean isReadableFontFile(Path path) {
        return isSupportedFontFile(path) && Files.isReadable(path);
    }
}
