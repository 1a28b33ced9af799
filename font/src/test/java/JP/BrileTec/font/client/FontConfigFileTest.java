/*
 * Exercises FontStorage loading and saving config/font/font-config.json in a temporary game
 * folder. The tests cover a full round trip, migration of version 2 and version 6 files to version
 * 7, and the reset of out-of-range or unparsable values to defaults.
 */
package JP.BrileTec.font.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// config/font/font-config.json is read and written, older versions migrated, bad values reset.
class FontConfigFileTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void pointFabricAtGameDir() {
        // FontStorage resolves its path from the Fabric game directory, so that directory must
        // point at the temporary folder before any load or save.
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
    }

    /**
     * Writes raw text to the config path, creating config/font first, and returns what FontStorage
     * parses from it.
     */
    private FontConfig load(String json) throws IOException {
        Path file = gameDir.resolve("config/font/font-config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        return FontStorage.loadConfig();
    }

    @Test
    void savedConfigReadsBackTheSame() {
        FontConfig config = new FontConfig();
        config.activeProfileId = "a";
        config.renderMode = "quality";
        config.antialiasing = "ssaa_8x";
        config.disableShadow = true;
        // A size of 40.25 is not a whole number, so the round trip shows that sizes are stored
        // without rounding.
        config.profiles.add(new FontProfile("a", "DejaVuSans", "/fonts/DejaVuSans.ttf", 40.25, 1));
        FontStorage.saveConfig(config);

        FontConfig loaded = FontStorage.loadConfig();
        assertTrue(Files.isRegularFile(gameDir.resolve("config/font/font-config.json")));
        assertEquals(7, loaded.version);
        assertEquals("a", loaded.activeProfileId);
        assertEquals("quality", loaded.renderMode);
        assertEquals("ssaa_8x", loaded.antialiasing);
        assertTrue(loaded.disableShadow);
        FontProfile profile = loaded.findById("a");
        assertEquals("DejaVuSans", profile.name);
        assertEquals("/fonts/DejaVuSans.ttf", profile.file);
        assertEquals(40.25, profile.size);
        assertEquals(1, profile.weight);
    }

    @Test
    void olderVersionsAreMigrated() throws IOException {
        // From version 2, a size of 2.0 becomes 25.0 and smooth antialiasing is kept. From version
        // 6, the same size stays 2.0 but smaa falls back to the default mode. Both files end at
        // version 7.
        FontConfig version2 = load("{\"version\":2,\"antialiasing\":\"smooth\",\"profiles\":[{\"id\":\"a\",\"file\":\"x.ttf\",\"size\":2.0}]}");
        assertEquals(25.0, version2.findById("a").size);
        assertEquals("smooth", version2.antialiasing);
        assertEquals(7, version2.version);

        FontConfig version6 = load("{\"version\":6,\"antialiasing\":\"smaa\",\"profiles\":[{\"id\":\"a\",\"file\":\"x.ttf\",\"size\":2.0}]}");
        assertEquals(FontAntialiasingMode.DEFAULT.id, version6.antialiasing);
        assertEquals(2.0, version6.findById("a").size);
        assertEquals(7, version6.version);
    }

    @Test
    void badValuesAreReset() throws IOException {
        // Unknown render mode and antialiasing names fall back to balanced and to the default
        // mode, and a size of 0 or NaN becomes 25.0.
        FontConfig config = load("{\"version\":7,\"renderMode\":\"fancy\",\"antialiasing\":\"nope\",\"profiles\":["
                + "{\"id\":\"zero\",\"file\":\"x.ttf\",\"size\":0},{\"id\":\"nan\",\"file\":\"y.ttf\",\"size\":NaN}]}");
        assertEquals("balanced", config.renderMode);
        assertEquals(FontAntialiasingMode.DEFAULT.id, config.antialiasing);
        assertEquals(25.0, config.findById("zero").size);
        assertEquals(25.0, config.findById("nan").size);

        // Text that is not JSON still loads, as a fresh config at version 7 with no active
        // profile, no profiles and the default render mode.
        FontConfig notJson = load("this is not json");
        assertEquals(7, notJson.version);
        assertEquals(null, notJson.activeProfileId);
        assertTrue(notJson.profiles.isEmpty());
        assertEquals(FontRenderMode.DEFAULT.id, notJson.renderMode);
    }
}
