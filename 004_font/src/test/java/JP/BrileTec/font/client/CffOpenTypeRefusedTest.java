package JP.BrileTec.font.client;

import static JP.BrileTec.font.FontTestGame.leadingDefaultProvider;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import JP.BrileTec.font.FontTestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_378;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Job 5: an OpenType font with CFF outlines passes the readability check but is refused by the loader's own
// TrueType format check, so the game's provider stays first.
class CffOpenTypeRefusedTest {
    // Debian package fonts-font-awesome.
    private static final Path CFF_FONT = Path.of("/usr/share/fonts/opentype/font-awesome/FontAwesome.otf");

    @TempDir
    Path gameDir;

    @Test
    void cffOpenTypeIsRefused() throws Exception {
        assumeTrue(Files.isRegularFile(CFF_FONT), "no CFF OpenType font installed");
        Path font = FontTestGame.configWithActiveFont(gameDir, CFF_FONT, "", 0);
        class_310 client = FontTestGame.start(gameDir);

        FontTestGame.run(client, "reload");
        assertTrue(FontStorage.isReadableFontFile(font));
        assertEquals("active", FontRuntime.getConfig().activeProfileId);
        assertSame(class_378.GAME_PROVIDER, leadingDefaultProvider(client));
    }
}
