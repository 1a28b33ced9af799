package JP.BrileTec.font.client;

import static JP.BrileTec.font.FontTestGame.DEJAVU;
import static JP.BrileTec.font.FontTestGame.leadingDefaultProvider;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_378;
import net.minecraft.class_395;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// On resource reload the active profile's face (TrueType or CFF outlines) leads minecraft:default, sized by
// render mode and antialiasing; with no profile, or a profile whose file is not a font, the game's own provider stays
// first.
class DefaultFontOverrideTest {
    // Debian package fonts-font-awesome: an OpenType font with CFF outlines.
    private static final Path CFF_FONT = Path.of("/usr/share/fonts/opentype/font-awesome/FontAwesome.otf");

    @TempDir
    Path gameDir;

    @Test
    void activeProfileLeadsTheDefaultFont() throws Exception {
        // Weight 0 keeps bold out of this test; the sizing below holds for balanced mode with
        // standard antialiasing.
        Path font = FontTestGame.configWithActiveFont(gameDir, DEJAVU, "\"renderMode\":\"balanced\",\"antialiasing\":\"standard\",", 0);
        class_310 client = FontTestGame.start(gameDir);

        FontTestGame.run(client, "reload");
        class_395 provider = assertInstanceOf(class_395.class, leadingDefaultProvider(client));
        // Profile size 25.0 under balanced/standard should give provider size 8.0 with oversample
        // sqrt(2), about 1.41421.
        assertEquals(8.0F, provider.size);
        assertEquals(Math.sqrt(2.0), provider.oversample, 1.0E-5);
        // The profile face is added ahead of the game's provider rather than swapped in, so the
        // set holds two.
        assertEquals(2, client.fontManager.getFontSet(class_2583.DEFAULT_FONT).providers.size());

        // Disabling shows on the next tick, without a reload.
        FontRuntime.disableProfile();
        FontTestGame.run(client, "tick");
        assertSame(class_378.GAME_PROVIDER, leadingDefaultProvider(client));

        FontRuntime.applyProfile(FontRuntime.getConfig().findById("active"));
        FontTestGame.run(client, "tick");
        assertInstanceOf(class_395.class, leadingDefaultProvider(client));

        // The same path is overwritten so the profile still names it; after reload an unreadable
        // file leaves the game's provider first.
        Files.writeString(font, "this file is no longer a font");
        FontTestGame.run(client, "reload");
        assertSame(class_378.GAME_PROVIDER, leadingDefaultProvider(client));

        // CFF outlines must load as well as TrueType ones.
        Files.copy(CFF_FONT, font, StandardCopyOption.REPLACE_EXISTING);
        FontTestGame.run(client, "reload");
        assertInstanceOf(class_395.class, leadingDefaultProvider(client));
    }
}
