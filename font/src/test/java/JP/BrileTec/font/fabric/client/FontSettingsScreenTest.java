/*
 * Walks one scripted session through the settings screen. The session lists the fonts folder,
 * picks a font, and edits size, weight, render mode, antialiasing and shadow before saving. It
 * then checks the written config and which provider leads the default font before and after a
 * tick. Later steps cover reset, size limits and disabling.
 */
package JP.BrileTec.font.fabric.client;

import static JP.BrileTec.font.FontTestGame.DEJAVU;
import static JP.BrileTec.font.FontTestGame.leadingDefaultProvider;
import static JP.BrileTec.font.FontTestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.font.FontTestGame;
import JP.BrileTec.font.client.FontConfig;
import JP.BrileTec.font.client.FontProfile;
import JP.BrileTec.font.client.FontStorage;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_378;
import net.minecraft.class_390;
import net.minecraft.class_395;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The settings screen's own controls edit a draft that Save writes to font-config.json and the next tick applies.
class FontSettingsScreenTest {
    @TempDir
    Path gameDir;

    /**
     * Renders one frame and reports whether any drawn text equals the given string exactly.
     */
    private static boolean rendered(class_310 client, String text) {
        client.render();
        return client.field_1772.drawn().stream().anyMatch(drawn -> drawn.text().equals(text));
    }

    @Test
    void screenControlsEditSaveResetAndDisable() throws Exception {
        Path fonts = Files.createDirectories(gameDir.resolve("Font/Fonts"));
        class_310 client = FontTestGame.start(gameDir);

        run(client, "key 296", "click fonts");
        assertInstanceOf(FontSimpleGuiScreen.class, client.field_1755);
        // The Fonts tab shows the fonts folder's path even while the folder is empty.
        assertTrue(rendered(client, fonts.toString()));

        Files.copy(DEJAVU, fonts.resolve("DejaVuSans.ttf"));
        // Each toggle is clicked once from its starting value, which moves weight to 1, render
        // mode to quality, antialiasing to smooth and shadow to disabled, as the saved values
        // below confirm.
        run(client, "click reload", "click fonts", "click DejaVuSans.ttf", "slide selected_size 40", "click weight_toggle",
                "click render_mode", "click antialiasing", "click shadow_toggle", "click save");
        FontConfig saved = FontStorage.loadConfig();
        FontProfile profile = saved.findById(saved.activeProfileId);
        assertEquals(fonts.resolve("DejaVuSans.ttf").toString(), profile.file);
        assertEquals(40.0, profile.size);
        assertEquals(1, profile.weight);
        assertEquals("quality", saved.renderMode);
        assertEquals("smooth", saved.antialiasing);
        assertTrue(saved.disableShadow);
        // Save only writes the file; the game provider still leads until the next tick applies the
        // saved profile.
        assertSame(class_378.GAME_PROVIDER, leadingDefaultProvider(client));
        run(client, "tick");
        class_390 provider = leadingDefaultProvider(client);
        assertInstanceOf(class_395.class, provider);
        // The reload replaced the game's language; the tick put the mod's strings back under the open screen.
        assertEquals("Font Settings", client.field_1755.method_25440().method_10851());

        // Reset discards the unsaved size 20 and the weight change, returning to the saved 40 and
        // weight 1, so the tick keeps the same provider object.
        run(client, "slide selected_size 20", "click weight_toggle", "click reset", "click save", "tick");
        assertEquals(40.0, FontStorage.loadConfig().profiles.getFirst().size);
        assertEquals(1, FontStorage.loadConfig().profiles.getFirst().weight);
        assertSame(provider, leadingDefaultProvider(client));

        // The saved size is bounded: 3 is stored as 6.25, and 99 is stored as 60.0.
        run(client, "slide selected_size 3", "click save");
        assertEquals(6.25, FontStorage.loadConfig().profiles.getFirst().size);
        run(client, "slide selected_size 99", "click save");
        assertEquals(60.0, FontStorage.loadConfig().profiles.getFirst().size);
        // A slider value of 33.1 is saved as 33.0, and the changed size gives a new provider after
        // the tick.
        run(client, "slide selected_size 33.1", "click save", "tick");
        assertEquals(33.0, FontStorage.loadConfig().profiles.getFirst().size);
        assertNotSame(provider, leadingDefaultProvider(client));

        // Disable clears the active profile on save, and the tick puts the game provider back in
        // first place.
        run(client, "click disable", "click save", "tick");
        assertNull(FontStorage.loadConfig().activeProfileId);
        assertSame(class_378.GAME_PROVIDER, leadingDefaultProvider(client));
    }
}
