package JP.BrileTec.font.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.font.fabric.client.FontFabricClient;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Job 11: with "shadow off" set, text shadows are dropped while a profile is in use and kept while none is.
class ShadowOffTest {
    @TempDir
    Path gameDir;

    @Test
    void shadowsAreDroppedOnlyWhileAProfileIsInUse() throws Exception {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        Path font = Files.createDirectories(gameDir.resolve("Font/Fonts")).resolve("DejaVuSans.ttf");
        Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), font);
        Path config = Files.createDirectories(gameDir.resolve("config/font")).resolve("font-config.json");
        Files.writeString(config, "{\"version\":7,\"activeProfileId\":\"dejavu\",\"disableShadow\":true,"
                + "\"profiles\":[{\"id\":\"dejavu\",\"name\":\"DejaVuSans\",\"file\":\"" + font.toAbsolutePath() + "\",\"size\":25.0,\"weight\":0}]}");
        class_310 client = new class_310(gameDir.toFile());
        new FontFabricClient().onInitializeClient();
        Main.execute(client, "tick");

        Main.execute(client, "text Hello");
        assertFalse(client.field_1772.drawn().getLast().shadow());
        assertFalse(client.field_1772.method_71796("Hello", 0.0F, 0.0F, -1, true, 0).shadow());

        FontRuntime.disableProfile();
        Main.execute(client, "tick");
        Main.execute(client, "text Hello");
        assertTrue(client.field_1772.drawn().getLast().shadow());
    }
}
