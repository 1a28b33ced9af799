/*
 * Drops two fonts and a PNG from a separate temporary folder onto the open settings screen, then
 * checks what ends up in Font/Fonts and in the saved config.
 */
package JP.BrileTec.font.fabric.client;

import static JP.BrileTec.font.FontTestGame.DEJAVU;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.font.FontTestGame;
import JP.BrileTec.font.client.FontClient;
import JP.BrileTec.font.client.FontConfig;
import JP.BrileTec.font.client.FontStorage;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Font files dropped on the screen are moved into Font/Fonts under unique names and the first one is selected.
class FontDropImportTest {
    @TempDir
    Path gameDir;

    @TempDir
    Path downloads;

    @Test
    void droppedFontsAreMovedRenamedAndSelected() throws Exception {
        Path fonts = Files.createDirectories(gameDir.resolve("Font/Fonts"));
        // A DejaVuSans.ttf already in Font/Fonts forces the dropped file of the same name to be
        // stored as DejaVuSans-1.ttf, while Second.ttf keeps its name.
        Files.copy(DEJAVU, fonts.resolve("DejaVuSans.ttf"));
        Path first = Files.copy(DEJAVU, downloads.resolve("DejaVuSans.ttf"));
        Path second = Files.copy(DEJAVU, downloads.resolve("Second.ttf"));
        Path image = Files.writeString(downloads.resolve("picture.png"), "not a font");
        class_310 client = FontTestGame.start(gameDir);
        // The drop command is handled by the open screen, so the screen is opened first.
        FontClient.openScreen();

        FontTestGame.run(client, "drop " + first + " " + second + " " + image);
        // Fonts are moved, not copied, so both originals are gone; picture.png stays in its folder
        // and never reaches Font/Fonts.
        assertFalse(Files.exists(first));
        assertFalse(Files.exists(second));
        assertTrue(Files.exists(image));
        assertTrue(Files.exists(fonts.resolve("DejaVuSans.ttf")));
        assertTrue(Files.exists(fonts.resolve("DejaVuSans-1.ttf")));
        assertTrue(Files.exists(fonts.resolve("Second.ttf")));
        assertFalse(Files.exists(fonts.resolve("picture.png")));

        // Saving writes three profiles, the existing one plus two imports. The first dropped file,
        // under its new name, is the active one.
        FontTestGame.run(client, "click save");
        FontConfig saved = FontStorage.loadConfig();
        assertEquals(3, saved.profiles.size());
        assertEquals(fonts.resolve("DejaVuSans-1.ttf").toString(), saved.findById(saved.activeProfileId).file);
    }
}
