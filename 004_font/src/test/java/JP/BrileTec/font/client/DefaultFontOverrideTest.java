package JP.BrileTec.font.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import JP.BrileTec.font.fabric.client.FontFabricClient;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_378;
import net.minecraft.class_390;
import net.minecraft.class_395;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Job 5: on resource reload the active profile's TrueType face leads minecraft:default, sized by render mode and
// antialiasing; with no profile, or a profile whose file is not a font, the game's own provider stays first.
class DefaultFontOverrideTest {
    @TempDir
    Path gameDir;

    private static class_390 leadingDefaultProvider(class_310 client) {
        return client.fontManager.getFontSet(class_2583.DEFAULT_FONT).providers.getFirst().provider();
    }

    @Test
    void activeProfileLeadsTheDefaultFont() throws Exception {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        Path font = Files.createDirectories(gameDir.resolve("Font/Fonts")).resolve("DejaVuSans.ttf");
        Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), font);
        Path config = Files.createDirectories(gameDir.resolve("config/font")).resolve("font-config.json");
        Files.writeString(config, "{\"version\":7,\"activeProfileId\":\"dejavu\",\"renderMode\":\"balanced\",\"antialiasing\":\"standard\","
                + "\"profiles\":[{\"id\":\"dejavu\",\"name\":\"DejaVuSans\",\"file\":\"" + font.toAbsolutePath() + "\",\"size\":25.0,\"weight\":0}]}");
        class_310 client = new class_310(gameDir.toFile());
        new FontFabricClient().onInitializeClient();

        Main.execute(client, "reload");
        class_395 provider = assertInstanceOf(class_395.class, leadingDefaultProvider(client));
        assertEquals(8.0F, provider.size);
        assertEquals(Math.sqrt(2.0), provider.oversample, 1.0E-5);
        assertEquals(2, client.fontManager.getFontSet(class_2583.DEFAULT_FONT).providers.size());

        FontRuntime.disableProfile();
        Main.execute(client, "tick");
        assertSame(class_378.GAME_PROVIDER, leadingDefaultProvider(client));

        FontRuntime.applyProfile(FontRuntime.getConfig().findById("dejavu"));
        Main.execute(client, "tick");
        assertInstanceOf(class_395.class, leadingDefaultProvider(client));

        Files.writeString(font, "this file is no longer a font");
        Main.execute(client, "reload");
        assertSame(class_378.GAME_PROVIDER, leadingDefaultProvider(client));
    }
}
