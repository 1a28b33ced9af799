package JP.BrileTec.font.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import JP.BrileTec.font.fabric.client.FontFabricClient;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_378;
import net.minecraft.client.main.Main;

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
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        Path font = Files.createDirectories(gameDir.resolve("Font/Fonts")).resolve("FontAwesome.otf");
        Files.copy(CFF_FONT, font);
        Path config = Files.createDirectories(gameDir.resolve("config/font")).resolve("font-config.json");
        Files.writeString(config, "{\"version\":7,\"activeProfileId\":\"cff\","
                + "\"profiles\":[{\"id\":\"cff\",\"name\":\"FontAwesome\",\"file\":\"" + font.toAbsolutePath() + "\",\"size\":25.0,\"weight\":0}]}");
        class_310 client = new class_310(gameDir.toFile());
        new FontFabricClient().onInitializeClient();

        Main.execute(client, "reload");
        assertTrue(FontStorage.isReadableFontFile(font));
        assertEquals("cff", FontRuntime.getConfig().activeProfileId);
        assertSame(class_378.GAME_PROVIDER, client.fontManager.getFontSet(class_2583.DEFAULT_FONT).providers.getFirst().provider());
    }
}
